package com.valreVel.widget;

import com.valreVel.androidPlayer.R;

/**
 * Texts of the share screen.
 */
public class ShareStrings {
	public static final int share_item_name = R.string.share_item_name;
	public static final int share_item_name_podcast = R.string.share_item_name_podcast;
	public static final int share_item_name_radio = R.string.share_item_name_radio;
	public static final int share_listening_to_facebook = R.string.share_listening_to_facebook;
	public static final int share_using = R.string.share_using;
	public static final int share_success = R.string.share_success;
	public static final int service_authorization_failed = R.string.service_authorization_failed;
	public static final int error_restore_token = R.string.share_error_restore_token;
	public static final int info_restore_token = R.string.share_info_restore_token;
	public static final int info_open_token = R.string.share_info_open_token;
	public static final int error_dialog_default_text = R.string.share_error_dialog_default_text;
	public static final int error_authentication_retry = R.string.share_error_authentication_retry;
	public static final int error_authentication_reopen = R.string.share_error_authentication_reopen;
	public static final int error_permission = R.string.share_error_permission;
	public static final int error_server = R.string.share_error_server;
	public static final int error_server_busy = R.string.share_error_server_busy;
	public static final int error_bad_request = R.string.share_error_bad_request;
	public static final int error_generic = R.string.share_error_generic;
	public static final int error_unknown = R.string.share_error_unknown;
}
