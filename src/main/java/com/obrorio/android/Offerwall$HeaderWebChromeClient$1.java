package com.obrorio.android;

import android.content.DialogInterface;
import android.webkit.JsResult;

class Offerwall$HeaderWebChromeClient$1 implements
		DialogInterface.OnClickListener {

	final Offerwall$HeaderWebChromeClient client;
	final JsResult result;

	Offerwall$HeaderWebChromeClient$1(Offerwall$HeaderWebChromeClient client, JsResult result) {
		this.client = client;
		this.result = result;
	}

	public void onClick(DialogInterface dialog, int which) {
		this.result.confirm();
	}
}
