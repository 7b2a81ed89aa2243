package com.obrorio.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.CacheManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebBackForwardList;
import android.webkit.WebSettings;
import android.webkit.WebSettings.RenderPriority;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valreVel.androidPlayer.R;

import java.lang.reflect.Method;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Offerwall extends Activity {

  private static String obrorioDomain = "obrorio.com";
  public static String baseUrl = "https://www." + obrorioDomain;
  public static String[] defaultPixelDomains = {"tpc." + obrorioDomain};
  public static String headerPath = "/mobile/header/";
  public static String dispatchPath = "/dispatch/";
  public static String mobilePath = "/mobile/";

  /* config data */
  WebView headerWebView;
  WebView contentWebView;
  String intentPrefix;
  String campaignCode;
  private String sessionId;
  String urlPrefix;
  String[] pixelDomains;
  private boolean isTest = false;
  boolean showLog = false;

  /* UI elements */
  private ProgressDialog progressDialog;
  private View contentLayout = null;
  /* for updating header height from the JS interface (from non-main thread) */
  Handler handler = new Handler() {
    Offerwall wall = Offerwall.this;

    public void handleMessage(android.os.Message msg) {
      wall.headerWebView.requestLayout();
    }
  };

  /* a flag to prevent starting the completion check more than once */
  private boolean backToAppStarted = false;
  private int resultCode = 0;

  /** Creates view */
  protected View createView(Context c) {
    RelativeLayout rl = new RelativeLayout(c);
    rl.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
        RelativeLayout.LayoutParams.FILL_PARENT));

    LinearLayout ll = new LinearLayout(c);
    ll.setId(R.dimen.com_facebook_loginview_padding_bottom);
    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
        RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
    layoutParams
        .addRule(RelativeLayout.ABOVE, R.dimen.com_facebook_loginview_compound_drawable_padding);
    ll.setLayoutParams(layoutParams);
    ll.setOrientation(LinearLayout.VERTICAL);
    rl.addView(ll);

    WebView v = new WebView(c);
    v.setId(R.dimen.com_facebook_loginview_padding_top);
    LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    v.setLayoutParams(layoutParams2);
    v.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
    ll.addView(v);

    LinearLayout errorLayout = new LinearLayout(c);
    errorLayout.setId(R.dimen.com_facebook_tooltip_horizontal_padding);
    layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
        RelativeLayout.LayoutParams.FILL_PARENT);
    errorLayout.setLayoutParams(layoutParams);
    errorLayout.setOrientation(LinearLayout.VERTICAL);
    errorLayout.setGravity(Gravity.CENTER_VERTICAL);

    errorLayout.setVisibility(View.GONE);
    ll.addView(errorLayout);

    TextView tv = new TextView(c);
    tv.setText("No internet connection.");
    tv.setGravity(Gravity.CENTER_HORIZONTAL);
    errorLayout.addView(tv);

    Button b = new Button(c);
    b.setId(R.dimen.album_size);
    b.setText("Try again");
    errorLayout.addView(b);

    WebView webView = new WebView(c);
    webView.setId(R.dimen.com_facebook_picker_divider_width);
    webView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT));
    webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
    ll.addView(webView);

    return rl;
  }

  /* Load URLs and other parameters from extras */
  protected void loadExtras(Bundle extras) {
    if (showLog) {
      log("== start extras print ==");
      for (String key : extras.keySet()) {
        log(key + " = " + extras.get(key).toString());
      }
      log("== end extras print ==");
    }

    isTest = extras.getBoolean("isTest");

    /* Setup the content */
    sessionId = extras.getString("sid");
    if (sessionId == null) {
      loge("sid is missing");
      updateResultCode(-202);
      backToApp();
    }

    urlPrefix = extras.getString("urlPrefix");
    if (urlPrefix == null) {
      urlPrefix = Offerwall.baseUrl;
    }
    log("urlPrefix = " + urlPrefix);

    pixelDomains = extras.getStringArray("pixelDomains");
    if (pixelDomains == null) {
      pixelDomains = Offerwall.defaultPixelDomains;
    }

    intentPrefix = extras.getString("intentPrefix");
    if (intentPrefix == null) {
      loge("intentPrefix is missing");
      updateResultCode(-201);
      backToApp();
    }

    campaignCode = extras.getString("campaignCode");

  }

  /** setup of JS interface, onTouch listener and WebViewClient for header WebView */
  protected void setupHeaderWebView() {
    log("start header setup");
    headerWebView = (WebView) this.findViewById(R.dimen.com_facebook_loginview_padding_top);

    headerWebView.setWebViewClient(new WebViewClient() {

      Offerwall wall = Offerwall.this;

      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
        wall.log("Header started loading: " + url);
      }

      @Override
      public void onPageFinished(WebView view, String url) {
        wall.log("Header finished loading: " + url);
      }

      public void onLoadResource(WebView view, String url) {
        wall.log("Header.onLoadResource(" + url + ")");
        super.onLoadResource(view, url);
      }

      @Override
      public void onReceivedError(final WebView view, int errorCode, String description,
          String failingUrl) {
        wall.loge("Header.Error code=" + errorCode);
        wall.log("Header.Error code=" + errorCode + " " + description + " | in " + failingUrl);
        wall.updateResultCode(errorCode - 100);
        super.onReceivedError(view, errorCode, description, failingUrl);
        wall.headerWebView.stopLoading();
        wall.contentWebView.stopLoading();
        if (errorCode == WebViewClient.ERROR_CONNECT) {
          wall.showConnectivityErrorMessage();
        } else {
          wall.backToApp();
        }
      }
    });

    WebSettings webSettings = headerWebView.getSettings();
    webSettings.setJavaScriptEnabled(true);
    webSettings.setRenderPriority(RenderPriority.HIGH);
    webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
    webSettings.setAllowFileAccess(true);

    headerWebView.addJavascriptInterface(new Offerwall$HeaderJavaScriptInterface(this), "TPm");


    /* move events on the header are consumed, so the header does not scroll */
    headerWebView.setOnTouchListener(new View.OnTouchListener() {

      Offerwall wall = Offerwall.this;

      public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
          case MotionEvent.ACTION_MOVE:
            return true;
          default:
            return false;
        }
      }
    });

    headerWebView.setWebChromeClient(new Offerwall$HeaderWebChromeClient(this));
  }


  /** setup of JS interface, onTouch listener and WebViewClient for content WebView */
  public void setupContentWebView() {
    log("start content setup");
    contentWebView = (WebView) this.findViewById(R.dimen.com_facebook_picker_divider_width);

    contentWebView.setWebViewClient(new WebViewClient() {

      Offerwall wall = Offerwall.this;

      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
        wall.log("Content started loading: " + url);
        super.onPageStarted(view, url, favicon);
      }

      @Override
      public void onPageFinished(WebView view, String url) {
        wall.log("Content finished loading: " + url);
        super.onPageFinished(view, url);
        wall.closeProgressDialog();
      }

      @Override
      public void onReceivedError(final WebView view, int errorCode, String description,
          String failingUrl) {
        wall.loge("Error code=" + errorCode);
        wall.log("Error code=" + errorCode + " " + description + " | in " + failingUrl);
        wall.updateResultCode(errorCode - 100);
        super.onReceivedError(view, errorCode, description, failingUrl);
        wall.headerWebView.stopLoading();
        wall.contentWebView.stopLoading();
        if (errorCode == WebViewClient.ERROR_CONNECT) {
          wall.showConnectivityErrorMessage();
        } else {
          wall.backToApp();
        }
      }
    });

    contentWebView.setWebChromeClient(new Offerwall$ContentWebChromeClient(this));

    WebSettings webSettings = contentWebView.getSettings();
    webSettings.setJavaScriptEnabled(true);
    webSettings.setRenderPriority(RenderPriority.HIGH);
    webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
    webSettings.setBuiltInZoomControls(true);

    contentWebView.addJavascriptInterface(new Offerwall$ContentJavaScriptInterface(this), "TPm");

    /* request focus when the content is touched */
    contentWebView.setOnTouchListener(new View.OnTouchListener() {

      Offerwall wall = Offerwall.this;

      public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
          case MotionEvent.ACTION_DOWN:
          case MotionEvent.ACTION_UP:
            if (!v.hasFocus()) {
              v.requestFocus();
            }
            break;
          default:
            break;
        }
        return false;
      }
    });
  }

  /** Apply ClickListener to the error button */
  protected void setupErrorHandlers() {
    log("start Error Handlers setup");
    Button b = (Button) this.findViewById(R.dimen.album_size);
    b.setOnClickListener(new View.OnClickListener() {

      Offerwall wall = Offerwall.this;

      public void onClick(View v) {
        wall.reloadWebviews();
      }
    });
  }

  /** Load the WebViews */
  protected void loadFromUrls() {
    log("load url");
    CookieSyncManager.getInstance().startSync();
    String headerUrl = urlPrefix + Offerwall.headerPath + "?t=ow&vic=" + campaignCode;
    log("headerUrl: " + headerUrl);
    try {
      headerWebView.loadUrl(headerUrl);
    } catch (Exception e) {
      loge(e.getMessage());
    }

    StringBuffer fullContentUrl = new StringBuffer(urlPrefix);
    fullContentUrl.append(Offerwall.dispatchPath).append(campaignCode);
    fullContentUrl.append("?sid=" + sessionId);
    if (this.isTest) {
      fullContentUrl.append("&test=true");
    }
    fullContentUrl.append("&tp_sdk_version=" + Obrorio.getTpSdkVersion());
    fullContentUrl.append("&android_api_level=" + DeviceInfo.getAndroidApiLevel());
    fullContentUrl.append("&android_fingerprint="
        + java.net.URLEncoder.encode(DeviceInfo.getAndroidFingerprint()));
    fullContentUrl.append("&android_id=" + DeviceInfo.getAndroidId(this));
    fullContentUrl.append("&android_release=" + DeviceInfo.getAndroidRelease());
    fullContentUrl.append("&device_id=" + DeviceInfo.getDeviceId(this));
    fullContentUrl.append("&line1_number=" + DeviceInfo.getLine1Number(this));
    fullContentUrl.append("&main_account_email=" + DeviceInfo.getMainAccountEmail(this));


    log("fullContentUrl: " + fullContentUrl.toString());
    try {
      contentWebView.loadUrl(fullContentUrl.toString());
    } catch (Exception e) {
      loge(e.getMessage());
    }

  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.requestWindowFeature(Window.FEATURE_NO_TITLE);

    Intent intent = getIntent();
    Bundle extras = intent.getExtras();
    if (extras != null && (!extras.isEmpty())) {
      showLog = extras.getBoolean("showLog");
      log("onCreate");

      progressDialog =
          ProgressDialog.show(this, "", "Loading offers...", true, true,
              new DialogInterface.OnCancelListener() {

                Offerwall wall = Offerwall.this;

                public void onCancel(DialogInterface dialog) {
                  wall.backToApp();
                }
              });


      /* Cookie manager load */
      CookieManager cookieManager = CookieManager.getInstance();
      CookieSyncManager.createInstance(Offerwall.this);
      cookieManager.setAcceptCookie(true);
     
      if(savedInstanceState == null) {
        cookieManager.setCookie("com.obrorio.android", "completionCheckUrl=");
      }
      CookieSyncManager.getInstance().sync();

      updateResultCode(0);
      loadExtras(extras);

      if (contentLayout == null) {
        contentLayout = createView(this);
      }

      setContentView(contentLayout);



      try {
        Method m = CacheManager.class.getDeclaredMethod("setCacheDisabled", Boolean.TYPE);
        m.setAccessible(true);
        m.invoke(null, true);
      } catch (Throwable t) {
        log("Reflection failed: " + t.getMessage());
      }

      setupHeaderWebView();
      setupContentWebView();
      setupErrorHandlers();
    } else {
      loge("No parameters were sent");
      this.finish();
    }
  }

  protected void onPostCreate(Bundle savedInstanceState) {

    log("onPostCreate");
    boolean restore = false;
    /* Checking if restoring instance is possible */
    if (savedInstanceState != null) {
      Bundle cState = savedInstanceState.getBundle("cState");
      Bundle hState = savedInstanceState.getBundle("hState");

      if (cState == null || cState.isEmpty() || hState == null || hState.isEmpty()) {
        loge("Restoring saved instance state failed, so loading original URLs. "
            + "Cause: Either Header or Content WebView saved instance state is empty: " + "headerState=" + hState + ", contentState=" + cState);
      } else {
        restore = true;
      }
    }

    if (!restore) {
      loadFromUrls();
    }
    super.onPostCreate(savedInstanceState);
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    // recalculate the header's height after the layout change
    log("onConfigurationChanged");
    super.onConfigurationChanged(newConfig);
    headerWebView.loadUrl("javascript:updateHeaderHeight()");
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {

    log("onSaveInstanceState");
    /* save the content in various key/values */
    Bundle headerState = new Bundle();
    Bundle contentState = new Bundle();

    headerWebView.saveState(headerState);
    contentWebView.saveState(contentState);

    outState.putBundle("cState", contentState);
    outState.putBundle("hState", headerState);
    outState.putInt("resultCode", resultCode);

    super.onSaveInstanceState(outState);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    log("onRestoreInstanceState");
    updateResultCode(savedInstanceState.getInt("resultCode"));
    Bundle headerState = savedInstanceState.getBundle("hState");
    Bundle contentState = savedInstanceState.getBundle("cState");

    if (!headerState.isEmpty()) {
      headerWebView.restoreState(headerState);
    }
    headerWebView.addJavascriptInterface(new Offerwall$HeaderJavaScriptInterface(this), "TPm");
    if (!contentState.isEmpty()) {
      contentWebView.restoreState(contentState);
    }
    contentWebView.addJavascriptInterface(new Offerwall$ContentJavaScriptInterface(this), "TPm");
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume() {
    log("onResume");
    CookieSyncManager.getInstance().startSync();
    super.onResume();
  }

  @Override
  protected void onPause() {
    log("onPause");
    CookieSyncManager.getInstance().stopSync();
    super.onPause();
  }

  @Override
  protected void onDestroy() {
    log("onDestroy");
    closeProgressDialog();
    super.onDestroy();
  }


  /* helper functions */

  /** Helper function for removing the progress dialog */
  final void closeProgressDialog() {
    if (progressDialog != null) {
      try {
        progressDialog.dismiss();
      } catch (Exception e) {
        // ignored
      }
      progressDialog = null;
    }
  }

  /** Show connectivity error message */
  public void showConnectivityErrorMessage() {
    LinearLayout ll =
        (LinearLayout) findViewById(R.dimen.com_facebook_tooltip_horizontal_padding);
    ll.setVisibility(View.VISIBLE);
    headerWebView.setVisibility(View.GONE);
    contentWebView.setVisibility(View.GONE);
  }

  /** Hide the error message and try to reload the WebViews */
  public void reloadWebviews() {
    LinearLayout ll =
        (LinearLayout) findViewById(R.dimen.com_facebook_tooltip_horizontal_padding);
    ll.setVisibility(View.GONE);
    headerWebView.setVisibility(View.VISIBLE);
    headerWebView.reload();
    contentWebView.setVisibility(View.VISIBLE);
    contentWebView.reload();
  }

  /** Parse the cookie that sent by the webView */
  public String getParamFromCookieString(String cookieString, String param) {
    return getParamFromCookieString(cookieString, param, false, false);
  }

  /** Parse the cookie that sent by the webView */
  public String getParamFromCookieString(String cookieString, String param, boolean matchEnd,
      boolean returnWholeParam) {
    if (cookieString != null) {
      String[] cookies = cookieString.split("; ");
      for (String s : cookies) {
        String[] tmp = s.split("=", 2);
        if (!tmp[0].equals(param) && (!(matchEnd && tmp[0].endsWith(param)))) {
          continue;
        } else if (returnWholeParam) {
          return s;
        } else if (tmp.length > 1) {
          return tmp[1];
        } else {
          return null;
        }
      }
      return null;
    }
    return "";
  }

  /** Start the process of going back to the application */
  public void backToApp() {
    this.closeProgressDialog();
    if (backToAppStarted || resultCode == 100) {
      finish();
      return;
    } else {
      backToAppStarted = true;
    }

    Thread t = new Thread() {

      Offerwall wall = Offerwall.this;

      public void run() {
        try {
          CookieManager cookieManager = CookieManager.getInstance();
          String allCookies = cookieManager.getCookie("com.obrorio.android");
          String completionCheckUrl =
              wall.getParamFromCookieString(allCookies, "completionCheckUrl");
          allCookies = cookieManager.getCookie(wall.urlPrefix);
          String tpsessParam = wall.getParamFromCookieString(allCookies, "tpsess", true, true);
          HttpClient client = new DefaultHttpClient();
          HttpGet get = new HttpGet();
          get.setURI(new URI(completionCheckUrl + "&" + tpsessParam));
          HttpResponse resp = client.execute(get);
          BufferedReader reader =
              new BufferedReader(new InputStreamReader(resp.getEntity().getContent(), "UTF-8"));

          String line;
          StringBuilder sb = new StringBuilder();
          while ((line = reader.readLine()) != null) {
            sb.append(line).append("\n");
          }

          JSONTokener tokener = new JSONTokener(sb.toString());
          JSONObject json = new JSONObject(tokener);
          wall.updateResultCode(json.getInt("status"));
        } catch (Exception e) {
          wall.loge("failed to check status on exit: " + e.getClass() + ", " + e.getMessage());
        }
        wall.backToApp();
      };
    };
    t.start();
  }

  public boolean reload() {
    this.closeProgressDialog();
    progressDialog =
        ProgressDialog.show(this, "", "Refreshing offers...", true, true,
            new DialogInterface.OnCancelListener() {

              Offerwall wall = Offerwall.this;

              public void onCancel(DialogInterface dialog) {
                wall.backToApp();
              }
            });
    contentWebView.reload();
    return true;
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if ((keyCode == KeyEvent.KEYCODE_BACK)) {
      if (contentWebView.canGoBack()) {
        WebBackForwardList bfList = contentWebView.copyBackForwardList();
        String prevUrl = bfList.getItemAtIndex(bfList.getCurrentIndex() - 1).getUrl();
        if (prevUrl.startsWith(urlPrefix + "/social/nextstep/")) {
          // skip the "next step" page and go back one step further
          contentWebView.goBackOrForward(-2);
        } else {
          contentWebView.goBack();
        }
      } else {
        backToApp();
      }
      return true;
    } else {
      return super.onKeyDown(keyCode, event);
    }
  }

  /** Add the Done and About buttons to the system menu */
  public boolean onCreateOptionsMenu(Menu menu) {
    menu.add(0, R.dimen.com_facebook_usersettingsfragment_profile_picture_height, 0, "Done");
    menu.add(0, R.dimen.com_facebook_loginview_padding_right, 0, "About");
    return true;
  }

  /** Handle the options that was selected in the menu */
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle item selection
    switch (item.getItemId()) {
      case R.dimen.com_facebook_usersettingsfragment_profile_picture_height:
        this.backToApp();
        return true;
      case R.dimen.com_facebook_loginview_padding_right:
        AboutDialog.show(this);
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 30300) {
      updateResultCode(resultCode);
      if (data != null && "app".equals(data.getExtras().getString("back_to"))) {
        backToApp();
      } else if (resultCode != 0) {
        this.reload();
      }
    }
  }

  /** debug log, only written when showLog is set */
  protected void log(String s) {
    if (showLog) {
      Log.d("ObroRio", "(wall): " + s);
    }
  }

  /** log error */
  protected void loge(String s) {
    Log.e("ObroRio", "(wall): " + s);
  }

  /** log error */
  protected void loge(String s, Throwable e) {
    Log.e("ObroRio", "(wall): " + s, e);
  }

  /** Handle the error code and set the error code field accordingly */
  public void updateResultCode(int newResultCode) {
    switch (resultCode) {
      case 100:
        // this result code is never replaced
        return;
      case 101:
        if (newResultCode != 100) {
          // only 100 may replace 101
          return;
        }
      default:
        resultCode = newResultCode;
        this.setResult(resultCode);
    }
  }


}
