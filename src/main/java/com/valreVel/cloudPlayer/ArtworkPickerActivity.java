/*
 * Lets the user choose new artwork for one track, album or artist, then passes the chosen image
 * URI to ArtworkService and closes. createIntent stores the target as ItemType (1 track, 2 album,
 * 3 artist) plus ItemId. onCreate hands those extras to a single ArtworkPickerFragment as its
 * arguments. The fragment's LoadItemsTask gathers online, embedded and folder images in the
 * background and posts each one as a message, which the fragment's handleMessage3 adds to the grid
 * adapter. A grid tap and an image chosen from the system picker both end in applyArtwork, which
 * reads the same extras again to pick the fetch call.
 */
package com.valreVel.cloudPlayer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.media.MediaMetadataCompat;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valreVel.androidPlayer.R;
import com.valreVel.media.DTMediaMetadataRetriever;
import com.valreVel.providers.NGMediaProviderUtil;
import com.valreVel.providers.NGMediaStore;
import com.valreVel.util.FileUtils;
import com.valreVel.widget.GridSpacingItemDecoration;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;

public class ArtworkPickerActivity extends BaseActivity {
    final static String TAG = "ArtworkPickerActivity";

    /**
     * Request code for the system document picker. onActivityResult acts only on a result that
     * carries this code together with RESULT_OK.
     */
    private static final int CHOOSE_FROM_PHOTO_LIBRARY = 3829;

    /**
     * After recreation this is looked up by its tag, so a second fragment is not added on top of
     * the one the framework restored.
     */
    public ArtworkPickerFragment fragment = null;

    /**
     * Maps the content URI to an ItemType: the media URI gives 1, the album URI gives 2, and
     * either artist URI gives 3. Any other URI throws IllegalArgumentException. Only mediaIds[0]
     * is stored as ItemId, so the array needs at least one element and later ids are ignored. For
     * example, albumUri with {42L} yields ItemType 2 and ItemId 42.
     */
    public static Intent createIntent(Context context, Uri uri, Long[] mediaIds) {
        int itemType = 0;
        if (NGMediaStore.Media.mediaUri.equals(uri)) {
            itemType = 1;
        } else if (NGMediaStore.Album.albumUri.equals(uri)) {
            itemType = 2;
        } else if (NGMediaStore.Artist.albumArtistUri.equals(uri) ||
                NGMediaStore.Artist.artistUri.equals(uri)) {
            itemType = 3;
        } else {
            throw new IllegalArgumentException("uri not allowed: " + uri);
        }

        Intent intent = new Intent(context, ArtworkPickerActivity.class);
        intent.putExtra("ItemType", itemType);
        intent.putExtra("ItemId", mediaIds[0]);
        return intent;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);

        if (requestCode == CHOOSE_FROM_PHOTO_LIBRARY
                && resultCode == Activity.RESULT_OK) {
            // getData() is the picked document. Passing true exempts it from the access check in
            // applyArtwork.
            applyArtwork(resultData.getData(), true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // On a restore, the framework has already re-added the tagged fragment. Reusing it keeps
        // its saved title and items instead of starting a new load.
        if (savedInstanceState != null) {
            fragment = (ArtworkPickerFragment)fragmentManager.findFragmentByTag("ArtworkPickerFragment");
        }

        if (fragment == null) {
            Intent intent = getIntent();
            Bundle bundle = intent.getExtras();
            fragment = new ArtworkPickerFragment();
            // The extras ItemType and ItemId become the fragment arguments. LoadItemsTask later
            // reads the same keys from them.
            fragment.setArguments(bundle);

            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.main_container, fragment, "ArtworkPickerFragment");
            transaction.commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.artwork_picker, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.photo_library_menu_item) {
            // Create the ACTION_OPEN_DOCUMENT intent with the image MIME type
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            // CATEGORY_OPENABLE limits the picker to documents that can be opened as a stream, so
            // the returned URI can be read.
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");

            startActivityForResult(intent, CHOOSE_FROM_PHOTO_LIBRARY);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The fromPhotoLibrary flag is true for the system picker result and false for a grid tap. The
     * method dispatches on the ItemType stored in the launch intent, so it needs the extras set by
     * createIntent.
     */
    public void applyArtwork(Uri url, boolean fromPhotoLibrary) {
        Context context = getApplicationContext();

        // In the classic player, a grid choice whose URI scheme is not "file" needs the access
        // check. Embedded and folder items use file URIs and pass straight through, so only online
        // results are affected. Without access, the store screen opens and nothing is applied.
        if (App.isClassicPlayer) {
            if (!fromPhotoLibrary && !"file".equals(url.getScheme())) {
                if (!PremiumUtils.hasMusicLoverAccess(context)) {
                    Intent intent = new Intent(context, StoreActivity.class);
                    startActivity(intent);
                    return;
                }
            }
        }

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        long id = bundle.getLong("ItemId");
        int itemType = bundle.getInt("ItemType");
        // Each fetch receives the URI as a string. An unknown type logs and returns early, so no
        // event is logged and the activity stays open.
        if (itemType == 1) {
            ArtworkService.Companion.fetchMediaArtwork(context, id, url.toString());
        } else if (itemType == 2) {
            ArtworkService.Companion.fetchAlbumArtwork(context, id, url.toString());
        } else if (itemType == 3) {
            ArtworkService.Companion.fetchArtistArtwork(context, id, url.toString());
        } else {
            Log.d(TAG, "unhandled itemType=" + itemType);
            return;
        }

        App.logEvent(context, "dt_artwork_picked");

        finish();
    }

    /**
     * Each cell is labelled from the item's kind and shows the preview image loaded from the
     * item's title field, fitted and centre-cropped.
     */
    public static class ArtworkAdapter extends com.valreVel.widget.ArrayAdapter<ArtworkItem, ArtworkAdapter.ViewHolder> {
        public static class ViewHolder extends RecyclerView.ViewHolder {
            public final ImageView imageView;
            public final TextView textView;

            public ViewHolder(View v) {
                super(v);
                imageView = (ImageView)v.findViewById(R.id.image);
                textView = (TextView)v.findViewById(R.id.text);
            }
        }

        public interface OnClickListener {
            void onItemClick(ArtworkItem item);
        }

        public OnClickListener listener = null;

        public ArtworkAdapter(OnClickListener listener) {
            super();
            this.listener = listener;
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int pos) {
            Context context = holder.itemView.getContext().getApplicationContext();
            ArtworkItem item = getItem(pos);

            switch (item.kind) {
                case EMBEDDED:
                    holder.textView.setText(R.string.embedded);
                    break;
                case FILE:
                    holder.textView.setText(R.string.file);
                    break;
                case ONLINE:
                    holder.textView.setText(R.string.online);
                    break;
            }


            // title holds the preview image URL. The text label comes from kind.
            App.getPicasso(context)
                    .load(item.title)
                    .fit()
                    .centerCrop()
                    .into(holder.imageView);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.artwork_item, parent, false);

            final ViewHolder vh = new ViewHolder(v);
            // One click listener is attached per holder. It reads the layout position at click
            // time, so a recycled holder reports the item it currently shows.
            vh.itemView.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    if (ArtworkAdapter.this.listener != null) {
                        ArtworkAdapter.this.listener.onItemClick(ArtworkAdapter.this.getItem(vh.getLayoutPosition()));
                    }
                }
            });
            return vh;
        }
    }

    /**
     * Parcelable so the fragment can save the whole grid in its instance state and restore it
     * without loading again. writeToParcel writes kind, uri and then title, and the Parcel
     * constructor must read them in that same order.
     */
    public static class ArtworkItem implements Parcelable {
        public static final Creator<ArtworkItem> CREATOR = new Creator<ArtworkItem>() {
            @Override
            public ArtworkItem createFromParcel(Parcel in) {
                return new ArtworkItem(in);
            }

            @Override
            public ArtworkItem[] newArray(int size) {
                return new ArtworkItem[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The kind is written as its value but read back as an index into values(). That only
            // works while each value equals the constant's position (0, 1, 2), so reordering or
            // renumbering the constants would restore the wrong kind.
            dest.writeInt(kind.getValue());
            dest.writeString(uri);
            dest.writeString(title);
        }

        public enum Kind {
            EMBEDDED(0),
            FILE(1),
            ONLINE(2);

            private final int value;

            Kind(int value) {
                this.value = value;
            }

            public int getValue() {
                return value;
            }
        }


        public Kind kind = null;

        public ArtworkItem(Kind kind) {
            this.kind = kind;
        }

        public ArtworkItem(Parcel in) {
            kind = Kind.values()[in.readInt()];
            uri = in.readString();
            title = in.readString();
        }

        public String uri = null;  // uri of the artwork to apply
        public String title = null;  // uri of the preview image
    }

    public static class ArtworkPickerFragment extends BaseFragment implements ArtworkAdapter.OnClickListener {
        /**
         * Message codes handled by handleMessage3. SET_TITLE and ADD_ITEM carry their payload in
         * msg.obj, while the progress codes carry none.
         */
        private static final int MSG_SET_TITLE = 1049;
        private static final int MSG_ADD_ITEM = 1050;
        private static final int MSG_SHOW_PROGRESS = 1051;
        private static final int MSG_HIDE_PROGRESS = 1052;

        /**
         * Returns false when the fragment has no activity, so messages that arrive after it
         * detaches are ignored. Returns true for each code it consumed.
         */
        @Override
        public boolean handleMessage3(Message msg) {
            FragmentActivity activity = getActivity();
            if (activity == null) {
                return false;
            }

            activity.getApplicationContext();

            switch (msg.what) {
                case MSG_SET_TITLE:
                    // The title is also stored in the field so onSaveInstanceState can keep it
                    // across recreation.
                    title = (String)msg.obj;
                    activity.setTitle(title);
                    return true;

                case MSG_SHOW_PROGRESS:
                    progressView.setVisibility(View.VISIBLE);
                    return true;

                case MSG_HIDE_PROGRESS:
                    // Dropping a still-pending SHOW_PROGRESS means a load that finishes within the
                    // 100 ms delay never shows the spinner at all.
                    handler.removeMessages(MSG_SHOW_PROGRESS);
                    progressView.setVisibility(View.GONE);
                    showEmptyState();
                    return true;

                case MSG_ADD_ITEM:
                    adapter.addItem((ArtworkItem)msg.obj);
                    return true;

                default:
                    return false;
            }
        }

        /**
         * args[0] must be a Context and args[1] the fragment's argument Bundle. Each load method
         * posts items as soon as it finds them, so the grid fills step by step. Cancellation is
         * checked between stages rather than inside the network calls.
         */
        public class LoadItemsTask extends AsyncTask<Object, Void, Void> {
            /**
             * Stages run in order: online search, then embedded pictures, then images in the
             * track's folder. A false result from either earlier stage means the task was
             * cancelled and stops the rest. If the id has no media item, nothing is posted, not
             * even a title.
             */
            public final void loadTrack(Context context, long trackId) {
                NGMediaStore.Domain domain = new NGMediaStore.Domain(context);
                MediaItem mediaItem = domain.getMediaItem(trackId);
                if (mediaItem != null) {
                    MediaMetadataCompat meta = mediaItem.getMetadata();
                    String title = meta.getString(MediaMetadataCompat.METADATA_KEY_TITLE);
                    sendMessageWithObject(MSG_SET_TITLE, title);

                    // The album artist, not the track artist, is used for the online search.
                    String artist = meta.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ARTIST);
                    String albumTitle = meta.getString(MediaMetadataCompat.METADATA_KEY_ALBUM);
                    if (!searchAlbumArtwork(context, albumTitle, artist)) {
                        return;
                    }

                    // A one-element list lets the track reuse the album loader for embedded
                    // pictures.
                    ArrayList<MediaItem> mediaItems = new ArrayList<>();
                    mediaItems.add(mediaItem);
                    if (!loadEmbeddedArtwork(context, mediaItems)) {
                        return;
                    }
                    String path = mediaItem.getLocalPath();
                    if (path != null) {
                        loadFileArtwork(path);
                    }
                }
            }

            /**
             * Returns false when the task is cancelled. An empty or "<unknown>" album or artist skips the search.
             * Callers stop loading on false. iTunes results filtered by title and artist are used
             * first, and Last.fm is tried only when that leaves nothing. At most 8 results are
             * posted.
             */
            public final boolean searchAlbumArtwork(Context context, String albumTitle, String artist) {
                if (TextUtils.isEmpty(albumTitle) ||
                        "<unknown>".equals(albumTitle)) {
                    return !isCancelled();
                }
                if (TextUtils.isEmpty(artist) ||
                        "<unknown>".equals(artist)) {
                    return !isCancelled();
                }


                ArtworkUtils.Companion utils = ArtworkUtils.Companion;
                ArrayList<ArtworkUtils.Companion.AlbumSearchResult> albumList = utils.searchItunesAlbums(albumTitle);
                if (albumList != null) {
                    Log.d(TAG, "album search result count: " + albumList.size());
                    if (albumList.size() > 0) {
                        albumList = utils.filterAlbumResults(albumList, albumTitle, artist);
                        Log.d(TAG, "album search filtered count: " + albumList.size());
                    }
                }

                if (isCancelled()) {
                    return false;
                }

                // A null list from the first search counts as no result, just like an empty or
                // fully filtered list.
                if (albumList == null || albumList.size() == 0) {
                    // fallback option
                    albumList = utils.searchLastfmAlbums(albumTitle);
                    if (albumList != null) {
                        Log.d(TAG, "fallback album search count: " + albumList.size());
                        if (albumList.size() > 0) {
                            albumList = utils.filterAlbumResults(albumList, albumTitle, artist);
                            Log.d(TAG, "fallback album search filtered count: " + albumList.size());
                        }
                    }

                    if (isCancelled()) {
                        return false;
                    }
                }

                if (albumList != null && albumList.size() > 0) {
                    int index = 0;
                    for (ArtworkUtils.Companion.AlbumSearchResult album : albumList) {
                        ArtworkItem item = new ArtworkItem(ArtworkItem.Kind.ONLINE);
                        // The thumbnail URL is used as the preview and the full artwork URL is
                        // what gets applied on tap.
                        item.title = album.getArtworkThumbnailUrl();
                        item.uri = album.getArtworkUrl();
                        sendMessageWithObject(MSG_ADD_ITEM, item);

                        if (++index == 8) {
                            break;
                        }
                    }
                }

                return !isCancelled();
            }

            /**
             * Each item's playable URI is opened together with its header map. Any embedded
             * picture is written to a new randomly named file in the cache directory, and that
             * file URI is posted as both preview and target. Duplicates are detected only by
             * comparing length with the last saved picture. For example, pictures of 100, 100, 200
             * and 100 bytes post three items: the first, the 200, and the last 100. Errors on one
             * item are logged and the loop continues.
             */
            public final boolean loadEmbeddedArtwork(Context context, ArrayList<MediaItem> mediaItems) {
                byte[] selectedArtwork = null;
                for (MediaItem item : mediaItems) {
                    if (isCancelled()) {
                        return false;
                    }

                    Pair<Uri, Map<String, String>> p = item.getPlayableUri();
                    if (p == null) continue;
                    DTMediaMetadataRetriever mmr = new DTMediaMetadataRetriever();

                    try {
                        mmr.setDataSource(context, p.first, p.second);
                        byte[] artworkData = mmr.getEmbeddedPicture();
                        if (artworkData != null && (selectedArtwork == null || selectedArtwork.length != artworkData.length)) {
                            // save to temp file
                            File tempFile = new File(context.getCacheDir(), UUID.randomUUID().toString());
                            // If the write fails, nothing is posted and selectedArtwork is left
                            // unchanged, so a later picture of the same length can still be saved.
                            if (FileUtils.writeBytesToFile(artworkData, tempFile)) {
                                Uri fileUri = Uri.fromFile(tempFile);
                                String uriAsString = fileUri.toString();
                                ArtworkItem i = new ArtworkItem(ArtworkItem.Kind.EMBEDDED);
                                i.title = uriAsString;
                                i.uri = uriAsString;
                                sendMessageWithObject(MSG_ADD_ITEM, i);

                                selectedArtwork = artworkData;
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "error getting embedded artwork", e);
                    } finally {
                        // The retriever is released on every path, including after an exception.
                        mmr.releaseSafely();
                    }
                }

                return !isCancelled();
            }

            /**
             * If there is no album info, nothing is posted. A "<unknown>" name is shown as the
             * localized title, but the raw name goes to the search, so an unknown album skips the
             * online search.
             */
            public final void loadAlbum(Context context, long albumId) {
                NGMediaProviderUtil.AlbumInfo albumInfo = NGMediaProviderUtil.getAlbumInfo(context, albumId);
                if (albumInfo == null) {
                    return;
                }

                sendMessageWithObject(MSG_SET_TITLE,
                        "<unknown>".equals(albumInfo.name) ? context.getString(R.string.unknown_album) : albumInfo.name);

                if (!searchAlbumArtwork(context, albumInfo.name, albumInfo.artist)) {
                    return;
                }


                ArrayList<Long> songIds = NGMediaProviderUtil.getAlbumMediaIds(context, albumId);
                if (songIds == null || songIds.size() == 0) {
                    return;
                }

                String firstAlbumTrackPath = null;
                NGMediaStore.Domain domain = new NGMediaStore.Domain(context);
                ArrayList<MediaItem> mediaItems = new ArrayList<>();
                // Ids with no media item are skipped. If none resolve, both the embedded and
                // folder stages are skipped.
                for (Long id : songIds) {
                    MediaItem item = domain.getMediaItem(id);
                    if (item == null) {
                        continue;
                    }
                    // Keeps the first non-null local path: if the first item has no path, the next
                    // item's path is tried.
                    if (firstAlbumTrackPath == null) {
                        firstAlbumTrackPath = item.getLocalPath();
                    }
                    mediaItems.add(item);
                }

                if (mediaItems.size() == 0) {
                    return;
                }

                if (!loadEmbeddedArtwork(context, mediaItems)) {
                    return;
                }
                if (firstAlbumTrackPath != null) {
                    loadFileArtwork(firstAlbumTrackPath);
                }
            }

            /**
             * Lists the track's parent folder for names ending in .jpg, .jpeg or .png. The match
             * is case-sensitive, so "COVER.JPG" is not listed. Each match is posted as a FILE item
             * in the order listFiles returns them. Any exception, including a path with no parent
             * folder, is caught and logged.
             */
            public final void loadFileArtwork(String path) {
                try {
                    File songFile = new File(path);
                    File folderFile = songFile.getParentFile();
                    FilenameFilter filter = new FilenameFilter() {
                        @Override
                        public boolean accept(File dir, String name) {
                            return name.endsWith(".jpg") ||
                                    name.endsWith(".jpeg") ||
                                    name.endsWith(".png");
                        }
                    };
                    File[] coverImages = folderFile.listFiles(filter);
                    // listFiles returns null when the folder cannot be read, which this check
                    // covers.
                    if (coverImages != null && coverImages.length > 0) {
                        for (File coverImageFile : coverImages) {
                            Uri uri = Uri.fromFile(coverImageFile);
                            String uriAsString = uri.toString();
                            ArtworkItem i = new ArtworkItem(ArtworkItem.Kind.FILE);
                            i.title = uriAsString;
                            i.uri = uriAsString;
                            sendMessageWithObject(MSG_ADD_ITEM, i);
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "error getting file artwork", e);
                }
            }

            /**
             * A null name posts nothing. A "<unknown>" name sets the localized title and stops
             * without any search. Up to 10 fetched images are posted; if the 10th is reached, the
             * method returns without the artist-info lookup. For example, 4 images give 4 items
             * and the lookup may add a fifth, while 12 images give exactly 10.
             */
            public final void loadArtist(Context context, long artistId) {
                String artist = NGMediaProviderUtil.getArtistName(context, artistId);
                if (artist == null) {
                    return;
                }

                boolean unknownArtist = "<unknown>".equals(artist);
                sendMessageWithObject(MSG_SET_TITLE,
                        unknownArtist ? context.getString(R.string.unknown_artist) : artist);
                if (unknownArtist) {
                    return;
                }

                ArrayList<String> artistImages = ArtworkUtils.Companion.fetchArtistImages(context, artist);
                if (artistImages != null && artistImages.size() > 0) {
                    int index = 0;
                    for (String url : artistImages) {
                        ArtworkItem item = new ArtworkItem(ArtworkItem.Kind.ONLINE);
                        item.uri = url;
                        item.title = url;
                        sendMessageWithObject(MSG_ADD_ITEM, item);

                        if (++index == 10) {
                            return;
                        }
                    }
                }

                if (isCancelled()) {
                    return;
                }

                ArtworkUtils.Companion.ArtistInfo artistInfo = ArtworkUtils.Companion.searchArtistInfo(artist);
                if (artistInfo != null && artistInfo.getImageUrl() != null) {
                    ArtworkItem item = new ArtworkItem(ArtworkItem.Kind.ONLINE);
                    item.title = artistInfo.getImageUrl();
                    item.uri = artistInfo.getImageUrl();
                    sendMessageWithObject(MSG_ADD_ITEM, item);
                }
            }

            @Override
            public Void doInBackground(Object... args) {
                Context context = (Context)args[0];
                Bundle bundle = (Bundle)args[1];
                long id = bundle.getLong("ItemId");
                int itemType = bundle.getInt("ItemType");
                if (itemType == 1) {
                    loadTrack(context, id);
                } else if (itemType == 2) {
                    loadAlbum(context, id);
                } else if (itemType == 3) {
                    loadArtist(context, id);
                } else {
                    Log.d(TAG, "unhandled itemType=" + itemType);
                }

                return null;
            }

            /**
             * By the AsyncTask contract, onPostExecute is not called for a cancelled task, so
             * HIDE_PROGRESS is never sent in that case.
             */
            @Override
            public void onCancelled(Void result) {
                Log.d(TAG, "onCancelled");
            }

            @Override
            public void onPostExecute(Void result) {
                // Hides the spinner. Through showEmptyState, it shows the no-matches text if no
                // item was added.
                sendMessage(MSG_HIDE_PROGRESS);
            }
        }

        public RecyclerView recyclerView = null;
        public ArtworkAdapter adapter = null;
        public LoadItemsTask loadTask = null;
        public TextView errorView = null;
        public View progressView = null;
        public String title = null;

        /**
         * This runs after onViewCreated, so the adapter already exists. Saved items are present
         * only when a finished grid was saved. In that case they are restored and no new load
         * starts.
         */
        @Override
        public void onActivityCreated(Bundle savedState) {
            super.onActivityCreated(savedState);

            FragmentActivity activity = getActivity();
            Context context = activity.getApplicationContext();
            if (savedState != null) {
                title = savedState.getString("Title");
                if (title != null) {
                    activity.setTitle(title);
                }

                Parcelable[] list = savedState.getParcelableArray("Items");
                if (list != null) {
                    ArtworkItem[] items = new ArtworkItem[list.length];
                    // getParcelableArray returns a Parcelable[], so the elements are copied into a
                    // typed array. arraycopy checks each element's type as it copies.
                    System.arraycopy(list,0,items,0,list.length);
                    adapter.setItemsArray(items);
                    showEmptyState();
                    return;
                }
            }

            // The 100 ms delay keeps fast loads from flashing the spinner, because HIDE_PROGRESS
            // removes a show that is still pending.
            sendMessageDelayed(MSG_SHOW_PROGRESS, 100);

            loadTask = new LoadItemsTask();
            // The task gets the application context rather than the activity, together with the
            // arguments set in ArtworkPickerActivity.onCreate.
            loadTask.execute(context, getArguments());
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
            View v = inflater.inflate(R.layout.recycler_view, container, false);

            recyclerView = (RecyclerView)v.findViewById(R.id.recycler_view);
            errorView = (TextView)v.findViewById(R.id.load_error);
            progressView = v.findViewById(android.R.id.progress);

            return v;
        }

        /**
         * Only ever makes the message visible. Nothing in this class hides it again.
         */
        public final void showEmptyState() {
            if (adapter.getItemCount() == 0) {
                errorView.setVisibility(View.VISIBLE);
                errorView.setText(R.string.no_artwork_matches);
            }
        }

        @Override
        public void onDestroyView() {
            // The adapter is detached before the view is dropped, so the old RecyclerView stops
            // referring to the adapter.
            recyclerView.clearOnScrollListeners();
            recyclerView.setAdapter(null);
            recyclerView = null;

            if (loadTask != null) {
                // Cancelling with interrupt stops further stages at the next isCancelled check and
                // suppresses onPostExecute.
                loadTask.cancel(true);
                loadTask = null;
            }

            super.onDestroyView();
        }

        @Override
        public void onViewCreated(View v, Bundle savedState) {
            super.onViewCreated(v, savedState);

            Context context = recyclerView.getContext().getApplicationContext();

            // configure views
            Resources res = context.getResources();

            // The column count comes from the user's grid setting, and spacing is added between
            // cells by the decoration.
            int gridCols = SettingsUtils.getGridColumns(context);
            int spacingInPixels = res.getDimensionPixelSize(R.dimen.grid_spacing);
            recyclerView.addItemDecoration(new GridSpacingItemDecoration(context, spacingInPixels));

            // use this setting to improve performance if you know that changes
            // in content do not change the layout size of the RecyclerView
            recyclerView.setHasFixedSize(true);

            // use a grid layout manager
            GridLayoutManager layoutManager = new GridLayoutManager(context, gridCols);
            recyclerView.setLayoutManager(layoutManager);

            // specify an adapter
            adapter = new ArtworkAdapter(this);
            recyclerView.setAdapter(adapter);
        }

        @Override
        public void onItemClick(ArtworkItem item) {
            ArtworkPickerActivity picker = (ArtworkPickerActivity)getActivity();
            if (picker != null) {
                // Applies item.uri, the full artwork, not the preview. The false flag means the
                // classic-player access check applies to non-file URIs.
                picker.applyArtwork(Uri.parse(item.uri), false);
            }
        }

        @Override
        public void onSaveInstanceState(Bundle bundle) {
            super.onSaveInstanceState(bundle);

            if (title != null) {
                bundle.putString("Title", title);
            }

            // Items are saved only when the progress view is GONE, which HIDE_PROGRESS sets.
            // Otherwise no items are saved, and the recreated fragment starts a fresh load.
            if (progressView.getVisibility() == View.GONE) {
                ArtworkItem[] artworkItems = (ArtworkItem[]) adapter.getItems().toArray(new ArtworkItem[0]);
                bundle.putParcelableArray("Items",artworkItems);
            }
        }
    }
}
