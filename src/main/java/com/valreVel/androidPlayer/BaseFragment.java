/*
 * Base fragment that inflates a common layout and owns a Handler delivering messages to
 * handleMessage on the thread that ran onCreate. When there is nothing to show, it swaps the
 * content for a "no media" image and text. The static show/hide helpers work on any root view. The
 * instance versions use the fragment's own view and also set or clear a background that subclasses
 * choose through backgroundForNoMediaMessage.
 */
package com.valreVel.androidPlayer;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

public abstract class BaseFragment extends Fragment implements Handler.Callback {

	private static final String TAG = "BaseFragment";
	
	protected static final int WHAT_BASE = 1;

	protected Handler mHandler = null;
	
	public BaseFragment() {
		super();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Created here, so mHandler is null before onCreate.
		mHandler = new Handler(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.base_fragment, container, false);
	}

    @Override
	public boolean handleMessage(Message msg) {
		// Returning false leaves every message unhandled unless a subclass overrides this.
		return false;
	}

    public static void showNoMediaMessage(View root, int hideId, int messageResId,
    		int imageResId) {
    	// hide the existing non-media view
    	View v = root.findViewById(hideId);
    	if (v != null) {
    		v.setVisibility(View.GONE);
    	}

    	// inflate "no media" view
        ViewStub vs = (ViewStub)root.findViewById(R.id.no_media_stub);
    	// After its first inflate the stub is replaced in the layout, so later lookups find no
    	// stub and the existing container is reused.
    	if (vs != null) {
    		vs.inflate();
    	}
    	
    	// show the "no media" view
    	View container = root.findViewById(R.id.no_media_container);
    	if (container != null) {
    		container.setVisibility(View.VISIBLE);

    		// insert image and message
    		ImageView iv = (ImageView)container.findViewById(R.id.no_media_image);
    		if (iv != null) {
    			iv.setImageResource(imageResId);
    		}
    		
    		TextView tv = (TextView)container.findViewById(R.id.no_media_text);
    		if (tv != null) {
    			tv.setText(messageResId);
    		}
    	}
    }

    public static void hideNoMediaMessage(View root, int showId) {
    	// hide the "no media" view
    	View v = root.findViewById(R.id.no_media_container);
    	// Only views in the opposite state are changed, so repeated calls change nothing.
    	if ((v != null) && (v.getVisibility() == View.VISIBLE)) {
    		v.setVisibility(View.GONE);
    	}

    	// show the existing non-media view
    	v = root.findViewById(showId);
    	if ((v != null) && (v.getVisibility() == View.GONE)) {
    		v.setVisibility(View.VISIBLE);
    	}
    }

    protected void showNoMediaMessage(int hideId, int messageResId,
    		int imageResId) {
    	// Requires the fragment's view to exist.
    	showNoMediaMessage(getView(), hideId, messageResId, imageResId);
    	applyNoMediaMessageBackground(true);
    }

    protected void hideNoMediaMessage(int showId) {
    	hideNoMediaMessage(getView(), showId);
    	applyNoMediaMessageBackground(false);
    }

    private void applyNoMediaMessageBackground(boolean apply) {
    	int bgRes = backgroundForNoMediaMessage();
    	// 0 means no background, so nothing is applied or cleared.
    	if (bgRes != 0) {
    		View v = getView();
    		if (v != null) {
    			v.setBackgroundResource(apply ? bgRes : 0);
    		}
    	}
    }

    /**
     * Subclasses return a drawable resource to show behind the no-media message.
     */
    protected int backgroundForNoMediaMessage() { return 0; }
}
