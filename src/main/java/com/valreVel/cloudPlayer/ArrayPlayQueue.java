/*
 * Keeps an ordered queue of media item ids and plays through it, either in list order or through a
 * shuffle table that maps each play position to a storage index. Runs of items from the same media
 * domain are stored sparsely in a TreeMap keyed by each run's first storage index. Items are
 * loaded lazily through domain instances created by reflection and cached by storage index. Every
 * edit runs under mLock, shifts ids, domain runs, cache keys and shuffle values together, then
 * notifies weakly held RecyclerView adapters and the queue listener. setListener needs mContext
 * set first, and registers a local broadcast receiver that removes deleted media; the nested
 * Adapter binds rows from the cache and loads misses on a background thread.
 */
package com.valreVel.cloudPlayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.media.MediaMetadataCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.core.view.MotionEventCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valreVel.androidPlayer.R;
import com.valreVel.providers.NGMediaStore;
import com.valreVel.util.GraphicsUtils;
import com.valreVel.util.MiscUtils;
import com.valreVel.util.ThemeUtils;
import com.valreVel.widget.ItemTouchHelperViewHolder;
import com.valreVel.widget.OnStartDragListener;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class ArrayPlayQueue extends PlayQueue {
    private static final String TAG = "ArrayPlayQueue";
    /**
     * Action that IntentReceiver listens for; its "MediaIds" long-array extra lists the ids to
     * drop.
     */
    private static final String ACTION_MEDIA_DELETED = "com.valreVel.action.MEDIA_DELETED";

    /**
     * Item ids in storage order; this order does not change when shuffle is toggled, only
     * mShuffleIndex does.
     */
    private ArrayList<Object> mItemIds = null;
    /**
     * Loaded items keyed by storage index, not play position, so every insert or removal must
     * shift these keys along with mItemIds.
     */
    private HashMap<Integer, MediaItem> mItemCache = null;
    /**
     * Maps play position to storage index while shuffle is active and is null otherwise; it is
     * rebuilt on each edit so its length matches size().
     */
    private int[] mShuffleIndex = null;
    /**
     * Current play position: a storage index when unshuffled and an index into mShuffleIndex when
     * shuffled.
     */
    private int mCurrentPos = 0;

    /**
     * Domain instances by class name, filled lazily by getMediaDomain and reused for every item of
     * that domain.
     */
    private HashMap<String, MediaDomain> mDomainMap = null;
    /**
     * Each key is the first storage index of a run of items from one domain; e.g. {0:A, 3:B} means
     * items 0 to 2 use A and items 3 onward use B.
     */
    private TreeMap<Integer, String> mItemDomainMap = null;
    private BroadcastReceiver mIntentReceiver = null;

    /**
     * Worker thread and handlers created by setListener when a listener is set and cleared when
     * the listener is removed.
     */
    private HandlerThread mHandlerThread = null;
    private Handler mBackHandler = null;
    private Handler mMainHandler = null;

    private RecyclerView.Adapter mAdapter = null;
    /**
     * Adapters are held weakly so a discarded list can be collected; cleared references are pruned
     * during notification.
     */
    private ArrayList<WeakReference<RecyclerView.Adapter>> mObservers = null;

    private static final long serialVersionUID = 0L;

    /**
     * Builds empty collections without touching mShuffleIndex or mCurrentPos; readObject calls it
     * before refilling them from the stream.
     */
    public final void initState() {
        mItemIds = new ArrayList<>();
        mDomainMap = new HashMap<>();
        mItemDomainMap = new TreeMap<>();
        mItemCache = new HashMap<>();
    }
    public ArrayPlayQueue(){
        initState();
    }

    /**
     * The whole collection is mapped to one domain with a single run at key 0; position is stored
     * without a bounds check.
     */
    public ArrayPlayQueue(Collection ids, int position, Class domain) {
        this();
        mItemIds.addAll(ids);
        mItemDomainMap.put(0, domain.getName());
        mCurrentPos = position;
    }

    /**
     * Cache entries are paired with ids by iteration order, so items must be listed in the same
     * order as ids for keys 0, 1, 2... to line up.
     */
    public ArrayPlayQueue(Collection ids, Collection items, int position, Class domain){
        this(ids, position, domain);
        int l = 0;
        for (Object object : items) {
            mItemCache.put(l++, (MediaItem)object);
        }
    }

    /**
     * Returned by extractItem so moveItem can reinsert the same id under its original domain and
     * restore its cached item.
     */
    public static class RemovedInfo {
        public Object itemId;
        public String domainName;
        public MediaItem cachedItem;
        public RemovedInfo(Object id, String name, MediaItem item) {
            itemId = id;
            domainName = name;
            cachedItem = item;
        }
    }

    /**
     * Returns the value of the greatest key not above key, or null when there is none; with {0:A,
     * 3:B}, key 4 gives B and key 2 gives A.
     */
    public static Object floorValue(TreeMap tree, Object key) {
        Map.Entry entry = tree.floorEntry(key);
        if (entry == null) {
            return null;
        }
        return entry.getValue();
    }

    /**
     * Starts empty and appends, so the first domain run is created at key 0 by addItems.
     */
    public static ArrayPlayQueue create(Collection ids, Class domain) {
        ArrayPlayQueue queue = new ArrayPlayQueue();
        queue.addItems(ids, domain);
        return queue;
    }

    @Override
    public boolean hasNext() {
        return true;
    }

    @Override
    public boolean isRepeatSupported() {
        return true;
    }

    @Override
    public boolean isShuffleSupported() {
        return true;
    }

    @Override
    public boolean hasPrevious() { return true; }

    /**
     * Index is allowed to equal size() to mean append; inserting at or before the current position
     * moves mCurrentPos by the count so the same item stays current, e.g. current 2 with 3 ids
     * inserted at 1 gives 5.
     */
    public void insertItems(int index, Collection ids, Class domain) {
        synchronized (mLock) {
            int s = size();
            if (index < 0 || index > s) {
                throw new ArrayIndexOutOfBoundsException(index);
            } else if (s == 0 || index == s) {
                addItems(ids, domain);
            } else {
                insertRange(index, ids, domain.getName());
                if (index <= mCurrentPos) {
                    mCurrentPos += ids.size();
                }
                notifyObserversChanged();
                notifyQueueChanged();
            }
        }
    }

    /**
     * Appends ids after the last item; when shuffled, the new items are not mixed in and play in
     * their own order at the end.
     */
    public void addItems(Collection ids, Class domain) {
        synchronized (mLock) {
            int prevSize = size();
            int numAdded = ids.size();

            // don't insert consecutive mappings to the same domain
            String lastDomain = (String)floorValue(mItemDomainMap, prevSize);

            mItemIds.addAll(ids);

            // A new run key is added only when the domain differs from the one covering the append
            // point; on an empty queue floorValue returns null, so key 0 is created.
            if (lastDomain == null || !lastDomain.equals(domain.getName())) {
                mItemDomainMap.put(prevSize, domain.getName());
            }

            // Old play order is copied and each new play position points to its own storage index,
            // keeping the table the same length as mItemIds.
            if (mShuffleIndex != null) {
                int[] shuffle = new int[size()];
                for (int i = 0; i < mShuffleIndex.length; i++) {
                    shuffle[i] = mShuffleIndex[i];
                }
                for (int i = prevSize; i < prevSize + numAdded; i++) {
                    shuffle[i] = i;
                }
                mShuffleIndex = shuffle;
            }

            notifyObserversChanged();
            notifyQueueChanged();
        }
    }

    /**
     * Inserts ids at a storage index and realigns domain runs, cache keys and shuffle values; it
     * leaves mCurrentPos and notification to callers.
     */
    public final void insertRange(int index, Collection ids, String domainName){
        synchronized (mLock) {
            String curDomainName = (String)floorValue(mItemDomainMap, index);
            // Thrown only when no run key is at or below index, which happens when the run map is
            // empty.
            if (curDomainName == null) {
                throw new IllegalStateException("missing mapping");
            }

            int numInserted = ids.size();
            mItemIds.addAll(index, ids);

            // Keeps runs starting at or before index; when the new domain differs, the insert gets
            // its own run and the old domain resumes after it. E.g. {0:A, 5:B} with two B ids at 3
            // becomes {0:A, 3:B, 5:A, 7:B}.
            TreeMap newDomainMap = new TreeMap(mItemDomainMap.headMap(index, true));

            if (!curDomainName.equals(domainName)) {
                newDomainMap.put(index, domainName);
                newDomainMap.put(index + numInserted, curDomainName);
            }

            // Runs that started after index are moved up by the number inserted; a key equal to
            // index stays where headMap kept it.
            Map.Entry entry = mItemDomainMap.higherEntry(index);
            while (entry != null) {
                int key = (int)entry.getKey();
                newDomainMap.put(key + numInserted, (String)entry.getValue());
                entry = mItemDomainMap.higherEntry(key);
            }

            mItemDomainMap = newDomainMap;

            // Walks from the new end downward so each cache entry moves up by numInserted before
            // its source slot is reused; the inserted slots end up with no cache entry.
            for (int i = size() - 1; i >= index + numInserted; --i) {
                if (mItemCache.containsKey(i - numInserted)) {
                    mItemCache.put(i, mItemCache.remove(i - numInserted));
                } else {
                    mItemCache.remove(i);
                }
            }

            // Storage values at or after index shift up, play positions at or after index shift
            // up, and the new play positions point at the new items in order. E.g. [2,0,1] with
            // one id at 1 becomes [3,1,0,2].
            if (mShuffleIndex != null) {
                int[] shuffle = new int[size()];

                for (int i = 0; i < mShuffleIndex.length; i++) {
                    int val = mShuffleIndex[i];
                    if (val >= index) {
                        val += numInserted;
                    }
                    if (i < index) {
                        shuffle[i] = val;
                    } else {
                        shuffle[i + numInserted] = val;
                    }
                }

                for(int i = index; i < index + numInserted; i++) {
                    shuffle[i] = i;
                }

                mShuffleIndex = shuffle;
            }
        }
    }

    /**
     * Inserts right after the current play position, or at 0 in an empty queue; the nested
     * insertItems lock is reentrant on the same mLock.
     */
    public void playNext(Collection ids, Class domain) {
        synchronized (mLock) {
            int index = size() == 0 ? 0 : (mCurrentPos + 1);
            insertItems(index, ids, domain);
        }
    }

    /**
     * Adding the same adapter twice is ignored by an identity check; this method does not take
     * mLock.
     */
    public final void registerObserver(RecyclerView.Adapter adapter){
        if (mObservers == null) {
            mObservers = new ArrayList<>();
        } else {
            for (WeakReference<RecyclerView.Adapter> a : mObservers) {
                if (a.get() == adapter) return;
            }
        }
        mObservers.add(new WeakReference(adapter));
    }

    /**
     * Returns right after removing so the for-each loop never continues over a modified list.
     */
    public final void unregisterObserver(RecyclerView.Adapter adapter){
        if (mObservers != null) {
            for (WeakReference<RecyclerView.Adapter> a : mObservers) {
                if (a.get() == adapter) {
                    mObservers.remove(a);
                    return;
                }
            }
        }
    }

    /**
     * Removes references to collected adapters through the iterator while telling live ones to
     * redraw everything.
     */
    public final void notifyObserversChanged() {
        if (mObservers != null) {
            Iterator<WeakReference<RecyclerView.Adapter>> iter = mObservers.iterator();
            while (iter.hasNext()) {
                WeakReference<RecyclerView.Adapter> a = iter.next();
                RecyclerView.Adapter adapter = a.get();
                if (adapter == null) {
                    iter.remove();
                } else {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Forwards a single move so the list can animate it, pruning collected adapters as in
     * notifyObserversChanged.
     */
    public final void notifyObserversMoved(int oldPos, int newPos) {
        if (mObservers != null) {
            Iterator<WeakReference<RecyclerView.Adapter>> iter = mObservers.iterator();
            while (iter.hasNext()) {
                WeakReference<RecyclerView.Adapter> a = iter.next();
                RecyclerView.Adapter adapter = a.get();
                if (adapter == null) {
                    iter.remove();
                } else {
                    adapter.notifyItemMoved(oldPos, newPos);
                }
            }
        }
    }

    public int size() {
        synchronized (mLock) {
            return mItemIds.size();
        }
    }

    /**
     * Collects ids in storage order, not play order, by looking up the run for each index.
     */
    public Object[] getItemIdsByDomain(Class domain){
        ArrayList list = new ArrayList<>();
        String domainName = domain.getName();
        synchronized (mLock) {
            for (int i = 0; i < size(); i++) {
                String curDomain = (String) floorValue(mItemDomainMap, i);
                if (curDomain == null) {
                    throw new IllegalStateException("missing mapping");
                } else if (curDomain.equals(domainName)) {
                    list.add(mItemIds.get(i));
                }
            }
        }
        return list.toArray(new Object[list.size()]);
    }

    /**
     * Takes a storage index, resolves its run's class name and creates the domain through its
     * first public constructor with mContext; a failed creation is logged and reported, nothing is
     * cached, and the next call retries.
     */
    public final MediaDomain getMediaDomain(int index) {
        synchronized (mLock) {
            String name = (String) floorValue(mItemDomainMap, index);
            if (name != null) {
                MediaDomain domain = mDomainMap.get(name);
                if (domain == null) {
                    try {
                        domain = (MediaDomain) Class.forName(name).getConstructors()[0].newInstance(mContext);
                        if (domain == null) {
                            Log.e(TAG, "getMediaDomain: newInstance failed");
                        } else {
                            mDomainMap.put(name, domain);
                        }
                    } catch (Exception e) {
                        try {
                            // Reporting is wrapped so a failure of the crash reporter cannot
                            // escape from the lookup.
                            FirebaseCrashlytics.getInstance().recordException(e);
                        } catch (Exception ee) {}
                        Log.e(TAG, "error loading MediaDomain class: " + name, e);
                    }
                }
                return domain;
            } else {
                Log.e(TAG, "getMediaDomain: error getting mapped value for pos=" + index);
            }
        }
        return null;
    }

    public int getCurrentPos(){
        synchronized (mLock) {
            return mCurrentPos;
        }
    }

    /**
     * Turns a play position into a storage index, returns a cached item or asks the domain for it;
     * a null result is not cached, so a later call tries again.
     */
    public MediaItem loadItem(int index) {
        synchronized (mLock) {
            if (mContext == null) {
                throw new IllegalStateException("attach must be called before getItem");
            }
            if (index < 0 || index >= size()) {
                throw new ArrayIndexOutOfBoundsException(index);
            }
            index = (mShuffleIndex != null ? mShuffleIndex[index] : index);
            MediaItem result = mItemCache.get(index);
            if (result == null) {
                MediaDomain domain = getMediaDomain(index);
                if (domain != null) {
                    Object id = mItemIds.get(index);
                    result = domain.getMediaItem(id);
                    if (result != null) {
                        mItemCache.put(index, result);
                    }
                }
            }
            return result;
        }
    }

    /**
     * Reads only the cache and never loads, so the Adapter can call it on the main thread; it
     * returns null for items not loaded yet.
     */
    public MediaItem getItem(int index) {
        synchronized (mLock) {
            if (index < 0 || index >= size()) {
                throw new ArrayIndexOutOfBoundsException(index);
            }
            index = (mShuffleIndex != null ? mShuffleIndex[index] : index);
            return mItemCache.get(index);
        }
    }

    public final Object getItemId(int index){
        synchronized (mLock) {
            if (index < 0 || index >= size()) {
                throw new ArrayIndexOutOfBoundsException(index);
            }
            index = (mShuffleIndex != null ? mShuffleIndex[index] : index);
            return mItemIds.get(index);
        }
    }

    /**
     * Moves by extracting the item and inserting it back at to, then restores its cached item
     * there, because insertRange leaves new slots uncached.
     */
    public void moveItem(int from, int to) {
        if (from == to) return;

        synchronized (mLock) {
            int s = size();
            if (from < 0 || from > s) {
                throw new ArrayIndexOutOfBoundsException(from);
            } else if (to < 0 || to > s) {
                throw new ArrayIndexOutOfBoundsException(to);
            }
            RemovedInfo info = extractItem(from);
            Object[] ids = new Object[]{info.itemId};
            insertRange(to, Arrays.asList(ids), info.domainName);
            if (info.cachedItem != null) {
                mItemCache.put(to, info.cachedItem);
            }
            // Keeps the current item current: with current 3, moving 5 to 1 gives 4 and moving 1
            // to 5 gives 2.
            if (from == mCurrentPos) {
                mCurrentPos = to;
            } else if (from > mCurrentPos && to <= mCurrentPos) {
                mCurrentPos++;
            } else if (from < mCurrentPos && to >= mCurrentPos) {
                mCurrentPos--;
            }
            notifyObserversMoved(from, to);
            notifyQueueChanged();
        }
    }

    /**
     * Removes the item at a play position; if it was current, the next item slides into its place,
     * or the position steps back when the last item was removed.
     */
    public void removeItem(int index) {
        synchronized (mLock) {
            if (index < 0 || index > size()) {
                throw new ArrayIndexOutOfBoundsException(index);
            }

            boolean wasCurrent = (mCurrentPos == index);

            extractItem(index);

            if (wasCurrent) {
                int s = size();
                if (s == 0) {
                    notifyQueueBecameEmpty();
                } else {
                    // E.g. size 3 with current 2 removed leaves size 2, so mCurrentPos drops to 1.
                    if (mCurrentPos == s) {
                        mCurrentPos--;
                    }
                    notifyCurrentItemChanged(4, false);
                }
            } else if (index < mCurrentPos) {
                mCurrentPos--;
            }

            notifyObserversChanged();
            notifyQueueChanged();
        }
    }

    /**
     * Removes one item and realigns every structure, returning what is needed to reinsert it;
     * mCurrentPos and notifications are left to callers.
     */
    public final RemovedInfo extractItem(int index) {
        RemovedInfo result;
        synchronized (mLock) {
            // Drops the play entry and lowers storage values above the removed one; index then
            // becomes the storage index. E.g. [2,0,1] removing play 0 removes storage 2 and leaves
            // [0,1].
            if (mShuffleIndex != null) {
                int shuffleIndex = mShuffleIndex[index];
                int[] shuffle = new int[mShuffleIndex.length - 1];
                int newPos = 0;
                for (int i = 0; i < mShuffleIndex.length; i++) {
                    if (i != index) {
                        int val = mShuffleIndex[i];
                        if (val > shuffleIndex) {
                            val--;
                        }
                        shuffle[newPos++] = val;
                    }
                }
                mShuffleIndex = shuffle;
                index = shuffleIndex;
            }

            // Runs starting before the removed index are kept unchanged.
            TreeMap newDomainMap = index > 0 ? new TreeMap(mItemDomainMap.headMap(index)) : new TreeMap();

            // A run that starts at the removed item keeps its key only if the next item is in the
            // same run; e.g. {0:A, 3:B} removing 3 with more B items after it keeps 3:B.
            int nextIndex = index + 1;
            if (nextIndex < size()) {
                String prevDomain = mItemDomainMap.get(index);
                if (prevDomain != null) {
                    if (prevDomain.equals(floorValue(mItemDomainMap, nextIndex))) {
                        newDomainMap.put(index, prevDomain);
                    }
                }
            }

            // Later run keys move down by one; if the next item started its own run at index + 1,
            // that key lands on index.
            Map.Entry entry = mItemDomainMap.higherEntry(index);
            while (entry != null) {
                int key = (int)entry.getKey();
                newDomainMap.put(key - 1, (String)entry.getValue());
                entry = mItemDomainMap.higherEntry(key);
            }

            // The domain is read from the old map before it is replaced, so the returned info
            // names the removed item's own domain.
            String curDomainName = (String)floorValue(mItemDomainMap, index);
            if (curDomainName == null) {
                throw new IllegalStateException("missing mapping");
            }

            mItemDomainMap = newDomainMap;

            Object id = mItemIds.remove(index);
            if (id == null) {
                throw new IllegalStateException("null itemId");
            }

            // The removed item's cache entry is returned, then later entries move down one slot so
            // keys keep matching mItemIds.
            MediaItem cachedItem = mItemCache.remove(index);

            while (index < size()) {
                if (mItemCache.containsKey(index + 1)) {
                    mItemCache.put(index, mItemCache.remove(index + 1));
                } else {
                    mItemCache.remove(index);
                }
                index++;
            }

            result = new RemovedInfo(id, curDomainName, cachedItem);
        }
        return result;
    }

    /**
     * Only ids stored as Long equal to a deleted value and lying in an NGMediaStore.Domain run are
     * removed, each through removeItem so position and listeners update.
     */
    public final void removeDeletedMedia(long[] deleted) {
        String name = NGMediaStore.Domain.class.getName();
        synchronized (mLock) {
            for (int j = 0; j < deleted.length; j++) {
                Long id = Long.valueOf(deleted[j]);

                for (int i = 0; i < mItemIds.size(); i++) {
                    if (id.equals(mItemIds.get(i))) {
                        if (name.equals(floorValue(mItemDomainMap, i))) {
                            int index = i;
                            // removeItem takes a play position, so the storage index is found in
                            // the shuffle table by linear search.
                            if (mShuffleIndex != null) {
                                for (int k = 0; k < mShuffleIndex.length; k++) {
                                    if (mShuffleIndex[k] == i) {
                                        index = k;
                                        break;
                                    }
                                }
                            }
                            removeItem(index);
                            // Removal shifts later ids down, so the same index is checked again.
                            i--;
                        }
                    }
                }
            }
        }
    }

    /**
     * Sends reason 1 when the target is the previous position, 2 when it is the next and 5
     * otherwise; jumping to the current position does nothing and returns false.
     */
    public boolean jumpTo(int index) {
        synchronized (mLock) {
            if (index < 0 || index >= size()) {
                throw new ArrayIndexOutOfBoundsException(index);
            }
            if (index != mCurrentPos) {
                int reason = 5;
                if (index == mCurrentPos - 1) {
                    reason = 1;
                } else if (index == mCurrentPos + 1) {
                    reason = 2;
                }
                mCurrentPos = index;
                notifyCurrentItemChanged(reason, true);
                notifyObserversChanged();
                return true;
            }
            return false;
        }
    }

    /**
     * Loads a window from two before to two after the current position, skipping negatives and
     * clamping at size(), so neighbours are cached for getItem, but only the current item is
     * returned. E.g. current 0 loads positions 0 to 2.
     */
    @Override
    public MediaItem getCurrentItem() {
        synchronized (mLock) {
            MediaItem result = null;
            int first = mCurrentPos - 2;
            int nextToLast = Math.min(mCurrentPos + 3, size());
            for (int i = first; i < nextToLast; i++) {
                MediaItem item;
                if (i < 0 || (item = loadItem(i)) == null) continue;
                if (i == mCurrentPos) {
                    result = item;
                }
            }
            return result;
        }
    }

    /**
     * Returns null at the end of the queue even when repeat would wrap.
     */
    @Override
    public MediaItem getNextItem() {
        synchronized (mLock) {
            if (mCurrentPos + 1 < size()) {
                return loadItem(mCurrentPos + 1);
            }
            return null;
        }
    }

    /**
     * Advances one play position. At the end, repeat mode 2 wraps to 0 and draws a fresh shuffle
     * order when shuffle is on; otherwise returns false, calling notifyEndOfQueue only when
     * checkOnly is true.
     */
    @Override
    public boolean moveToNext(int reason, boolean checkOnly) {
        Log.d(TAG, "next advancing=" + checkOnly);
        synchronized (mLock) {
            if (mCurrentPos < size() - 1) {
                mCurrentPos++;
                notifyCurrentItemChanged(reason, !checkOnly);
                notifyObserversChanged();
            } else {
                if (getRepeatMode() == 2) {
                    mCurrentPos = 0;
                    if (isShuffleEnabled()) {
                        // The new order is drawn without moving any item to the front, unlike
                        // setShuffleEnabled.
                        mShuffleIndex = MiscUtils.shuffledIndices(size());
                    }
                    notifyCurrentItemChanged(reason, !checkOnly);
                    notifyObserversChanged();
                } else {
                    if (checkOnly) {
                        notifyEndOfQueue();
                    }
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Stops at position 0 without wrapping and sends reason 1, the same code jumpTo uses for a
     * one-step move back.
     */
    @Override
    public boolean previous(){
        synchronized (mLock) {
            if (mCurrentPos <= 0) return false;
            mCurrentPos--;
            notifyCurrentItemChanged(1, true);
            notifyObserversChanged();
            return true;
        }
    }

    /**
     * The superclass is updated before mContext is checked. A non-null listener registers the
     * receiver and starts the worker thread once, however often it is called; a null listener
     * undoes both and drops the cache.
     */
    @Override
    public void setListener(Handler mainHandler, Listener listener) {
        synchronized (mLock) {
            super.setListener(mainHandler, listener);
            if (mContext == null) {
                throw new IllegalStateException("attach must be called before getItem");
            }
            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(mContext);
            if (listener != null) {
                if (mIntentReceiver == null) {
                    mIntentReceiver = new IntentReceiver();

                    IntentFilter filter = new IntentFilter();
                    filter.addAction(ACTION_MEDIA_DELETED);

                    lbm.registerReceiver(mIntentReceiver, filter);
                }
                if (mHandlerThread == null) {
                    mHandlerThread = new HandlerThread("ArrayPlayQueue");
                    mHandlerThread.start();
                    mBackHandler = new Handler(mHandlerThread.getLooper());
                    // A Handler made with no looper binds to the looper of the calling thread.
                    mMainHandler = new Handler();
                }
            } else {
                if (mIntentReceiver != null) {
                    lbm.unregisterReceiver(mIntentReceiver);
                    mIntentReceiver = null;
                }
                mItemCache.clear();
                if (mHandlerThread != null) {
                    mHandlerThread.quit();
                    mHandlerThread = null;
                }
                mBackHandler = null;
                mMainHandler = null;
            }
        }
    }

    /**
     * Writes position, id count and ids, run count and (index, class name) pairs, then the shuffle
     * length and values only when a table exists; the item cache is not written and is reloaded
     * lazily.
     */
    private void writeObject(ObjectOutputStream stream) throws IOException {
        synchronized (mLock) {
            stream.writeInt(mCurrentPos);

            int size = size();
            stream.writeInt(size);

            for (int i = 0; i < size; i++) {
                stream.writeObject(mItemIds.get(i));
            }

            Set<Map.Entry<Integer, String>> entrySet = mItemDomainMap.entrySet();
            stream.writeInt(entrySet.size());
            for (Map.Entry<Integer, String> entry : entrySet) {
                stream.writeInt(entry.getKey());
                stream.writeUTF(entry.getValue());
            }

            if (mShuffleIndex != null) {
                size = mShuffleIndex.length;
                stream.writeInt(size);
                for (int i = 0; i < size; i++) {
                    stream.writeInt(mShuffleIndex[i]);
                }
            }
        }
    }

    /**
     * Reads the shuffle block only when isShuffleEnabled() is true, so the stream reads back
     * correctly only if that matches whether mShuffleIndex was non-null when it was written.
     */
    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
        initState();

        mCurrentPos = stream.readInt();

        int i;

        int size = stream.readInt();
        for (i = 0; i < size; i++) {
            mItemIds.add(stream.readObject());
        }

        size = stream.readInt();
        for (i = 0; i < size; i++) {
            int index = stream.readInt();
            String name = stream.readUTF();
            mItemDomainMap.put(index, name);
        }

        if (isShuffleEnabled()) {
            size = stream.readInt();
            mShuffleIndex = new int[size];
            for (i = 0; i < size; i++) {
                mShuffleIndex[i] = stream.readInt();
            }
        }
    }

    /**
     * Lists the queue rows with stable ids and owns its own loader thread, which release must
     * quit.
     */
    public static class Adapter extends RecyclerView.Adapter<ViewHolder>{
        public Context context = null;
        public String unknownArtist = null;
        public OnStartDragListener dragListener = null;
        public ArrayPlayQueue playQueue = null;
        public Handler mainHandler = null;
        public Handler backHandler = null;
        public HandlerThread handlerThread = null;
        /**
         * Starts a drag as soon as the reorder handle is touched; returning false lets the touch
         * continue to the view.
         */
        private class ItemTouchListener implements View.OnTouchListener {
            private ViewHolder viewHolder = null;
            ItemTouchListener(ViewHolder viewHolder) {
                this.viewHolder = viewHolder;
            }
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                if (MotionEventCompat.getActionMasked(e) == MotionEvent.ACTION_DOWN) {
                    dragListener.onStartDrag(viewHolder);
                }
                return false;
            }
        }
        /**
         * Jumps playback to the tapped row; NO_POSITION, seen while the list is relaid out, is
         * ignored.
         */
        private class ItemClickListener implements View.OnClickListener {
            private ViewHolder viewHolder = null;
            ItemClickListener(ViewHolder viewHolder) {
                this.viewHolder = viewHolder;
            }
            @Override
            public void onClick(View v) {
                int pos = viewHolder.getAdapterPosition();
                if (pos != RecyclerView.NO_POSITION) {
                    playQueue.jumpTo(pos);
                }
            }
        }
        /**
         * The position is read when the popup opens and used later when the remove entry is
         * chosen.
         */
        private class OptionClickListener implements View.OnClickListener {
            private ViewHolder viewHolder = null;
            private OptionClickListener(ViewHolder viewHolder) {
                this.viewHolder = viewHolder;
            }
            @Override
            public void onClick(View view) {
                int position = viewHolder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                PopupMenu popup = new PopupMenu(view.getContext(), view);
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        boolean result = false;
                        switch (item.getItemId()) {
                            case R.id.menu_remove: {
                                result = true;
                                playQueue.removeItem(position);
                                break;
                            }
                            default: {
                                Log.d(TAG, "onMenuItemClick unhandled: " + item.getTitle());
                            }
                        }
                        return result;
                    }
                });
                popup.inflate(R.menu.queue_item_option);
                popup.show();
            }
        }

        /**
         * mainHandler binds to the constructing thread's looper, so the adapter should be built on
         * the main thread for its rebinding to run there.
         */
        public Adapter(Context context, OnStartDragListener dragListener) {
            this.context = context;
            this.dragListener = dragListener;

            handlerThread = new HandlerThread("ArrayPlayQueue");
            handlerThread.start();

            backHandler = new Handler(handlerThread.getLooper());
            mainHandler = new Handler();

            setHasStableIds(true);
        }

        public ArrayPlayQueue getPlayQueue() {
            return playQueue;
        }

        /**
         * Marks the current row's handle with image level 1 and fills text from the cache; it
         * returns false, with empty text, when the item is not loaded yet. The unknown-artist
         * string is looked up once and kept.
         */
        public final boolean bindItem(final ViewHolder holder, final int position) {
            holder.reorderHandle.setImageLevel(playQueue.getCurrentPos() == position ? 1 : 0);
            final MediaItem item = playQueue.getItem(position);
            String line1 = null;
            String line2 = null;
            if (item != null) {
                MediaMetadataCompat metadata = item.getMetadata();
                line1 = metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE);
                line2 = metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST);
                if (TextUtils.isEmpty(line2)) {
                    if (unknownArtist == null) {
                        unknownArtist = context.getString(R.string.unknown_artist);
                    }
                    line2 = unknownArtist;
                }
            }
            holder.titleView.setText(line1);
            holder.artistView.setText(line2);
            return item != null;
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            // holder.getAdapterPosition() is compared with position before the load and again on the main thread,
            // so a holder whose value changed in between is neither loaded for nor rebound.
            if (!bindItem(holder, position) && backHandler != null) {
                backHandler.post(new Runnable() {
                    public void run() {
                        if (holder.getAdapterPosition() == position) {
                            // Fields are copied to locals because release can null them from
                            // another thread while this runs.
                            ArrayPlayQueue queue = playQueue;
                            Handler handler = mainHandler;
                            if (queue == null || handler == null) {
                                return;
                            }
                            // Loads under the queue lock on the worker thread, so the rebind on
                            // the main thread finds the item in the cache.
                            queue.loadItem(position);
                            handler.post(new Runnable() {
                                public void run() {
                                    int pos = holder.getAdapterPosition();
                                    if (pos == position && playQueue != null) {
                                        if (!bindItem(holder, position)) {
                                            Log.e(TAG, "bindVH failed pos=" + position);
                                        }
                                    }
                                }
                            });
                        }
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            if (playQueue == null) return 0;
            return playQueue.size();
        }

        /**
         * Long ids serve directly as stable ids; any other id type falls back to its hashCode.
         */
        @Override
        public long getItemId(int i) {
            if (playQueue == null) {
                throw new IllegalStateException("null playQueue");
            }

            Object id = playQueue.getItemId(i);
            if (id == null) {
                throw new IllegalStateException("null itemId");
            }

            if (id instanceof Long) {
                return (Long) id;
            }
            return id.hashCode();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_queue, parent, false);
            final ViewHolder holder = new ViewHolder(view);
            holder.itemView.setOnClickListener(new ItemClickListener(holder));
            holder.reorderHandle.setOnTouchListener(new ItemTouchListener(holder));
            holder.overflowButton.setOnClickListener(new OptionClickListener(holder));
            return holder;
        }

        /**
         * Posted runnables that run after this see null playQueue or handler and stop.
         */
        public void release() {
            if (playQueue != null) {
                playQueue.unregisterObserver(this);
                playQueue = null;
            }
            handlerThread.quit();
            handlerThread = null;
            mainHandler = backHandler = null;
        }

        /**
         * Swapping queues moves the observer registration and refreshes the whole list; setting
         * the same queue again does nothing.
         */
        public void setPlayQueue(ArrayPlayQueue queue){
            if (playQueue != queue){
                if (playQueue != null){
                    playQueue.unregisterObserver(this);
                }
                playQueue = queue;
                if (playQueue != null) {
                    playQueue.registerObserver(this);
                }
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Holds one row's views; defaultBackground is read after super(v) has set itemView, so
     * onItemClear can restore it after a drag.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder{
        public final ImageView reorderHandle;
        public final TextView titleView;
        public final TextView artistView;
        public final ImageView overflowButton;
        public final Drawable defaultBackground = itemView.getBackground();

        public ViewHolder(View v){
            super(v);
            reorderHandle = (ImageView) v.findViewById(R.id.reorder);
            titleView = (TextView) v.findViewById(R.id.line1);
            artistView = (TextView) v.findViewById(R.id.line2);
            overflowButton = (ImageView) v.findViewById(R.id.overflow);
        }

        @Override
        public void onItemSelected() {
            int themeColor = ThemeUtils.resolveThemeColor(itemView.getContext(), R.attr.containerBackground, 0);
            int backgroundColor;
            if (themeColor == 0) {
                backgroundColor = Color.argb(32, 0, 0, 0);
            } else {
                backgroundColor = GraphicsUtils.scaleBrightness(themeColor, 0.1f);
            }
            itemView.setBackgroundColor(backgroundColor);
        }

        @Override
        public void onItemClear() {
            itemView.setBackground(defaultBackground);
        }
    }

    /**
     * Enabling draws a new order and swaps the current storage item into play position 0, then
     * makes 0 current; e.g. current 2 with [1,2,0] becomes [2,1,0]. Disabling maps the current
     * play position back to its storage index.
     */
    @Override
    public boolean setShuffleEnabled(boolean enabled) {
        synchronized (mLock) {
            if (!super.setShuffleEnabled(enabled)) {
                return false;
            }

            if (enabled) {
                mShuffleIndex = MiscUtils.shuffledIndices(size());
                for (int i = 0; i < mShuffleIndex.length; i++) {
                    int val = mShuffleIndex[i];
                    if (val == mCurrentPos && i != 0) {
                        mShuffleIndex[i] = mShuffleIndex[0];
                        mShuffleIndex[0] = val;
                        break;
                    }
                }
                mCurrentPos = 0;
            } else if (mShuffleIndex != null) {
                if (mCurrentPos < mShuffleIndex.length) {
                    mCurrentPos = mShuffleIndex[mCurrentPos];
                }
                mShuffleIndex = null;
            }

            notifyObserversChanged();
            notifyQueueChanged();
            return true;
        }
    }

    /**
     * Non-static so it can call the outer queue's removeDeletedMedia; broadcasts with a missing or
     * empty id array are ignored.
     */
    public class IntentReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (ACTION_MEDIA_DELETED.equals(action)) {
                long[] deleted = intent.getLongArrayExtra("MediaIds");
                if (deleted != null && deleted.length > 0) {
                    removeDeletedMedia(deleted);
                }
            }
        }
    }
}
