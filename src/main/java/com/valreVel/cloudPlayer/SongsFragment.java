/*
 * Lists songs, either from the whole audio library (optionally narrowed to an album, artist, genre
 * or composer) or from the members of one collection, and plays or returns a song when it is
 * clicked. Fragment arguments drive the behaviour. onCreateLoader turns them, the search filter
 * and the sort setting into a CursorLoader query. getSortPrefNameOverride turns them into a sort
 * preference key for each scope. A collection id of zero or more switches setupAdapter to a
 * drag-and-drop wrapped SongsAdapter and sets the default sort to play order. A playing media id
 * that arrives before the adapter exists waits in pendingPlayingMediaId until createAdapter
 * forwards it.
 */
package com.valreVel.cloudPlayer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import com.valreVel.providers.NGMediaStore;
import com.valreVel.util.ContentUtils;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class SongsFragment extends BaseListFragment implements BaseItemAdapter.Listener {
    /**
     * Created only for real collections in setupAdapter, and released in onDestroyView.
     */
    public RecyclerViewDragDropManager dragDropManager = null;
    public RecyclerView.Adapter wrappedAdapter = null;

    /**
     * A playing id received before the adapter exists; -1 means nothing is pending.
     */
    public long pendingPlayingMediaId = -1;

    /**
     * Maps a sort menu value to an ORDER BY string, and throws for any value without a case.
     * Examples: value 1 with no album gives "SortArtistName COLLATE UNICODE, SortTitle COLLATE
     * UNICODE"; value 2 with albumId 7 gives "Year DESC, TrackNumber ASC"; value 0 with no album
     * gives only the title clause.
     */
    public static String buildSortOrder(int sortValue, boolean sortReverse, long albumId) {
        String order;

        String secondary = "SortTitle COLLATE UNICODE";

        switch (sortValue) {
            case 0:
                order = "SortTitle COLLATE UNICODE";
                break;

            case 1:
                order = "SortArtistName COLLATE UNICODE";
                break;

            case 2:
                order = "Year DESC";
                break;

            case 3:
                order = "Duration DESC";
                break;

            case 4:
                order = "UserRating DESC";
                break;

            case 5:
                order = "PlayCount DESC";
                break;

            case 6:
                order = "DateAdded DESC";
                break;

            case 9:
                order = "TrackNumber ASC";
                break;

            case 10:
                order = "PlayOrder";
                secondary = null;
                break;

            default:
                throw new IllegalStateException("unhandled sorting value: " + sortValue);
        }

        // Only the primary clause is reversed; the secondary clause, appended later, keeps its
        // direction.
        if (sortReverse)
            order = ContentUtils.reverseSortOrder(order);
        // Inside an album, ties break by track number, except when sorting by track number itself.
        // Outside an album, title and play order sorts need no extra title tiebreak.
        if (albumId != -1 && sortValue != 9) {
            secondary = "TrackNumber ASC";
        } else if (sortValue == 0 || sortValue == 10) {
            secondary = null;
        }

        if (secondary != null)
            order += ", " + secondary;

        return order;
    }

    @Override
    public void playAll() {
        // Plays the whole current list, starting at index 0.
        playAllIds(getCurrentMediaIds(), 0, true);
    }

    @Override
    public int getDefaultSortValue() {
        // A collection of zero or more defaults to play order (10). The ids -2, -3 and -4 map to
        // sort values 6, 5 and 4. Any other negative id is logged and falls through to the base
        // default.
        Long collectionId = getNullableLongArg("CollectionId");
        if (collectionId != null) {
            if (collectionId >= 0)
                return 10;

            if (collectionId == -2L)
                return 6;
            else if (collectionId == -3L)
                return 5;
            else if (collectionId == -4L)
                return 4;
            else
                Log.d("SongsFragment", "unhandled default sort order for collectionId=" + collectionId);
        }

        return super.getDefaultSortValue();
    }

    @Override
    public void onLoadFinished(Loader loader, Cursor data) {
        ((SongsAdapter)adapter).setCollectionId(getNullableLongArg("CollectionId"));
        super.onLoadFinished(loader, data);
    }

    @Override
    public String getSortPrefNameOverride(String sortPrefName) {
        String names[] = new String[]{
                "CollectionId",
                "AlbumId",
                "ArtistId",
                "GenreId",
                "ComposerId"
        };
        // Only the first argument in the names list that is present is appended. For example,
        // "Sort" with AlbumId 42 becomes "SongsSort-AlbumId-42".
        sortPrefName = String.format("Songs%s", sortPrefName);
        for (String name : names) {
            Long intArg = getNullableLongArg(name);
            if (intArg != null) {
                sortPrefName += String.format(Locale.US, "-%s-%d", name, intArg);
                break;
            }
        }
        return sortPrefName;
    }

    @Override
    public void setupAdapter(Context context) {
        Long collectionId = getNullableLongArg("CollectionId");
        // Drag and drop is only set up for real collections: the manager wraps the adapter, the
        // wrapper goes on the RecyclerView, and then the manager attaches to it.
        if (collectionId != null && collectionId >= 0) {
            adapter = createAdapter(context);
            dragDropManager = new RecyclerViewDragDropManager();

            wrappedAdapter = dragDropManager.createWrappedAdapter(adapter);
            recyclerView.setAdapter(wrappedAdapter);
            dragDropManager.attachRecyclerView(recyclerView);
        } else {
            super.setupAdapter(context);
        }
    }

    @Override
    public int getSortMenuResId() {
        return com.valreVel.androidPlayer.R.menu.songs_sort;
    }

    /**
     * Returns the ids in cursor order: null without a cursor, and an empty array for an empty
     * cursor. Collection rows take the MediaId column, all others the _id column.
     */
    public Long[] getCurrentMediaIds() {
        Cursor cursor = adapter.getCursor();
        if (cursor == null)
            return null;

        Long[] media_ids = new Long[cursor.getCount()];
        if (cursor.moveToFirst()) {
            Long collectionId = getNullableLongArg("CollectionId");
            int columnIndex = -1;
            if (collectionId != null && collectionId >= 0)
                columnIndex = cursor.getColumnIndex("MediaId");
            else
                columnIndex = cursor.getColumnIndex("_id");

            int i = 0;
            do {
                media_ids[i++] = cursor.getLong(columnIndex);
            } while (cursor.moveToNext());
        }
        return media_ids;
    }

    /**
     * Each put can call onSortChanged if that key already held a different value.
     */
    public void setAlbumFilter(long albumId, long genreId, long composerId) {
        putLongArg("AlbumId", albumId);
        putLongArg("AlbumGenreId", genreId);
        putLongArg("AlbumComposerId", composerId);
    }

    public void setPlayingMediaId(long id) {
        // Forwarded directly once the adapter exists; otherwise kept for createAdapter.
        if (adapter != null)
            ((SongsAdapter)adapter).setPlayingMediaId(id);
        else
            pendingPlayingMediaId = id;
    }

    @Override
    public void checkCurrentSortItem(Menu menu) {
        super.checkCurrentSortItem(menu);

        final MenuItem item = menu.findItem(com.valreVel.androidPlayer.R.id.sort_original_menu_item);
        if (item != null) {
            Long collectionId = getNullableLongArg("CollectionId");
            // The original order sort item is shown only for real collections.
            item.setVisible(collectionId != null && collectionId >= 0);
        }
    }

    @Override
    public BaseFragment putLongArg(String key, long arg) {
        // A first put, or a put of the same value, does not reload; only replacing an existing
        // different value calls onSortChanged. A missing bundle is created and attached first.
        boolean changed = false;
        Bundle bundle = getArguments();
        if (bundle == null) {
            bundle = new Bundle();
            setArguments(bundle);
        } else if (bundle.containsKey(key) && bundle.getLong(key) != arg) {
            changed = true;
        }

        bundle.putLong(key, arg);

        if (changed)
            onSortChanged();

        return this;
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(com.valreVel.androidPlayer.R.menu.songs, menu);
    }

    @Override
    public void onDestroyView() {
        Log.d("SongsFragment", "onDestroyView");
        // The drag manager is released before the base teardown, and the wrapped adapter chain
        // after it.
        if (dragDropManager != null) {
            dragDropManager.release();
            dragDropManager = null;
        }

        super.onDestroyView();

        if (wrappedAdapter != null) {
            WrapperAdapterUtils.releaseAll(wrappedAdapter);
            wrappedAdapter = null;
        }
    }


    @Override
    public BaseItemAdapter createAdapter(Context context) {
        // AlbumFragment instances get no width animation, and so no artwork.
        SongsAdapter songsAdapter = new SongsAdapter(context, this, !(this instanceof AlbumFragment));
        // A playing id set before the adapter existed is applied now and then cleared.
        if (pendingPlayingMediaId != -1) {
            songsAdapter.setPlayingMediaId(pendingPlayingMediaId);
            pendingPlayingMediaId = -1;
        }
        return songsAdapter;
    }

    // BaseItemAdapter.Listener
    @Override
    public void onItemClicked(int position, long id, String name, String artist, int flags) {
        final BasePlayerActivity activity = (BasePlayerActivity) getActivity();
        if (activity == null)
            return;

        // Nothing happens if the activity rejects playback for these item flags.
        if (!activity.checkPlaybackDataUse(flags)) {
            return;
        }

        // In pick mode, the chosen song's media URI and title are returned as the result and the
        // activity finishes instead of playing.
        if (activity.isPickIntent()) {
            final Intent ringtonePickerIntent = new Intent();
            ringtonePickerIntent.putExtra("android.intent.extra.TITLE", name);
            ringtonePickerIntent.setData(NGMediaStore.Media.buildMediaUri(id));
            activity.setResult(Activity.RESULT_OK, ringtonePickerIntent);
            activity.finish();
        } else {
            Long[] media_ids = getCurrentMediaIds();
            // Plays the whole current list, starting at the clicked position.
            playAllIds(media_ids, position, false);
        }
    }


    @Override
    public Uri getItemsUri() {
        Uri media_uri;
        Long collectionId = getNullableLongArg("CollectionId");
        if (collectionId != null && collectionId >= 0)
            media_uri = NGMediaStore.Collection.Members.buildMembersUri(collectionId);
        else
            media_uri = NGMediaStore.Media.mediaUri;
        return media_uri;
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        BaseActivity activity = (BaseActivity) getActivity();
        if (activity == null)
            return null;

        Context appContext = activity.getApplicationContext();

        StringBuilder whereClause = new StringBuilder();
        List<String> selectArgs = new ArrayList<String>();
        List<String> columns = new ArrayList<String>();

        if (getArguments() == null)
            args = new Bundle();

        Long collectionId = getNullableLongArg("CollectionId");
        long albumId = getLongArg("AlbumId", -1);
        long artistId = getLongArg("ArtistId", -1);
        long genreId = getLongArg("GenreId", -1);
        long composerId = getLongArg("ComposerId", -1);

        Uri media_uri;
        // Collection member queries skip the audio type filter and the scope filters. MediaId is
        // projected for playback and the play indicator.
        if (collectionId != null) {
            media_uri = NGMediaStore.Collection.Members.buildMembersUri(collectionId);
            columns.add("_id");
            columns.add("MediaId");
        } else {
            media_uri = NGMediaStore.Media.mediaUri;
            columns.add("_id");

            // Create our where clause and the values for the parameters
            whereClause.append("Type=?");
            selectArgs.add(String.valueOf(NGMediaStore.MediaType.Audio.getValue()));

            // Only one scope applies, checked in the order album, artist, genre, composer. An
            // album also projects TrackNumber and can be narrowed further by the genre and
            // composer ids from setAlbumFilter.
            if (albumId != -1) {
                whereClause.append(" AND AlbumId=?");
                selectArgs.add(String.valueOf(albumId));
                columns.add("TrackNumber");
                long album_genreId = getLongArg("AlbumGenreId", -1);
                if (album_genreId != -1) {
                    whereClause.append(" AND GenreId=?");
                    selectArgs.add(String.valueOf(album_genreId));
                }
                long album_composerId = getLongArg("AlbumComposerId", -1);
                if (album_composerId != -1) {
                    whereClause.append(" AND ComposerId=?");
                    selectArgs.add(String.valueOf(album_composerId));
                }
            } else if (artistId != -1) {
                whereClause.append(" AND ArtistId=?");
                selectArgs.add(String.valueOf(artistId));
            } else if (genreId != -1) {
                whereClause.append(" AND GenreId=?");
                selectArgs.add(String.valueOf(genreId));
            } else if (composerId != -1) {
                whereClause.append(" AND ComposerId=?");
                selectArgs.add(String.valueOf(composerId));
            }
        }

        columns.add("Title");
        columns.add("ArtistName");
        columns.add("LocalPath");
        columns.add("SourceType");
        columns.add("Pinned");

        // for artwork
        columns.add("ArtworkLocalPath");
        columns.add("AlbumArtworkLocalPath");

        // A single "codec:X" word filters by codec, and "src:cloud" or "src:local" filters by
        // source type; any other src value adds nothing. Otherwise each space-separated word must
        // occur in the artist name joined with the title; for example, "love song" adds the LIKE
        // args "%love%" and "%song%".
        if (!TextUtils.isEmpty(filter)) {
            String wordList[] = filter.split(" ");
            if (wordList.length == 1 && wordList[0].length() > 6 && wordList[0].startsWith("codec:")) {
                NGMediaStore.AudioCodec codec = NGMediaStore.AudioCodec.parse(wordList[0].substring(6));
                if (whereClause.length() > 0) {
                    whereClause.append(" AND ");
                }
                whereClause.append("AudioCodec" + "=?");
                selectArgs.add(String.valueOf(codec.getValue()));
            } else if (wordList.length == 1 && wordList[0].length() > 4 && wordList[0].startsWith("src:")) {
                String src = wordList[0].substring(4);
                if ("cloud".equals(src)) {
                    if (whereClause.length() > 0) {
                        whereClause.append(" AND ");
                    }
                    // The cloud source type values are written straight into the clause rather
                    // than bound as arguments.
                    whereClause.append("SourceType" + " IN (" + String.valueOf(NGMediaStore.SourceType.Dropbox.getValue()) +
                            "," + String.valueOf(NGMediaStore.SourceType.OneDrive.getValue()) +
                            "," + String.valueOf(NGMediaStore.SourceType.GoogleDrive.getValue()) + ")");
                } else if ("local".equals(src)) {
                    if (whereClause.length() > 0) {
                        whereClause.append(" AND ");
                    }
                    whereClause.append("SourceType" + "=" + String.valueOf(NGMediaStore.SourceType.Local.getValue()));
                }
            } else {
                for (int i = 0; i < wordList.length; i++) {
                    if (whereClause.length() > 0) {
                        whereClause.append(" AND ");
                    }
                    // match the word in artist name or title
                    whereClause.append("ArtistName" + "||");
                    whereClause.append("Title" + " LIKE ?");
                    selectArgs.add("%" + wordList[i] + "%");
                }
            }
        }

        // Restricts the list to songs with a LocalPath when the pick intent is local-only or the
        // downloaded-only setting is on.
        if (activity.isPickIntentLocalOnly() || SettingsUtils.isDownloadedOnly(appContext)) {
            if (whereClause.length() > 0) {
                whereClause.append(" AND ");
            }
            whereClause.append("LocalPath" + " IS NOT NULL");
        }

        String selection = whereClause.toString();
        String[] selectionArgs;
        // An empty where clause is passed as a null selection with null arguments.
        if (selection.length() == 0) {
            selection = null;
            selectionArgs = null;
        } else {
            selectionArgs = selectArgs.toArray(new String[selectArgs.size()]);
        }

        String sortOrder = buildSortOrder(sortValue, sortReverse, albumId);
        // The primary clause is the text before the first comma. If it is in SORT_ORDERS_ALL, its
        // first word is projected; for example, "Duration DESC" adds the "Duration" column.
        String primaryOrder = sortOrder.split(",")[0];
        if (Arrays.asList(SongsAdapter.SORT_ORDERS_ALL).contains(primaryOrder)) {
            columns.add(primaryOrder.split(" ")[0]); // needed for sorting by section
        }

        return new CursorLoader(appContext, media_uri,
                columns.toArray(new String[columns.size()]), selection, selectionArgs, sortOrder);
    }


    @Override
    public int getLoaderId() {
        // Fixed loader id for this fragment's cursor.
        return 1936195715;
    }

    @Override
    public int getEmptyMessageId() {
        Long collectionId = getNullableLongArg("CollectionId");
        // Any collection id, including a negative one, shows the playlist-empty message.
        if (collectionId != null)
            return com.valreVel.androidPlayer.R.string.playlist_is_empty;

        return super.getEmptyMessageId();
    }

    @Override
    public int getSelectionMessageId() {
        return com.valreVel.androidPlayer.R.plurals.Nsongs;
    }
}
