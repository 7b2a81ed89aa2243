package com.valreVel.widget;

import com.valreVel.androidPlayer.R;

/**
 * Layouts of the share screen: its empty frame and the panel put in it.
 */
public class ShareLayouts {
	public static final int empty_frag = R.layout.share_empty_frag;
	public static final int share_frag = R.layout.share_frag;
}
