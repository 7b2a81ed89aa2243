/*
 * Keeps the music catalogs up to date in the background when it gets a catalog-update start
 * intent. Each start intent is copied into pendingIntents under its start id unless one with the
 * same action is already there, and then a CatalogUpdateTask is run on the service's own thread
 * pool. handleUpdate, the entry point for that work, broadcasts a started event, pushes songs and
 * then items from library type 99 and, when both are required, type 88, and finally broadcasts
 * complete or failed. Rows are sent as one first entry followed by ranges of 200, with a pause of
 * about a third of a second between ranges.
 */
package com.valreVel.androidPlayer.magicradio;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import com.valreVel.providers.media.MediaProviderCatalog;
import com.valreVel.util.TaskExecutor;

import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;

public class MRCatalogManagerService extends Service {
    /**
     * Holds the start id of the most recent non-null start intent.
     */
    int lastStartId = -1;
    /**
     * Copies of the queued start intents, keyed by start id. A new intent is rejected when any
     * queued one has the same action, whatever its extras are.
     */
    HashMap<Integer,Intent> pendingIntents = new HashMap<Integer,Intent>();
    ThreadPoolExecutor executor;
    CatalogUpdateTask updateTask;
    private boolean requireBothCatalogs = true;

    // Action for Intent that starts service to update the catalog
    private static final String CATALOG_UPDATE_ACTION = "com.valreVel.androidPlayer.magicradio.catalog.update";

    /**
     * Public trigger for an update. It returns whatever Context.startService returns for the
     * explicit intent built below.
     */
    public static ComponentName startCatalogUpdate(Context context) {
        Log.d("MRCatalogManagerService", "Triggering intent to update catalog.");
        return context.startService(createUpdateIntent(context));
    }

    private static Intent createUpdateIntent(Context context) {
        Intent i = new Intent(context, MRCatalogManagerService.class);
        i.setAction(MRCatalogManagerService.CATALOG_UPDATE_ACTION);
        return i;
    }

    public MRCatalogManagerService() {
        super();
        // Pool with one core thread that can grow to two, a 999 ms keep-alive, and a bounded queue
        // of 100 waiting tasks.
        executor = new ThreadPoolExecutor(1, 2, 999, java.util.concurrent.TimeUnit.MILLISECONDS, new ArrayBlockingQueue(100));

        updateTask = new CatalogUpdateTask(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    final void stopSelfNow() {
        stopSelf();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // Implement with deprecated method for backward compatibility
        handleStart(intent, startId);
    }

    /**
     * With START_STICKY the system may restart the service and pass a null intent, which
     * handleStart logs and ignores.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleStart(intent, startId);
        return Service.START_STICKY;
    }

    private void handleStart(Intent intent, int startId) {
        if (intent == null) {
            Log.e("MRCatalogManagerService", "Started service with null intent");
            return;
        }

        Log.d("MRCatalogManagerService", "Handling start: " + intent.getAction());
        lastStartId = startId;

        // Queues a copy of the intent, not the caller's own object.
        Intent newIntent = new Intent(intent);
        if (!isDuplicate(intent)) {
            pendingIntents.put(startId, newIntent);
            startUpdateTask();
        } else {
            Log.d("MRCatalogManagerService", "Not queuing *duplicate* intent");
        }
    }

    private boolean isDuplicate(Intent intent) {
        boolean duplicate = false;
        String action = intent.getAction();
        for (Integer key : pendingIntents.keySet()) {
            if (pendingIntents.get(key).getAction().equals(action)) {
                duplicate = true;
                break;
            }
        }

        return duplicate;
    }

    /**
     * An AsyncTask can be executed only once, so a finished or cancelled task is replaced with a
     * new one. A task that is still pending is handed to the executor, and a running task is left
     * alone, so this start is not run a second time while it works.
     */
    private void startUpdateTask() {
        if (updateTask == null) {
            updateTask = new CatalogUpdateTask(this);
        } else if (updateTask.getStatus() == AsyncTask.Status.FINISHED || updateTask.isCancelled()) {
                updateTask = new CatalogUpdateTask(this);
        }

        if (updateTask.getStatus() != AsyncTask.Status.RUNNING) {
            TaskExecutor.execute(updateTask, executor);
        }
    }

    /**
     * Only the update action leads to work. The catalogs are marked updated only when every
     * required push succeeded, and the result broadcast is sent in both cases.
     */
    void handleUpdate(Intent intent) {
        String actionOfInterest = MRCatalogManagerService.CATALOG_UPDATE_ACTION;
        if (intent.getAction().equals(actionOfInterest)) {
            broadcastStarted(intent);
            boolean successful = updateCatalogs(intent);
            if (successful) CatalogManager.markCatalogsUpdated(this);
            broadcastResult(successful, intent);
        }
    }

    private static final String CATALOG_UPDATE_STARTED_ACTION = "com.valreVel.androidPlayer.magicradio.catalog.update.started";
    private void broadcastStarted(Intent originalIntent) {
        Intent in = new Intent(CATALOG_UPDATE_STARTED_ACTION);
        // Any extras from the triggering intent come back nested as a bundle under "OriginalData",
        // so listeners can match the broadcast to their request.
        if (originalIntent.getExtras() != null) {
            in.putExtra("OriginalData", originalIntent.getExtras());
        }
        sendBroadcast(in);
    }

    private static final String CATALOG_UPDATE_COMPLETE_ACTION = "com.valreVel.androidPlayer.magicradio.catalog.update.complete";
    private static final String CATALOG_UPDATE_FAILED_ACTION = "com.valreVel.androidPlayer.magicradio.catalog.update.failed";
    private void broadcastResult(boolean success, Intent originalIntent) {
        String exitAction = success ? CATALOG_UPDATE_COMPLETE_ACTION : CATALOG_UPDATE_FAILED_ACTION;
        Intent in = new Intent(exitAction);
        if (originalIntent.getExtras() != null) {
            in.putExtra("OriginalData", originalIntent.getExtras());
        }
        sendBroadcast(in);
    }

    /**
     * Returns false without trying anything when no Magic Radio email is available.
     */
    private boolean updateCatalogs(Intent intent) {
        boolean success = false;

        Log.d("MRCatalogManagerService", "Updating catalogs.");
        String email = MagicRadioLibrary.getMagicRadioEmail(this);
        if (email == null) {
            Log.d("MRCatalogManagerService", " * Failed to update catalogs because getMagicRadioEmail was null.");
            Thread.dumpStack();
        } else {
            int libraryType = 99;
            boolean haveSongs = updateSongCatalog(intent, libraryType);

            if (requireBothCatalogs) {
                // Whether successful or not, still try the other library
                libraryType = 88;
                // The call comes before the && so that type 88 is still pushed when type 99
                // already failed. The reverse order would short-circuit and skip it.
                haveSongs = updateSongCatalog(intent, libraryType) && haveSongs;
            }

            libraryType = 99;
            boolean songsSubmitted = updateItemCatalog(intent, libraryType);

            if (requireBothCatalogs) {
                libraryType = 88;
                songsSubmitted = updateItemCatalog(intent, libraryType) && songsSubmitted;
            }

            // The result is true only if every attempted song and item push returned true.
            success = haveSongs && songsSubmitted;
        }

        return success;
    }

    /**
     * Makes sure the song catalog exists, then pushes every song row from the chosen library. It
     * returns false when creation fails, when the query fails or finds no rows, or when any send
     * fails.
     */
    private boolean updateSongCatalog(Intent intent, int libraryType) {
        boolean success = false;

        if (CatalogManager.isSongCatalogCreated(this)) {
            Log.d("MRCatalogManagerService", "Catalog was already created.");
        } else {
            Log.d("MRCatalogManagerService", "Creating song catalog because haven't done so yet.");
            String id = CatalogManager.createSongCatalog(this, false);
            if (id == null) {
                return success;
            }
        }

        // Library type 99 reads from the Magic Radio library, any other from the media provider
        Cursor c = null;
        try {
            if (libraryType == 99) {
                c = MagicRadioLibrary.querySongs(this);
            } else {
                c = MediaProviderCatalog.querySongs(getContentResolver());
            }
        } catch (Exception e) {
            Log.e("MRCatalogManagerService", "query error", e);
        }

        // A failed query leaves c null, so count stays -1 and the library is skipped like an empty
        // one.
        int count = -1;
        if (c != null) count = c.getCount();

        if (count <= 0) {
            if (c != null) c.close();
            Log.d("MRCatalogManagerService", "Skipping catalog update because there is no media for this library. " + libraryType);
        } else {
            // Submit the first entry before the remaining batches
            try {
                // Since count is at least 1 here, Math.min(1, count) is always 1, so exactly one
                // first entry is sent. The ranged batches below run only if this call reports
                // success.
                int result = CatalogManager.createSongCatalogEntries(this, c, Math.min(1, count));
                if (result > 0) success = true;
            } catch (EldaviaBroker$CatalogNotFoundException cnfe) {
                if (c != null) c.close();
                // A missing catalog means the stored catalog state is reset and this library
                // reports failure.
                CatalogManager.resetSongCatalog(getApplicationContext());
                return success;
            }

            // Add songs to the catalog in a loop, getting small batches
            int startIndex = 1;
            int endIndex = -1;
            int counter = 0;
            boolean status = false;
            // The loop covers indexes in windows of 200. For count 450 it runs counter 0 to 3 and
            // produces ranges 1–201, 201–401 and 401–450. Counter 3 gives 450–450, which the check
            // below skips because the range is empty.
            while (counter <= count/200 + 1) {
                int startIndexOrig = (counter) * (200) + 1;
                startIndex = Math.min(startIndexOrig, count);
                endIndex = Math.min((counter + 1) * (200) + 1, count);

                // Skip the update if this chunk is empty
                if (endIndex > startIndex && success) {
                    try {
                        int result = CatalogManager.updateSongCatalogRange(this, c, startIndex, endIndex);
                        status = result > 0;
                    } catch (EldaviaBroker$CatalogNotFoundException e) {
                        e.printStackTrace();
                        status = false;
                    }

                    success &= status;
                }

                counter++;

                try {
                    // Pauses for 333 ms (integer 1000/3) on every iteration, including skipped
                    // ones. For 450 rows that adds four pauses.
                    Thread.sleep(1000/3);
                } catch (InterruptedException e) {
                    // Keep trying
                }
            }

            if (c != null) c.close();
        }

        return success;
    }

    /**
     * Works the same way as updateSongCatalog but for items. The difference is at creation: a
     * failed create here leads straight to returning false, with no query.
     */
    private boolean updateItemCatalog(Intent intent, int libraryType) {
        boolean success = false;

        boolean songCatalogCreated = CatalogManager.isItemCatalogCreated(this);
        if (!songCatalogCreated) {
            String id = CatalogManager.createItemCatalog(this, false);
            songCatalogCreated = id != null;
        }

        if (songCatalogCreated) {
            Cursor c = null;
            try {
                if (libraryType == 99) {
                    c = MagicRadioLibrary.queryItems(this);
                } else {
                    c = MediaProviderCatalog.queryItems(getContentResolver());
                }
            } catch (Exception e) {
                Log.e("MRCatalogManagerService", "query error", e);
            }

            int count = -1;
            if (c != null) count = c.getCount();

            if (count <= 0) {
                if (c != null) c.close();
                Log.d("MRCatalogManagerService", "Skipping catalog update because there is no media for this library. " + libraryType);
            } else {
                int result = 0;

                // Submit the first entry before the remaining batches
                try {
                    // As with songs, exactly one first item entry is sent, and the ranged batches
                    // run only if it succeeds.
                    result = CatalogManager.createItemCatalogEntries(this, c, Math.min(1, count));
                    success = result > 0;
                } catch (EldaviaBroker$CatalogNotFoundException cnfe) {
                    if (c != null) c.close();
                    // A missing item catalog resets the item catalog state and fails this library.
                    CatalogManager.resetItemCatalog(getApplicationContext());
                    return success;
                }

                // Add items to the catalog in a loop, getting small batches
                int startIndex = 1;
                int endIndex = -1;
                int counter = 0;
                boolean status = false;
                // Uses the same window arithmetic as the song loop: 200 rows per range, clamped to
                // count, with the trailing empty range skipped.
                while (counter <= count/200 + 1) {
                    int startIndexOrig = (counter) * (200) + 1;
                    startIndex = Math.min(startIndexOrig, count);
                    endIndex = Math.min((counter + 1) * (200) + 1, count);

                    // Skip the update if this chunk is empty
                    if (endIndex > startIndex && success) {
                        try {
                            result = CatalogManager.updateItemCatalogRange(this, c, startIndex, endIndex);
                            status = result > 0;
                        } catch (EldaviaBroker$CatalogNotFoundException e) {
                            e.printStackTrace();
                            status = false;
                        }

                        success &= status;
                    }

                    counter++;

                    try {
                        // Pauses for 333 ms between windows, the same as the song loop.
                        Thread.sleep(1000/3);
                    } catch (InterruptedException e) {
                        // Keep trying
                    }
                }

                if (c != null) c.close();
            }
        }

        return success;
    }
}
