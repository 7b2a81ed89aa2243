package com.obrorio.android;

import android.app.AlertDialog;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class Offerwall$ContentWebChromeClient extends WebChromeClient {

	Offerwall wall;

	public Offerwall$ContentWebChromeClient(Offerwall offerwall) {
		this.wall = offerwall;
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		this.wall.headerWebView.loadUrl("javascript:if(window && window.loadingBar) {loadingBar("
				+ newProgress + ");}");
		super.onProgressChanged(view, newProgress);
	}

	@Override
	public boolean onJsAlert(WebView view, String url, String message,
			final JsResult result) {
		this.wall.log("content.js alert: " + message);
		AlertDialog.Builder builder = new AlertDialog.Builder(this.wall);
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok,
				new Offerwall$ContentWebChromeClient$1(this, result));
		builder.setCancelable(false).create().show();
		return true;
	}
}
