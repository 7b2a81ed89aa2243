/*
 * Supplies shared behaviour for list fragments: a saved sort order and text filter, message
 * dispatch, an upsell banner and argument helpers. Sorting is enabled only when a subclass returns
 * a preference name from getSortPrefNameOverride. The chosen sort value and a reverse flag for
 * each value are then read from and written to preferences, and applySort passes real changes to
 * onSortChanged. The options menu drives this: Sort Reverse toggles the flag, while Sort By opens
 * SortByDialogFragment, whose pick comes back through onActivityResult as a menu id that
 * sortValueFromMenuId converts. Messages sent through postMessage carry a weak reference to the
 * fragment and are dispatched by messageCallback to handleMessage3.
 */
package com.valreVel.cloudPlayer;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.LongSparseArray;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.widget.PopupMenu;

import androidx.fragment.app.Fragment;

import com.valreVel.androidPlayer.R;
import com.valreVel.app.DTAlertDialogFragment;
import com.valreVel.providers.NGMediaStore;
import com.valreVel.util.PrefUtils;
import com.valreVel.util.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public abstract class BaseFragment extends Fragment {

    private static final String LOG_TAG = "BaseFragment";
    protected static final String DEFAULT_PREF_NAME = "Sorting";

    /**
     * Shared by every fragment's handler. postMessage sets msg.obj to a Pair of a weak fragment
     * reference and the payload; this callback puts the payload back into msg.obj and calls
     * handleMessage3. A bare WeakReference is also accepted and leaves msg.obj null. Returns false
     * when the fragment has been collected or handleMessage3 throws, logging the exception instead
     * of letting it reach the looper.
     */
    public static Handler.Callback messageCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            WeakReference<BaseFragment> ref;
            if (msg.obj instanceof Pair) {
                ref = (WeakReference<BaseFragment>)((Pair) msg.obj).first;
                msg.obj = ((Pair) msg.obj).second;
            } else {
                ref = (WeakReference<BaseFragment>)msg.obj;
                msg.obj = null;
            }
            BaseFragment fragment = ref.get();
            if (fragment == null) {
                return false;
            }
            try {
                return fragment.handleMessage3(msg);
            } catch (Exception ex) {
                Log.e(LOG_TAG, "handleMessage error for what=" + msg.what, ex);
            }
            return false;
        }
    };

    private static final String KEY_FILTER = "Filter";

    /**
     * Current text filter; null means none. It survives recreation through onSaveInstanceState and
     * onCreate.
     */
    public String filter = null;
    /**
     * Built with the no-argument Handler constructor, so messages run on the looper of the thread
     * that creates the fragment.
     */
    public Handler handler = new Handler(messageCallback);
    /**
     * Sort state currently applied. onCreate restores it from saved state, and onActivityCreated
     * then replaces it with stored preferences when sorting is enabled.
     */
    public int sortValue = 0;
    public boolean sortReverse = false;

    public String getFilter()
    {
        return filter;
    }

    /**
     * Treats an empty string as null and calls onSortChanged only when the value really changes;
     * the reference check first makes null to null a no-op. Always returns true.
     */
    public boolean setFilter(String s)
    {
        if (TextUtils.isEmpty(s)) {
            s = null;
        }
        if (filter != s && (s == null || !s.equals(filter))) {
            filter = s;
            onSortChanged();
        }
        return true;
    }

    // TYPE: Class<?> domainClass
    public void playList(Class domainClass, List<Long> src, int initial, boolean shuffle)
    {
        // Returns without touching the activity when there is nothing to play.
        if (src == null || src.size() == 0) {
            return;
        }
        BasePlayerActivity activity = (BasePlayerActivity)getActivity();
        // With shuffle on and more than one id, the start index comes from nextInt(size - 1) and
        // initial is ignored; for 5 ids the start is 0 to 3. Otherwise playback starts at initial.
        ArrayPlayQueue list = new ArrayPlayQueue(src, shuffle && src.size() > 1 ? new Random().nextInt(src.size() - 1) : initial, domainClass);
        if (shuffle) {
            list.setShuffleEnabled(true);
        }
        activity.playQueueWhenReady(list, true);
    }

    // TYPE: Class<?> domainClass
    public void playIds(Class domainClass, Long[] src, int initial, boolean shuffle)
    {
        if (src == null || src.length == 0) {
            return;
        }
        // Copies the array into a list so playList can build the queue from it.
        List<Long> neoList = new ArrayList<>(src.length);
        for (Long i : src) {
            neoList.add(i);
        }
        playList(domainClass, neoList, initial, shuffle);
    }

    public void playAllIds(Long[] src, int initial, boolean shuffle)
    {
        playIds(NGMediaStore.Domain.class, src, initial, shuffle);
        // The shuffle toast is shown only when more than one id was shuffled; a null or empty
        // array has already returned early in playIds.
        if (shuffle && src != null && src.length > 1)
        {
            BasePlayerActivity a = (BasePlayerActivity)getActivity();
            a.showSongCountToast(R.string.shuffled_x, src.length, false);
        }
    }

    @Override
    public void onActivityCreated(Bundle bundle)
    {
        super.onActivityCreated(bundle);

        Context context = this.getActivity().getApplicationContext();

        // This runs after onCreate, so stored preferences override the sort values restored from
        // the bundle. Fragments without a pref name keep the bundle values.
        if (getSortPrefName() != null) {
            BaseFragment.SortInfo si = loadSortInfo(context);
            sortValue = si.sortValue;
            sortReverse = si.reverseOrder;
        }
    }

    static public class SortInfo {
        public int sortValue;
        public boolean reverseOrder;
    }

    /**
     * Reverse flags are stored per sort value, so each sort option remembers its own direction.
     * For example, pref Sorting and value 2 give the key Sorting-ReverseOrder-2.
     */
    public static String getSortReverseKey(String pref, int sortValue)
    {
        return pref + "-ReverseOrder-" + sortValue;
    }

    /**
     * Null means the fragment is not sortable. In that case the sort menu items are hidden and
     * preferences are not loaded.
     */
    public final String getSortPrefName()
    {
        return getSortPrefNameOverride(DEFAULT_PREF_NAME);
    }

    /**
     * Used by the load and save paths, which have no key to work with otherwise.
     */
    public final String requireSortPrefName()
    {
        String s = getSortPrefName();
        if (s == null) {
            throw new UnsupportedOperationException("subclass must provide prefName");
        }
        return s;
    }

    /**
     * Subclasses enable sorting by returning a name, for example the passed default; the base
     * returns null.
     */
    public String getSortPrefNameOverride(String defaultPrefName) {
        return null;
    }

    public boolean isSortable() {
        return true;
    }

    /**
     * Reads the sort value stored under the pref name itself, defaulting to getDefaultSortValue.
     * It then reads the reverse flag for that value, defaulting to false.
     */
    public final SortInfo loadSortInfo(Context context) {
        String sortingItemGroup = requireSortPrefName();
        SortInfo si = new SortInfo();
        final int defaultValue = getDefaultSortValue();
        si.sortValue = PrefUtils.getCachedInt(context, sortingItemGroup, defaultValue);
        String settingName = getSortReverseKey(sortingItemGroup, si.sortValue);
        si.reverseOrder = PrefUtils.getCachedBoolean(context, settingName, false);
        return si;
    }

    public int getDefaultSortValue() {
        return 0;
    }

    /**
     * Either argument may be null to leave that setting unchanged. The reverse flag is written
     * only together with a sort value, because its key depends on the value. After writing, it
     * reloads from preferences and applies the result, so a new sort value picks up the reverse
     * flag last stored for it.
     */
    public final SortInfo saveSortInfo(Context context, Integer updatedSortValue, Boolean updatedSortDescending) {
        String sortingItemGroup = requireSortPrefName();
        if (updatedSortValue != null) {
            PrefUtils.setIntPref(context, sortingItemGroup, updatedSortValue);
        }
        if (updatedSortValue != null && updatedSortDescending != null) {
            String settingName = getSortReverseKey(sortingItemGroup, updatedSortValue);
            PrefUtils.setBooleanPref(context, settingName, updatedSortDescending);
        }
        SortInfo si = loadSortInfo(context);
        applySort(si.sortValue, si.reverseOrder);
        return si;
    }

    public int getSortMenuResId() {
        return 0;
    }

    /**
     * Checks the menu entry for the stored sort value. The table here is the reverse of
     * sortValueFromMenuId, so both must change together when a sort option is added.
     */
    public void checkCurrentSortItem(Menu menu)
    {
        Context context = getActivity();
        if (context == null) {
            return;
        }
        context = context.getApplicationContext();

        LongSparseArray<Integer> sortIdsByValue = new LongSparseArray<>();
        sortIdsByValue.put(9, R.id.sort_track_number_menu_item);
        sortIdsByValue.put(10, R.id.sort_original_menu_item);
        sortIdsByValue.put(0, R.id.sort_title_menu_item);
        sortIdsByValue.put(1, R.id.sort_artist_menu_item);
        sortIdsByValue.put(2, R.id.sort_year_menu_item);
        sortIdsByValue.put(3, R.id.sort_duration_menu_item);
        sortIdsByValue.put(4, R.id.sort_rating_menu_item);
        sortIdsByValue.put(5, R.id.sort_play_count_menu_item);
        sortIdsByValue.put(6, R.id.sort_date_added_menu_item);
        sortIdsByValue.put(7, R.id.sort_album_count_menu_item);
        sortIdsByValue.put(8, R.id.sort_media_count_menu_item);
        sortIdsByValue.put(11, R.id.sort_date_menu_item);
        sortIdsByValue.put(12, R.id.sort_size_menu_item);
        sortIdsByValue.put(13, R.id.sort_filename_menu_item);

        SortInfo si = loadSortInfo(context);
        int sortValue = si.sortValue;
        Integer sortMenuId = sortIdsByValue.get(sortValue);
        if (sortMenuId == null) {
            // unknown value found
            Log.e(LOG_TAG, "unknown sort value: " + sortValue);
            return;
        }

        // A menu that lacks the entry is left unchecked.
        MenuItem item = menu.findItem(sortMenuId);
        if (item != null) {
            item.setChecked(true);
        }
    }

    /**
     * Override to handle messages sent by postMessage. msg.obj already holds the payload by the
     * time this runs; return true when the message was handled.
     */
    public boolean handleMessage3(Message msg) {
        return false;
    }

    public void sendMessageWithObject(int what, Object obj)
    {
        postMessage(what, obj, 0);
    }

    public void sendMessage(int what)
    {
        postMessage(what, null, 0);
    }

    public void sendMessageDelayed(int what, int delayMs)
    {
        postMessage(what, null, delayMs);
    }

    /**
     * Wraps the payload with a weak reference to this fragment, so pending messages do not keep it
     * alive; messageCallback unwraps both. A delay of zero or less sends at once.
     */
    public void postMessage(int what, Object obj, int delayMs)
    {
        Message msg = handler.obtainMessage(what);
        msg.obj = new Pair<>(new WeakReference<>(this), obj);
        if (delayMs > 0) {
            handler.sendMessageDelayed(msg, delayMs);
        } else {
            handler.sendMessage(msg);
        }
    }

    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        // The bundle is non-null only on recreation. The sort value is read under the key Sorting,
        // matching what onSaveInstanceState writes.
        if (bundle != null) {
            if (bundle.containsKey(KEY_FILTER)) {
                filter = bundle.getString(KEY_FILTER, null);
            }
            sortValue = bundle.getInt(DEFAULT_PREF_NAME);
            sortReverse = bundle.getBoolean("SortReverseOrder");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Layouts without an upsell view skip all of this.
        final View upsellView = view.findViewById(R.id.upsell);
        if (upsellView != null) {
            if (SettingsUtils.isDarkTheme(upsellView.getContext())) {
                upsellView.setBackgroundColor(Color.parseColor("#10ffffff"));
            }
            // One listener serves both buttons. Any click records the dismissal time that
            // shouldShowUpsell reads, and the button id decides whether to query a purchase after
            // the banner collapses.
            final View.OnClickListener upsellListener = new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    Context context = v.getContext();
                    PrefUtils.setLongPref(context, "UpsellDismissed", System.currentTimeMillis());
                    final boolean upgrade = v.getId() == R.id.upgrade;
                    // The height is captured before the animation starts, because the animation
                    // shrinks the layout height.
                    final int height = upsellView.getHeight();

                    // Collapses height and fades linearly. With height 200 at interpolatedTime
                    // 0.5, the layout is 100 and alpha is 0.5; at 1.0 both reach zero.
                    Animation a = new Animation() {
                        @Override
                        public void applyTransformation(float interpolatedTime, Transformation t) {
                            ViewUtils.setLayoutHeight(upsellView, height - (int)((float)height * interpolatedTime));
                            upsellView.setAlpha(1.0f - interpolatedTime);
                        }
                    };
                    a.setDuration(300);
                    a.setInterpolator(new LinearInterpolator());
                    a.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            ((ViewGroup)upsellView.getParent()).removeView(upsellView);

                            // The banner is already removed at this point. A fragment without an
                            // activity stops here and makes no product query.
                            if (upgrade) {
                                BaseActivity activity = (BaseActivity)getActivity();
                                if (activity == null) {
                                    return;
                                }
                                activity.queryProductById(PremiumUtils.twistpassSkus[0], "subs");
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    upsellView.startAnimation(a);
                }
            };

            View upgradeBtn = upsellView.findViewById(R.id.upgrade);
            View dismissBtn = upsellView.findViewById(R.id.dismiss);

            if (upgradeBtn != null) {
                upgradeBtn.setOnClickListener(upsellListener);
            }
            if (dismissBtn != null) {
                dismissBtn.setOnClickListener(upsellListener);
            }
        }
    }

    /**
     * Returns early when nothing changed, so onSortChanged runs only on a real change.
     */
    public void applySort(int newSortValue, boolean newReverseOrder) {
        if (sortValue == newSortValue && sortReverse == newReverseOrder) {
            // no op
            return;
        }
        sortReverse = newReverseOrder;
        sortValue = newSortValue;
        onSortChanged();
    }

    /**
     * Hook for subclasses, called by applySort and setFilter when the sort or filter changes.
     */
    public void onSortChanged() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Context context = getActivity();
        if (context == null) {
            return;
        }
        context = context.getApplicationContext();

        // The request code matches the one set on SortByDialogFragment in onOptionsItemSelected,
        // and the result code holds the chosen menu id. Passing null for the reverse flag keeps
        // the flag already stored for the new sort value.
        switch (requestCode) {
        case 880898865: // result of the sort-by dialog
            saveSortInfo(context, sortValueFromMenuId(resultCode), null);
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Maps a sort menu item id to its stored sort value. Unknown ids fall back to 0, the same
     * value as sort by title.
     */
    static public int sortValueFromMenuId(int menuId)
    {
        switch (menuId) {
            case R.id.sort_track_number_menu_item:
                return 9;
            case R.id.sort_original_menu_item:
                return 10;
            case R.id.sort_title_menu_item:
                return 0;
            case R.id.sort_artist_menu_item:
                return 1;
            case R.id.sort_year_menu_item:
                return 2;
            case R.id.sort_duration_menu_item:
                return 3;
            case R.id.sort_rating_menu_item:
                return 4;
            case R.id.sort_play_count_menu_item:
                return 5;
            case R.id.sort_date_added_menu_item:
                return 6;
            case R.id.sort_album_count_menu_item:
                return 7;
            case R.id.sort_media_count_menu_item:
                return 8;
            case R.id.sort_date_menu_item:
                return 11;
            case R.id.sort_size_menu_item:
                return 12;
            case R.id.sort_filename_menu_item:
                return 13;
            default:
                ;
        }
        return 0;
    }

    public static boolean shouldShowUpsell(Context context)
    {
        // True only in the classic player, without twistpass, when the regional prompt applies and
        // more than 28 days have passed since the last dismissal. The 28 days are computed in long
        // as 2,419,200,000 ms, and a fixed default applies when no dismissal was recorded.
        return App.isClassicPlayer && !PremiumUtils.hasTwistpass(context) && PremiumUtils.shouldShowRegionalPrompt(context) && System.currentTimeMillis() - PrefUtils.getCachedLong(context, "UpsellDismissed", 1517875200000L) > 28 * 24 * 60 * 60 * 1000l;
    }

    /**
     * Has a public no-argument constructor so the framework can recreate it.
     */
    public static class SortByDialogFragment extends DTAlertDialogFragment {
        public SortByDialogFragment() {}

        @Override
        public void onItemSelected2(int selection) {
            // The selection is passed on as the result code, which onActivityResult reads as a menu id.
            getTargetFragment().onActivityResult(getTargetRequestCode(), selection, null);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Without an attached activity, the base class handles the item.
        BaseActivity a = (BaseActivity)getActivity();
        if (a == null) {
            return super.onOptionsItemSelected(item);
        }
        Context context = a.getApplicationContext();
        switch (item.getItemId()) {
            case R.id.sort_reverse_sort:
                BaseFragment.SortInfo si = loadSortInfo(context);
                // isChecked still holds the state before this tap, so its negation is the new
                // reverse flag. It is saved together with the current sort value because the
                // flag's key depends on that value.
                si.reverseOrder = !item.isChecked();
                item.setChecked(si.reverseOrder);
                saveSortInfo(context, si.sortValue, si.reverseOrder);
                break;

            case R.id.sortby_menu_item:
                // A sortable subclass must return a menu resource here, or choosing Sort By
                // throws.
                final int mid = getSortMenuResId();
                if (mid == 0) {
                    throw new IllegalStateException("sortMenuResId = 0");
                }
                PopupMenu pm = new PopupMenu(context, null); // doesn't get attached to any View
                // The PopupMenu only supplies a Menu to inflate into, so checkCurrentSortItem and
                // setItemsFromMenu work on real menu items.
                Menu realMenu = pm.getMenu();
                MenuInflater inflater = new MenuInflater(context);
                inflater.inflate(mid, realMenu);
                checkCurrentSortItem(realMenu);

                DTAlertDialogFragment fragment = new SortByDialogFragment();
                // The target fragment and request code route the choice back to onActivityResult.
                fragment.setTitleId(R.string.sort_by_dot).setItemsFromMenu(realMenu).setTargetFragment(this, 880898865);
                fragment.show(a.getSupportFragmentManager(), "SortByDialog");
                return true;

            default:    // meaning: some other item than Sort Reverse or Sort By, unrelated to our class
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Shows the item option menu rather than starting playback. The view is not used, and nothing
     * happens without an activity.
     */
    public void playUri(Uri uri, long mediaId, String mimeType, View view, int position)
    {
        BasePlayerActivity a = (BasePlayerActivity)getActivity();
        if (a == null) {
            return;
        }
        a.showItemOptionMenu(uri, mediaId, mimeType, position);
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu)
    {
        Context context = getActivity();
        if (context == null) {
            return;
        }
        context = context.getApplicationContext();

        // Both sort items follow the same rule, so a fragment without a pref name shows neither.
        boolean sortable = getSortPrefName() != null;

        MenuItem sortItem = menu.findItem(R.id.sortby_menu_item);
        if (sortItem != null) {
            sortItem.setVisible(sortable);
        }

        MenuItem reverseSortItem = menu.findItem(R.id.sort_reverse_sort);
        if (reverseSortItem != null) {
            reverseSortItem.setVisible(sortable);
            if (sortable) {
                SortInfo si = loadSortInfo(context);
                // The checkmark comes from preferences rather than sortReverse, so it matches what
                // saveSortInfo last wrote.
                reverseSortItem.setChecked(si.reverseOrder);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A null filter is left out, and onCreate reads the filter only when its key exists.
        if (filter != null) {
            outState.putString(KEY_FILTER, filter);
        }
        outState.putInt(DEFAULT_PREF_NAME, sortValue);
        outState.putBoolean("SortReverseOrder", sortReverse);
    }

    /**
     * A missing key returns def; containsKey is checked because getBoolean alone would return
     * false.
     */
    public boolean getBooleanArg(String key, boolean def)
    {
        Bundle bundle = getArguments();
        if (bundle != null && bundle.containsKey(key)) {
            return bundle.getBoolean(key);
        }
        return def;
    }

    /**
     * The Bundle's own default covers a missing key.
     */
    public long getLongArg(String key, long def)
    {
        Bundle bundle = getArguments();
        if (bundle != null) {
            return bundle.getLong(key, def);
        }
        return def;
    }

    /**
     * Tells a missing key (null) apart from a stored value, which getLongArg cannot do.
     */
    public Long getNullableLongArg(String key)
    {
        Bundle bundle = getArguments();
        if (bundle == null || !bundle.containsKey(key)) {
            return null;
        }
        return bundle.getLong(key);
    }

    /**
     * Returns null when there are no arguments or the key is absent.
     */
    public String getStringArg(String key)
    {
        Bundle bundle = getArguments();
        if (bundle != null) {
            return bundle.getString(key);
        }
        return null;
    }

    /**
     * Returns this so that puts can be chained after construction.
     */
    public BaseFragment putStringArg(String key, String value)
    {
        Bundle bundle = getArguments();
        // Creates a new Bundle and hands it to setArguments when none exists, so the first put also
        // succeeds.
        if (bundle == null) {
            bundle = new Bundle();
            setArguments(bundle);
        }
        bundle.putString(key, value);
        return this;
    }

    /**
     * Uses the same lazy Bundle creation as putStringArg.
     */
    public BaseFragment putBooleanArg(String key, boolean value)
    {
        Bundle bundle = getArguments();
        if (bundle == null) {
            bundle = new Bundle();
            setArguments(bundle);
        }
        bundle.putBoolean(key, value);
        return this;
    }

    /**
     * Uses the same lazy Bundle creation as putStringArg.
     */
    public BaseFragment putLongArg(String key, long value)
    {
        Bundle bundle = getArguments();
        if (bundle == null) {
            bundle = new Bundle();
            setArguments(bundle);
        }
        bundle.putLong(key, value);
        return this;
    }
}
