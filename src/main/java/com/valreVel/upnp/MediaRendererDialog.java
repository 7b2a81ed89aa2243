package com.valreVel.upnp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.widget.ArrayAdapter;

import com.valreVel.androidPlayer.R;

import java.util.ArrayList;

/**
 * The "play to" menu: the renderers the manager knows that can play the current mime type, the
 * active one checked. A pick is handed to the OnClickListener with the renderer's id.
 */
public class MediaRendererDialog {

    public interface OnClickListener {
        void onClick(int which, MediaRenderer.Id r);
    }

    private final MediaRendererManager mManager;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final ArrayList<MediaRenderer.Id> mIds = new ArrayList<MediaRenderer.Id>();
    private ArrayAdapter<String> mAdapter;
    private AlertDialog mDialog;
    private OnClickListener mListener;
    private MediaRenderer.Id mSelected;
    private String mMimeType;

    public MediaRendererDialog(Activity activity, MediaRendererManager manager) {
        mManager = manager;
        mAdapter = new ArrayAdapter<String>(activity, android.R.layout.select_dialog_singlechoice);
    }

    public void setOnClickListener(OnClickListener l) {
        mListener = l;
    }

    /**
     * Sets the active renderer (null keeps the one set before) and the mime type the list is
     * filtered by, and reloads the list.
     */
    public void update(MediaRenderer.Id selected, String mimeType) {
        if (selected != null)
            mSelected = selected;
        mMimeType = mimeType;
        refresh();
    }

    /**
     * Reloads the list from the manager; the manager's callbacks come from its searchers'
     * threads, so the list changes on the main thread.
     */
    public void refresh() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mHandler.post(new Runnable() {
                public void run() {
                    refresh();
                }
            });
            return;
        }
        mIds.clear();
        mAdapter.clear();
        for (MediaRenderer r : mManager.getRenderers(mMimeType)) {
            mIds.add(r.getId());
            mAdapter.add(r.getName());
        }
        mAdapter.notifyDataSetChanged();
        if (mDialog != null && mDialog.getListView() != null) {
            int checked = mIds.indexOf(mSelected);
            mDialog.getListView().clearChoices();
            if (checked >= 0)
                mDialog.getListView().setItemChecked(checked, true);
        }
    }

    public AlertDialog getDialog(Activity activity) {
        refresh();
        mDialog = new AlertDialog.Builder(activity)
            .setTitle(R.string.play_to_title)
            .setSingleChoiceItems(mAdapter, mIds.indexOf(mSelected), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if (which >= 0 && which < mIds.size()) {
                        mSelected = mIds.get(which);
                        if (mListener != null)
                            mListener.onClick(which, mSelected);
                    }
                }
            })
            .create();
        return mDialog;
    }

    public void dismiss() {
        if (mDialog != null && mDialog.isShowing())
            mDialog.dismiss();
    }
}
