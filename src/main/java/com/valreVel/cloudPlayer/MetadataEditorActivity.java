/*
 * Edits song metadata for one or more items of the NGMediaStore media provider. The fragment loads
 * the items' current values through a CursorLoader and merges them, showing "*" where the items
 * disagree. It tags every EditText as initial, clean or edited, so that only fields the user
 * actually changed are written. Saving happens when the activity closes: saveChanges gathers the
 * edited fields into ContentValues and posts an UpdateRunnable to the background handler, which
 * issues one ContentResolver update with an "_id IN (...)" selection. Field tags and visibilities
 * are carried across recreation in the saved instance state.
 */
package com.valreVel.cloudPlayer;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.valreVel.androidPlayer.R;
import com.valreVel.providers.NGMediaStore;

import java.lang.ref.WeakReference;

public class MetadataEditorActivity extends BaseActivity {
    /**
     * Found by its tag after recreation or created in onCreate; closeActivity relies on it being
     * non-null.
     */
    public MetadataEditorFragment metadataFragment = null;

    /**
     * These accessors return the shared boxed constants, which the fragment compares to view tags
     * by reference.
     */
    public static Integer getInitialTag() {
        return TAG_INITIAL;
    }

    public static Integer getEditedTag() {
        return TAG_EDITED;
    }

    public static Integer getCleanTag() {
        return TAG_CLEAN;
    }

    /**
     * The ids travel as a Long[] extra under "ItemIds", and onCreate forwards all the extras
     * unchanged as the fragment's arguments.
     */
    public static Intent newIntent(Context context, Long[] itemIds) {
        Intent intent = new Intent(context, MetadataEditorActivity.class);
        intent.putExtra("ItemIds", itemIds);
        return intent;
    }

    @Override
    public void closeActivity() {
        Context context = getApplicationContext();
        // Changes are queued before the activity finishes, and the runnable receives the
        // application context so that it does not keep the activity alive.
        metadataFragment.saveChanges(context, backgroundHandler);
        super.closeActivity();
    }

    @Override
    public int getTitleResId() {
        return R.string.save;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = getApplicationContext();

        getSupportActionBar().setHomeActionContentDescription(R.string.save);
        Drawable icon = context.getResources().getDrawable(R.drawable.ic_done_white_36dp);
        getSupportActionBar().setHomeAsUpIndicator(tintDrawable(icon));

        FragmentManager fragmentManager = getSupportFragmentManager();
        // After recreation, the fragment manager has already re-added the fragment, so reusing it
        // avoids attaching a second copy.
        if (savedInstanceState != null) {
            metadataFragment = (MetadataEditorFragment)fragmentManager.findFragmentByTag(
                    "MetadataEditorFragment");
        }
        if (metadataFragment == null) {
            Intent intent = getIntent();
            metadataFragment = new MetadataEditorFragment();
            metadataFragment.setArguments(intent.getExtras());
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.main_container, metadataFragment, "MetadataEditorFragment");
            transaction.commit();
        }
    }

    public static class MetadataEditorFragment extends BaseFragment
            implements LoaderManager.LoaderCallbacks<Cursor> {
        public EditText titleEdit = null;
        public EditText artistEdit = null;
        public EditText albumEdit = null;
        public EditText albumArtistEdit = null;
        public EditText composerEdit = null;
        public EditText genreEdit = null;
        public EditText trackNumberEdit = null;
        public EditText discNumberEdit = null;
        public EditText yearEdit = null;
        public Long[] itemIds = null;

        /**
         * Writes a field only when it is tagged edited, then marks it clean so a repeated save
         * does not write it again.
         */
        public static void putIfEdited(ContentValues values, String key, EditText editText) {
            // Tags are compared by identity. This holds because the tag values are small Integers,
            // and autoboxing always yields the cached instance for them, including the restored
            // ints in onViewStateRestored.
            if (editText.getTag() != getEditedTag()) return;
            // The tag is reset before the "*" check, so a field holding the placeholder also ends
            // up clean.
            editText.setTag(getCleanTag());
            String value = editText.getText().toString();
            // "*" stands for differing values across the selected items
            if ("*".equals(value)) return;
            values.put(key, value);
        }

        @Override
        public void onLoaderReset(Loader loader) {
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // A saved "ViewTags" array means the fields were already filled and their text has
            // been restored. Loading again would overwrite the user's edits, so the loader starts
            // only on first display.
            if (savedInstanceState == null ||
                    !savedInstanceState.containsKey("ViewTags")) {
                if (getItemIds().length > 1) {
                    Context context = getActivity();
                    if (context != null) {
                        Toast toast = Toast.makeText(context.getApplicationContext(),
                                R.string.editing_multiple_songs, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                }

                LoaderManager loaderManager = getLoaderManager();
                // The same id is destroyed in onLoadFinished once the values are shown, so a later
                // provider change cannot reload over edits.
                loaderManager.initLoader(448725044, null, this);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            return inflater.inflate(
                    R.layout.metadata_editor, container, false);
        }

        /**
         * The result is cached after the first call. When the stored value is an Object[] instead
         * of a Long[], each element is cast to Long into a new array. The fragment must have
         * arguments containing "ItemIds".
         */
        public final Long[] getItemIds() {
            if (itemIds != null) return itemIds;
            Bundle arguments = getArguments();
            Object itemIdsObj = arguments.getSerializable("ItemIds");
            if (itemIdsObj instanceof Long[])
                itemIds = (Long[])itemIdsObj;
            else {
                Object[] itemIdsObjs = (Object[])itemIdsObj;
                itemIds = new Long[itemIdsObjs.length];
                for (int i = 0 ; i < itemIdsObjs.length; ++i)
                    itemIds[i] = (Long)itemIdsObjs[i];
            }
            return itemIds;
        }

        /**
         * The order here defines the indexes of the tag and visibility arrays saved in
         * onSaveInstanceState and read back on restore, so it must stay fixed.
         */
        public final EditText[] getTextFields() {
            return new EditText[] { titleEdit,
                    artistEdit,
                    albumEdit,
                    albumArtistEdit,
                    composerEdit,
                    genreEdit,
                    trackNumberEdit,
                    discNumberEdit,
                    yearEdit };
        }

        /**
         * Builds a numeric IN list: for example, ids 5 and 7 give "_id IN (5,7)", with setLength
         * dropping the trailing comma.
         */
        public final String buildSelection() {
            StringBuilder selection = new StringBuilder();
            selection.append("_id");
            selection.append(" IN (");
            for (Long id : getItemIds()) {
                selection.append(String.valueOf(id));
                selection.append(",");
            }
            selection.setLength(selection.length() - 1);
            selection.append(")");
            return selection.toString();
        }

        @Override
        public void onLoadFinished(Loader loader, Cursor data) {
            if (data == null) return;
            int n = data.getCount();
            if (n == 0) return;
            if (!data.moveToFirst()) return;

            EditText[] editTexts = getTextFields();
            // Fields are tagged initial before setText, so the text watcher ignores these
            // programmatic changes.
            for (EditText editText : editTexts)
                editText.setTag(getInitialTag());

            // The positions in this array match metadataValues and the setText calls further down
            // (0 title through 5 genre).
            int[] indexes = new int[] {
                    data.getColumnIndex("Title"),
                    data.getColumnIndex("ArtistName"),
                    data.getColumnIndex("AlbumName"),
                    data.getColumnIndex("AlbumArtistName"),
                    data.getColumnIndex("ComposerName"),
                    data.getColumnIndex("GenreName")};
            int typeIndex = data.getColumnIndex("Type");

            boolean isVideo = false;

            String[] metadataValues = new String[indexes.length];

            int year = 0;
            // Merges rows per column. A null slot takes the row's value, and a later value that
            // differs ignoring case becomes "*": "Rock","rock" keeps "Rock", while "Rock","Jazz"
            // gives "*". Because isVideo is overwritten on each row, it reflects the last row.
            do {
                isVideo = data.getInt(typeIndex) == NGMediaStore.MediaType.Video.getValue();

                for (int i = 0; i < indexes.length; ++i) {
                    String value = data.getString(indexes[i]);
                    String currentValue = metadataValues[i];
                    if (currentValue == null) {
                        metadataValues[i] = value;
                    } else {
                        if (!currentValue.equalsIgnoreCase(value))
                            metadataValues[i] = "*";
                    }
                }

                // Here 0 means no year yet and -1 means the rows differ. For example, 1999 then
                // 1999 keeps 1999, and 1999 then 2001 gives -1; once -1 is reached, the remaining
                // rows are skipped.
                if (year != -1) {
                    int yearIndex = data.getColumnIndex("Year");
                    int yearValue = data.getInt(yearIndex);
                    if (year != yearValue)
                        if (year == 0) year = yearValue;
                        else year = -1;
                }

                // Track and disc numbers are shown only when a single item is edited.
                if (n == 1) {
                    int indexTrackNumber = data.getColumnIndex("TrackNumber");
                    if (!data.isNull(indexTrackNumber)) {
                        // the disc number is kept in the thousands of TrackNumber
                        int trackNumber = data.getInt(indexTrackNumber);
                        // For example, 2005 gives track 5 and disc 2, and a zero part leaves its
                        // field empty.
                        int trackNumberValue = trackNumber % 1000;
                        int discNumberValue = trackNumber / 1000;
                        if (trackNumberValue > 0)
                            trackNumberEdit.setText(String.valueOf(trackNumberValue));
                        if (discNumberValue > 0)
                            discNumberEdit.setText(String.valueOf(discNumberValue));
                    }
                }
            } while (data.moveToNext());

            // The provider's "<unknown>" placeholder is shown as an empty field.
            for (int i = 0; i < metadataValues.length; ++i) {
                if ("<unknown>".equals(metadataValues[i]))
                    metadataValues[i] = null;
            }

            titleEdit.setText(metadataValues[0]);
            artistEdit.setText(metadataValues[1]);
            albumEdit.setText(metadataValues[2]);
            albumArtistEdit.setText(metadataValues[3]);
            composerEdit.setText(metadataValues[4]);
            genreEdit.setText(metadataValues[5]);

            if (year == -1)
                yearEdit.setText("*");
            else if (year > 0)
                yearEdit.setText(String.valueOf(year));

            // Album artist is editable only when all items share one non-empty album.
            albumArtistEdit.setEnabled(
                    !TextUtils.isEmpty(metadataValues[2]) && !"*".equals(metadataValues[2]));

            // Once filled, the fields become clean, so the next user change marks them edited.
            for (EditText editText : editTexts)
                editText.setTag(getCleanTag());

            // Video items hide the music-only fields and leave title, genre and year visible.
            if (isVideo) {
                View[] videoViews = new View[] {
                        artistEdit,
                        albumEdit,
                        albumArtistEdit,
                        composerEdit,
                        trackNumberEdit,
                        discNumberEdit };
                for (View view : videoViews)
                    view.setVisibility(View.GONE);
            }

            LoaderManager loaderManager = getLoaderManager();
            loaderManager.destroyLoader(448725044);
        }

        /**
         * Ignores fields still tagged initial or untagged, which covers programmatic fills and
         * restores. Typing "*" makes a field clean so the placeholder is never saved, and any
         * other text makes it edited. Editing the album also enables or disables album artist.
         */
        public void onTextFieldChanged(EditText editText) {
            Object tag = editText.getTag();
            if (tag != getCleanTag() && tag != getEditedTag())
                return;
            String textValue = editText.getText().toString();
            boolean invalidValue = textValue.equals("*");
            editText.setTag(invalidValue ? getCleanTag() : getEditedTag());
            if (editText.getId() == R.id.album)
                albumArtistEdit.setEnabled(textValue.length() > 0 && !invalidValue);
        }

        public void saveChanges(Context context, Handler handler) {
            ContentValues values = new ContentValues();

            putIfEdited(values, "Title", titleEdit);
            putIfEdited(values, "ArtistName", artistEdit);
            putIfEdited(values, "ComposerName", composerEdit);
            putIfEdited(values, "GenreName", genreEdit);

            // Album and album artist are saved as a pair: if either was edited, both are tagged
            // edited so both are written, except a field holding "*".
            if (albumEdit.getTag() == getEditedTag() ||
                    albumArtistEdit.getTag() == getEditedTag()) {
                albumEdit.setTag(getEditedTag());
                albumArtistEdit.setTag(getEditedTag());
                putIfEdited(values, "AlbumName", albumEdit);
                putIfEdited(values, "AlbumArtistName", albumArtistEdit);
            }

            // Track and disc are written combined as disc * 1000 + track: track "5" and disc "2"
            // give 2005. An empty or unparseable part counts as 0, and a total of 0 is not
            // written.
            if (trackNumberEdit.getTag() == getEditedTag() ||
                    discNumberEdit.getTag() == getEditedTag()) {
                trackNumberEdit.setTag(getCleanTag());
                discNumberEdit.setTag(getCleanTag());

                int trackNumber = 0;

                try {
                    trackNumber = Integer.valueOf(trackNumberEdit.getText().toString());
                } catch (Exception ignored) { }

                try {
                    int discNumber = 1000 * Integer.valueOf(discNumberEdit.getText().toString());
                    trackNumber += discNumber;
                } catch (Exception ignored) {
                }

                if (trackNumber != 0)
                    values.put("TrackNumber", trackNumber);
            }

            // The year is written only when it parses to a positive number.
            if (yearEdit.getTag() == getEditedTag()) {
                yearEdit.setTag(getCleanTag());

                int year = 0;

                try {
                    year = Integer.valueOf(yearEdit.getText().toString());
                } catch (Exception ignored) { }

                if (year > 0)
                    values.put("Year", year);
            }

            // Nothing was edited, so no update is posted.
            if (values.size() == 0) return;

            // The selection is built now from the item ids, and the provider write runs on the
            // handler's thread.
            handler.post(new UpdateRunnable(context, buildSelection(), values));
        }

        @Override
        public Loader onCreateLoader(int id, Bundle args) {
            Context context = getActivity();
            if (context == null) return null;
            context = context.getApplicationContext();
            String[] projection = {
                    "Title",
                    "ArtistName",
                    "AlbumName",
                    "AlbumArtistName",
                    "ComposerName",
                    "GenreName",
                    "TrackNumber",
                    "Year",
                    "Type",
            };
            return new CursorLoader(
                    context,
                    NGMediaStore.Media.mediaUri,
                    projection,
                    buildSelection(),
                    null,
                    null);
        }

        @Override
        public void onViewStateRestored(Bundle savedInstanceState) {
            super.onViewStateRestored(savedInstanceState);
            int[] viewTags = savedInstanceState == null ? null : savedInstanceState.getIntArray(
                    "ViewTags");
            if (viewTags == null) return;
            EditText[] textFields = getTextFields();
            for (int i = 0; i < textFields.length; ++i)
                textFields[i].setTag(viewTags[i]);
            String album = albumEdit.getText().toString();
            albumArtistEdit.setEnabled(album.length() > 0 && !"*".equals(album));
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);

            EditText[] textFields = getTextFields();

            int[] tags = new int[textFields.length];
            int[] viss = new int[textFields.length];
            for (int i = 0; i < tags.length; ++i) {
                EditText editText = textFields[i];
                Object tag = editText.getTag();
                if (tag == null) return;
                tags[i] = (Integer)tag;
                viss[i] = (editText.getVisibility() == View.VISIBLE)
                        ? 1 : 0;
            }
            outState.putIntArray("ViewTags", tags);
            outState.putIntArray("ViewViss", viss);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            titleEdit = (EditText)view.findViewById(R.id.title);
            artistEdit = (EditText)view.findViewById(R.id.artist);
            albumEdit = (EditText)view.findViewById(R.id.album);
            albumArtistEdit = (EditText)view.findViewById(R.id.album_artist);
            composerEdit = (EditText)view.findViewById(R.id.composer);
            genreEdit = (EditText)view.findViewById(R.id.genre);
            trackNumberEdit = (EditText)view.findViewById(R.id.track_number);
            discNumberEdit = (EditText)view.findViewById(R.id.disc_number);
            yearEdit = (EditText)view.findViewById(R.id.year);

            EditText[] textFields = getTextFields();
            int[] viewTags = savedInstanceState == null ? null : savedInstanceState.getIntArray(
                    "ViewTags");
            int[] viewViss = savedInstanceState == null ? null : savedInstanceState.getIntArray(
                    "ViewViss");
            for (int i = 0; i < textFields.length; ++i) {
                EditText editText = textFields[i];
                if (viewTags != null)
                    editText.setTag(getInitialTag());
                if (viewViss != null) {
                    editText.setVisibility(viewViss[i] == 1
                            ? View.VISIBLE : View.GONE);
                }
                TextWatcher watcher = new TaggingTextWatcher(this, editText);
                editText.addTextChangedListener(watcher);
            }

            if (getItemIds().length > 1) {
                titleEdit.setVisibility(View.GONE);
                trackNumberEdit.setVisibility(View.GONE);
                discNumberEdit.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Applies one ContentResolver update to every selected row. Failures are only logged, and the
     * analytics event is sent only after the update returns.
     */
    public static class UpdateRunnable implements Runnable {
        public Context context;
        public String selection;
        public ContentValues values;

        public UpdateRunnable(Context context, String selection, ContentValues values) {
            this.context = context;
            this.selection = selection;
            this.values = values;
        }

        @Override
        public void run() {
            try {
                context.getContentResolver().update(NGMediaStore.Media.mediaUri, values, selection, null);
                App.logEvent(context, "dt_song_metadata_edited");
            } catch (Exception e) {
                Log.e("MetadataEditorActivity", "update error", e);
            }
        }
    }

    /**
     * Holds the fragment weakly so that the listener attached to the views does not keep the
     * fragment alive; once the fragment is collected, text changes are ignored.
     */
    static public class TaggingTextWatcher implements TextWatcher {
        public WeakReference fragmentRef = null;
        public EditText editText = null;

        public TaggingTextWatcher(MetadataEditorFragment fragment, EditText editText) {
            fragmentRef = new WeakReference(fragment);
            this.editText = editText;
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void afterTextChanged(Editable s) {
            MetadataEditorFragment fragment =
                    (MetadataEditorFragment)fragmentRef.get();
            if (fragment != null)
                fragment.onTextFieldChanged(editText);
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
    }

    // view tags tracking whether a field was edited by the user
    public static final Integer TAG_INITIAL = 0;
    /**
     * Initial marks fields being filled by code, which the watcher ignores; clean marks unchanged
     * loaded text; edited marks user changes that saveChanges writes.
     */
    public static final Integer TAG_CLEAN = 1;
    public static final Integer TAG_EDITED = 2;
}
