package com.obrorio.android;

import android.os.Message;
import android.view.ViewGroup.LayoutParams;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.LinearLayout;

import com.valreVel.androidPlayer.R;

/** JavaScript interface exposed to the header page */
class Offerwall$HeaderJavaScriptInterface {
	Offerwall wall;

	Offerwall$HeaderJavaScriptInterface(Offerwall offerwall) {
		this.wall = offerwall;
	}

	/* Called from the JavaScript */
	public void updateHeaderHeight(int height) {
		/* will be called from non-main thread by JS */
		this.wall.log("Header.updateHeaderHeight " + height);
		LayoutParams headerParams = this.wall.headerWebView
				.getLayoutParams();
		headerParams.height = height;
		Message msg = Message.obtain();
		msg.setTarget(this.wall.handler);
		msg.what = 0;
		msg.sendToTarget();
	}

	public void scrollToTop() {
		this.wall.log("Header.scrollToTop");
		LinearLayout ll = (LinearLayout) this.wall
				.findViewById(R.dimen.com_facebook_loginview_padding_bottom);
		ll.scrollTo(0, 0);
	}

	public void updateApplicationName(String name) {
	}

	public void exit() {
		this.wall.backToApp();
	}

	public void setCompletionCheckUrl(String url) {
		this.wall.log("(completionCheckUrl) set : " + url);
		CookieManager cookieManager = CookieManager.getInstance();
		String cookieString = cookieManager.getCookie("com.obrorio.android");
		String prevUrl = this.wall.getParamFromCookieString(cookieString,
				"completionCheckUrl");
		this.wall.log("(completionCheckUrl) prev : " + prevUrl);
		if (prevUrl == null || prevUrl.trim().equals("")) {
			cookieManager.setCookie("com.obrorio.android",
					"completionCheckUrl=" + url);
			CookieSyncManager.getInstance().sync();
		}

	}
}
