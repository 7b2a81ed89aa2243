/*
 * Completes OneDrive sign-in in an embedded WebView. It opens the authorisation URL given as the
 * intent's data and waits for a page load on the native-client redirect URL. The code from that
 * redirect is exchanged for tokens through OneDriveClient. If SettingsUtils accepts the response,
 * a OneDrive scan starts with the caller's scanFlags extra, a join_group event is logged and the
 * result is RESULT_OK. A failure after the redirect just finishes the activity with no result set.
 */
package com.valreVel.storage;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.valreVel.cloudPlayer.App;
import com.valreVel.cloudPlayer.MediaLibraryService;
import com.valreVel.cloudPlayer.SettingsUtils;
import com.valreVel.providers.NGMediaStore;

public class OneDriveActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // Final so the callbacks below can read it. It defaults to 0 when there is no intent or no
        // extra.
        final int scanFlags;
        if (intent != null) {
            scanFlags = intent.getIntExtra("scanFlags", 0);
        } else {
            scanFlags = 0;
        }

        WebView webView = new WebView(this);
        setContentView(webView);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

            }

            @Override
            public void onPageFinished(WebView view, String url) {
                String redirectUrl = "https://login.microsoftonline.com/common/oauth2/nativeclient";
                // Only the redirect carries the code. Earlier login pages also finish loading and
                // are ignored here.
                if (url.startsWith(redirectUrl)) {
                    String code = Uri.parse(url).getQueryParameter("code");
                    if (TextUtils.isEmpty(code)) {
                        Log.e("OneDriveActivity", "redirect uri is missing " + "code" + " parameter");
                        finish();
                        return;
                    }
                    // The application context is used because the exchange completes
                    // asynchronously, possibly after this activity has finished.
                    final Context applicationContext = OneDriveActivity.this.getApplicationContext();
                    OneDriveClient.exchangeAuthCode(applicationContext, code, new OneDriveClient.TokenCallback() {
                        @Override
                        public void onSuccess(Intent tokenResponse) {
                            if (SettingsUtils.handleOneDriveAuth(applicationContext, tokenResponse)) {
                                MediaLibraryService.Companion.startCloudScan(applicationContext, NGMediaStore.SourceType.OneDrive, scanFlags);
                                Bundle params = new Bundle();
                                params.putString("group_id", "OneDrive");
                                App.logEventWithParams(applicationContext, "join_group", params);
                                // Without a successful handleOneDriveAuth no result is set, so the
                                // caller sees RESULT_CANCELED.
                                setResult(RESULT_OK);
                            }
                            finish();
                        }

                        @Override
                        public void onError() {
                            Log.e("OneDriveActivity", "getToken failed");
                            finish();
                        }
                    });
                }
            }
        });

        // Starts the flow. The intent's data must hold the authorisation URL.
        webView.loadUrl(getIntent().getData().toString());
    }
}
