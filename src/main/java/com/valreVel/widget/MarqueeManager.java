/*
 * A single Handler drives registered MarqueeView objects one at a time. While the list is
 * non-empty, a what-0 message recurs every 33 ms (about 30 ticks per second) and calls
 * advanceFrame on the view at currentIndex. The first add starts this loop after 1200 ms. Callers
 * can pass the turn on with skipToNext or delay the next tick with scheduleNext.
 */
package com.valreVel.widget;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

public class MarqueeManager extends Handler {
    /**
     * The list order is the turn order. Adding, removing and each tick lock on this instance.
     */
    public ArrayList marquees = new ArrayList();
    public volatile int currentIndex = 0;

    public static MarqueeManager instance;

    /**
     * Created lazily, so its Handler binds to the Looper of the thread that first calls this.
     */
    public static MarqueeManager getInstance() {
        if (instance == null) {
            instance = new MarqueeManager();
        }
        return instance;
    }

    public void addMarquee(MarqueeView m) {
        if (m == null) {
            return;
        }
        if (marquees.contains(m)) {
            return;
        }
        synchronized (this) {
            marquees.add(m);
            // The size just went from 0 to 1, so the loop was idle and is started here. Later adds
            // join the running loop.
            if (marquees.size() == 1) {
                sendMessageDelayed(obtainMessage(0), 1200);
            }
        }
    }

    /**
     * Wraps around to the start. For example, with 3 views, index 2 becomes 0.
     */
    public final void advanceIndex() {
        currentIndex = currentIndex + 1;
        if (currentIndex >= marquees.size()) {
            currentIndex = 0;
        }
    }

    /**
     * Replaces the pending tick with one after ms, which delays the next frame.
     */
    public void scheduleNext(int ms) {
        synchronized (this) {
            removeMessages(0);
            sendMessageDelayed(obtainMessage(0), ms);
        }
    }

    public void removeMarquee(MarqueeView m) {
        if (!marquees.contains(m)) {
            return;
        }

        synchronized (this) {
            if (marquees.size() == 1) {
                marquees.remove(m);
                removeMessages(0);
            }

            // Removing the current view passes the turn on, and removing an earlier one shifts the
            // index down. For example, in [A,B,C] with C current, removing A moves the index to 1,
            // which is still C.
            int idx = marquees.indexOf(m);
            if (idx == currentIndex) {
                advanceIndex();
            }

            marquees.remove(m);
            if (idx < currentIndex) {
                currentIndex = currentIndex - 1;
                if (currentIndex < 0) {
                    currentIndex = 0;
                }
            }
        }
    }

    public void skipToNext(MarqueeView currentMarquee) {
        advanceIndex();
    }

    @Override
    public void handleMessage(Message m) {
        if (m.what == 0) {
            // Only one pending tick is kept. The next tick is posted before advanceFrame runs, so
            // a scheduleNext call made from inside advanceFrame replaces it.
            removeMessages(0);
            synchronized (this) {
                if (marquees.size() == 0) {
                    return;
                }

                sendMessageDelayed(obtainMessage(0), 33);
                try {
                    ((MarqueeView) marquees.get(currentIndex)).advanceFrame();
                } catch (Exception e) {}
            }
        }
    }
}
