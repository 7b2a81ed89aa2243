package com.valreVel.widget;

import com.valreVel.androidPlayer.R;

/**
 * View ids of the share screen and its panel.
 */
public class IdResources {
	public static final int content = R.id.share_content;
	public static final int share_item_name = R.id.share_item_name;
	public static final int share_twitter = R.id.share_twitter;
	public static final int share_facebook = R.id.share_facebook;
	public static final int share_post = R.id.share_post;
	public static final int share_more = R.id.share_more;
}
