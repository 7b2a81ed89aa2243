package com.valreVel.androidPlayer;

import android.app.Activity;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.valreVel.providers.media.shared.DtMediaStore;

/**
 * Asks for a playlist name and creates the playlist in the library. The tracks in the "ids" extra
 * (if any) are added to it. The result is RESULT_OK with the new playlist's URI as data.
 */
public class CreatePlaylist extends Activity {

    private EditText mPlaylist;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setTitle(R.string.new_playlist);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        mPlaylist = new EditText(this);
        mPlaylist.setSingleLine(true);
        layout.addView(mPlaylist);
        Button save = new Button(this);
        save.setText(R.string.save);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                create(mPlaylist.getText().toString().trim());
            }
        });
        layout.addView(save);
        setContentView(layout);
    }

    /**
     * An empty name or a failed insert leaves the screen open.
     */
    void create(String name) {
        if (name.length() == 0) {
            return;
        }
        ContentValues values = new ContentValues(2);
        values.put("Name", name);
        values.put("Type", DtMediaStore.MediaCollectionType.Normal.ordinal());
        Uri uri = getContentResolver().insert(DtMediaStore.MediaCollections.CONTENT_URI, values);
        if (uri == null) {
            return;
        }
        long [] ids = getIntent().getLongArrayExtra("ids");
        if (ids != null && ids.length > 0) {
            MusicUtils.addToPlaylist(this, ids, Long.parseLong(uri.getLastPathSegment()), false);
        }
        setResult(RESULT_OK, new android.content.Intent().setData(uri));
        finish();
    }
}
