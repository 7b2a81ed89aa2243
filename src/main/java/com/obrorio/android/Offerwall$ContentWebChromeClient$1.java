package com.obrorio.android;

import android.content.DialogInterface;
import android.webkit.JsResult;

class Offerwall$ContentWebChromeClient$1 implements DialogInterface.OnClickListener {

	final Offerwall$ContentWebChromeClient client;
	final JsResult result;

	Offerwall$ContentWebChromeClient$1(Offerwall$ContentWebChromeClient client, JsResult result) {
		this.client = client;
		this.result = result;
	}

	public void onClick(DialogInterface dialog, int which) {
		this.result.confirm();
	}

}
