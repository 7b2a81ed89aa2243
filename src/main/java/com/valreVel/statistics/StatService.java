package com.valreVel.statistics;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class StatService extends Service {
    private final static String TAG = "StatService";
    
    /**
     * 1000 * 60 * 60 * 12 = 43,200,000 ms, which stays within int range before widening to long.
     */
    public static final long STAT_SENDER_INTERVAL = 1000 * 60 * 60 * 12; //12 hrs
    
    /**
     * One upload pass over the whole queue. Rows that were sent are collected and deleted in one
     * batch after the loop. A failed send keeps its row and marks the queue for rescheduling. A
     * row that cannot be deserialized is neither sent nor deleted.
     */
    Runnable mTask = new Runnable() {
        public void run() {
            boolean needsScheduling = false;
            Context ctx = StatService.this.getApplicationContext();
            StatDbAdapter da = new StatDbAdapter(ctx);
            da.open();
            Cursor csr = da.getAllItems();
            try {
                if (csr != null && csr.moveToFirst()) {
                    List<Long> deletionList = new ArrayList<Long>();
                    do {
                        byte[] data = csr.getBlob(csr.getColumnIndexOrThrow(StatDbAdapter.PARAMS));
                        ByteArrayInputStream bais = null;
                        ObjectInputStream ois = null;
                        try {
                            bais = new ByteArrayInputStream(data);
                            ois = new ObjectInputStream(bais);
                            @SuppressWarnings("unchecked")
                            HashMap<String, String> stat = (HashMap<String, String>)ois.readObject();
                            if (Stat.sendStat(stat)) {
                                deletionList.add(csr.getLong(csr.getColumnIndexOrThrow(StatDbAdapter.ID)));
                            } else
                                //sending failed, reschedule
                                needsScheduling = true;
                        } catch (StreamCorruptedException e) {
                            Log.e(TAG, "Stat object corrupted, could not deserialize", e);
                        } catch (IOException e) {
                            Log.e(TAG, "Could not deserialize stat object", e);
                        } catch (ClassNotFoundException e) {
                            Log.e(TAG, "Unknown stat object", e);
                        }
                    } while (csr.moveToNext());
                    
                    if (deletionList.size() > 0) {
                        da.deleteItems(deletionList);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Error sending saved stats", e);
            }
            finally {
                if (csr != null) {
                    csr.close();    
                }
                da.close();    
                
                // The service stops after a single pass, and the alarm set by scheduleSend starts
                // it again.
                StatService.this.stopSelf();
                if (needsScheduling) {
                    StatService.scheduleSend(ctx);
                }
            }
        }
    };
    
    /**
     * ELAPSED_REALTIME counts from boot and does not wake the device. The same request code and
     * intent as in cancelAlarm make both refer to one PendingIntent, so a new set replaces the
     * earlier alarm.
     */
    private static void scheduleAlarm(Context ctx, long when)
    {
        PendingIntent pendingIntent = PendingIntent.getService(ctx, 0, new Intent(ctx, StatService.class), PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME, when, pendingIntent);
    }
    
    private static void cancelAlarm(Context ctx)
    {
        PendingIntent alarmIntent = PendingIntent.getService(ctx, 0, new Intent(ctx, StatService.class), PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        am.cancel(alarmIntent);
    }

    /**
     * The next upload is now + 12h, unless the stored time is still ahead and sooner. For example,
     * with now = 1,000,000 and stored = 5,000,000, the stored time is kept. With a stored 0 or
     * past value, it becomes 44,200,000. The chosen time is stored for the next call.
     */
    public static void scheduleSend(Context ctx) {
        StatDbAdapter da = new StatDbAdapter(ctx);
        da.open();
        long currentTime = SystemClock.elapsedRealtime();
        long whenTime = da.getLastUpdateTime();
        long startTime = currentTime + STAT_SENDER_INTERVAL;

        //if the when time is after the current time and before the start time,
        //notify in the given time
        if (whenTime > currentTime && whenTime < startTime) {
            startTime = whenTime;
        } 

        da.setLastUpdateTime(startTime);
        da.close();
        
        scheduleAlarm(ctx, startTime);        
    }

    /**
     * Drops any pending alarm and runs an upload pass immediately.
     */
    public static void start(Context ctx) {
        //remove any previously scheduled alarms
        cancelAlarm(ctx);
        Intent intent = new Intent(ctx, StatService.class);
        ctx.startService(intent);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Service callbacks run on the main thread, so the database and network work runs on its
        // own thread.
        Thread thr = new Thread(null, mTask, "StatHelper");
        thr.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    private final IBinder mBinder = new Binder() {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            return super.onTransact(code, data, reply, flags);
        }
    };
    
}
