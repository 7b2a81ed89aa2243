/*
 * Holds the shared state of a play queue, namely its repeat mode, its shuffle flag, the context
 * used for saving and an event listener, and gives default navigation that never moves. Subclasses
 * override the navigation methods. Only the repeat and shuffle values are serialized, and they go
 * to one private file through save and load. After load, attach must be called before save, and
 * setListener must be called before any event is delivered. Each notify method posts its callback
 * to the registered handler and does not call the listener directly.
 */
package com.valreVel.cloudPlayer;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public abstract class PlayQueue implements Serializable {
	/**
	 * Callbacks run on the thread of the Handler given to setListener, because every notify method
	 * posts them through that handler.
	 */
	public interface Listener {
		void onQueueBecameEmpty();
		void onEndOfQueue();
		void onCurrentItemChanged(int reason, boolean isContentVisuallyContiguous);
		void onQueueChanged();
	}

	/**
	 * Kept fixed so files saved earlier still deserialize; a changed value makes load
	 * fail and return null.
	 */
	private static final long serialVersionUID = 0L;

	/**
	 * Guards repeat, shuffle, context, handler and listener. readObject recreates it because field
	 * initializers are skipped when this Serializable class is deserialized, which would otherwise
	 * leave it null.
	 */
	protected Object mLock = new Object();
	protected Context mContext = null;
	private Handler mEventHandler = null;
	private Listener mEventListener = null;
	/**
	 * Null means the value was never set. It is kept apart from explicit values so that the
	 * hasDefault methods can tell the difference.
	 */
	private Integer mRepeatMode = null;
	private Boolean mShuffleEnabled = null;

	public static boolean delete(Context context) {
		return context.getFileStreamPath("PlayQueue").delete();
	}

	/**
	 * Returns null when the file is missing or when reading or casting fails; only failures other
	 * than a missing file are logged. Both streams are closed whatever the outcome.
	 */
	public static PlayQueue load(Context context) {
		FileInputStream fis = null;
		ObjectInputStream in = null;
		PlayQueue pq = null;
		try {
			try {
            			fis = context.openFileInput("PlayQueue");
                        	in = new ObjectInputStream(fis);
                        	pq = (PlayQueue) in.readObject();
			} catch (FileNotFoundException ignore) {
			} catch (Exception e) {
				Log.e("PlayQueue", "load error", e);
			}
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception ignore) {
				}
			}
			if (fis != null) {
				try {
					fis.close();
				} catch (Exception ignore) {
				}
			}
		}
		return pq;
	}

	// -1 marks a value that was never set
	private void readObject(ObjectInputStream in) throws IOException {
		mLock = new Object();
		int mode = in.readInt();
		if (mode != -1) mRepeatMode = mode;
		mode = in.readInt();
		if (mode != -1)	mShuffleEnabled = mode != 0;
	}

	/**
	 * Writes only two ints with no defaultWriteObject, so the context, handler and listener are
	 * never stored and come back null after load.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		synchronized(mLock) {
			out.writeInt(mRepeatMode == null ? -1 : mRepeatMode);
			// For example, shuffle true is written as 1, and readObject maps 1 back to true
			// because 1 is neither -1 nor 0.
			out.writeInt(mShuffleEnabled == null ? -1 : (mShuffleEnabled ? 1 : 0));
		}
	}

	public boolean isRepeatSupported() {
		return false;
	}

	public boolean isShuffleSupported() {
		return false;
	}

	public boolean hasPrevious() {
		return false;
	}

	public MediaItem getCurrentItem() {
		return null;
	}

	public MediaItem getNextItem() {
		return null;
	}

	public int getRepeatMode() {
		synchronized(mLock) {
			// An unset repeat mode reads as 0, and hasDefaultRepeatMode still reports true.
			return mRepeatMode != null ? mRepeatMode : 0;
		}
	}

	public boolean hasDefaultRepeatMode() {
		synchronized(mLock) {
			return mRepeatMode == null;
		}
	}

	public boolean hasDefaultShuffle() {
		synchronized(mLock) {
			return mShuffleEnabled == null;
		}
	}

	public boolean isShuffleEnabled() {
		synchronized(mLock) {
			return mShuffleEnabled != null ? mShuffleEnabled : false;
		}
	}

	/**
	 * Passes false, so no end-of-queue event is posted.
	 */
	public boolean next() {
		return onItemCompleted(false);
	}

	public boolean onItemCompleted(boolean notify) {
		// The notify flag is passed on as moveToNext's completed argument, with reason 2.
		return moveToNext(2, notify);
	}

    	/**
    	 * The base queue cannot advance, so it always returns false; the completed flag only
    	 * decides whether an end-of-queue event is posted.
    	 */
    	public boolean moveToNext(int reason, boolean completed) {
       		if (completed)
            		notifyEndOfQueue();
        	return false;
    	}

	/**
	 * Does nothing unless both a handler and a listener are set. The listener is captured under
	 * the lock, so a later setListener does not redirect an event already posted.
	 */
	public void notifyCurrentItemChanged(final int reason, final boolean isContentVisuallyContiguous) {
		synchronized(mLock) {
			if (mEventHandler != null && mEventListener != null) {
				final Listener listener = mEventListener;
				mEventHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onCurrentItemChanged(reason, isContentVisuallyContiguous);
					}
				});
			}
		}
	}

	/**
	 * Like the other notify methods, this does nothing unless both a handler and a listener are
	 * set.
	 */
	public void notifyEndOfQueue() {
		synchronized(mLock) {
			if (mEventHandler != null && mEventListener != null) {
				final Listener listener = mEventListener;
				mEventHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onEndOfQueue();
					}
				});
			}
		}
	}

	public void notifyQueueBecameEmpty() {
		synchronized(mLock) {
			if (mEventHandler != null && mEventListener != null) {
				final Listener listener = mEventListener;
				mEventHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onQueueBecameEmpty();
					}
				});
			}
		}
	}

	public void notifyQueueChanged() {
		synchronized(mLock) {
			if (mEventHandler != null && mEventListener != null) {
				final Listener listener = mEventListener;
				mEventHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onQueueChanged();
					}
				});
			}
		}
	}

	public boolean hasNext() {
		return false;
	}

	public boolean previous() {
		return false;
	}

	public boolean save() {
		// Throws if attach has not been called. Any write error is logged and returns false.
		if (mContext == null) {
			throw new IllegalStateException("attach must be called before save");
		}
		FileOutputStream fos = null;
		ObjectOutputStream out = null;
		try {
			// MODE_PRIVATE replaces any earlier file, so each save overwrites the last one.
			fos = mContext.openFileOutput("PlayQueue", Context.MODE_PRIVATE);
			out = new ObjectOutputStream(fos);
			out.writeObject(this);
			return true;
		} catch (Exception e) {
			Log.e("PlayQueue", "save error", e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
				}
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e) {
				}
			}
		}
		return false;
	}

	public void attach(Context context) {
		synchronized(mLock) {
			mContext = context;
		}
	}

	/**
	 * Passing null for either argument silences every event until both are set again.
	 */
	public void setListener(Handler handler, Listener listener) {
		synchronized(mLock) {
			mEventHandler = handler;
			mEventListener = listener;
		}
	}

    	public void setRepeatMode(int repeatMode) {
        	synchronized(mLock) {
           		 // Mode 3 is stored as 2, so setRepeatMode(3) followed by getRepeatMode() returns
           		 // 2, and hasDefaultRepeatMode becomes false.
           		 if (repeatMode == 3)
                		repeatMode = 2;
            		mRepeatMode = repeatMode;
        	}
    	}

    	public boolean setShuffleEnabled(boolean enabled) {
        	synchronized(mLock) {
           		 // Returns true only when the effective value changes. Disabling while unset
           		 // stores an explicit false, so hasDefaultShuffle turns false, but it returns false
           		 // because the effective value was already off.
           		 if (mShuffleEnabled != null || enabled) {
                		// For example, when the flag is unset and enabled is true,
                		// isShuffleEnabled() returns false, so true is stored and the method
                		// returns true.
                		if (isShuffleEnabled() == enabled)
                    			return false;
                		mShuffleEnabled = enabled;
                		return true;
            		} else {
                		mShuffleEnabled = false;
            		}
        	}
        	return false;
    	}
}
