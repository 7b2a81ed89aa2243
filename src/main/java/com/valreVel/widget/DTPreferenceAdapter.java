/*
 * Shows a PreferenceScreen tree as expandable-list rows. The groups are one flat list holding the
 * top-level preferences and the members of each PreferenceCategory, and each PreferenceScreen
 * group expands to show its own preferences as children. syncPreferences rebuilds that list and
 * moves an internal observer onto the root adapters of nested screens as they appear or vanish, so
 * a change in any of them posts one re-sync on the handler. View types are indices into sorted
 * lists of layout triples that are collected during flattening until the list first asks for a
 * type count.
 */
package com.valreVel.widget;

import android.app.Activity;
import android.content.Context;
import android.database.DataSetObserver;
import android.os.Build;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.valreVel.preference.DTTogglePreference;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class DTPreferenceAdapter extends BaseExpandableListAdapter {

    private static final String TAG = "DTPreferenceAdapter";
    /**
     * Request code passed to the reflected PreferenceManager constructor in
     * createPreferenceScreen.
     */
    private static final int FIRST_REQUEST_CODE = 100;

    private ArrayList<Preference> mPreferences = null;
    private PreferenceScreen mPreferenceScreen = null;
    private HashMap<String, Integer> mIconMap = null;
    /**
     * Set once the list asks for a type count or a type. After that, flattening stops adding
     * layouts, so the reported count and the indices already handed out stay fixed.
     */
    private boolean mHasReturnedViewTypeCount = false;
    /**
     * Scratch key that createPreferenceLayout refills for each type lookup, so no object is
     * allocated per row.
     */
    private PreferenceLayout mTempPreferenceLayout = new PreferenceLayout();
    /**
     * Sorted, duplicate-free layout triples; an entry's index is the group view type.
     */
    private ArrayList<PreferenceLayout> mGroupLayouts = new ArrayList<PreferenceLayout>();
    private ArrayList<PreferenceLayout> mChildLayouts = new ArrayList<PreferenceLayout>();

    /**
     * Blocks a sync from starting while another runs; set and cleared under the adapter's monitor.
     */
    private volatile boolean mIsSyncing = false;
    /**
     * Bound to the looper of the thread that constructs the adapter, so queued re-syncs run on
     * that thread.
     */
    private Handler mHandler = new Handler();
    /**
     * Hidden Preference getId; null when the lookup failed, which also makes hasStableIds false.
     */
    private Method mGetIdMethod = null;
    /**
     * Number of outside observers; the internal observer is attached to the root adapter with the
     * first and detached with the last.
     */
    private int mObserverCount = 0;

    public DTPreferenceAdapter(PreferenceScreen root, HashMap<String, Integer> iconMap) {
        mIconMap = iconMap;
        mPreferenceScreen = root;

        try {
            mGetIdMethod = Preference.class.getDeclaredMethod("getId", (Class<?>[])null);
            mGetIdMethod.setAccessible(true);
        } catch (Exception e) {
            // Failure is only logged; ids then fall back to positions.
            Log.e(TAG, "reflect error", e);
        }

        // The first sync builds mPreferences, which the getters assume is non-null.
        syncPreferences();
    }

    /**
     * Inflates an XML preference resource into a new PreferenceScreen through PreferenceManager's
     * hidden constructor and inflateFromResource, passing a null root so that a fresh screen is
     * created. The constructor takes an Activity, so a context of any other kind makes newInstance
     * throw; any failure is logged and null is returned.
     */
    public static PreferenceScreen createPreferenceScreen(Context context, int preferencesResId) {
        PreferenceScreen root = null;
        try {
            Constructor<android.preference.PreferenceManager> prefManagerCtor =
                android.preference.PreferenceManager.class.getDeclaredConstructor(
                        Activity.class, int.class);
            Method inflateFromResource = android.preference.PreferenceManager.class
                    .getDeclaredMethod("inflateFromResource", Context.class,
                        int.class, PreferenceScreen.class);

            prefManagerCtor.setAccessible(true);
            Object prefManager = prefManagerCtor.newInstance(context, FIRST_REQUEST_CODE);

            inflateFromResource.setAccessible(true);
            root = (PreferenceScreen) inflateFromResource
                .invoke(prefManager, context, preferencesResId, null);
        } catch (Exception ex) {
            Log.e(TAG, "reflect error", ex);
        }

        return root;
    }

    /**
     * Private PreferenceScreen field, looked up by reflection on first need and then cached.
     */
    private Field mListViewField = null;
    /**
     * ListView lent to a screen while its root adapter is fetched; cleared after each sync and
     * each observer change.
     */
    private ListView mTempListView = null;

    /**
     * If getRootAdapter throws NullPointerException, this sets the screen's private list-view
     * field to a temporary ListView, retries, and then resets the field to null. Any other failure
     * is logged and null is returned; callers skip a null adapter.
     */
    private Adapter getRootAdapterForPreferenceScreen(PreferenceScreen ps) {
        Adapter adapter = null;
        try {
            adapter = ps.getRootAdapter();
        } catch (NullPointerException ex) {
            // retry with a temporary list view attached to the screen
            try {
                if (mTempListView == null) {
                    mTempListView = new ListView(ps.getContext());
                }

                if (mListViewField == null) {
                    mListViewField = android.preference.PreferenceScreen.class
                        .getDeclaredField("mListView");
                    mListViewField.setAccessible(true);
                }
                mListViewField.set(ps, mTempListView);
                adapter = ps.getRootAdapter();
                mListViewField.set(ps, null);
            } catch (Exception ex2) {
                Log.e(TAG, "root adapter error", ex2);
            }
        } catch (Exception ex) {
            Log.e(TAG, "root adapter error", ex);
        }
        return adapter;
    }

    /**
     * Two preferences share a view type only when class name, layout resource and widget layout
     * resource all match. compareTo orders by name, then layout id, then widget layout id, which
     * is the order the binary searches rely on.
     */
    private static class PreferenceLayout implements Comparable<PreferenceLayout> {
        private String name;
        private int resId;
        private int widgetResId;

        public int compareTo(PreferenceLayout other) {
            int compareNames = name.compareTo(other.name);
            if (compareNames != 0) {
                return compareNames;
            }
            if (resId != other.resId) {
                return resId - other.resId;
            }
            if (widgetResId != other.widgetResId) {
                return widgetResId - other.widgetResId;
            }
            return 0;
        }
    }

    private Runnable mSyncRunnable =  new Runnable() {
        @Override
        public void run() {
            syncPreferences();
        }
    };

    DataSetObserver mDataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // Removing any pending copy before posting means a burst of changes leads to a single
            // sync.
            mHandler.removeCallbacks(mSyncRunnable);
            mHandler.post(mSyncRunnable);
        }
        @Override
        public void onInvalidated() {
        }
    };

    /**
     * Nested screens that are new since the last sync get the internal observer on their root
     * adapter, screens no longer present lose it, and then listeners are notified. A call made
     * while a sync is running returns at once.
     */
    private void syncPreferences() {
        synchronized (this) {
            if (mIsSyncing == true) {
                // already syncing
                return;
            }
            mIsSyncing = true;
        }

        // all preferences in tree
        ArrayList<Preference> tempPreferences = new ArrayList<Preference>();
        flattenPreferenceGroup(tempPreferences, mPreferenceScreen);

        // find new additions, and register observers
        ArrayList<Preference> newAdditions = new ArrayList<Preference>(tempPreferences);
        // On the first sync every preference counts as new.
        if (mPreferences != null) {
            // old set != null, then compute delta
            newAdditions.removeAll(mPreferences);
        }

        for (Preference p : newAdditions) {
            if (p instanceof PreferenceScreen) {
                PreferenceScreen ps = (PreferenceScreen)p;
                Adapter adapter = getRootAdapterForPreferenceScreen(ps);
                if (adapter != null) {
                    adapter.registerDataSetObserver(mDataSetObserver);
                }
            }
        }

        // After the swap the old list is referenced nowhere else, so removeAll below trims it in
        // place to just the removed preferences.
        final ArrayList<Preference> oldPreferences = mPreferences;
        mPreferences = tempPreferences;

        if (oldPreferences != null) {
            // old set != null, then compute delta
            oldPreferences.removeAll(tempPreferences);
            for (Preference p : oldPreferences) {
                if (p instanceof PreferenceScreen) {
                    PreferenceScreen ps = (PreferenceScreen)p;
                    Adapter adapter = getRootAdapterForPreferenceScreen(ps);
                    if (adapter != null) {
                        adapter.unregisterDataSetObserver(mDataSetObserver);
                    }
                }
            }
        }

        notifyDataSetChanged();


        // Drop the ListView lent during the adapter lookups above.
        mTempListView = null;
        synchronized (this) {
            mIsSyncing = false;
            this.notifyAll();
        }
    }

    /**
     * Appends each direct child of root and, for each PreferenceCategory child, that category's
     * members, in order; the categories themselves also stay as groups. Example: root [A (x, S),
     * y], where A is a category, becomes [A, x, S, y]. A screen's own children are not added; they
     * appear only through getChild.
     */
    private void flattenPreferenceGroup(ArrayList<Preference> preferences, PreferenceGroup root) {
        final int rootCount = root.getPreferenceCount();
        for (int i = 0; i < rootCount; i++) {
            Preference p = root.getPreference(i);
            preferences.add(p);
            if (!mHasReturnedViewTypeCount) {
                addPreferenceClassName(p, mGroupLayouts);
            }

            if (p instanceof PreferenceCategory) {
                PreferenceCategory pc = (PreferenceCategory)p;
                final int childCount = pc.getPreferenceCount();
                for (int j = 0; j < childCount; ++j) {
                    p = pc.getPreference(j);
                    preferences.add(p);

                    if (!mHasReturnedViewTypeCount) {
                        addPreferenceClassName(p, mGroupLayouts);
                        // Child layouts are collected only from screens that sit inside a
                        // category.
                        if (p instanceof PreferenceScreen) {
                            PreferenceScreen ps = (PreferenceScreen)p;
                            final int totalCount = ps.getPreferenceCount();
                            for (int k = 0; k < totalCount; ++k) {
                                p = ps.getPreference(k);
                                addPreferenceClassName(p, mChildLayouts);
                                getPreferenceId(p, 0);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * DTTogglePreference rows are never selectable, whatever their flags say.
     */
    public boolean isPreferenceSelectable(Preference p) {
        return !(p instanceof DTTogglePreference) && p.isSelectable() && p.isEnabled();
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        super.registerDataSetObserver(observer);

        // Outside observers are also registered directly on the root screen's adapter, so changes
        // there reach them. The first one also brings along the internal observer that triggers
        // re-syncs.
        Adapter adapter = getRootAdapterForPreferenceScreen(mPreferenceScreen);
        mTempListView = null;
        if (adapter != null) {
            if (mObserverCount == 0) {
                adapter.registerDataSetObserver(mDataSetObserver);
            }
            adapter.registerDataSetObserver(observer);
        }
        ++mObserverCount;
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        super.unregisterDataSetObserver(observer);

        Adapter adapter = getRootAdapterForPreferenceScreen(mPreferenceScreen);
        mTempListView = null;
        if (adapter != null) {
            // The count still includes this observer, so 1 means it is the last one.
            if (mObserverCount == 1) {
                adapter.unregisterDataSetObserver(mDataSetObserver);
            }
            adapter.unregisterDataSetObserver(observer);
        }
        --mObserverCount;
    }

    @Override
    public boolean hasStableIds() {
        return mGetIdMethod != null;
    }

    /**
     * Returns the reflected id, or defaultId when the lookup failed, the call throws, or the
     * result is not a Long.
     */
    private long getPreferenceId(Preference p, long defaultId) {
        long id = defaultId;
        if (mGetIdMethod != null) {
            try {
                Object idObj = mGetIdMethod.invoke(p, (Object[])null);
                if (idObj instanceof Long) {
                    id = (Long)idObj;
                }
            } catch (Exception ex1) {
                Log.e(TAG, "reflect error", ex1);
            }
        }
        return id;
    }

    @Override
    public long getGroupId(int groupPosition) {
        Preference p = (Preference)getGroup(groupPosition);
        // Uses the position as the fallback id; -1 for a position past the end.
        return p != null ? getPreferenceId(p, groupPosition) : -1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        Object group = null;
        // A position at or past the end is logged and yields null; a negative one makes
        // ArrayList.get throw.
        if (groupPosition < mPreferences.size()) {
            group = mPreferences.get(groupPosition);
        } else {
            Log.d(TAG, "getGroup: bad position = " + groupPosition);
        }
        return group;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        Preference p = (Preference)getChild(groupPosition, childPosition);
        return p != null ? getPreferenceId(p, childPosition) : -1;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        Preference group = (Preference)getGroup(groupPosition);
        // Only PreferenceScreen groups have children; a category has none here because its members
        // are already groups.
        if (group instanceof PreferenceScreen) {
            PreferenceScreen categoryChild = (PreferenceScreen)group;
            if (childPosition < categoryChild.getPreferenceCount()) {
                return categoryChild.getPreference(childPosition);
            } else {
                Log.d(TAG, "getChild: bad position = " + childPosition + ", group=[" + group.getTitle() + "]");
            }
        }
        return null;
    }

    @Override
    public int getGroupTypeCount() {
        if (!mHasReturnedViewTypeCount) {
            mHasReturnedViewTypeCount = true;
        }
        // Returns at least 1 even when no layouts were collected.
        return Math.max(1, mGroupLayouts.size());
    }

    @Override
    public int getGroupType(int groupPosition) {
        int viewType = -1;
        if (!mHasReturnedViewTypeCount) {
            mHasReturnedViewTypeCount = true;
        }
        Preference p = (Preference)getGroup(groupPosition);
        if (p != null) {
            mTempPreferenceLayout = createPreferenceLayout(p, mTempPreferenceLayout);
            // The index in the sorted mGroupLayouts is the type. A miss gives -1, the list's
            // ignore type, so such rows are not recycled.
            viewType = Collections.binarySearch(mGroupLayouts, mTempPreferenceLayout);
            if (viewType < 0) {
                viewType = -1;
            }
        }
        return viewType;
    }

    @Override
    public int getGroupCount() {
        return mPreferences.size();
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View v;
        Preference p = (Preference)getGroup(groupPosition);
        if (p == null) {
            v = new View(mPreferenceScreen.getContext());
        } else {
            // Below API level 8 a convertView is never reused.
            if (Build.VERSION.SDK_INT < 8) {
                convertView = null;
            } else {
                mTempPreferenceLayout = createPreferenceLayout(p, mTempPreferenceLayout);
                // A layout missing from the list was typed -1, so any given convertView may belong
                // to another layout and is dropped.
                if (Collections.binarySearch(mGroupLayouts, mTempPreferenceLayout) < 0) {
                    convertView = null;
                }
            }
            v = p.getView(convertView, parent);
            // Categories keep the background that their own layout supplies.
            if (!(p instanceof PreferenceCategory)) {
                setBackground(p, v, groupPosition, false);
            }

            // The disclosure arrow shows open or closed for screens; other rows hide it.
            ImageView iv = (ImageView)v.findViewById(R.id.group_disclosure);
            if (iv != null) {
                if ((p instanceof PreferenceScreen)) {
                    iv.setImageResource(isExpanded ? R.drawable.disclosure_open : R.drawable.disclosure_closed);
                    iv.setVisibility(View.VISIBLE);
                } else {
                    iv.setVisibility(View.GONE);
                }
            }
            setIcon(v, p);
        }
        return v;
    }

    @Override
    public int getChildTypeCount() {
        if (!mHasReturnedViewTypeCount) {
            mHasReturnedViewTypeCount = true;
        }
        return Math.max(1, mChildLayouts.size());
    }

    @Override
    public int getChildType(int groupPosition, int childPosition) {
        int viewType;
        if (!mHasReturnedViewTypeCount) {
            mHasReturnedViewTypeCount = true;
        }

        Preference p = (Preference)getChild(groupPosition, childPosition);
        if (p == null) {
            // The list adds the group type count to child types, so -count-1 ends up as -1, the
            // ignore type. With 3 group types, -4 + 3 = -1.
            viewType = -getGroupTypeCount() - 1;
        } else {
            mTempPreferenceLayout = createPreferenceLayout(p, mTempPreferenceLayout);
            viewType = Collections.binarySearch(mChildLayouts, mTempPreferenceLayout);
            if (viewType < 0) {
                viewType = -getGroupTypeCount() - 1;
            }
        }
        return viewType;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        Preference p = (Preference)getGroup(groupPosition);
        return p instanceof PreferenceScreen ? ((PreferenceScreen)p).getPreferenceCount() : 0;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
            boolean isLastChild, View convertView, ViewGroup parent) {
        View v;
        Preference p = (Preference)getChild(groupPosition, childPosition);
        if (p == null) {
            v = new View(mPreferenceScreen.getContext());
        } else {
            if (Build.VERSION.SDK_INT < 8) {
                convertView = null;
            } else {
                mTempPreferenceLayout = createPreferenceLayout(p, mTempPreferenceLayout);
                // As in getGroupView, an unknown layout discards the recycled view.
                if (Collections.binarySearch(mChildLayouts, mTempPreferenceLayout) < 0) {
                    convertView = null;
                }
            }
            v = p.getView(convertView, parent);

            setBackground(p, v, groupPosition + childPosition + 1, true);
            setIcon(v, p);
        }
        return v;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        Preference p = (Preference)getChild(groupPosition, childPosition);
        return p != null ? isPreferenceSelectable(p) : false;
    }

    /**
     * Picks one of four row backgrounds by whether the row is selectable and whether it is a
     * child. An OutOfMemoryError while loading is logged and the view keeps its earlier
     * background.
     */
    private void setBackground(Preference p, View v, int position, boolean isChild) {
        int resId;
        if (isPreferenceSelectable(p)) {
            if (isChild) {
                resId = R.drawable.pref_row_background_child_selectable;
            } else {
                resId = R.drawable.pref_row_background_selectable;
            }
        } else {
            if (isChild) {
                resId = R.drawable.pref_row_background_child;
            } else {
                resId = R.drawable.pref_row_background;
            }
        }
        try {
            v.setBackgroundResource(resId);
        } catch (OutOfMemoryError ex) {
            Log.e(TAG, "OOM background");
        }
    }

    private void setIcon(View v, Preference p) {
        // When the map is null or lacks the key, resource 0 is used, which leaves the icon view
        // without an image.
        int iconId = 0;
        String key = p.getKey();
        if (mIconMap != null && mIconMap.containsKey(key)) {
            iconId = mIconMap.get(key).intValue();
        }
        ImageView iv = (ImageView)v.findViewById(android.R.id.icon);
        if (iv != null) {
            try {
                iv.setImageResource(iconId);
            } catch (OutOfMemoryError ex) {
                Log.e(TAG, "OOM icon");
            }
            // The icon view is made visible even when the id is 0.
            if (iv.getVisibility() != View.VISIBLE) {
                iv.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Fills in and returns the given PreferenceLayout, or a new one when it is null, so lookups
     * can reuse one scratch object.
     */
    private PreferenceLayout createPreferenceLayout(Preference preference, PreferenceLayout in) {
        final PreferenceLayout pl = in != null ? in : new PreferenceLayout();
        pl.name = preference.getClass().getName();
        pl.resId = preference.getLayoutResource();
        pl.widgetResId = preference.getWidgetLayoutResource();
        return pl;
    }

    private void addPreferenceClassName(Preference preference,
        ArrayList<PreferenceLayout> layouts) {
        final PreferenceLayout pl = createPreferenceLayout(preference, null);
        // A miss returns -(insertion point)-1; for example, -3 becomes index 2, which keeps the
        // list sorted. Triples already present are skipped.
        int insertPos = Collections.binarySearch(layouts, pl);

        // Only insert pl if it's not in the list yet.
        if (insertPos < 0) {
            insertPos = insertPos * -1 - 1;
            layouts.add(insertPos, pl);
        }
    }
}
