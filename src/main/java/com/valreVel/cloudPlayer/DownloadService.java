/*
 * Runs a foreground service that queues file downloads for podcast episodes and pinned media and
 * streams each one into local storage. Callers send intents through startPodcastEpisode,
 * startDownloadService or startOfflineCache; onStartCommand forwards each intent to a handler
 * thread, which builds tasks (handleIntent, cacheOffline) and adds them with enqueueTask. A
 * separate worker thread (taskRunnable) repeatedly takes the first pending task from the static
 * tasks list and runs it outside the lock. The tasks list's monitor guards the list, the pool
 * listeners, workerThread and lastStartId, and it is also the wait/notify object for the worker
 * loop. Task state changes and progress reach listeners as runnables posted to the main handler,
 * and the service stops itself once no pending task is left and the latest start id has been
 * handled.
 */
package com.valreVel.cloudPlayer;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.media.MediaMetadataCompat;
import android.text.TextUtils;
import android.util.Pair;
import android.webkit.MimeTypeMap;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.burgstaller.okhttp.AuthenticationCacheInterceptor;
import com.burgstaller.okhttp.CachingAuthenticatorDecorator;
import com.burgstaller.okhttp.DispatchingAuthenticator;
import com.burgstaller.okhttp.basic.BasicAuthenticator;
import com.burgstaller.okhttp.digest.Credentials;
import com.burgstaller.okhttp.digest.DigestAuthenticator;
import com.valreVel.androidPlayer.R;
import com.valreVel.db.MediaDatabase;
import com.valreVel.db.dao.MediaDao;
import com.valreVel.db.models.ItemLocalPath;
import com.valreVel.podcast.PodcastUpdateService;
import com.valreVel.providers.NGMediaProviderUtil;
import com.valreVel.providers.NGMediaStore;
import com.valreVel.providers.NGPodcastStore;
import com.valreVel.util.ContentUtils;
import com.valreVel.util.FileUtils;
import com.valreVel.util.Log;
import com.valreVel.util.MiscUtils;
import com.valreVel.util.NetUtils;
import com.valreVel.util.PathUtils;
import com.valreVel.util.SystemUtils;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

public class DownloadService extends Service implements Handler.Callback {

    final static String TAG = "DownloadService";
    /**
     * Channel id shared by the service's initial notification and every task's progress
     * notification.
     */
    private final static String NOTIFICATION_CHANNEL = "downloads";
    /**
     * Assigned at the end of onCreate and cleared at the start of onDestroy; while it is null,
     * DownloadTask.updateNotification does nothing.
     */
    public static DownloadService instance = null;
    /**
     * Static and created only once, by the first onCreate, so it outlives individual service
     * instances; it stays null until then. All listener callbacks are posted through it.
     */
    public static Handler mainHandler = null;
    /**
     * The handler thread and its handler process incoming intents one at a time, off the main
     * thread and separate from the download loop thread.
     */
    public HandlerThread handlerThread = null;
    public Handler workerHandler = null;
    /**
     * Built once in onCreate and reused by onStartCommand, which must call startForeground again
     * on each start.
     */
    public Notification foregroundNotification = null;
    /**
     * startId of the most recently handled intent, or -1 when none has been handled since
     * creation. It is written under the tasks lock and read by the worker thread, which only tries
     * to stop the service when this is not -1.
     */
    public volatile int lastStartId = -1;
    /**
     * Non-null while a download loop thread is recorded; it is read and written under the tasks
     * lock, and handleMessage stops the service directly only when it is null.
     */
    public Thread workerThread = null;
    /**
     * Partial wake lock acquired in onCreate and released in onDestroy, so downloads keep running
     * while the screen is off.
     */
    public PowerManager.WakeLock wakeLock = null;

    /**
     * The shared download queue. List order is run order, because findPendingTask returns the
     * first pending entry. Its monitor also guards the pool listener list below and serves as the
     * wait/notify object for the worker loop.
     */
    public static ArrayList tasks = new ArrayList<DownloadTask>();
    /**
     * Weak references let UI objects be collected without unregistering; cleared references are
     * skipped during notification but stay in the list.
     */
    public static List<WeakReference<TaskPoolListener>> listeners = new ArrayList<>();

    public static DownloadService getInstance()
    {
        return instance;
    }

    /**
     * Same as startDownloadService; DownloadTask.resume calls this so that a resumed task gets
     * picked up by the worker loop.
     */
    public static void startDownload(Context context)
    {
        startDownloadService(context);
    }

    /**
     * Predicate used by filterTasks, removeTasks, cancelTask, cancelPodcast and cacheOffline to
     * select tasks.
     */
    public interface RequestFilter {
        boolean matches(DownloadTask task);
    }

    /**
     * Both callbacks arrive on the main handler, posted by setProgress and setStateWithError; they
     * carry no data, so listeners read the task's current progress or state when they run.
     */
    public interface TaskListener {
        void onProgress();
        void onStateChanged();
    }

    /**
     * Callbacks run inline when the queue changes on the main thread and are posted to the main
     * handler otherwise.
     */
    public interface TaskPoolListener {
        void onTaskRemoved(DownloadTask task);
        void onTaskMoved(int from, int to);
        void onTaskAdded(DownloadTask task);
    }

    /**
     * Adapter that folds additions and removals into a single onChanged call and ignores moves.
     */
    public static class SimpleTaskPoolListener implements TaskPoolListener
    {
        public void onChanged() { }

        @Override
        public void onTaskRemoved(DownloadTask task) {
            onChanged();
        }

        @Override
        public void onTaskMoved(int from, int to) {}

        @Override
        public void onTaskAdded(DownloadTask task) {
            onChanged();
        }
    }

    /**
     * State machine shared by all tasks, using the state numbers listed at the field. run moves a
     * task to 4 and then to whatever execute returns; pause moves 0 or 4 to 3; resume moves 1, 2
     * or 3 back to 0, where the worker loop will pick it up again.
     */
    public static abstract class BaseTask {

        /**
         * Per-task listeners, guarded by their own monitor rather than the tasks lock.
         */
        public final List<WeakReference<TaskListener>> listeners = new ArrayList<>();
        /**
         * -1 means no progress has been reported yet; execute reports fractions from 0 to 1.
         */
        public float progress = -1f;
        // 0 pending, 1 failed, 2 waiting for an allowed network, 3 paused, 4 running, 5 completed
        public int state = 0;
        /**
         * Holds the id string from makeTaskId; findTaskById and cancelTask compare it with equals.
         */
        public Object tag = null;
        /**
         * Only setStateWithError assigns this, and setState passes null, so any later state change
         * clears the previous error.
         */
        public Exception error = null;

        /**
         * Duplicates are detected by identity against the live referents, so the same listener is
         * stored once.
         */
        public void addListener(TaskListener listener)
        {
            synchronized (listeners) {
                for (WeakReference<TaskListener> ref : listeners) {
                    if (ref.get() == listener) {
                        // Already added.
                        return;
                    }
                }
                listeners.add(new WeakReference<>(listener));
            }
        }

        /**
         * Returns the state the task should end in; the base version simply completes.
         */
        public int execute() throws Exception
        {
            return 5;
        }

        /**
         * Marks the task running, then stores the state returned by execute. Any exception other
         * than InterruptedException marks the task failed with that error; an interrupt leaves the
         * state at 4. The exception is rethrown in both cases so the worker loop can log it or
         * stop.
         */
        public void run() throws Exception {
            setState(4);
            try {
                setState(execute());
            } catch (Exception e) {
                if (!(e instanceof InterruptedException)) {
                    setStateWithError(1, e);
                }
                throw e;
            }
        }

        public Exception getError()
        {
            return error;
        }

        public float getProgress()
        {
            return progress;
        }

        public int getState()
        {
            return state;
        }

        public Object getTag()
        {
            return tag;
        }

        public boolean isRunning() { return state == 4; }

        public boolean isFailed() { return state == 1; }

        public boolean isCompleted() { return state == 5; }

        /**
         * Covers both a user pause (3) and waiting for an allowed network (2).
         */
        public boolean isPaused()
        {
            return state == 2 || state == 3;
        }

        public boolean isPending()
        {
            return state == 0;
        }

        /**
         * Only pending or running tasks can be paused. For a running task, the download loop polls
         * isPaused between chunks, stops there, and deletes the partial file.
         */
        public void pause()
        {
            if (state != 0 && state != 4) {
                return;
            }

            setState(3);
        }

        /**
         * Puts failed, waiting or paused tasks back to pending so findPendingTask can select them;
         * returns false and changes nothing for any other state.
         */
        public boolean resume()
        {
            if (state != 2 &&
                state != 3 &&
                state != 1) {

                return false;
            }

            setState(0);
            return true;
        }

        /**
         * Matches by identity, like addListener, and removes at most one entry.
         */
        public void removeListener(TaskListener listener) {
            synchronized(listeners) {
                WeakReference<TaskListener> found = null;
                for (WeakReference<TaskListener> ref : listeners) {
                    if (ref.get() == listener) {
                        found = ref;
                        break;
                    }
                }

                if (found != null) {
                    listeners.remove(found);
                }
            }
        }

        /**
         * Listeners are notified only when the value actually changes; one runnable is posted per
         * live listener.
         */
        public void setProgress(float progress) {
            if (this.progress != progress) {
                this.progress = progress;
                synchronized (listeners) {
                    for (WeakReference<TaskListener> ref : listeners) {
                        final TaskListener listener = ref.get();
                        if (listener != null) {
                            getMainHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onProgress();
                                }
                            });
                        }
                    }
                }
            }
        }

        public void setState(int state)
        {
            setStateWithError(state, null);
        }

        public void setTag(Object tag)
        {
            this.tag = tag;
        }

        /**
         * Calling this with the current state is a no-op that also leaves error untouched. For
         * example, setStateWithError(1, e2) on a task already failed with e1 keeps e1.
         */
        public void setStateWithError(int state, Exception error)
        {
            if (this.state != state) {
                this.state = state;
                this.error = error;
                synchronized (listeners) {
                    for (WeakReference<TaskListener> ref : listeners) {
                        final TaskListener listener = ref.get();
                        if (listener != null) {
                            getMainHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onStateChanged();
                                }
                            });
                        }
                    }
                }
            }
        }

    }

    /**
     * One file download. Subclasses fill the request and display fields in their constructor and
     * prepare, choose the target directory, and persist the finished file in onDownloadComplete;
     * execute drives the HTTP transfer between those steps.
     */
    public static abstract class DownloadTask extends BaseTask {

        /**
         * An episode id or a media id depending on type; together with type it forms the task id
         * through makeTaskId.
         */
        public final long mediaId;
        // 1 podcast episode, 2 media
        public final int type;
        public final Context context;

        /**
         * Request URI plus optional extra request headers; the header map may be null.
         */
        public Pair<Uri, Map<String, String>> uriAndHeaders = null;
        public String mimeType = null;
        /**
         * Size taken from the database, -1 until set; execute relies on the response's
         * Content-Length instead.
         */
        public long size = -1;
        public String title = null;
        public String subtitle = null;
        /**
         * When both username and password are non-empty, createClient builds a client that can
         * answer digest or basic challenges.
         */
        public String username = null;
        public String password = null;
        /**
         * If this is still null when execute starts, execute names the file with a random UUID;
         * MediaTask sets it in prepare instead.
         */
        public File localFile = null;
        /**
         * User-initiated tasks ignore the download network setting, skip enforceAutoDownloadLimit,
         * and are stored as pinned for podcast episodes.
         */
        public final boolean userInitiated;

        public DownloadTask(Context context, int type, long id, boolean userInitiated)
        {
            this.context = context;
            this.mediaId = id;
            this.type = type;
            this.userInitiated = userInitiated;
        }

        /**
         * Checked before a download starts and again after every chunk. No connectivity blocks
         * every task; otherwise only tasks that are not user-initiated are subject to the download
         * network setting.
         */
        public boolean isDownloadBlocked() {
            if (!NetUtils.isConnected(context)) {
                return true;
            }

            // user-initiated tasks ignore the download network setting
            if (userInitiated) {
                return false;
            }

            return !SettingsUtils.isDownloadNetworkAllowed(context);
        }

        /**
         * progressPct is a fraction scaled onto a 0–1000 bar, so 0.25 becomes 250. The call reuses
         * the service's notification id, so the running task's notification replaces the generic
         * one. If the system rejects the foreground start, the service stops itself.
         */
        public final void updateNotification(float progressPct, boolean indeterminate)
        {
            Intent viewIntent = new Intent(context, DownloadsActivity.class);

            PendingIntent pendingIntent =
                    PendingIntent.getActivity(context, 0, viewIntent, PendingIntent.FLAG_IMMUTABLE);

            NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL)
                            .setContentTitle(title)
                            .setContentText(subtitle)
                            .setProgress(1000, (int)((progressPct * 1000)), indeterminate)
                            .setSmallIcon(R.drawable.ic_file_download_white_24dp)
                            .setVisibility(Notification.PRIORITY_HIGH)
                            .setContentIntent(pendingIntent)
                            .setShowWhen(false)
                            .setOngoing(true);

            DownloadService service = getInstance();
            if (service != null) {
                try {
                    service.startForeground(345239, builder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
                } catch (IllegalStateException e) {
                    service.stopSelf();
                }
            }
        }

        /**
         * Base download directory; each subclass appends its own subfolder.
         */
        public File getDownloadDir()
        {
            return FileUtils.getPreferredFilesDir(context);
        }

        public long getSize()
        {
            return size;
        }

        public String getStatusText() {
            return subtitle;
        }

        public String getTitle() {
            return title;
        }

        public int getType() {
            return type;
        }

        /**
         * Resumes without starting the service; the bulk resumers use this and then start the
         * service once after their loop.
         */
        public boolean resumeTask()
        {
            return super.resume();
        }

        /**
         * Also starts the service, so a single resumed task gets run even when no worker thread is
         * alive.
         */
        @Override
        public boolean resume() {
            if (super.resume()) {
                DownloadService.startDownload(context);
                return true;
            }
            return false;
        }

        /**
         * Runs on the worker thread after the whole body has been written; if it throws, execute
         * deletes the file and the task ends failed.
         */
        public abstract void onDownloadComplete();

        /**
         * Hook called when the server answers 401, just before the task fails.
         */
        public void onAuthRequired() { }

        /**
         * Returns 2 without doing any work when downloads are blocked. Otherwise it calls prepare,
         * picks the local file, streams the response body into it chunk by chunk, and polls the
         * blocked and paused checks between chunks. An early stop (2 or 3) deletes the partial
         * file. Any error deletes the file and is rethrown so that run marks the task failed.
         */
        @Override
        public int execute() throws Exception {
            if (isDownloadBlocked()) {
                return 2;
            }

            setProgress(0f);
            updateNotification(0f, true);

            // prepare must set uriAndHeaders; if it leaves it null, the exception below fails the
            // task.
            prepare();

            if (uriAndHeaders == null) {
                throw new Exception("null uri");
            }

            if (localFile == null) {
                // For example, a URL ending in episode.mp3 yields "mp3" and the name becomes
                // "<uuid>.mp3". When the URL has no extension, the stored MIME type is used
                // instead; a name with neither stays a bare UUID.
                String filename = UUID.randomUUID().toString();

                String extension = MimeTypeMap.getFileExtensionFromUrl(uriAndHeaders.first.toString());
                if (TextUtils.isEmpty(extension) && !TextUtils.isEmpty(mimeType)) {
                    extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
                }
                if (!TextUtils.isEmpty(extension)) {
                    filename += "." + extension;
                }

                localFile = new File(getDownloadDir(), filename);
            }

            // Creates the subfolder, for example Podcasts, on first use.
            File parentDir = localFile.getParentFile();
            if (!parentDir.exists()) {
                parentDir.mkdirs();
            }

            // stays completed unless the download loop stops early
            int res = 5;

            Exception ex = null;
            OkHttpClient client;
            Response response = null;
            BufferedSource source = null;
            BufferedSink sink = null;
            try {

                // Returns the shared application client when there are no credentials.
                client = DownloadService.createClient(username, password);

                Request.Builder builder = new Request.Builder()
                        .url(uriAndHeaders.first.toString());

                // User-Agent
                builder.header("User-Agent", "AcmeMusic App");

                // Request.Builder.header replaces any existing value, so an entry in this map
                // overrides the default User-Agent.
                if (uriAndHeaders.second != null) {
                    Set<String> keys = uriAndHeaders.second.keySet();
                    for (String k : keys) {
                        builder.header(k, uriAndHeaders.second.get(k));
                    }
                }

                Request request = builder.build();
                // A blocking call on the worker thread.
                response = client.newCall(request).execute();
                if (response.isSuccessful()) {
                    // Paused while waiting for the response: nothing has been written yet, so the
                    // method returns right away; the finally block still closes the response.
                    if (isPaused()) {
                        return 3;
                    } else {
                        updateNotification(0f, false);
                        // Body length in bytes as reported by the response; it drives the
                        // free-space check, the progress step and the progress fractions.
                        long downloadSizeBytes = response.body().contentLength();

                        // At least 128 MiB must remain after the download. For example, with 500
                        // MiB free and a 400 MiB body only 100 MiB would remain, so the
                        // IOException is thrown, caught below, and the task fails.
                        if (PathUtils.getFreeInternalStorageBytes(localFile.getParent()) - downloadSizeBytes < 128 * 1024 * 1024) {
                            throw new IOException("insufficient free space");
                        }

                        source = response.body().source();
                        sink = Okio.buffer(Okio.sink(localFile));
                        // Reads go straight into the sink's buffer, and emitCompleteSegments
                        // writes the full segments to the file, so data is not copied through a
                        // separate array.
                        Buffer sinkBuffer = sink.getBuffer();
                        long totalWritten = 0;
                        // For a 50,000,000-byte body the step is 50,000, so progress is reported
                        // about once per 50 KB.
                        long step = downloadSizeBytes / 1000; // 0.1% granularity
                        long nextTarget = 0;
                        long lastUpdateTime = 0;
                        while(true) {
                            // Reads at most 16364 bytes per call; -1 marks the end of the body.
                            long readCount = source.read(sinkBuffer, 16364L);
                            if (readCount == -1) {
                                res = 5;
                                break;
                            }
                            // Leaves the loop with a partial file, which the code after the try
                            // deletes.
                            if (isDownloadBlocked()) {
                                res = 2;
                                break;
                            }
                            if (isPaused()) {
                                res = 3;
                                break;
                            }
                            sink.emitCompleteSegments();
                            totalWritten += readCount;
                            // nextTarget grows by one step each time it is passed, so progress
                            // callbacks stay close to one per 0.1% even when chunks are uneven.
                            if (totalWritten > nextTarget) {
                                nextTarget += step;
                                setProgress((float) totalWritten / downloadSizeBytes);
                            }
                            long currentTime = System.currentTimeMillis();
                            // The notification is rebuilt at most about every 220 ms, plus once
                            // when the final byte arrives.
                            if (currentTime - lastUpdateTime > 220 || totalWritten == downloadSizeBytes) {
                                lastUpdateTime = currentTime;
                                updateNotification((float) totalWritten / downloadSizeBytes, false);
                            }
                        }
                        // Writes the last incomplete segment that emitCompleteSegments held back.
                        sink.flush();
                    }
                } else {
                    if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        onAuthRequired();
                    }
                    throw new IOException("http error " + response.code());
                }
            } catch (Exception e) {
                // The exception is captured, not thrown, so the finally block closes the streams
                // before the code below decides what happens to the file.
                ex = e;
            } finally {
                MiscUtils.closeQuietly(sink);
                MiscUtils.closeQuietly(source);
                MiscUtils.closeQuietly(response);
            }

            // A paused or blocked download keeps no partial data; the next run writes the file
            // again from the first byte.
            if (res != 5) {
                FileUtils.deleteFile(localFile);
            } else {
                // The completion hook runs only after a clean finish, and its failure is treated
                // like a download failure.
                if (ex == null) {
                    try {
                        onDownloadComplete();
                    } catch (Exception e) {
                        ex = e;
                    }
                }
                if (ex != null) {
                    // something went wrong with the download
                    FileUtils.deleteFile(localFile);
                    throw ex; // propagate exception
                }

                // Only automatic downloads trigger the podcast auto-download limit.
                if (!userInitiated) {
                    PodcastUpdateService.enforceAutoDownloadLimit(context);
                }
            }

            return res;
        }

        public abstract void prepare();

    }

    /**
     * Episode download. The constructor reads the episode row, prepare reads the owning podcast's
     * credentials, and completion writes the file location back to the episode.
     */
    public static class PodcastEpisodeTask extends DownloadTask {

        /**
         * Filled from the episode row; used by cancelPodcast, prepare and the auth-required
         * broadcast.
         */
        public long podcastId = -1;

        /**
         * Throws when the episode row is missing; handleIntent logs this and does not queue
         * anything.
         */
        public PodcastEpisodeTask(Context context, long episodeId, boolean userInitiated) throws Exception {
            super(context, 1, episodeId, userInitiated);

            // query episode data
            Cursor cursor = null;
            try {
                ContentResolver cr = context.getContentResolver();
                Uri uri = NGPodcastStore.Episode.getEpisodeUri(episodeId);
                String[] columns = new String[] {
                    "PodcastId",
                    "PodcastTitle",
                    "Title",
                    "SourceUri",
                    "Type",
                    "Size",
                };

                cursor = cr.query(uri, columns, null, null, null);
                if (cursor == null || !cursor.moveToNext()) {
                    throw new Exception("error getting info for episodeId=" + mediaId);
                }

                // escape spaces in the episode source uri
                String uriStr = cursor.getString(3);
                // For example, "a b.mp3" becomes "a%20b.mp3"; no other characters are escaped.
                uriStr = uriStr.replace(" ", "%20");

                uriAndHeaders = new Pair(Uri.parse(uriStr), null);
                mimeType = cursor.getString(4);
                podcastId = cursor.getLong(0);
                // The podcast title serves as the subtitle, which is the notification text and the
                // status text.
                subtitle = cursor.getString(1);
                title = cursor.getString(2);
                size = cursor.getLong(5);

            } finally {
                MiscUtils.closeCursor(cursor);
            }
        }

        /**
         * Records the actual file length rather than the size from the database, clears
         * PartialLocation, and stores userInitiated as the pinned flag.
         */
        public void onDownloadComplete() {
            ContentValues values = new ContentValues();
            values.put("Location", localFile.getPath());
            values.put("Size", localFile.length());
            values.putNull("PartialLocation");
            values.put("Pinned", userInitiated);
            ContentResolver cr = context.getContentResolver();
            Uri uri = NGPodcastStore.Episode.getEpisodeUri(mediaId);
            cr.update(uri, values, null, null);
        }

        @Override
        public File getDownloadDir()
        {
            return new File(super.getDownloadDir(), "Podcasts");
        }

        /**
         * Credentials are decrypted on every run; when the podcast row is missing they stay null
         * and the plain client is used.
         */
        @Override
        public void prepare() {
            Cursor cursor = null;
            try {
                ContentResolver cr = context.getContentResolver();
                Uri uri = NGPodcastStore.Podcast.getPodcastUri(podcastId);
                String[] columns = new String[] {
                        "Username",
                        "Password",
                };

                cursor = cr.query(uri, columns, null, null, null);
                if (cursor != null && cursor.moveToNext()) {
                    username = PodcastUpdateService.decryptCredential(cursor.getString(0));
                    password = PodcastUpdateService.decryptCredential(cursor.getString(1));
                }
            } finally {
                MiscUtils.closeCursor(cursor);
            }
        }

        /**
         * Sends a local broadcast carrying the podcast and episode ids so that another component
         * can ask for credentials; the username is included only when one is known.
         */
        @Override
        public void onAuthRequired()
        {
            Intent intent = new Intent("com.valreVel.podcast.auth_required");
            intent.putExtra("podcast_id", podcastId);
            intent.putExtra("episode_id", mediaId);
            intent.putExtra("podcast_title", subtitle);
            if (!TextUtils.isEmpty(username)) {
                intent.putExtra("username", username);
            }

            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    /**
     * Offline copy of a library item. It is always created with userInitiated false, so the
     * network setting always applies and the auto-download limit is enforced after it completes.
     */
    public static class MediaTask extends DownloadTask {

        /**
         * Throws when the media row is missing; cacheOffline logs this and skips the item.
         */
        public MediaTask(Context context, long mediaId) throws Exception {
            super(context, 2, mediaId, false);

            // query media data
            Cursor cursor = null;
            try {
                ContentResolver cr = context.getContentResolver();
                Uri uri = NGMediaStore.Media.buildMediaUri(mediaId);
                String[] columns = new String[] {
                    "Title",
                    "ArtistName",
                    "Size",
                };

                cursor = cr.query(uri, columns, null, null, null);
                if (cursor == null || !cursor.moveToNext()) {
                    throw new Exception("error getting info for mediaId=" + mediaId);
                }

                title = cursor.getString(0);
                subtitle = cursor.getString(1);
                size = cursor.getLong(2);

            } finally {
                MiscUtils.closeCursor(cursor);
            }
        }

        /**
         * A row count other than 1 is only logged; the task still ends completed.
         */
        public void onDownloadComplete() {
            String localPath = localFile.getPath();

            final ContentValues args = new ContentValues(1);
            args.put("LocalPath", localPath);

            final ContentResolver cr = context.getContentResolver();
            final Uri mediaUri = NGMediaStore.Media.buildMediaUri(mediaId);

            int count = cr.update(mediaUri, args, null, null);
            if (count != 1) {
                Log.error(TAG, "error updating mediaId=" + mediaId + " with localPath=" + localPath);
            }
        }

        @Override
        public File getDownloadDir()
        {
            return new File(super.getDownloadDir(), "offline");
        }

        /**
         * On any lookup failure it logs and returns with uriAndHeaders unset, which makes execute
         * throw and fail the task. On success it sets localFile to a new codec-based name on every
         * run, so execute's UUID naming is skipped.
         */
        @Override
        public void prepare() {

            NGMediaStore.Domain dom = new NGMediaStore.Domain(context);
            MediaItem item = dom.getMediaItem(mediaId);
            if (item == null) {
                Log.error(TAG, "error getting item for mediaId=" + mediaId);
                return;
            }

            uriAndHeaders = item.fetchRemoteUri();
            if (uriAndHeaders == null) {
                Log.error(TAG, "error getting uri for " + item);
                return;
            }

            File outputDir = getDownloadDir();
            if (!outputDir.exists()) {
                outputDir.mkdirs();
            }

            localFile = new File(outputDir, buildFileName(context, item));
        }

    }

    /**
     * Builds the same id string that handleIntent and cacheOffline store as tags.
     */
    public static DownloadTask findTask(int downloadType, long id)
    {
        String taskId = makeTaskId(downloadType, id);
        return findTaskById(taskId);
    }

    /**
     * Linear scan in queue order that returns the first task whose tag equals the given id.
     */
    public static DownloadTask findTaskById(Object tag)
    {
        synchronized(tasks) {
            for (DownloadTask task : (ArrayList<DownloadTask>)tasks) {
                if (tag.equals(task.getTag())) {
                    return task;
                }
            }

            return null;
        }
    }

    public static int getTaskCount()
    {
        synchronized(tasks) {
            return tasks.size();
        }
    }

    /**
     * Shallow snapshot for iterating outside the lock; the task objects themselves are shared.
     */
    public static List getTasksCopy()
    {
        synchronized(tasks) {
            return new ArrayList(tasks);
        }
    }

    /**
     * Guarded by the tasks lock, not by the listener list itself; duplicates are detected by
     * identity.
     */
    public static void addListener(TaskPoolListener listener)
    {
        synchronized(tasks) {
            for (WeakReference<TaskPoolListener> ref : listeners) {
                if (ref.get() == listener) {
                    // Already added.
                    return;
                }
            }

            listeners.add(new WeakReference<>(listener));
        }
    }

    public static void removeListener(TaskPoolListener listener)
    {
        synchronized(tasks) {
            WeakReference<TaskPoolListener> found = null;
            for (WeakReference<TaskPoolListener> ref : listeners) {
                if (ref.get() == listener) {
                    found = ref;
                    break;
                }
            }

            if (found != null) {
                listeners.remove(found);
            }
        }
    }

    /**
     * Reorders the queue, which changes which pending task the worker loop runs next. Listeners
     * are called inline on the main thread and posted otherwise.
     */
    public static void moveTask(int from, int to)
    {
        synchronized(tasks) {
            int count = tasks.size();

            if (from < 0 || from > count) {
                throw new ArrayIndexOutOfBoundsException(from);
            }

            if (to < 0 || to > count) {
                throw new ArrayIndexOutOfBoundsException(to);
            }

            DownloadTask task = (DownloadTask)tasks.remove(from);
            tasks.add(to, task);
            for (WeakReference<TaskPoolListener> ref : listeners) {
                final TaskPoolListener listener = ref.get();
                if (listener != null) {
                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            listener.onTaskMoved(from, to);
                        }
                    };
                    if (SystemUtils.isOnMainThread()) {
                        r.run();
                    } else {
                        getMainHandler().post(r);
                    }
                }
            }

        }
    }

    /**
     * The caller's thread is checked before locking so callbacks run inline only for main-thread
     * callers. A running task is paused, so its download loop stops at the next chunk and deletes
     * the partial file; a pending task simply never runs. A task not in the list causes no
     * callbacks.
     */
    public static void removeTask(DownloadTask task)
    {
        boolean callFromMainThread = SystemUtils.isOnMainThread();

        synchronized(tasks) {
            if (tasks.remove(task)) {
                if (task.isRunning()) {
                    task.pause();
                }
                for (WeakReference<TaskPoolListener> ref : listeners) {
                    final WeakReference<TaskPoolListener> listenerRef = ref;
                    final TaskPoolListener listener = listenerRef.get();
                    if (listener != null) {
                        Runnable r = new Runnable() {
                            @Override
                            public void run() {
                                listener.onTaskRemoved(task);
                            }
                        };
                        if (callFromMainThread) {
                            r.run();
                        } else {
                            getMainHandler().post(r);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the first task in state 0 in list order, which defines download order.
     */
    public static DownloadTask findPendingTask()
    {
        synchronized(tasks) {
            for(DownloadTask task : (ArrayList<DownloadTask>)tasks) {
                if (task.getState() == 0) {
                    return task;
                }
            }

            return null;
        }
    }

    public static List filterTasks(RequestFilter filter)
    {
        ArrayList result = new ArrayList<DownloadTask>();
        synchronized(tasks) {
            for(DownloadTask task : (ArrayList<DownloadTask>)tasks) {
                if (filter.matches(task)) {
                    result.add(task);
                }
            }
        }

        return result;
    }

    /**
     * Iterates an array snapshot because removeTask changes the list; removeTask takes the tasks
     * lock again, which is allowed because Java monitors are reentrant.
     */
    public static void removeTasks(RequestFilter filter) {
        synchronized(tasks) {
            DownloadTask[] taskArray = (DownloadTask[])tasks.toArray(new DownloadTask[0]);
            for(DownloadTask task : taskArray) {
                if (filter.matches(task)) {
                    removeTask(task);
                }
            }
        }
    }

    /**
     * The id is hex, padded to 8 digits; for example, type 1 and id 255 give "1-000000ff", and id
     * -1 gives "1-ffffffffffffffff".
     */
    public static String makeTaskId(int downloadType, long id) {
        return String.format(Locale.US, "%d-%08x", downloadType, id);
    }

    /**
     * Removes the task with that id if it is queued, pausing it first if it is running.
     */
    public static void cancelTask(int downloadType, long id)
    {
        final String taskId = makeTaskId(downloadType, id);
        RequestFilter filter = new RequestFilter() {
            @Override
            public boolean matches(DownloadTask task) {
                return taskId.equals(task.getTag());
            }
        };

        removeTasks(filter);
    }

    /**
     * Removes every episode task of the given podcast.
     */
    static public void cancelPodcast(final long podcastId)
    {
        RequestFilter filter = new RequestFilter() {
            @Override
            public boolean matches(DownloadTask task) {
                if (task instanceof PodcastEpisodeTask) {
                    return (podcastId == ((PodcastEpisodeTask) task).podcastId);
                }
                return false;
            }
        };

        removeTasks(filter);
    }

    /**
     * The episode is queued later, on the service's handler thread; if the system refuses the
     * foreground start, the error is logged and nothing is queued.
     */
    public static void startPodcastEpisode(Context context, long episodeId, boolean userInitiated)
    {
        Intent intent = new Intent(context, DownloadService.class);
        intent.setAction("com.valreVel.action.DOWNLOAD_PODCAST_EPISODE");
        intent.putExtra("user_initiated", userInitiated);
        intent.putExtra("episode_id", episodeId);
        try {
            ContextCompat.startForegroundService(context, intent);
        } catch (IllegalStateException e) {
            android.util.Log.e(TAG, "unable to start download service", e);
        }
    }

    /**
     * Only makes sure the worker loop is running for tasks already in the queue.
     */
    public static void startDownloadService(final Context context) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.setAction("com.valreVel.action.DOWNLOAD");
        try {
            ContextCompat.startForegroundService(context, intent);
        } catch (IllegalStateException e) {
            android.util.Log.e(TAG, "unable to start download service", e);
        }
    }

    /**
     * Makes the service rebuild the offline media queue from the current pinned items.
     */
    public static void startOfflineCache(final Context context) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.setAction("com.valreVel.action.DOWNLOAD_OFFLINE_CACHE");
        try {
            ContextCompat.startForegroundService(context, intent);
        } catch (IllegalStateException e) {
            android.util.Log.e(TAG, "unable to start download service", e);
        }
    }

    /**
     * Resumes failed, waiting and paused tasks without starting the service for each one, then
     * starts it once if at least one was resumed; returns that count.
     */
    public static int resumeTasks(Context context)
    {
        int count = 0;
        synchronized(tasks) {
            for (DownloadTask task : (ArrayList<DownloadTask>) tasks) {
                int state = task.getState();
                if (state == 1 || state == 2 || state == 3) {
                    task.resumeTask();
                    count++;
                }
            }
        }

        if (count > 0) {
            startDownloadService(context);
        }

        return count;
    }

    /**
     * Resumes, rather than pauses, tasks that are not user-initiated and are failed or waiting for
     * an allowed network; user-initiated and user-paused tasks are left unchanged.
     */
    public static int autoPauseTasks(Context context) {
        int count = 0;
        synchronized(tasks) {
            Log.debug(TAG, "downloadAutoPaused: evaluating " + tasks.size() + " tasks");
            for (DownloadTask task : (ArrayList<DownloadTask>)tasks) {
                if (task.userInitiated) {
                    Log.debug(TAG, "downloadAutoPaused: skipping user initiated task " + task.getTag());
                    continue;
                }
                int state = task.getState();
                // failed or waiting for an allowed network
                if (state == 1 || state == 2) {
                    task.resumeTask();
                    count++;
                }
            }
        }

        if (count > 0) {
            Log.debug(TAG, "downloadAutoPaused: restarting " + count + " tasks");
            startDownloadService(context);
        }

        return count;
    }

    /**
     * Pauses pending and running tasks and returns how many; running downloads stop at their next
     * chunk.
     */
    public static int pauseTasks() {
        int count = 0;
        synchronized(tasks) {
            for (DownloadTask task : (ArrayList<DownloadTask>)tasks) {
                int state = task.getState();
                if (state == 0 || state == 4) {
                    task.pause();
                    count++;
                }
            }
        }

        return count;
    }

    public static void autoPause(Context context)
    {
        autoPauseTasks(context);
    }

    /**
     * Uses a random UUID as the name and adds an extension only when the metadata carries a codec.
     * The stored value is used as an ordinal into AudioCodec.values(), so a value at the Flac
     * position gives "<uuid>.flac"; unhandled codecs are logged and keep the bare UUID.
     */
    static public String buildFileName(Context context, MediaItem item)
    {
        String filename = UUID.randomUUID().toString();

        MediaMetadataCompat meta = item.getMetadata();
        if (meta.containsKey("android.media.metadata.CODEC_AUDIO")) {
            long audioCodec = meta.getLong("android.media.metadata.CODEC_AUDIO");
            NGMediaStore.AudioCodec codec = NGMediaStore.AudioCodec.values()[(int)audioCodec];
            String extension = null;
            switch (codec) {
                case Flac:
                    extension = ".flac";
                    break;
                case Aac:
                case Alac:
                    extension = ".m4a";
                    break;
                case Mp3:
                    extension = ".mp3";
                    break;
                case WmaV1:
                case WmaV2:
                case WmaPro:
                case WmaLossless:
                    extension = ".wma";
                    break;
                case Pcm:
                    extension = ".wav";
                    break;
                case Vorbis:
                    extension = ".ogg";
                    break;
                default:
                    Log.debug(TAG, "unhandled audioCodec: " + codec);
                    break;
            }

            if (extension != null) {
                filename += extension;
            }
        }

        return filename;
    }

    /**
     * With both credentials non-empty, it derives a client from the shared application client that
     * answers digest or basic challenges according to the scheme the server requests. The
     * authenticator decorator and the interceptor share one cache, so requests made through this
     * client after the first challenge can send cached credentials directly. Each call builds a
     * new cache; without credentials it returns the shared client itself.
     */
    public static OkHttpClient createAuthClient(String username, String password) {

        if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {

            OkHttpClient.Builder builder = App.getHttpClient().newBuilder();

            final Map authCache = new ConcurrentHashMap<>();

            Credentials credentials = new Credentials(username, password);
            final BasicAuthenticator basicAuthenticator = new BasicAuthenticator(credentials);
            final DigestAuthenticator digestAuthenticator = new DigestAuthenticator(credentials);
            final DispatchingAuthenticator authenticator = new DispatchingAuthenticator.Builder()
                    .with("digest", digestAuthenticator)
                    .with("basic", basicAuthenticator)
                    .build();

            builder
                    .authenticator(new CachingAuthenticatorDecorator(authenticator, authCache))
                    .addInterceptor(new AuthenticationCacheInterceptor(authCache));

            OkHttpClient client = builder.build();
            return client;
        } else {
            return App.getHttpClient();
        }
    }

    public static OkHttpClient createClient(String username, String password)
    {
        return createAuthClient(username, password);
    }

    public static Handler getMainHandler()
    {
        return mainHandler;
    }

    /**
     * Returns the live list; callers must hold its monitor while touching it.
     */
    public static ArrayList getTasks()
    {
        return tasks;
    }

    public static DownloadTask getNextTask()
    {
        return findPendingTask();
    }

    /**
     * Used by taskRunnable to read the outer service's start id.
     */
    public static int getLastStartId(DownloadService obj)
    {
        return obj.lastStartId;
    }

    public static void setWorkerThread(DownloadService obj, Thread thread)
    {
        obj.workerThread = thread;
    }

    /**
     * Starts a loop thread only when none is recorded; the check and the assignment happen under
     * the tasks lock.
     */
    public final void startWorkerThread() {
        synchronized (tasks) {
            if (workerThread == null) {
                workerThread = new Thread(taskRunnable);
                workerThread.start();
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Acquires the wake lock, creates the handlers, enters the foreground with a generic
     * notification, and only then publishes instance, so tasks reach the service only after it has
     * tried to enter the foreground. If that attempt throws, stopSelf is requested and instance is
     * still assigned.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        Log.debug(TAG, "onCreate");

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        wakeLock.acquire();

        // Created on the thread running onCreate, which for a service is the main thread, so
        // posted callbacks run there.
        if (mainHandler == null) {
            mainHandler = new Handler();
        }

        handlerThread = new HandlerThread(TAG);
        handlerThread.start();
        workerHandler = new Handler(handlerThread.getLooper(), this);

        Context context = getApplicationContext();

        Intent notificationIntent = new Intent(context, DownloadsActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL)
                        .setContentTitle(context.getString(R.string.downloading_dotdotdot))
                        .setSmallIcon(R.drawable.ic_file_download_white_24dp)
                        .setVisibility(Notification.PRIORITY_HIGH)
                        .setContentIntent(pendingIntent)
                        .setShowWhen(false)
                        .setOngoing(true);
        foregroundNotification = builder.build();
        try {
            startForeground(345239, foregroundNotification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } catch (IllegalStateException e) {
            stopSelf();
        }

        instance = this;
    }

    /**
     * Clears instance first so tasks stop updating the notification, interrupts the loop thread
     * and resets lastStartId under the lock, then quits the intent thread, which drops any
     * messages still queued there.
     */
    @Override
    public void onDestroy()
    {
        Log.debug(TAG, "onDestroy");

        instance = null;

        synchronized (tasks) {
            if (workerThread != null) {
                // The loop checks isInterrupted on each pass, and a pending wait throws
                // InterruptedException; run also rethrows it.
                workerThread.interrupt();
                workerThread = null;
            }

            lastStartId = -1;
        }

        handlerThread.quit();
        handlerThread = null;
        workerHandler = null;

        stopForeground(STOP_FOREGROUND_REMOVE);
        try {
            wakeLock.release();
            wakeLock = null;
        } catch (Exception e) {
            Log.exception(TAG, "WakeLock release error", e);
        }

        super.onDestroy();
    }

    /**
     * Each start re-enters the foreground, as a service started with startForegroundService must,
     * then hands the intent and startId to the handler thread. START_STICKY means a restart by the
     * system can deliver a null intent; handleMessage skips it but still records the start id.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            startForeground(345239, foregroundNotification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } catch (IllegalStateException e) {
            stopSelf();
            return START_NOT_STICKY;
        }

        Log.debug(TAG, "onStartCommand: startId=" + startId + " intent=" + intent);
        workerHandler.sendMessage(workerHandler.obtainMessage(0, startId, 0, intent));

        return START_STICKY;
    }

    /**
     * Called by the system when the foreground service has used up its allowed run time; the
     * service stops.
     */
    @Override
    public void onTimeout(int startId, int fgsType) {
        Log.debug(TAG, "onTimeout");
        stopSelf();
    }

    /**
     * Runs each intent on the handler thread, then records its start id. With no loop thread, it
     * stops the service using that id. stopSelfResult succeeds only if that id is the latest
     * delivered: with starts 3 and 4 both queued, handling 3 fails to stop, so start 4 still gets
     * handled.
     */
    @Override
    public boolean handleMessage(Message message) {
        Intent intent = (Intent) message.obj;
        if (intent != null) {
            try {
                handleIntent(intent);
            } catch (Exception e) {
                Log.exception(TAG, "error handling intent: " + intent, e);
            }
        }

        synchronized (tasks) {
            lastStartId = message.arg1;
            if (workerThread == null) {
                Log.debug(TAG, "onHandleIntent: calling stopSelf");
                stopSelfResult(lastStartId);
            }
        }

        return true;
    }

    /**
     * Episode requests are deduplicated by task id before the database lookup; a missing
     * episode_id extra defaults to -1.
     */
    public final void handleIntent(Intent intent) {
        String action = intent.getAction();
        Context context = getApplicationContext();
        if ("com.valreVel.action.DOWNLOAD_PODCAST_EPISODE".equals(action)) {
            long episodeId = intent.getLongExtra("episode_id", -1);
            boolean userInitiated = intent.getBooleanExtra("user_initiated", false);
            String taskId = makeTaskId(1, episodeId);
            DownloadTask task = findTaskById(taskId);
            if (task != null) {
                Log.debug(TAG, "task already exists for podcast episode=" + episodeId);
            } else {
                try {
                    task = new PodcastEpisodeTask(context, episodeId, userInitiated);
                    task.setTag(taskId);

                    if (!enqueueTask(task)) {
                        Log.debug(TAG, "task already exists for podcast episode=" + episodeId);
                    }
                } catch (Exception e) {
                    Log.exception(TAG, "error creating podcast episode task", e);
                }
            }
        } else if ("com.valreVel.action.DOWNLOAD_OFFLINE_CACHE".equals(action)) {
            cacheOffline();
        } else if ("com.valreVel.action.DOWNLOAD".equals(action)) {
            startWorkerThread();
        }
    }

    /**
     * contains compares with equals, which no task class here overrides, so only the same object
     * counts as a duplicate; callers therefore check for an existing id first. notify wakes the
     * worker loop from its short wait.
     */
    public final boolean enqueueTask(final DownloadTask task) {
        synchronized (tasks) {
            if (tasks.contains(task)) {
                return false;
            }

            tasks.add(task);
            tasks.notify();
            startWorkerThread();
            for (WeakReference<TaskPoolListener> ref : listeners) {
                final TaskPoolListener listener = ref.get();
                if (listener != null) {
                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            listener.onTaskAdded(task);
                        }
                    };
                    if (SystemUtils.isOnMainThread()) {
                        r.run();
                    } else {
                        getMainHandler().post(r);
                    }
                }
            }

            return true;
        }
    }

    /**
     * Loop run by the worker thread. Under the lock it takes the next pending task; if there is
     * none, it tries to stop the service with the last handled start id, and otherwise waits
     * briefly and polls again. Each task runs outside the lock so intents and UI can change the
     * queue during a download. A task that ends failed, waiting or paused stays in the list but is
     * not picked again until it is resumed.
     */
    public Runnable taskRunnable = new Runnable() {
        @Override
        public void run() {
            Log.debug(TAG, "task thread start");
            Thread thread = Thread.currentThread();
            ArrayList tasks;
            while (!thread.isInterrupted()) {
                tasks = getTasks();
                DownloadTask task;
                synchronized (tasks) {
                    task = getNextTask();

                    if (task == null) {
                        // Stays -1 until handleMessage has handled a start, so the loop does not
                        // stop the service before the first intent has queued its tasks.
                        if (getLastStartId(DownloadService.this) != -1) {
                            // Returns false when a newer start has arrived; the loop then keeps
                            // polling so tasks from that intent still run.
                            if (stopSelfResult(getLastStartId(DownloadService.this))) {
                                setWorkerThread(DownloadService.this, null);
                                break;
                            }
                        }

                        try {
                            // wait releases the lock, so enqueueTask can add a task and wake the
                            // loop early.
                            tasks.wait(10);
                        } catch (InterruptedException e) {
                            thread.interrupt();
                        }

                        continue;
                    }
                }

                // run the task outside the lock
                try {
                    // run records the task's final state; an interrupt also ends this loop.
                    task.run();
                } catch (InterruptedException e) {
                    thread.interrupt();
                } catch (Exception e) {
                    Log.exception(TAG, "task error", e);
                }
            }

            Log.debug(TAG, "task thread end");
        }
    };

    /**
     * Rebuilds the offline set from the pinned flag on songs and on albums, artists (both
     * album-artist and artist tracks), genres, composers, playlists and folders. It then drops
     * queued media tasks for items no longer pinned, queues a download for each pinned item
     * without a readable local copy and without a task, and finally deletes stored copies of
     * unpinned items and clears their paths.
     */
    public final void cacheOffline() {
        final Context context = getApplicationContext();
        MediaDao dao = MediaDatabase.Companion.get(context).mediaDao();
        Log.debug(TAG, "cacheOffline start, cache folder: " + FileUtils.getPreferredFilesDir(context).getPath());

        // A track pinned through several routes, such as an album and a playlist, is kept once, at
        // the position where it was first found; iteration order becomes download order.
        final LinkedHashSet<Long> pinnedMediaIds = new LinkedHashSet<>();

        // Songs
        {
            String selection = "Pinned=1";
            ArrayList<Long> trackIds = ContentUtils.queryLongs(context, NGMediaStore.Media.mediaUri,
                    "_id", selection, null, "SortTitle COLLATE UNICODE");
            if (trackIds != null && trackIds.size() > 0) {
                Log.debug(TAG, "cacheOffline: " + trackIds.size() + " pinned songs");
                pinnedMediaIds.addAll(trackIds);
            }
        }

        // Albums
        {
            String selection = "Pinned=1";
            ArrayList<Long> albumIds = ContentUtils.queryLongs(context, NGMediaStore.Album.albumUri,
                    "_id", selection, null, "SortAlbumName COLLATE UNICODE");
            if (albumIds != null && albumIds.size() > 0) {
                Log.debug(TAG, "cacheOffline: " + albumIds.size() + " pinned albums");
                for (Long albumId : albumIds) {
                    ArrayList<Long> mediaIds = NGMediaProviderUtil.getMediaIds(context, albumId, NGMediaStore.Album.albumUri);
                    if (mediaIds != null) {
                        pinnedMediaIds.addAll(mediaIds);
                    }
                }
            }
        }

        // Artists
        {
            String selection = "Pinned=1";
            ArrayList<Long> artistIds = ContentUtils.queryLongs(context, NGMediaStore.Artist.albumArtistUri,
                    "_id", selection, null, "SortArtistName COLLATE UNICODE");
            if (artistIds != null && artistIds.size() > 0) {
                Log.debug(TAG, "cacheOffline: " + artistIds.size() + " pinned artists");
                for (Long artistId : artistIds) {
                    ArrayList<Long> mediaIds;

                    // album artist tracks
                    mediaIds = NGMediaProviderUtil.getMediaIds(context, artistId, NGMediaStore.Artist.albumArtistUri);
                    if (mediaIds != null) {
                        pinnedMediaIds.addAll(mediaIds);
                    }

                    // artist tracks
                    mediaIds = NGMediaProviderUtil.getMediaIds(context, artistId, NGMediaStore.Artist.artistUri);
                    if (mediaIds != null) {
                        pinnedMediaIds.addAll(mediaIds);
                    }
                }
            }
        }

        // Genres
        {
            String selection = "Pinned=1";
            ArrayList<Long> genreIds = ContentUtils.queryLongs(context, NGMediaStore.Genre.genreUri,
                    "_id", selection, null, "SortGenreName COLLATE UNICODE");
            if (genreIds != null && genreIds.size() > 0) {
                Log.debug(TAG, "cacheOffline: " + genreIds.size() + " pinned genres");
                for (Long genreId : genreIds) {
                    ArrayList<Long> mediaIds = NGMediaProviderUtil.getMediaIds(context, genreId, NGMediaStore.Genre.genreUri);
                    if (mediaIds != null) {
                        pinnedMediaIds.addAll(mediaIds);
                    }
                }
            }
        }

        // Composers
        {
            String selection = "Pinned=1";
            ArrayList<Long> composerIds = ContentUtils.queryLongs(context, NGMediaStore.Composer.composerUri,
                    "_id", selection, null, "SortComposerName COLLATE UNICODE");
            if (composerIds != null && composerIds.size() > 0) {
                Log.debug(TAG, "cacheOffline: " + composerIds.size() + " pinned composers");
                for (Long composerId : composerIds) {
                    ArrayList<Long> mediaIds = NGMediaProviderUtil.getMediaIds(context, composerId, NGMediaStore.Composer.composerUri);
                    if (mediaIds != null) {
                        pinnedMediaIds.addAll(mediaIds);
                    }
                }
            }
        }

        // Playlists
        {
            String selection = "Pinned=1";
            ArrayList<Long> collectionIds = ContentUtils.queryLongs(context, NGMediaStore.Collection.collectionUri,
                    "_id", selection, null, "SortName COLLATE UNICODE");
            if (collectionIds != null && collectionIds.size() > 0) {
                Log.debug(TAG, "cacheOffline: " + collectionIds.size() + " pinned playlists");
                for (Long collectionId : collectionIds) {
                    ArrayList<Long> mediaIds = NGMediaProviderUtil.getMediaIds(context, collectionId, NGMediaStore.Collection.collectionUri);
                    if (mediaIds != null) {
                        pinnedMediaIds.addAll(mediaIds);
                    }
                }
            }
        }

        // Folders
        {
            String selection = "Pinned=1";
            ArrayList<Long> folderIds = ContentUtils.queryLongs(context, NGMediaStore.Folder.folderUri,
                    "_id", selection, null, "Name COLLATE UNICODE");
            if (folderIds != null && folderIds.size() > 0) {
                Log.debug(TAG, "cacheOffline: " + folderIds.size() + " pinned folders");
                for (Long folderId : folderIds) {
                    ArrayList<Long> mediaIds = NGMediaProviderUtil.getMediaIds(context, folderId, NGMediaStore.Folder.folderUri);
                    if (mediaIds != null) {
                        pinnedMediaIds.addAll(mediaIds);
                    }
                }
            }
        }

        // cancel pending tasks for all media we no longer need
        RequestFilter filter = new RequestFilter() {
            @Override
            public boolean matches(DownloadTask task) {
                if (task instanceof MediaTask) {
                    return !pinnedMediaIds.contains(task.mediaId);
                }
                return false;
            }
        };

        // This also removes a running task for an unpinned item, which pauses it and deletes its
        // partial file.
        removeTasks(filter);

        if (pinnedMediaIds.size() > 0) {
            Log.debug(TAG, "cacheOffline: pinnedMediaIds count=" + pinnedMediaIds.size());
            // create a task for each media id
            for (long mediaId : pinnedMediaIds) {
                // check if it's already been downloaded
                String localPath = dao.getLocalPath(mediaId);
                // A path that is recorded but no longer readable is downloaded again.
                if (localPath == null || !PathUtils.isReadableFile(localPath)) {
                    // do we already have a task for this media?
                    String taskId = makeTaskId(2, mediaId);
                    DownloadTask task = findTaskById(taskId);
                    if (task != null) {
                        Log.error(TAG, "task already exists for mediaId=" + mediaId);
                    } else {
                        try {
                            task = new MediaTask(context, mediaId);
                            task.setTag(taskId);

                            if (!enqueueTask(task)) {
                                Log.error(TAG, "task already exists for mediaId=" + mediaId);
                            }
                        } catch (Exception e) {
                            Log.exception(TAG, "error adding media task", e);
                        }
                    }
                }
            }
        }

        // Remove the local files of items that are no longer pinned.
        final ArrayList<Long> removedMediaIds = new ArrayList<>();
        // Every stored local path is checked against the pinned set; the database path is cleared
        // even when the file delete fails.
        for (ItemLocalPath localPath : dao.getAllMediaPaths()) {
            long mediaId = localPath.getId();
            if (!pinnedMediaIds.contains(mediaId)) {
                removedMediaIds.add(mediaId);
                String path = localPath.getLocalPath();
                File f = new File(path);
                if (!FileUtils.deleteFile(f)) {
                    Log.error(TAG, "cacheOffline: error deleting " + path);
                } else {
                    Log.debug(TAG, "cacheOffline: deleted " + path);
                }

                // update db
                dao.updateLocalPath(mediaId, null);
            }
        }

        if (removedMediaIds.size() > 0) {
            // Removes any media task whose item just lost its local copy.
            RequestFilter removedFilter = new RequestFilter() {
                @Override
                public boolean matches(DownloadTask task) {
                    if (task instanceof MediaTask) {
                        return removedMediaIds.contains(task.mediaId);
                    }
                    return false;
                }
            };

            // remove the tasks of the removed media
            removeTasks(removedFilter);
        }

        Log.debug(TAG, "cacheOffline end");
    }

    /**
     * Matches completed tasks, which otherwise stay in the list after they finish; pass it to
     * removeTasks to clear them.
     */
    public static RequestFilter finishedFilter = new RequestFilter() {
        @Override
        public boolean matches(DownloadTask task) {
            return task.isCompleted();
        }
    };
}
