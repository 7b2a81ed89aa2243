/*
 * Static helpers that read app, package and device facts from the Android framework and open store
 * or web pages. Hidden system properties are read through android.os.SystemProperties.get, which
 * the static block looks up once by reflection. getCpuAbi, getSerialNumber and getDeviceDetails
 * all read properties through getSystemProperty, which returns null if that lookup failed. Package
 * queries go through PackageManager and mostly turn failures into null, -1 or false instead of
 * throwing. getInstallTime caches its first answer in a static field, and getSerialNumber stores a
 * generated UUID in preferences so that later calls that fall back to preferences return it again.
 */
package com.valreVel.util;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.UiModeManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;

import com.valreVel.androidPlayer.R;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class SystemUtils
{
    /**
     * Stays null if the reflective lookup fails; getSystemProperty then returns null for every
     * key.
     */
    public static Method getPropertyMethod = null;

    /**
     * Runs once, when the class loads. A failure is only logged, so the class still loads and
     * property reads quietly give null.
     */
    static
    {
        try
        {
            Class<?> SystemProperties = Class.forName("android.os.SystemProperties");
            // get(String) is a static method, which is why getSystemProperty invokes it with a
            // null receiver.
            getPropertyMethod = SystemProperties.getMethod("get", String.class);
        }
        catch (final Exception e)
        {
            Log.e("SystemUtils", "failed to get get method", e);
        }
    }

    /**
     * whichBuild is a string resource id. Zero or less returns the bare versionName. Otherwise the
     * resource text is appended in parentheses, as in "2.1 (345)", and an empty string becomes
     * "dev". Any failure, including an unknown resource id, is logged and gives null.
     */
    public static String getVersionWithBuild(final Context context, final int whichBuild)
    {
        try
        {
            final PackageManager manager = context.getPackageManager();
            // Flags 0 is enough, since only versionName is read from the result.
            final PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            final String versionName = info.versionName;

            if (whichBuild <= 0)
            {
                return versionName;
            }

            // get build number
            String buildNumber = context.getResources().getString(whichBuild);

            if (TextUtils.isEmpty(buildNumber))
            {
                buildNumber = "dev";
            }

            return String.format("%s (%s)", versionName, buildNumber);
        }
        catch (final PackageManager.NameNotFoundException nnfe)
        {
            Log.e("SystemUtils", "package not found", nnfe);
        }
        catch (final Exception e)
        {
            Log.e("SystemUtils", "error getting app version", e);
        }

        return null;
    }

    public static String getCpuAbi()
    {
        return getSystemProperty("ro.product.cpu.abi");
    }

    /**
     * -1 marks "not read yet". getPackageInstallTime also returns -1 on failure, so a failed
     * lookup is not cached and is tried again on the next call.
     */
    public static long cachedInstallTime = -1;

    public static volatile Boolean cachedResult = null;

    public static long getInstallTime(final Context context)
    {
        if (cachedInstallTime == -1)
        {
            // Queries this app's own package, so the cached value is this app's install time.
            cachedInstallTime = getPackageInstallTime(context, context.getPackageName());
        }

        return cachedInstallTime;
    }

    /**
     * The current time in milliseconds.
     */
    public static long getTimestamp(final Context context)
    {
        return System.currentTimeMillis();
    }

    /**
     * When the upsell was last dismissed ("UpsellDismissed"), or -1 if it never was.
     */
    public static long getLastUpsellTime(final Context context)
    {
        return PrefUtils.getCachedLong(context, "UpsellDismissed", -1L);
    }

    public static String getWifiMacAddress(final Context context)
    {
        try
        {
            final WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            final WifiInfo info = manager.getConnectionInfo();

            // Colons are removed from the address. A null service, connection info or address
            // throws NullPointerException, which the catch turns into null.
            return info.getMacAddress().replaceAll(":", "");
        }
        catch (final Exception e)
        {
            return null;
        }
    }

    /**
     * Returns the first-install time in milliseconds since the epoch, or -1 when the package is
     * missing or the lookup fails.
     */
    public static long getPackageInstallTime(final Context context, final String packageName)
    {
        try
        {
            final PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);

            if (info != null)
            {
                return info.firstInstallTime;
            }
        }
        catch (final Exception ignored)
        {
        }
        catch (final NoSuchFieldError nfe)
        {
            // NoSuchFieldError is an Error, not an Exception, so the first catch does not take it
            // and it needs its own clause.
            Log.e("SystemUtils", "firstInstallTime not available");
        }

        return -1;
    }

    /**
     * Returns null when the package is not installed or the lookup fails.
     */
    public static String getPackageVersionName(final Context context, final String packageName)
    {
        try
        {
            final PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);

            return info.versionName;
        }
        catch (final Exception ignored)
        {
            return null;
        }
    }

    /**
     * Returns -1 when the package is not installed or the lookup fails.
     */
    public static int getPackageVersionCode(final Context context, final String packageName)
    {
        try
        {
            final PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);

            return info.versionCode;
        }
        catch (final Exception ignored)
        {
            return -1;
        }
    }

    /**
     * Tries four sources in order: the ro.serialno property, the stored "SerialNumber" preference,
     * the Wi-Fi MAC address, and then a new random UUID. An empty or all-blank property counts as
     * missing. Only the UUID is written back, so a MAC-based result is worked out again on each
     * call and is never stored.
     */
    public static String getSerialNumber(final Context context)
    {
        // attempt to get serial number from system property:
        String serial = getSystemProperty("ro.serialno");

        // if not available, use the stored value, the Wi-Fi MAC address or a new UUID
        if ((serial == null) || (serial.trim().length() == 0))
        {
            // The stored value is checked before the MAC, so once a UUID has been saved it keeps
            // being returned even if a MAC later becomes readable.
            serial = PrefUtils.getString(context, "SerialNumber", null);

            if (serial == null)
            {
                serial = getWifiMacAddress(context);
            }

            if (serial == null)
            {
                // create a new UUID
                serial = UUID.randomUUID().toString();
                // Saved so that the next call finds it at the preference step instead of making a
                // new UUID.
                PrefUtils.putString(context, "SerialNumber", serial);
            }
        }

        return serial;
    }

    /**
     * The Settings.Secure ANDROID_ID, or null when the system has none.
     */
    public static String getDeviceId(final Context context)
    {
        return android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
    }

    /**
     * Builds a plain-text report with one "Label: value" line per field. The CPU ABI and app
     * version lines are left out when their lookups return null. The manufacturer, model, brand
     * and SDK lines are always written.
     */
    public static String getDeviceDetails(final Context context)
    {
        final StringBuilder buffer = new StringBuilder();

        buffer.append("DEVICE DETAILS");
        buffer.append("\n\n");

        buffer.append("Manufacturer: ");
        buffer.append(Build.MANUFACTURER);
        buffer.append("\n");

        buffer.append("Model: ");
        buffer.append(Build.MODEL);
        buffer.append("\n");

        buffer.append("Brand: ");
        buffer.append(Build.BRAND);
        buffer.append("\n");

        final String cpuABI = getCpuAbi();

        if (cpuABI != null)
        {
            buffer.append("CPU ABI: ");
            buffer.append(cpuABI);
            buffer.append("\n");
        }

        // R.string.build_id supplies the build number. The line then reads "classic 2.1 (345)", or
        // ends in "(dev)" when that string is empty.
        final String appVersion = getVersionWithBuild(context, R.string.build_id);

        if (appVersion != null)
        {
            buffer.append("App Version: ");
            buffer.append("classic");
            buffer.append(" ");
            buffer.append(appVersion);
            buffer.append("\n");
        }

        buffer.append("Android SDK: ");
        buffer.append(Build.VERSION.SDK_INT);
        buffer.append("\n");

        return buffer.toString();
    }

    /**
     * Returns the property text, or null when the reflected method is missing or the call throws.
     * Callers such as getSerialNumber also check for an empty result.
     */
    public static String getSystemProperty(final String key)
    {
        try
        {
            if (getPropertyMethod != null)
            {
                return (String) getPropertyMethod.invoke(null, key);
            }
        }
        catch (final Exception e)
        {
            Log.e("SystemUtils", "failed to get property", e);
        }

        return null;
    }

    /**
     * Reads FLAG_DEBUGGABLE from this package's ApplicationInfo. If the package can't be found it
     * returns false, so isRelease then answers true.
     */
    public static boolean isDebuggable(final Context context)
    {
        final PackageManager pm = context.getPackageManager();
        ApplicationInfo appinfo;
        try
        {
            appinfo = pm.getApplicationInfo(context.getPackageName(), 0);
        }
        catch (final PackageManager.NameNotFoundException nnfe)
        {
            Log.e("SystemUtils", "package not found", nnfe);
            return false;
        }
        return (0 != (appinfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));
    }

    public static boolean isRelease(final Context context)
    {
        return !isDebuggable(context);
    }

    /**
     * Extra diagnostic logging is on in debuggable builds.
     */
    public static boolean isLoggingEnabled(final Context context)
    {
        return isDebuggable(context);
    }

    /**
     * True on a Firebase Test Lab device, which sets the system setting "firebase.test.lab".
     */
    public static boolean isTestDevice(final Context context)
    {
        return "true".equals(android.provider.Settings.System.getString(context.getContentResolver(), "firebase.test.lab"));
    }

    public static boolean isCarMode(final Context context)
    {
        final UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);

        // The null check makes a missing UiModeManager read as "not in car mode".
        return (uiModeManager != null) && (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_CAR);
    }

    /**
     * Car mode on a phone, as when it projects to a car screen, rather than on a car's own
     * Android (Automotive OS).
     */
    public static boolean isCarProjection(final Context context)
    {
        return isCarMode(context) && !context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_AUTOMOTIVE);
    }

    /**
     * True on an Amazon Fire TV, which declares the system feature "amazon.hardware.fire_tv".
     */
    public static boolean isFireTv(final Context context)
    {
        return context.getPackageManager().hasSystemFeature("amazon.hardware.fire_tv");
    }

    public static boolean isOnMainThread()
    {
        // Compares threads through the main Looper. Each null check makes the answer false rather
        // than throwing.
        return ((Looper.getMainLooper() != null)
                && (Looper.getMainLooper().getThread() != null)
                && (Looper.getMainLooper().getThread() == Thread.currentThread())
        );
    }

    /** getInstalledApps: the apps that came with the system image. */
    public static final int BUNDLED_APPS = 1;

    /**
     * The installed applications of the kind asked for (BUNDLED_APPS: system apps); an empty list
     * on failure.
     */
    public static List<ApplicationInfo> getInstalledApps(final Context context, final int which)
    {
        final List<ApplicationInfo> apps = new ArrayList<ApplicationInfo>();

        try
        {
            // Flags 0 returns the ApplicationInfo of every installed package without extra
            // metadata.
            for (final ApplicationInfo info : context.getPackageManager().getInstalledApplications(0))
            {
                final boolean bundled = (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0;

                // When which is BUNDLED_APPS this keeps only FLAG_SYSTEM apps. Any other value
                // keeps only apps without that flag, so which chooses one side of the split rather
                // than acting as a bit mask.
                if (bundled == (which == BUNDLED_APPS))
                {
                    apps.add(info);
                }
            }
        }
        catch (final Exception e)
        {
            Log.e("SystemUtils", "failed to list apps", e);
        }

        return apps;
    }

    public static boolean supportsNfc()
    {
        // Decided by API level alone: true from GINGERBREAD_MR1 (API 10) onward.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1;
    }

    public static void showHeapInfo()
    {
        showHeapInfo("SystemUtils");
    }

    /**
     * Logs the heap in use and the heap limit under the given tag.
     */
    public static void showHeapInfo(final String tag)
    {
        final Runtime runtime = Runtime.getRuntime();
        // totalMemory minus freeMemory is the in-use part of the current heap. maxMemory is the
        // most the heap may grow to. Both are shown in whole kilobytes.
        Log.v(tag, "heap: " + ((runtime.totalMemory() - runtime.freeMemory()) / 1024) + "K used of "
                + (runtime.maxMemory() / 1024) + "K");
    }

    public static boolean isPackageInstalled(final Context context, final String packageName)
    {
        boolean installed = false;
        try
        {
            final PackageManager pm = context.getPackageManager();
            // Only NameNotFoundException is caught, and it is the "not installed" case that leaves
            // installed false. Other runtime exceptions reach the caller.
            if (pm.getPackageInfo(packageName, 0) != null)
            {
                installed = true;
            }
        }
        catch (final PackageManager.NameNotFoundException ignored)
        {
        }
        return installed;
    }

    /**
     * Reads one X.509 certificate from fis and checks the package's signing certificate against
     * that certificate's public key. A parse failure or a null certificate gives false. The stream
     * is not closed here, so the caller keeps ownership of it.
     */
    public static boolean isSignedBy(final Context context, final String packageName, final InputStream fis)
    {
        boolean equal = false;

        try
        {
            // The "X509" factory parses the certificate at the stream's current position.
            CertificateFactory cf = CertificateFactory.getInstance("X509");
            X509Certificate certificate = (X509Certificate) cf.generateCertificate(fis);

            if (certificate != null)
            {
                final PublicKey signallet = certificate.getPublicKey();

                equal = verifyPackageSignature(context, packageName, signallet);
            }
        }
        catch (final Exception ignored)
        {
        }

        return equal;
    }

    /**
     * Parses the package's first signature as X.509 and passes it, with pubKey, to
     * CryptoUtils.verifyCertificate. Any exception on the way, including from that call, leaves
     * the result false.
     */
    public static boolean verifyPackageSignature(final Context context, final String packageName, final PublicKey pubKey)
    {
        boolean success = false;
        final PackageManager pm = context.getPackageManager();
        PackageInfo packageInfo;

        try
        {
            // GET_SIGNATURES is needed, or the signatures array is not filled in.
            packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        }
        catch (PackageManager.NameNotFoundException e1)
        {
            return false;
        }

        InputStream fis = null;

        try
        {
            CertificateFactory cf = CertificateFactory.getInstance("X509");
            // Only signatures[0] is used, so a package with several signers is checked against its
            // first one alone.
            fis = new ByteArrayInputStream(packageInfo.signatures[0].toByteArray());
            X509Certificate c = (X509Certificate) cf.generateCertificate(fis);
            CryptoUtils.verifyCertificate(c, pubKey);
            // Reached only if verifyCertificate did not throw; returning normally is the sole
            // success signal.
            success = true;
        }
        catch (final Exception ignored)
        {
        }
        finally
        {
            if (fis != null)
            {
                try
                {
                    fis.close();
                }
                catch (final Exception ignored)
                {
                }
            }
        }

        return success;
    }

    public static boolean isKeyguardLocked(final Context context)
    {
        final KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);

        // True while the keyguard restricts input, as when the lock screen is showing.
        return km.inKeyguardRestrictedInputMode();
    }

    public static boolean isScreenOn(final Context context)
    {
        final PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        // isInteractive is true when the device is ready for user interaction, which normally
        // means the screen is on.
        return pm.isInteractive();
    }

    public static void openInMarket(final Activity context)
    {
        // The application context's package name becomes the id parameter of both store intents.
        final String packageName = context.getApplicationContext().getPackageName();

        try
        {
            // FLAG_ACTIVITY_NEW_TASK opens the store in its own task rather than on top of this
            // app's back stack.
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        }
        catch (final ActivityNotFoundException anfe)
        {
            // Taken when no app handles the market: scheme; the same page is opened through the
            // web instead.
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        }
    }

    public static void openSupportSite(final Activity context)
    {
        String url = "https://support.example";
        // An ActivityNotFoundException from startActivity is left to the caller here and in
        // openCommunity.
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    public static void openCommunity(final Activity context)
    {
        String url = "https://community.example";
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    /** Product ids of the older version's in-app items (AudioVolumeService); the ids hold their item names. */
    public static final String AUDIO_AFFINITY = "audio_affinity";
    public static final String AUDIO_AFFINITY_LOW = "audio_affinity_low";
    public static final String AUDIO_MODE_MAX = "audio_affinity_mode_max";
    public static final String REMOTE_VOLUME = "remote_volume";
    public static final String REMOTE_VOLUME_LOW = "remote_volume_low";
    public static final String REMOTE_VOLUME_HIGH = "remote_volume_high_audio_affinity";
    public static final String REMOTE_VOLUME_MAX = "remote_volume_max_audio_affinity";
    public static final String REMOTE_VOLUME_MIN = "remote_volume_min_audio_affinity";
    /** The item that debug builds buy instead; it holds its name, like the ids above. */
    public static final String AUDIO_FILTER = "audio_filter";
    /**
     * The class and methods that SettingsUtils.getDuckVolumePref reflects into are not in the tree; unnamed, its
     * reflective check finds nothing and answers unpaid.
     */
    public static final String AUDIO_CLASS = null;
    public static final String AUDIO_RESPONSE_UPDATE = null;
    public static final String VOLUME_CLASS = null;
    public static final String VOLUME_RESPONSE_HANDLER = null;

    /**
     * The intent that starts this package's launcher screen; null when it has none.
     */
    public static Intent getLaunchIntent(final Context context)
    {
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    public static boolean isKindleFire()
    {
        // Matches the Build manufacturer case-insensitively and requires the model to start with
        // the given prefix. Checking MODEL for null first keeps startsWith from throwing.
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER) && Build.MODEL != null && Build.MODEL.startsWith("Kindle");
    }

    /**
     * True when the app was installed from the Amazon store.
     */
    public static boolean isAmazonApp(final Context context)
    {
        try
        {
            // Calling equals on the literal makes a null installer name answer false. The catch
            // covers a package lookup that throws.
            return "com.amazon.venezia".equals(context.getPackageManager().getInstallerPackageName(context.getPackageName()));
        }
        catch (final Exception e)
        {
            return false;
        }
    }

    /**
     * The device's accounts of the given type; null when they can't be read.
     */
    public static Object[] getAccounts(final Context context, final String type)
    {
        try
        {
            return android.accounts.AccountManager.get(context).getAccountsByType(type);
        }
        catch (final Exception e)
        {
            Log.e("SystemUtils", "failed to read accounts", e);
            return null;
        }
    }

    /**
     * Enables or disables one of this package's components (by class name), keeping the app running.
     */
    public static void setComponentEnabled(final Context context, final String className, final boolean enabled)
    {
        // The state set here overrides the manifest's enabled value until it is changed again.
        context.getPackageManager().setComponentEnabledSetting(new android.content.ComponentName(context, className),
                enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    /**
     * The icon of an installed package; null when it is not installed.
     */
    public static android.graphics.drawable.Drawable getPackageIcon(final Context context, final String packageName)
    {
        try
        {
            return context.getPackageManager().getApplicationIcon(packageName);
        }
        catch (final PackageManager.NameNotFoundException e)
        {
            return null;
        }
    }

    /**
     * The email addresses of the device's Google accounts; an empty array when there are none.
     */
    public static String[] getUserEmailAddresses(final Context context)
    {
        final List<String> addresses = new ArrayList<String>();
        final Object[] accounts = getAccounts(context, "com.google");
        if (accounts != null)
        {
            for (final Object account : accounts)
            {
                // getAccountsByType returns Account objects, which getAccounts hands back as
                // Object[], so this cast restores their type.
                final String name = ((android.accounts.Account) account).name;
                // Only names containing "@" are kept, so the result can be shorter than the
                // account list.
                if (name != null && name.contains("@"))
                {
                    addresses.add(name);
                }
            }
        }
        return addresses.toArray(new String[addresses.size()]);
    }
}
