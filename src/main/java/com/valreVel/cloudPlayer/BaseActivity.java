/*
 * Provides the shared base for the app's activities: message dispatch on a UI handler and on one
 * process-wide background thread, theme switching, status bar and toolbar styling, Google Play
 * billing and consent handling. Each message carries a weak reference to the activity that posted
 * it, and a static callback unwraps it and routes the message to that activity's handleMessage2,
 * which subclasses extend. onCreate applies a pending theme and wires up the toolbar, onPostCreate
 * builds the billing client and queries owned purchases, and onResume re-queries them after a
 * pause or posts a recreate when the theme setting has changed. Billing calls made in this class
 * go through executeBillingRequest, which runs a call at once when the client is connected and
 * otherwise holds it until setup finishes. Purchase results are verified, acknowledged, saved
 * through PremiumUtils and then reported to onPurchasesHandled.
 */
package com.valreVel.cloudPlayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.PluralsRes;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.valreVel.androidPlayer.R;
import com.valreVel.app.DTAlertDialogFragment;
import com.valreVel.billing.google.Security;
import com.valreVel.sync.SyncService;
import com.valreVel.util.StringUtils;
import com.valreVel.util.SystemUtils;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.google.firebase.auth.FirebaseAuth;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public abstract class BaseActivity extends AppCompatActivity
{
    private static final String TAG = "BaseActivity";
    private static final String TITLE_KEY = "Title";

    /**
     * Request code for the sign-in activity started by startGoogleSignIn.
     */
    private static final int REQUEST_CODE = 111;

    /**
     * Message codes handled by handleMessage2. enqueueMessage drops pending messages by code, so
     * codes a subclass posts need to differ from these or they will cancel each other.
     */
    private static final int MSG_UI_REFRESH_FRAGMENT = 589377378;
    private static final int MSG_UI_RECREATE = 407083231;

    /**
     * Dialog shown when storage permission has been denied permanently. Its positive button opens
     * this app's system details settings, where the permission can be granted by hand.
     */
    public static class PermissionErrorDialogFragment extends DTAlertDialogFragment
    {
        @Override public void onPositiveClicked()
        {
            // getActivity is null once the dialog is detached, and in that case the click does
            // nothing.
            BaseActivity activity = (BaseActivity)getActivity();
            if (activity == null) {
                return;
            }

            Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
            // The "package:" URI tells the settings screen which app's details to show.
            Uri uri = Uri.parse("package:" + activity.getPackageName());
            intent.setData(uri);

            activity.startActivity(intent);
        }
    }

    // message callback

    public static Handler.Callback messageCallback = new Handler.Callback() {
        // Shared by backgroundHandler and by every activity's uiHandler. msg.obj holds either a
        // Pair of a weak activity reference and a payload (from enqueueMessage) or a bare weak
        // reference (from postFragmentRefresh). The payload, or null, is put back into msg.obj
        // before dispatch, so handleMessage2 sees only what the caller passed.
        @Override
        @SuppressWarnings("unchecked")
        public boolean handleMessage(Message msg) {
            WeakReference<BaseActivity> ref;
            if (msg.obj instanceof Pair) {
                Pair<WeakReference<BaseActivity>, Object> pair = (Pair<WeakReference<BaseActivity>, Object>) msg.obj;
                ref = pair.first;
                msg.obj = pair.second;
            } else {
                ref = (WeakReference<BaseActivity>) msg.obj;
                msg.obj = null;
            }
            // The reference is weak so that a queued or delayed message does not keep a finished
            // activity alive. If the activity has been collected, the message is logged and
            // dropped. Exceptions from handleMessage2 are logged and reported as unhandled rather
            // than thrown on the handler's thread.
            BaseActivity a = ref.get();
            if (a != null) {
                try {
                    return a.handleMessage2(msg);
                } catch (Exception e) {
                    Log.e(TAG, "handleMessage error for what=" + msg.what, e);
                    return false;
                }
            } else {
                Log.e(TAG, "handleMessage what=" + msg.what + " ref is null");
                return false;
            }
        }
    };

    /**
     * Starts a new HandlerThread and returns its looper. getLooper blocks until the thread has
     * prepared the looper.
     */
    public static Looper createHandlerLooper()
    {
        HandlerThread handlerThread = new HandlerThread(TAG);
        handlerThread.start();
        return handlerThread.getLooper();
    }

    /**
     * Created once when the class loads, so all activities share one background thread, and their
     * background messages run one at a time, in queue order, off the main thread.
     */
    public static Handler backgroundHandler = new Handler(createHandlerLooper(), messageCallback);

    /**
     * Built with the constructor that uses the current thread's looper. The activity is
     * constructed on the main thread, so messages sent here run on the main thread.
     */
    public Handler uiHandler = new Handler(messageCallback);

    /**
     * Subclasses override this to handle their own codes and fall back to super for the rest. It
     * runs on the thread that owns the handler the message was sent to. Returning false marks the
     * message as unhandled.
     */
    public boolean handleMessage2(@NonNull Message msg)
    {
        switch (msg.what) {
        case MSG_UI_REFRESH_FRAGMENT:
            // Pops one back stack entry synchronously. postFragmentRefresh does not coalesce, so
            // each queued refresh pops one more entry.
            getSupportFragmentManager().popBackStackImmediate();
            return true;

        case MSG_UI_RECREATE:
            recreate();
            return true;

        default:
            return false;
        }
    }

    /**
     * The post* variants go to the shared background thread and the sendUi* variants go to the
     * main thread. All of them funnel into enqueueMessage.
     */
    public void postMessage(int what) {
        enqueueMessage(what, null, 0, true, 0);
    }

    public void postMessageDelayed(int what, long delayMillis) {
        enqueueMessage(what, null, 0, true, delayMillis);
    }

    /**
     * isBackground picks the queue: true for the shared background thread, false for this
     * activity's main-thread handler.
     */
    public void postMessageWithFlag(int what, @Nullable Object object, boolean isBackground) {
        postMessageWithFlagDelayed(what, object, isBackground, 0);
    }

    public void postMessageWithFlagDelayed(int what, @Nullable Object object, boolean isBackground, long delayMillis) {
        enqueueMessage(what, object, 0, isBackground, delayMillis);
    }

    public void postMessageWithObject(int what, @Nullable Object object) {
        enqueueMessage(what, object, 0, true, 0);
    }

    public void postMessageWithObjectAndArg(int what, @Nullable Object object, int arg0) {
        enqueueMessage(what, object, arg0, true, 0);
    }

    public void sendUiMessage(int what) {
        enqueueMessage(what, null, 0, false, 0);
    }

    public void sendUiMessageDelayed(int what, long delayMillis) {
        enqueueMessage(what, null, 0, false, delayMillis);
    }

    public void sendUiMessageWithObject(int what, @Nullable Object object) {
        enqueueMessage(what, object, 0, false, 0);
    }

    public void sendUiMessageWithObjectAndArg(int what, @Nullable Object object, int arg0) {
        enqueueMessage(what, object, arg0, false, 0);
    }

    public void sendUiMessageWithObjectDelayed(int what, @Nullable Object object, long delayMillis) {
        enqueueMessage(what, object, 0, false, delayMillis);
    }

    /**
     * Any pending message with the same code on the chosen handler is removed first, so rapid
     * repeats collapse into the last one. For example, posting code 5 with a 300 ms delay and
     * again 100 ms later leaves one message, which runs 300 ms after the second call. On the
     * shared background handler the removal matches by code alone, so it also drops another
     * activity's pending message with that code.
     */
    public void enqueueMessage(int what, @Nullable Object object, int arg0, boolean isBackground, long delayMillis) {
        Handler handler = isBackground ? backgroundHandler : uiHandler;

        handler.removeMessages(what);

        Message msg = handler.obtainMessage(what);
        // Wrapping the activity weakly lets messageCallback find the target without holding on to
        // it. arg1 carries the int argument and is 0 when the caller has none.
        msg.obj = new Pair<>(new WeakReference<>(this), object);
        msg.arg1 = arg0;

        // A delay of zero or less sends the message at once, behind messages already queued.
        if (delayMillis > 0) {
            handler.sendMessageDelayed(msg, delayMillis);
        } else {
            handler.sendMessage(msg);
        }
    }

    /**
     * Unlike enqueueMessage, this neither removes earlier refresh messages nor wraps a payload.
     * msg.obj is a bare weak reference, and each call pops one entry.
     */
    public void postFragmentRefresh() {
        Message msg = uiHandler.obtainMessage(MSG_UI_REFRESH_FRAGMENT);
        msg.obj = new WeakReference<>(this);
        uiHandler.sendMessage(msg);
    }

    public void postRecreate() {
        // Goes through the UI queue, so several requests made before the next loop pass collapse
        // into a single recreate.
        sendUiMessage(MSG_UI_RECREATE);
    }

    // helpers

    public int getLayoutResId() {
        // Subclasses may return their own layout. Only this default layout gets the theme's
        // primary-dark status bar color in onCreate.
        return R.layout.activity_base;
    }

    public int getTitleResId() {
        // Zero means onCreate sets no title from resources.
        return 0;
    }

    public Fragment getMainFragment() {
        // Returns null when no fragment sits in main_container.
        return getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    public boolean isBackStackEmpty() {
        return getSupportFragmentManager().getBackStackEntryCount() == 0;
    }

    public boolean isPickIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            return Intent.ACTION_PICK.equals(intent.getAction());
        }

        return false;
    }

    /**
     * True only for ACTION_PICK with EXTRA_LOCAL_ONLY set to true. The extra counts as false when
     * it is absent.
     */
    public boolean isPickIntentLocalOnly() {
        Intent intent = getIntent();
        if (intent == null) {
            return false;
        }

        boolean isPick = Intent.ACTION_PICK.equals(intent.getAction());
        return isPick && intent.getBooleanExtra(Intent.EXTRA_LOCAL_ONLY, false);
    }

    public void closeActivity() {
        finish();
    }

    public void showShortMessage(@StringRes int resId) {
        showMessageInternal(resId, false);
    }

    public void showLongMessage(@StringRes int resId) {
        showMessageInternal(resId, true);
    }

    public void showShortText(String text) {
        showToast(text, false);
    }

    public final void showMessageInternal(@StringRes int resId, boolean longDuration) {
        showToast(getString(resId), longDuration);
    }

    public void showQuantityMessage(@StringRes int message, @PluralsRes int quantity, int count) {
        showQuantityMessageInternal(message, quantity, count, false);
    }

    public final void showQuantityMessageInternal(@StringRes int message, @PluralsRes int quantity, int count, boolean longDuration) {
        // The plural form for count is chosen and formatted with count, and the result is passed
        // as the argument of the message string. For example, a plural "%d songs" with count 3
        // gives "3 songs", which a message "Deleted %s" turns into "Deleted 3 songs".
        String quantityText = String.format(getResources().getQuantityString(quantity, count), count);
        showToast(getString(message, quantityText), longDuration);
    }

    public final void showToast(String text, boolean longDuration) {
        // Uses the application context so the toast holds no reference to the activity, and
        // centers it on screen.
        Toast toast = Toast.makeText(getApplicationContext(), text, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * permanent selects the settings-opening dialog with Open settings and Cancel buttons.
     * Otherwise a plain dialog with only OK is shown. Both dialogs carry the storage permission
     * title and messageId.
     */
    public void showStoragePermissionDialog(boolean permanent, @StringRes int messageId) {
        DTAlertDialogFragment dialogFragment = permanent ?
                new PermissionErrorDialogFragment() : new DTAlertDialogFragment();

        dialogFragment.setTitleId(R.string.storage_permission)
                .setMessageId(messageId);

        if (permanent) {
            dialogFragment.setPositiveTextId(R.string.open_settings).setNegativeTextId(R.string.cancel);
        } else {
            dialogFragment.setPositiveTextId(R.string.ok);
        }

        dialogFragment.show(getSupportFragmentManager(), "PermissionErrorDialog");
    }

    public int getAlertDialogThemeResId() {
        // Picks the dark or light destructive alert dialog style from the current dark-theme
        // setting.
        if (SettingsUtils.isDarkTheme(getApplicationContext())) {
            return R.style.Theme_CloudPlayer_Dark_AlertDialog_Destructive;
        }
        return R.style.Theme_CloudPlayer_AlertDialog_Destructive;
    }

    // theme utils

    public int currentTheme = 0;

    /**
     * Resolves themeAttrId against this activity's theme and gives black when the attribute is not
     * defined. The TypedArray is recycled even if reading fails.
     */
    public final int getThemeColor(int themeAttrId, int attrFallback)
    {
        TypedArray a = getTheme().obtainStyledAttributes(new int[]{ themeAttrId });

        int primaryColor;
        try {
            primaryColor = a.getColor(0, Color.BLACK);
        } finally {
            a.recycle();
        }

        return primaryColor;
    }

    public int getThemePrimaryColor() {
        return getThemeColor(android.R.attr.colorPrimary, R.attr.colorPrimary);
    }

    public int getThemePrimaryDarkColor() {
        return getThemeColor(android.R.attr.colorPrimaryDark, R.attr.colorPrimaryDark);
    }

    public int getToolbarColor() {
        return getThemePrimaryColor();
    }

    /**
     * Reads windowLightStatusBar from the theme and gives false when it is not set. This is the
     * theme's value, whereas isLightStatusBarSet reads the flag currently on the decor view.
     */
    public boolean isLightStatusBar() {
        TypedArray a = getTheme().obtainStyledAttributes(new int[]{ android.R.attr.windowLightStatusBar });

        try {
            return a.getBoolean(0, false);
        } finally {
            a.recycle();
        }
    }

    /**
     * The first resource id passed to setTheme, or null until then. currentTheme holds the latest
     * id.
     */
    public Integer initialTheme = null;

    /**
     * Only an activity whose first theme was the base Theme_CloudPlayer can switch. It returns the
     * style chosen in settings when that differs from the style in use, and null otherwise. For
     * example, with the base theme applied and a dark style chosen in settings, the dark id comes
     * back and onCreate applies it. A later call then returns null, because currentTheme now
     * matches.
     */
    public final Integer getPendingThemeResId(Context context)
    {
        // only the base theme can be overridden
        if (initialTheme != R.style.Theme_CloudPlayer) {
            return null;
        }

        Integer currTheme = SettingsUtils.getThemeStyle(context);

        // check if the theme to use is different than the current theme
        if (currTheme != null && currentTheme != currTheme) {
            return currTheme;
        } else {
            return null;
        }
    }

    @Override
    public void setTheme(int resid)
    {
        // Recording only the first id keeps initialTheme at the starting theme. Every call,
        // including the one from onCreate, updates currentTheme.
        super.setTheme(resid);

        if (initialTheme == null) {
            initialTheme = resid;
        }

        currentTheme = resid;
    }

    // ui utils

    public View decorView = null;

    /**
     * Filled from the layout in onCreate. Each field is null when the layout lacks that view.
     */
    public View statusBarDummy = null;
    public AppBarLayout appBarLayout = null;
    public Toolbar toolbar = null;
    public CollapsingToolbarLayout collapsingToolbar = null;

    /**
     * Syncs the decor view's light-status-bar flag with the theme's windowLightStatusBar. It needs
     * decorView, which onCreate sets before calling this.
     */
    public void updateStatusBarAppearance()
    {
        if (isLightStatusBar()) {
            setSystemUiFlags(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        } else {
            clearSystemUiFlags(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    public int getSystemUiVisibility() {
        return decorView.getSystemUiVisibility();
    }

    /**
     * The visibility is written only when the bits change. For example, with visibility 0 and
     * SYSTEM_UI_FLAG_LIGHT_STATUS_BAR (0x2000), the new value 0x2000 is written, and a second call
     * finds nothing to change.
     */
    public void setSystemUiFlags(int flags) {
        int vis = decorView.getSystemUiVisibility();
        int newVis = vis | flags;
        if (newVis != vis) {
            decorView.setSystemUiVisibility(newVis);
        }
    }

    /**
     * Clears only the given bits. With visibility 0x2000 and the same flag the result is 0, and a
     * call made when the bit is already clear writes nothing.
     */
    public void clearSystemUiFlags(int flags) {
        int vis = decorView.getSystemUiVisibility();
        int newVis = vis & ~flags;
        if (newVis != vis) {
            decorView.setSystemUiVisibility(newVis);
        }
    }

    public void setLightStatusBarFlag()
    {
        setSystemUiFlags(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    public void clearLightStatusBar() {
        clearSystemUiFlags(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    /**
     * Reads the flag actually set on the decor view. After setLightStatusBarFlag or
     * clearLightStatusBar it may differ from the theme's value.
     */
    public boolean isLightStatusBarSet() {
        return (getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0;
    }

    public int getStatusBarColor2() {
        return getWindow().getStatusBarColor();
    }

    public void setStatusBarColor2(int color) {
        getWindow().setStatusBarColor(color);
    }

    // toolbar

    public int getActionBarSize()
    {
        // Resolved through the toolbar's context so that a toolbar theme overlay applies, which
        // requires toolbar to be set. The dimension falls back to 0 and is truncated to whole
        // pixels, so 56.7 becomes 56.
        TypedArray actionbarSizeStyle =
                toolbar.getContext().obtainStyledAttributes(new int[] { R.attr.actionBarSize });

        float size;
        try {
            size = actionbarSizeStyle.getDimension(0, 0);
        } finally {
            // release the TypedArray so that it can be reused.
            actionbarSizeStyle.recycle();
        }

        return (int)size;
    }

    public void setToolbarElevation(float elevation)
    {
        // With an app bar layout, the elevation goes on that layout (and on the status bar dummy
        // if present) rather than on the toolbar inside it. Without one, the toolbar alone is
        // raised, and with neither view nothing happens.
        if (appBarLayout != null) {
            if (statusBarDummy != null) {
                ViewCompat.setElevation(statusBarDummy, elevation);
            }
            ViewCompat.setElevation(appBarLayout, elevation);
        } else if (toolbar != null) {
            ViewCompat.setElevation(toolbar, elevation);
        }
    }

    public void setToolbarBackgroundColor(int color)
    {
        toolbar.setBackgroundColor(color);
    }

    public float getAppBarElevation()
    {
        // The pixel size is an integer, returned as a float for setToolbarElevation.
        return getResources().getDimensionPixelSize(R.dimen.design_appbar_elevation);
    }

    public int getToolbarIconColor()
    {
        // Uses colorControlNormal from the toolbar's themed context, or black if it is unset. This
        // is the color onPrepareOptionsMenu applies to the title and to the toolbar icons.
        TypedArray a = toolbar.getContext().obtainStyledAttributes(new int[] { android.R.attr.colorControlNormal });

        int color;
        try {
            color = a.getColor(0, Color.BLACK);
        } finally {
            a.recycle();
        }

        return color;
    }

    public Drawable tintDrawable(@NonNull Drawable drawable)
    {
        int color = getToolbarIconColor();

        // tint drawable

        @NonNull Drawable drawable2 = DrawableCompat.wrap(drawable).mutate();
        // The wrapped drawable was mutated first, so this tint stays with it and does not spread
        // to other drawables loaded from the same resource. Callers must use the returned object,
        // since it may not be the one passed in.
        DrawableCompat.setTint(drawable2, color);

        return drawable2;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Returning false while finishing or without a toolbar keeps the menu from being shown and
        // skips all tinting.
        if (isFinishing()) {
            return false;
        }

        // update toolbar

        if (toolbar == null) {
            return false;
        }

        // This one color is applied below to the title, the collapsing titles, the collapse,
        // navigation and overflow icons, and each menu item icon.
        final int color = getToolbarIconColor();
        toolbar.setTitleTextColor(color);

        if (collapsingToolbar != null) {
            collapsingToolbar.setExpandedTitleColor(color);
            collapsingToolbar.setCollapsedTitleTextColor(color);
        }

        try {
            // The collapse icon is held in a private Toolbar field, so it is read and replaced by
            // reflection. If the lookup fails, the error is logged and tinting continues.
            Field f = toolbar.getClass().getDeclaredField("mCollapseIcon");
            f.setAccessible(true);
            Drawable collapseIcon = (Drawable)f.get(toolbar);

            if (collapseIcon != null) {
                collapseIcon = tintDrawable(collapseIcon);
                f.set(toolbar, collapseIcon);
            }
        } catch (Exception e) {
            Log.e(TAG, "reflect error", e);
        }

        Drawable navigationIcon = toolbar.getNavigationIcon();
        if (navigationIcon != null) {
            // The navigation icon gets a SRC_ATOP color filter in place rather than a wrapped
            // copy, so it keeps its shape and takes on the color.
            navigationIcon.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
        }

        if (toolbar != null) {
            ViewGroup viewGroup = toolbar;
            int childCount = viewGroup.getChildCount();
            // Finds the toolbar's ActionMenuView, reaches its private presenter's overflow button
            // by reflection, and replaces the button's image with a tinted copy. Only the first
            // ActionMenuView is handled. A null presenter or a missing field ends in the logged
            // exception.
            for (int j = 0; j < childCount; j++) {
                View child = viewGroup.getChildAt(j);
                if (child instanceof ActionMenuView) {
                    try {
                        Field f = child.getClass().getDeclaredField("mPresenter");
                        f.setAccessible(true);
                        Object presenter = f.get(child);

                        f = presenter.getClass().getDeclaredField("mOverflowButton");
                        f.setAccessible(true);
                        View overflowButton = (View) f.get(presenter);

                        if (overflowButton instanceof ImageView) {
                            ImageView overflowButtonImageView = (ImageView) overflowButton;
                            Drawable overflowButtonIcon = overflowButtonImageView.getDrawable();
                            if (overflowButtonIcon != null) {
                                overflowButtonIcon = tintDrawable(overflowButtonIcon);
                                overflowButtonImageView.setImageDrawable(overflowButtonIcon);
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "reflect error", e);
                    }

                    break;
                }
            }
        }

        // update menu

        int menuItemCount = menu.size();

        // iterate the menu items and change the icon colour
        for (int i = 0; i < menuItemCount; i++) {
            // get the menu item
            MenuItem menuItem = menu.getItem(i);

            // get the menu item icon if there is one
            Drawable drawable = menuItem.getIcon();

            // Items without an icon are left as they are. Items with an icon get a tinted copy set
            // in its place.
            if (drawable != null) {
                drawable = tintDrawable(drawable);
                menuItem.setIcon(drawable);
            }
        }

        // Returning true lets the menu be displayed.
        return true;
    }

    // lifecycle handlers

    public BillingClient billingClient = null;

    /**
     * Set in onPause and read and cleared in onResume. Purchases are therefore re-queried only
     * when returning from a pause, not on the first resume, since onPostCreate has already queried
     * them.
     */
    public boolean wasPaused = false;

    /**
     * Tracks whether purchaseUpdateReceiver is registered, so onPause unregisters only what
     * onResume registered and onResume does not register it twice.
     */
    public boolean receiverRegistered = false;

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState)
    {
        // set new theme

        Context context = getApplicationContext();

        // The pending theme must be set before super.onCreate and setContentView so that every
        // view inflated afterwards uses it.
        Integer pendingThemeResId = getPendingThemeResId(context);
        if (pendingThemeResId != null) {
            setTheme(pendingThemeResId);
        }

        super.onCreate(savedInstanceState);

        decorView = getWindow().getDecorView();

        int layoutResId = getLayoutResId();
        // Only the default layout gets the theme's primary-dark status bar color. The
        // light-status-bar flag is synced for every layout.
        if (layoutResId == R.layout.activity_base) {
            setStatusBarColor2(getThemePrimaryDarkColor());
        }

        updateStatusBarAppearance();

        setContentView(layoutResId);

        statusBarDummy = findViewById(R.id.status_bar_dummy);
        appBarLayout = findViewById(R.id.appbar_container);
        collapsingToolbar = findViewById(R.id.collapsing_toolbar);

        toolbar = findViewById(R.id.appbar_toolbar);
        // The toolbar becomes the support action bar with an up arrow, and tapping the arrow goes
        // through closeActivity, which subclasses can override. Elevation is set first so that the
        // app bar, when present, casts the shadow instead of the toolbar inside it.
        if (toolbar != null) {
            setToolbarElevation(getAppBarElevation());

            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    closeActivity();
                }
            });
        }

        String storedTitle = null;

        // A title saved by onSaveInstanceState wins over getTitleResId. This keeps a title set for
        // a pushed fragment across recreation.
        if (savedInstanceState != null) {
            storedTitle = savedInstanceState.getString(TITLE_KEY);
        }

        if (storedTitle != null) {
            setTitle(storedTitle);
        } else {
            @StringRes int titleResId = getTitleResId();
            if (titleResId != 0) {
                setTitle(titleResId);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Ends the billing connection and drops the client if the connection is ready. If it is
        // still connecting, the task is left as the pending request, so it ends the connection
        // once setup finishes.
        billingRetryTask.run();
        super.onDestroy();
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        Context context = getApplicationContext();

        try {
            // Any failure here leaves billingClient null, after which executeBillingRequest logs
            // and drops every request. The first purchase query connects the client on demand.
            billingClient = BillingClient.newBuilder(context).setListener(purchasesListener).enablePendingPurchases().build();
            executeBillingRequest(queryPurchasesTask);
        } catch (Exception e) {
            Log.e(TAG, "error creating billing client", e);
        }
    }

    @Override
    public void onPause()
    {
        // The receiver is registered only between onResume and onPause.
        if (receiverRegistered) {
            unregisterReceiver(purchaseUpdateReceiver);
            receiverRegistered = false;
        }

        wasPaused = true;

        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The flag is copied and cleared first, so the early return for a recreate still resets it
        // for the next resume.
        boolean wasPaused = this.wasPaused;
        this.wasPaused = false;

        Context context = getApplicationContext();

        // recreate if necessary

        Integer pendingThemeResId = getPendingThemeResId(context);
        // A theme changed in settings while this activity was in the background triggers a
        // recreate. The rest of resume is skipped because the activity is about to be rebuilt.
        if (pendingThemeResId != null) {
            postRecreate();
            return;
        }

        // handle screen lock mode

        boolean newOrientationLocked = SettingsUtils.isPortraitLock(context);
        // orientationLocked starts false, so with the lock off nothing is requested. The
        // orientation changes only when the setting differs from the value last applied.
        if (newOrientationLocked != orientationLocked) {
            orientationLocked = newOrientationLocked;
            setRequestedOrientation(orientationLocked ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

        // check if purchase updated

        if (billingClient != null && !PremiumUtils.isTestFlagSet(context)) {
            // Skipped when the test flag is set or there is no billing client. On receipt, the
            // broadcast re-queries purchases through queryPurchasesTask. The receiver is
            // registered as exported so that a broadcast from another app can reach it.
            if (!receiverRegistered) {
                ContextCompat.registerReceiver(this, purchaseUpdateReceiver, new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED"), ContextCompat.RECEIVER_EXPORTED);
                receiverRegistered = true;
            }

            // A return from a pause may follow a purchase made elsewhere, so owned purchases are
            // queried again.
            if (wasPaused) {
                executeBillingRequest(queryPurchasesTask);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The title is saved only while a fragment is on the back stack. At the root, onCreate
        // rebuilds the title from getTitleResId instead.
        if (!isBackStackEmpty()) {
            if (getTitle() != null) {
                outState.putString(TITLE_KEY, getTitle().toString());
            }
        }
    }

    @Override
    public void setTitle(CharSequence title)
    {
        // Null titles pass through unchanged. Other titles get an RTL mark when StringUtils
        // decides one is needed for this context.
        if (title != null) {
            title = StringUtils.withRtlMarkIfNeeded(this, title);
        }

        super.setTitle(title);
    }

    public boolean isLandscape() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    // lifecycle helpers

    public boolean shouldShowUpsell(@NonNull Context context) {
        // Returns false in test mode or while this activity's purchase flow is open. RadioActivity
        // and PodcastsActivity may show the upsell every time, and other activities at most once
        // per 24 hours, where -1 means never shown. For example, a last showing 10 hours ago gives
        // false, and one 25 hours ago gives true. This method only checks the time and does not
        // record it.
        if (PremiumUtils.isTestFlagSet(context)) {
            return false;
        }

        if (purchaseInProgress) {
            return false;
        }

        if (this instanceof RadioActivity || this instanceof PodcastsActivity) {
            // no daily limit for these activities
        } else {
            // show once a day (max)
            long lastShown = SystemUtils.getLastUpsellTime(context);
            if (lastShown != -1 && System.currentTimeMillis() - lastShown <= DateUtils.DAY_IN_MILLIS) {
                return false;
            }
        }

        return true;
    }

    /**
     * Last orientation lock applied by onResume. It is compared against the setting so that an
     * unchanged value requests nothing.
     */
    public boolean orientationLocked = false;

    public final PurchasesUpdatedListener purchasesListener = new PurchasesUpdatedListener()
    {
        // Called for purchases made through launchBillingFlow. Only OK is processed, with notify
        // true so that each purchase is saved and announced. Every response code, including cancel
        // and errors, ends with purchaseInProgress cleared. Clearing comes after handlePurchases
        // because that method reads the flag to decide on sign-in.
        @Override public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases)
        {
            int responseCode = billingResult.getResponseCode();
            switch (responseCode) {
            case BillingClient.BillingResponseCode.OK:
                handlePurchases(purchases, true);
                break;

            case BillingClient.BillingResponseCode.USER_CANCELED:
                Log.i(TAG, "onPurchasesUpdated() - user cancelled the purchase flow - skipping");
                break;

            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                Log.i(TAG, "onPurchasesUpdated() - developer error");
                break;

            default:
                Log.w(TAG, "onPurchasesUpdated() got unknown resultCode: " + responseCode);
            }

            purchaseInProgress = false;
        }
    };

    /**
     * Set by launchBillingFlow and cleared by purchasesListener. While set, it blocks upsells, and
     * it limits sign-in to purchases started from this activity.
     */
    public boolean purchaseInProgress = false;

    /**
     * Checks the purchase's signature over its original JSON with PremiumUtils.activeLicenseKey.
     * Any exception counts as unverified.
     */
    public static boolean isPurchaseVerified(@NonNull Purchase purchase) {
        try {
            return Security.verifyPurchase(PremiumUtils.activeLicenseKey, purchase.getOriginalJson(), purchase.getSignature());
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Hook run on the main thread after each successful billing setup, after any pending request
     * has run.
     */
    public void onBillingReady() {
    }

    // in-app payments

    public final void handlePurchases(List<Purchase> purchases, boolean notify)
    {
        // A null list is ignored. An empty list is ignored only for notified updates; an empty
        // query result (notify false) still reaches saveAllPurchases.
        if (purchases == null || (notify && purchases.size() == 0)) {
            return;
        }

        List<String> skus = new ArrayList<>();
        List<Purchase> validPurchases = new ArrayList<>();
        for (Purchase purchase : purchases) {
            // Pending purchases and those whose signature fails are skipped entirely: they are not
            // acknowledged, saved or counted.
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                continue;
            }

            if (!isPurchaseVerified(purchase)) {
                continue;
            }

            // Unacknowledged verified purchases are acknowledged through executeBillingRequest, so
            // the call waits for a connection if needed.
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();

                executeBillingRequest(() -> acknowledgePurchase(acknowledgePurchaseParams));
            }

            skus.addAll(purchase.getProducts());
            validPurchases.add(purchase);
        }

        Context context = getApplicationContext();
        // Music lover access is read before saving, so a change caused by this batch can be
        // detected below.
        boolean hadMusicLover = PremiumUtils.hasMusicLoverAccess(context);

        // Notified purchases are saved and reported one by one. Query results pass the whole
        // verified list to saveAllPurchases at once.
        if (notify) {
            for (Purchase purchase : validPurchases) {
                PremiumUtils.savePurchase(context, purchase);
                PremiumUtils.reportInAppPurchase(context, purchase);
            }
        } else {
            PremiumUtils.saveAllPurchases(context, validPurchases);
        }

        // For the classic player only: trigger a sync if it is enabled, turn loudness
        // normalization on when it was just bought, and schedule the artwork job when music lover
        // access goes from absent to present.
        if (App.isClassicPlayer) {
            if (SettingsUtils.isAirSyncEnabled(context)) {
                SyncService.requestSync(context);
            }

            if (notify && skus.contains("loudness_normalization")) {
                SettingsUtils.setLoudnessNorm(context, true);
            }

            boolean hasMusicLover = PremiumUtils.hasMusicLoverAccess(context);

            // if music lover access was just gained, start the artwork service

            if (!hadMusicLover && hasMusicLover) {
                ArtworkService.Companion.scheduleMediaArtwork(context);
            }
        }

        if (notify) {
            // For a notified batch, any product in twistpassSkus leads to the sign-in check
            // instead of the unlocked toast. Batches without such a product show the toast.
            if (!Collections.disjoint(skus, Arrays.asList(PremiumUtils.twistpassSkus))) {
                // Sign-in is only started for a purchase begun in this activity, and only when
                // FirebaseAuth has no current user.
                if (purchaseInProgress && FirebaseAuth.getInstance().getCurrentUser() == null) {
                    startGoogleSignIn();
                }
            } else {
                Toast toast = Toast.makeText(getApplicationContext(), R.string.purchase_unlocked, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }

        // Subclass hook run after every processed batch, whether notified or queried and whether
        // or not any purchase was valid.
        onPurchasesHandled();
    }

    // for subclasses

    public void startGoogleSignIn()
    {
        // The result comes back to this activity with REQUEST_CODE.
        Context context = getApplicationContext();

        Intent intent = new Intent(context, GoogleSignInActivity.class);
        startActivityForResult(intent, REQUEST_CODE);
    }

    public void onPurchasesHandled() {
    }

    /**
     * Stored as a field so the same runnable can be passed to executeBillingRequest from
     * onPostCreate, onResume and the broadcast receiver.
     */
    public final Runnable queryPurchasesTask = this::queryInAppPurchases;

    public final BroadcastReceiver purchaseUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any matching broadcast re-queries purchases rather than reading data from the
            // intent.
            if (intent != null && "com.android.vending.billing.PURCHASES_UPDATED".equals(intent.getAction())) {
                executeBillingRequest(queryPurchasesTask);
            }
        }
    };

    /**
     * Starts a two-step query: in-app products here, then subscriptions in
     * onInAppPurchasesQueried. It relies on billingClient being non-null, which
     * executeBillingRequest checks before running it.
     */
    public final void queryInAppPurchases()
    {
        QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build();

        billingClient.queryPurchasesAsync(queryPurchasesParams, (billingResult, purchasesList) -> onInAppPurchasesQueried(billingResult, purchasesList));
    }

    public final void onInAppPurchasesQueried(BillingResult billingResult, List<Purchase> purchasesList)
    {
        // Subscriptions are queried only after the in-app query succeeds. If the in-app query
        // fails, its list is handled alone with notify false.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                    .setProductType(BillingClient.ProductType.SUBS)
                    .build();
            billingClient.queryPurchasesAsync(queryPurchasesParams, (billingResult2, purchasesList2) -> {
                onSubscriptionsQueried(purchasesList, billingResult2, purchasesList2);
            });
        } else {
            Log.e(TAG, "queryPurchases(INAPP) got an error response code: " + billingResult.getResponseCode());
            handlePurchases(purchasesList, false);
        }
    }

    public final void onSubscriptionsQueried(List<Purchase> inapps, BillingResult subsResult, List<Purchase> subs)
    {
        // Both lists are merged and handled together. If the subscription query fails, the in-app
        // list is dropped as well and nothing is saved.
        if (subsResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            List<Purchase> purchases = new ArrayList<>();

            purchases.addAll(inapps);
            purchases.addAll(subs);

            handlePurchases(purchases, false);
        } else {
            Log.e(TAG, "queryPurchases(SUBS) got an error response code: " + subsResult.getResponseCode());
        }
    }


    /**
     * Single slot: a second request made while still connecting replaces the first, so only the
     * latest one runs after setup.
     */
    public Runnable pendingBillingRequest = null;

    public void startPurchaseFlow(ProductDetails productDetails)
    {
        // Goes through executeBillingRequest, so the flow starts once the client connects.
        executeBillingRequest(() -> launchBillingFlow(productDetails));
    }

    public final void acknowledgePurchase(AcknowledgePurchaseParams acknowledgePurchaseParams)
    {
        // Errors are only logged. A verified purchase that stays unacknowledged comes up again in
        // the next query and is acknowledged there.
        billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> {
            int responseCode = billingResult.getResponseCode();
            if (responseCode != BillingClient.BillingResponseCode.OK) {
                Log.e(TAG, "billing acknowledge error " + responseCode);
            }
        });
    }

    /**
     * Every id is queried with the same productType, and the results go to listener.
     */
    public final void queryProductDetails(List<String> productIds, String productType, ProductDetailsResponseListener listener) {
        QueryProductDetailsParams.Builder builder = QueryProductDetailsParams.newBuilder();

        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        for (String productId : productIds) {
            QueryProductDetailsParams.Product.Builder product = QueryProductDetailsParams.Product.newBuilder();
            product.setProductId(productId);
            product.setProductType(productType);
            products.add(product.build());
        }
        builder.setProductList(products);

        billingClient.queryProductDetailsAsync(builder.build(), listener);
    }

    public final void launchBillingFlow(ProductDetails productDetails)
    {
        // Set before launching, so upsells stop and the later purchase callback can tell that the
        // flow was started here.
        purchaseInProgress = true;

        BillingFlowParams.ProductDetailsParams.Builder builder = BillingFlowParams.ProductDetailsParams.newBuilder();
        builder.setProductDetails(productDetails);

        // add offer token

        if (BillingClient.ProductType.SUBS.equals(productDetails.getProductType())) {
            List<ProductDetails.SubscriptionOfferDetails> offers = productDetails.getSubscriptionOfferDetails();
            if (offers != null && !offers.isEmpty()) {
                builder.setOfferToken(offers.get(0).getOfferToken());
            }
        }

        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = Collections.singletonList(builder.build());

        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build();

        BillingResult result = billingClient.launchBillingFlow(this, flowParams);
        int responseCode = result.getResponseCode();
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            Log.e(TAG, "billing flow error " + responseCode);
        }
    }

    /**
     * Runs the request now if connected, catching and logging any exception. Otherwise it stores
     * the request in pendingBillingRequest and starts connecting, so the request runs after
     * onBillingSetupFinished. Without a client the request is dropped.
     */
    public final void executeBillingRequest(Runnable request)
    {
        if (billingClient == null) {
            Log.e(TAG, "cannot execute billing request without client");
            return;
        }

        if (billingClient.isReady()) {
            try {
                request.run();
            } catch (Exception e) {
                Log.e(TAG, "error executing billing request", e);
            }
        } else {
            pendingBillingRequest = request;
            billingClient.startConnection(billingStateListener);
        }
    }

    public final BillingClientStateListener billingStateListener = new BillingClientStateListener()
    {
        // Nothing happens on disconnect. The next executeBillingRequest sees that the client is
        // not ready and reconnects.
        @Override
        public void onBillingServiceDisconnected() {
        }

        @Override
        public void onBillingSetupFinished(BillingResult billingResult) {
            int responseCode = billingResult.getResponseCode();
            if (responseCode == BillingClient.BillingResponseCode.OK) {
                // Posting to uiHandler runs the pending request and onBillingReady on the main
                // thread. The slot is cleared in finally, so a failing request is not run again.
                // On a failed setup the pending request stays stored until the next successful
                // connection.
                uiHandler.post(() -> {
                    if (pendingBillingRequest != null) {
                        try {
                            pendingBillingRequest.run();
                        } catch (Exception e) {
                            Log.e(TAG, "error executing billing request", e);
                        } finally {
                            pendingBillingRequest = null;
                        }
                    }

                    onBillingReady();
                });
            } else {
                Log.e(TAG, "billing setup error " + responseCode);
            }
        }
    };

    /**
     * Used by onDestroy. When the client is ready, it ends the connection and drops the client.
     * Otherwise it stores itself as the pending request, so the setup callback runs it again and
     * it then ends the connection.
     */
    public final Runnable billingRetryTask = new Runnable() {
        @Override
        public void run() {
            if (billingClient != null) {
                if (billingClient.isReady()) {
                    billingClient.endConnection();
                    billingClient = null;
                } else {
                    // run again once the client is ready
                    pendingBillingRequest = this;
                }
            }
        }
    };

    // consent

    public void requestConsentInfo(boolean showForm)
    {
        // Requests a consent status update. On success showConsentForm runs; failures are only
        // logged.
        Context context = getApplicationContext();

        ConsentRequestParameters params = new ConsentRequestParameters
                .Builder()
                .build();

        ConsentInformation consentInformation = UserMessagingPlatform.getConsentInformation(context);
        consentInformation.requestConsentInfoUpdate(
                this,
                params,
                (ConsentInformation.OnConsentInfoUpdateSuccessListener) () -> {
                    showConsentForm(consentInformation, context, showForm);
                },
                (ConsentInformation.OnConsentInfoUpdateFailureListener) formError -> {
                    // Handle the error.
                    Log.e(TAG, String.format("%d: %s", formError.getErrorCode(), formError.getMessage()));
                });
    }

    public final void showConsentForm(ConsentInformation consentInformation, Context context, boolean showForm)
    {
        // With showForm true, the consent form is shown only if the platform says it is required;
        // with false, the privacy options form opens. Both report to onConsentFormDismissed.
        ConsentForm.OnConsentFormDismissedListener cb = formError -> onConsentFormDismissed(consentInformation, context, formError);

        if (showForm) {
            UserMessagingPlatform.loadAndShowConsentFormIfRequired(this, cb);
        } else {
            UserMessagingPlatform.showPrivacyOptionsForm(this, cb);
        }
    }

    public final void onConsentFormDismissed(ConsentInformation consentInformation, Context context, FormError formError)
    {
        if (formError != null) {
            // Handle the error.
            Log.e(TAG, String.format("%d: %s", formError.getErrorCode(), formError.getMessage()));
            return;
        }

        // When consent is obtained and the IABTCF_VendorConsents preference equals "0", or is
        // absent and so defaults to "0", the premium product is looked up and its purchase flow is
        // started via onProductDetailsQueried.
        if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.OBTAINED
                && PreferenceManager.getDefaultSharedPreferences(context).getString("IABTCF_VendorConsents", "0").equals("0")) {
            queryInAppProduct(PremiumUtils.premiumSku);
        }
    }

    public void queryInAppProduct(String productId)
    {
        queryProductById(productId, BillingClient.ProductType.INAPP);
    }

    public void queryProductById(String productId, String productType) {
        // queryProducts runs queryProductDetails through executeBillingRequest, and the result
        // starts the purchase flow for the first product found.
        queryProducts(productType, Collections.singletonList(productId), (billingResult, productDetailsList) -> onProductDetailsQueried(billingResult, productDetailsList));
    }

    public final void onProductDetailsQueried(BillingResult billingResult, List<ProductDetails> productDetailsList) {
        // Nothing happens on an error code or an empty result.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && !productDetailsList.isEmpty()) {
            startPurchaseFlow(productDetailsList.get(0));
        }
    }

    public void queryProducts(final String productType, @NonNull final List<String> productIds, ProductDetailsResponseListener listener)
    {
        // Wrapped in executeBillingRequest, so the query waits for a connection if needed.
        executeBillingRequest(() -> queryProductDetails(productIds, productType, listener));
    }
}
