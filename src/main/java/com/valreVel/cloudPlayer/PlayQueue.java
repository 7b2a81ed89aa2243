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

/**
 * Abstract queue saved with Java serialization to the private file "PlayQueue". Subclasses
 * override the capability and item methods, which here report nothing supported and no items.
 */
public abstract class PlayQueue implements Serializable {
	public interface Listener {
		void onQueueUpdated();
		void onTrackChanged();
		void onPositionChanged(int msec, boolean userAction);
		void onPlaybackComplete();
	}

	/**
	 * Kept fixed so files saved earlier still deserialize; a changed value makes restoreFromFile
	 * fail and return null.
	 */
	private static final long serialVersionUID = 0L;

	protected Object mLock = new Object();
	protected Context mContext = null;
	private Handler mEventHandler = null;
	private Listener mEventListener = null;
	private Integer mRepeatMode = null;
	private Boolean mShuffleEnabled = null;

	public static boolean deleteSavedFile(Context context) {
		return context.getFileStreamPath("PlayQueue").delete();
	}

	/**
	 * Returns null when the file does not exist (not logged) or when reading fails (logged). Both
	 * streams are closed either way.
	 */
	public static PlayQueue restoreFromFile(Context context) {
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
				Log.e("PlayQueue", "restoreFromFile error", e);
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
		// Deserialization does not run this class's field initializers, so the lock must be
		// recreated before any synchronized method is used.
		mLock = new Object();
		// Read order must match writeObject: repeat mode first, then shuffle. A -1 leaves the
		// field null, so the value is still reported as default.
		int mode = in.readInt();
		if (mode != -1) mRepeatMode = mode;
		mode = in.readInt();
		if (mode != -1)	mShuffleEnabled = mode != 0;
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		synchronized(mLock) {
			// Null is written as -1 and shuffle as 1 or 0. For example, an unset repeat mode with
			// shuffle on writes -1 then 1.
			out.writeInt(mRepeatMode == null ? -1 : mRepeatMode);
			out.writeInt(mShuffleEnabled == null ? -1 : (mShuffleEnabled ? 1 : 0));
		}
	}

	public boolean supportsReorder() {
		return false;
	}

	public boolean supportsShuffle() {
		return false;
	}

	public boolean supportsSeek() {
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
			// An unset repeat mode reads as 0, and isRepeatModeDefault still reports true.
			return mRepeatMode != null ? mRepeatMode : 0;
		}
	}

	public boolean isRepeatModeDefault() {
		synchronized(mLock) {
			return mRepeatMode == null;
		}
	}

	public boolean isShuffleDefault() {
		synchronized(mLock) {
			return mShuffleEnabled == null;
		}
	}

	public boolean isShuffleEnabled() {
		synchronized(mLock) {
			return mShuffleEnabled != null ? mShuffleEnabled : false;
		}
	}

	public boolean setRepeatAll() {
		return setRepeatAllWithNotify(false);
	}

	public boolean setRepeatAllWithNotify(boolean notify) {
		return setRepeatModeWithNotify(2, notify);
	}

    	public boolean setRepeatModeWithNotify(int mode, boolean notifyTrackChanged) {
       		if (notifyTrackChanged)
            		notifyTrackChanged();
        	return false;
    	}

	/**
	 * Does nothing unless both a handler and a listener are set. The listener is captured under
	 * the lock, so a later setEventListener does not redirect an event already posted.
	 */
	public void notifyPositionChanged(final int msec, final boolean userAction) {
		synchronized(mLock) {
			if (mEventHandler != null && mEventListener != null) {
				final Listener listener = mEventListener;
				mEventHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onPositionChanged(msec, userAction);
					}
				});
			}
		}
	}

	public void notifyTrackChanged() {
		synchronized(mLock) {
			if (mEventHandler != null && mEventListener != null) {
				final Listener listener = mEventListener;
				mEventHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onTrackChanged();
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
						listener.onQueueUpdated();
					}
				});
			}
		}
	}

	public void notifyPlaybackComplete() {
		synchronized(mLock) {
			if (mEventHandler != null && mEventListener != null) {
				final Listener listener = mEventListener;
				mEventHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onPlaybackComplete();
					}
				});
			}
		}
	}

	public boolean hasMoreTracks() {
		return false;
	}

	public boolean isLoaded() {
		return false;
	}

	public boolean saveToFile() {
		// Throws if setContext has not been called. Any write error is logged and returns false.
		if (mContext == null) {
			throw new IllegalStateException("setContext must be called before saveToFile");
		}
		FileOutputStream fos = null;
		ObjectOutputStream out = null;
		try {
			fos = mContext.openFileOutput("PlayQueue", Context.MODE_PRIVATE);
			out = new ObjectOutputStream(fos);
			out.writeObject(this);
			return true;
		} catch (Exception e) {
			Log.e("PlayQueue", "saveToFile error", e);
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

	public void setContext(Context context) {
		synchronized(mLock) {
			mContext = context;
		}
	}

	public void setEventListener(Handler handler, Listener listener) {
		synchronized(mLock) {
			mEventHandler = handler;
			mEventListener = listener;
		}
	}

    	public void setRepeatMode(int repeatMode) {
        	synchronized(mLock) {
           		 // Mode 3 is stored as 2, so this setter never leaves 3 in place.
           		 if (repeatMode == 3)
                		repeatMode = 2;
            		mRepeatMode = repeatMode;
        	}
    	}

    	public boolean setShuffleEnabled(boolean enabled) {
        	synchronized(mLock) {
           		 // Returns true only when the effective value changes. Disabling while unset
           		 // stores an explicit false, so isShuffleDefault turns false, but it returns false
           		 // because the effective value was already off.
           		 if (mShuffleEnabled != null || enabled) {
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
