package com.obrorio.android;

import android.app.AlertDialog;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class Offerwall$HeaderWebChromeClient extends WebChromeClient {

	Offerwall wall;

	public Offerwall$HeaderWebChromeClient(Offerwall offerwall) {
		this.wall = offerwall;
	}

	@Override
	public boolean onJsAlert(WebView view, String url, String message,
			final JsResult result) {
		this.wall.log("header.js alert: " + message);
		AlertDialog.Builder builder = new AlertDialog.Builder(this.wall);
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok,
				new Offerwall$HeaderWebChromeClient$1(this, result));
		builder.setCancelable(false).create().show();
		return true;
	}

	

}
