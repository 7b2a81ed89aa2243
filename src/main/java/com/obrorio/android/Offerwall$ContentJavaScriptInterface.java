package com.obrorio.android;

import android.content.Intent;
import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

class Offerwall$ContentJavaScriptInterface {
	Offerwall wall;

	Offerwall$ContentJavaScriptInterface(Offerwall offerwall) {
		this.wall = offerwall;
	}

	/* Called from the content JavaScript; forwards the call to the header WebView */
	public void callHeader(String funcName, String headerText1,
			String headerText2, String headerText3) {
		this.wall.log(funcName + "(\"" + headerText1 + "\",\""
				+ headerText2 + "\",\"" + headerText3 + "\")");
		String encodedHeaderText1 = headerText1;
		String encodedHeaderText2 = headerText2;
		String encodedHeaderText3 = headerText3;

		try {
			encodedHeaderText1 = URLEncoder.encode(encodedHeaderText1,
					"UTF-8");
			encodedHeaderText2 = URLEncoder.encode(encodedHeaderText2,
					"UTF-8");
			encodedHeaderText3 = URLEncoder.encode(encodedHeaderText3,
					"UTF-8");
		} catch (UnsupportedEncodingException e) {
			encodedHeaderText1 = URLEncoder.encode(encodedHeaderText1);
			encodedHeaderText2 = URLEncoder.encode(encodedHeaderText2);
			encodedHeaderText3 = URLEncoder.encode(encodedHeaderText3);
		}

		String headerFuncCall = (new StringBuilder()).append(
				"javascript:" + funcName + "(\"").append(
				encodedHeaderText1.replaceAll("\\+", "%20")).append(
				"\",\"").append(encodedHeaderText2.replaceAll("\\+", "%20"))
				.append("\",\"").append(
						encodedHeaderText3.replaceAll("\\+", "%20"))
				.append("\")") .toString();
		this.wall.headerWebView.loadUrl(headerFuncCall);
	}

	public void requestOfferV2(String url, String oid, String[] headerTexts) {
		this.wall.log("requestOffer " + oid + ": " + url);
		Intent intent = new Intent(this.wall.intentPrefix + ".offer");
		if (url.startsWith("tpbowhttp")) {
			String normalUrl = url.substring("tpbow".length());
			this.wall.log("An browser URL (ow) - calling browser with "
					+ normalUrl);
			Intent websiteIntent = new Intent("android.intent.action.VIEW",
					Uri.parse(normalUrl));
			this.wall.startActivity(websiteIntent);
		} else {
			intent.putExtras(this.wall.getIntent().getExtras());
			intent.putExtra("campaignCode", this.wall.campaignCode);
			intent.putExtra("offerUrl", url);
			intent.putExtra("oid", oid);
			intent.putExtra("showLog", this.wall.showLog);
			intent.putExtra("urlPrefix", this.wall.urlPrefix);
			intent.putExtra("pixelDomains", this.wall.pixelDomains);
			intent.putExtra("headerTexts", headerTexts);

			try {
				this.wall.startActivityForResult(intent, 30300);
			} catch (android.content.ActivityNotFoundException e) {
				this.wall.loge("Cannot find intent "
						+ this.wall.intentPrefix + ".offer");
				this.wall.updateResultCode(-203);
				this.wall.backToApp();
			}
		}

	}
}
