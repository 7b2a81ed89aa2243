/*
 * A singleton Handler that scrolls marquee views one at a time in turn. It keeps an ordered list
 * of MarqueeView items and, while that list is non-empty, re-posts a TICK message about every 33
 * ms; each tick calls marqueeTick on the view at currentlyAnimating. A view reports the end of its
 * loop through viewDidFinishAnimationLoop, which moves the turn to the next view and wraps round.
 * addView starts ticking when the first view joins, and removeView or clear stops it. pause,
 * resume and delayTicks only reschedule the pending tick.
 */
package com.valreVel.androidPlayer.uitools;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;

public class MarqueeManager extends Handler
{
    public final static int TICK             = 0;
    public final static int DEFAULT_PAUSE_TIME = 1200;
    /**
     * Integer division gives 33 ms between ticks.
     */
    private static final int MARQUEE_RESOLUTION      = 1000 / 30; // 30 fps
    private static MarqueeManager instance;

    /**
     * List order is the round-robin order; currentlyAnimating indexes into it.
     */
    ArrayList<MarqueeView> items = new ArrayList<MarqueeView>();

    private volatile int currentlyAnimating = 0;

    /**
     * Created lazily on first call; the no-argument Handler constructor binds it to the Looper of
     * the calling thread, so ticks run there.
     */
    public static MarqueeManager getInstance()
    {
        if (instance == null)
            instance = new MarqueeManager();

        return instance;
    }

    @Override
    public void handleMessage(Message msg)
    {
        switch (msg.what) {
            case TICK:
                // Clearing first keeps at most one TICK pending even if several were queued.
                removeMessages(TICK);
                synchronized (this) {
                    if (items.size() == 0)
                        return;

                    // The next tick is posted before marqueeTick runs so that a delayTicks call
                    // made inside marqueeTick replaces it with the longer pause; posting
                    // afterwards would leave a 33 ms tick queued beside the pause.
                    sendMessageDelayed(obtainMessage(TICK), MARQUEE_RESOLUTION);
                    try {
                        MarqueeView mv = items.get(currentlyAnimating);

                        mv.marqueeTick();
                    }
                    catch (Exception e) {
                        // The next tick is already queued, so a failing view only loses this one
                        // step.
                        Log.e("dt", "Failed to tick", e);
                    }
                }
                break;
            default:
                break;
        }

    }

    public void pause()
    {
        synchronized (this) {
            removeMessages(TICK);
        }
    }

    public void resume()
    {
        synchronized (this) {
            if (items.size() > 0)
                sendMessageDelayed(obtainMessage(TICK), MARQUEE_RESOLUTION);
        }
    }

    /**
     * Posts even when the list is empty; that tick then stops in handleMessage without re-posting.
     */
    public void delayTicks(int time)
    {
        synchronized (this) {
            removeMessages(TICK);
            sendMessageDelayed(obtainMessage(TICK), time);
        }
    }

    private void advanceToNextView()
    {
        currentlyAnimating++;
        if (currentlyAnimating >= items.size())
            currentlyAnimating = 0;
    }

    /**
     * Cancels ticks and empties the list with the turn reset to 0; does nothing if no instance
     * exists yet.
     */
    public static void clear()
    {
        if (instance != null) {
            instance.removeMessages(TICK);
            while (instance.items.size() > 0) {
                instance.currentlyAnimating = 0;
                instance.items.remove(0);
            }
        }
    }

    public void viewDidFinishAnimationLoop(MarqueeView view)
    {
        advanceToNextView();
    }

    public void addView(MarqueeView view)
    {
        if (view == null)
            return;

        if (!items.contains(view)) {
            synchronized (this) {
                items.add(view);
                // Only the first view starts the ticks, after a 1200 ms pause; later views join
                // the rotation that is already running.
                if (items.size() == 1)
                    sendMessageDelayed(obtainMessage(TICK), DEFAULT_PAUSE_TIME);
            }
        }
    }

    public void removeView(MarqueeView view)
    {
        if (items.contains(view)) {
            synchronized (this) {
                if (items.size() == 1) {
                    // queue is about to be zero size
                    items.remove(view);
                    removeMessages(TICK);
                }
                // Keeps the turn on the same next view, e.g. with [A,B,C] and turn 2 (C): removing
                // A leaves [B,C] with turn 1, still C; removing C advances the turn to 0 (A) and
                // it stays there.
                int pos = items.indexOf(view);
                if (pos == currentlyAnimating) {
                    advanceToNextView();
                }
                items.remove(view);
                if (pos < currentlyAnimating) {
                    currentlyAnimating--;
                    if (currentlyAnimating < 0)
                        currentlyAnimating = 0;
                }
            }
        }
    }
}
