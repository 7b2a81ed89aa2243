package com.valreVel.app.share;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.valreVel.widget.IdResources;
import com.valreVel.widget.ShareLayouts;

/**
 * The share panel: the item's name, a switch for each service, a button that posts to the services
 * switched on and one that hands the item to another app. Its activity (ShareCallbacks) does the
 * work; a handler given by setHandler closes the panel and is told once it has.
 */
public class ShareFragment extends Fragment {
	private String mItemName;
	private ShareActivity.ShareConfig mConfig = new ShareActivity.ShareConfig();
	private ShareCallbacks mCallbacks;
	private TextView mNameView;
	private CheckBox mTwitterView;
	private CheckBox mFacebookView;
	private boolean mUpdating = false;

	public void setItemName(String name) {
		mItemName = name;
		if (mNameView != null)
			mNameView.setText(name);
	}

	public void setConfig(ShareActivity.ShareConfig config) {
		mConfig = config.clone();
		showConfig();
	}

	/**
	 * Closes the panel; the handler is told once it is gone.
	 */
	public void setHandler(Handler handler) {
		View view = getView();
		if (view != null)
			view.setVisibility(View.GONE);
		if (handler != null)
			handler.sendEmptyMessage(0);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mCallbacks = (ShareCallbacks) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mCallbacks = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(ShareLayouts.share_frag, container, false);
		mNameView = (TextView) view.findViewById(IdResources.share_item_name);
		mTwitterView = (CheckBox) view.findViewById(IdResources.share_twitter);
		mFacebookView = (CheckBox) view.findViewById(IdResources.share_facebook);
		mNameView.setText(mItemName);
		showConfig();

		CompoundButton.OnCheckedChangeListener toggled = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean checked) {
				if (mUpdating || mCallbacks == null)
					return;
				ShareActivity.ShareConfig oldConfig = mConfig;
				ShareActivity.ShareConfig newConfig = mConfig.clone();
				if (button == mTwitterView)
					newConfig.mTwitter = checked;
				else
					newConfig.mFacebook = checked;
				mConfig = newConfig;
				mCallbacks.onShareConfigChanged(ShareFragment.this, oldConfig, newConfig.clone());
			}
		};
		mTwitterView.setOnCheckedChangeListener(toggled);
		mFacebookView.setOnCheckedChangeListener(toggled);

		view.findViewById(IdResources.share_post).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mCallbacks != null)
					mCallbacks.onShareFinished(ShareFragment.this);
			}
		});
		view.findViewById(IdResources.share_more).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mCallbacks != null)
					mCallbacks.onShareRequested(ShareFragment.this);
			}
		});
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		mNameView = null;
		mTwitterView = null;
		mFacebookView = null;
	}

	private void showConfig() {
		if (mTwitterView == null)
			return;
		mUpdating = true;
		mTwitterView.setChecked(mConfig.mTwitter);
		mFacebookView.setChecked(mConfig.mFacebook);
		mUpdating = false;
	}
}
