/*
 * Loads item bitmaps into a fixed ring of CacheSlot entries, reusing a slot that already holds a
 * loaded bitmap for the same request id. requestWithFlags claims the slot at the cursor, then
 * either loads synchronously or appends a QueuedLoad, and finally steps the cursor in the loader's
 * direction. pump, called repeatedly, hands the oldest queued load on for running and trims the
 * queue toward maxQueued, resetting trimmed QUEUED items to INIT.
 */
package com.valreVel.widget;

import android.os.Handler;
import android.util.Log;

import com.valreVel.tasks.TaskRunner;
import com.valreVel.widget.ScrollItem.ScrollItemState;

import java.util.LinkedList;

public class DTScrollCache {
	public enum CacheItemState {
		INIT, LOADING, LOADED
	};
	
	int maxEvictPerPass;
	double idleWindow, idleTime, lastTickTime, elapsedSinceDispatch;
	double delay;
	float speed = 0;
	private int cursor = 0;
	int maxQueued = 0;
	int evictedCount = 0;
	private int cacheSize;
	private boolean paused;

	private CacheSlot[] slots;
	private LinkedList<Runnable> queue = new LinkedList<Runnable>();
	
	private Handler handler;
	private ItemLoader loader;
	TaskRunner executor;
	
	CacheSlot pendingSlot;
	
	public DTScrollCache(int cacheSize, ItemLoader loader) {
		this.cacheSize = cacheSize;
		this.loader = loader;
		slots = new CacheSlot[cacheSize];
		for(int i = 0; i < cacheSize; i++) {
			slots[i] = new CacheSlot(this);
		}
	}
	
	public void setPaused(boolean paused) {
		this.paused = paused;
	}
	
	public void setDelay(double delay) {
		this.delay = delay;
	}
	
	public void setMaxQueued(int maxQueued) {
		this.maxQueued = Math.max(0, maxQueued);
	}
	
	public boolean pump() {
		boolean finished = false;
		
		if(!paused) {
			if(executor != null) {
				if(queue.size() > 0 && !executor.isBusy())
				{
					Runnable r = queue.getFirst();

					if(executor.tryPost(r, true)) {
						queue.removeFirst();
					}
				}
			} else {
				// Without an executor, dispatch is paced by wall-clock time: one queued load per
				// pump once more than delay ms have passed since the last one.
				maxEvictPerPass = 100000;
				idleTime += System.currentTimeMillis() - lastTickTime;
				elapsedSinceDispatch += System.currentTimeMillis() - lastTickTime;
				lastTickTime = System.currentTimeMillis();
				
				if(elapsedSinceDispatch > delay && queue.size() > 0) {
					Runnable r = queue.getFirst();
		
					if(executor != null)
						executor.post(r);
					else if(handler != null)
						handler.post(r);
					else
						r.run();
					
					queue.removeFirst();
					
					elapsedSinceDispatch = 0;
				}
			}
			
			if(idleTime > idleWindow) {
				idleTime = 0;
				evictedCount = 0;
			}
			
			// simple trim algorithm
			if(queue.size() > maxQueued) {
				// The bound shrinks as the queue does, so a pass removes about half the excess: 10
				// queued with maxQueued 4 removes 3, leaving 7.
				for(int i = 0; i < queue.size() - maxQueued; i++) {
					if(evictedCount < maxEvictPerPass) {
						evictedCount++;
						QueuedLoad ql = (QueuedLoad) queue.removeFirst();
						ScrollItem item = ql.getItem();
						
						// Only items still waiting are reset, so a later request can queue them
						// again.
						if(item.state == ScrollItemState.QUEUED) {
							item.state = ScrollItemState.INIT;
						}
					}
				}
			}
		}
		
		// Returns true when nothing is queued, even while paused.
		if(queue.size() == 0) {
			finished = true;
		}
		
		return finished;
	}
	
	public boolean hasPending() {
		return queue.size() > 0;
	}
	
	public void setSpeed(float speed) {
		// Maps speed 1 to 0.1 and speed 0 to 3.1.
		this.speed = 0.1f + (1.0f - speed) * 3.0f;
	}
	
	private void loadIntoSlot(ScrollItem item, int cursor) {
		item.state = ScrollItemState.LOADING;
		
		try {
			// After an out-of-memory error the slot keeps its previous bitmap, and onLoadComplete
			// still runs.
			slots[cursor].bitmap = loader.loadBitmap(item);
		} catch(OutOfMemoryError e) {
			Log.e("DTScrollCache", "getItemBitmap OOM");
		}
		
		// The slot may have been reclaimed for another position while this load waited; the item
		// is then reset instead of getting that bitmap.
		if(slots[cursor].position == item.position) {
			item.setBitmap(slots[cursor].bitmap);
			
			slots[cursor].state = CacheItemState.LOADED;
			item.state = ScrollItemState.LOADED;
		} else {
			item.reset();
		}
		
		loader.onLoadComplete();
	}
	
    private CacheSlot findLoadedSlot(long requestId) {
    	CacheSlot slot = null;
    	
    	for(int i = 0; i < slots.length; i++) {
    		if(slots[i].requestId == requestId && slots[i].state == CacheItemState.LOADED) {
    			slot = slots[i];
    			break;
    		}
    	}
    	
    	return slot;
    }
	
    synchronized public void requestItem(ScrollItem item, boolean immediate) {
    	requestWithFlags(item, immediate, false);
    }
    
    synchronized public void requestWithFlags(ScrollItem item, boolean immediate, boolean instantLoad) {
		if(!immediate && !item.isStale(delay)) return;
		
		pendingSlot = null;
		pendingSlot = findLoadedSlot(item.requestId);
		
		if(pendingSlot != null) {
			// don't bother with async loading, we had a warm cache hit
			if(slots[cursor] == null) {
				slots[cursor] = new CacheSlot(this);
			}
			
			// The cursor slot takes over the hit slot's contents for this position; the hit slot
			// is touched only when it already served this position.
			slots[cursor].assign(item.position, pendingSlot);
			
			item.state = ScrollItemState.LOADED;
			item.setBitmap(slots[cursor].bitmap);
			item.setInstantLoad(instantLoad);
			
			if(pendingSlot.position == item.position) {
				pendingSlot.touch();
			}
			
		} else {
			// release whatever the slot held before
			if(slots[cursor].position >= 0) {
				int pos = slots[cursor].position;
				loader.releaseSlot(pos);
			}
				
			slots[cursor].state = CacheItemState.LOADING;
			slots[cursor].requestId = item.requestId;
			slots[cursor].position = item.position;
			slots[cursor].age = 0;
			
			// cache miss - do the load
			for(int i = 0; i < queue.size(); i++) {
				QueuedLoad ql = (QueuedLoad) queue.get(i);
				ScrollItem queuedItem = ql.getItem();
				
				if(queuedItem.position == item.position) {
					queue.remove(i);
				}
			}
			
			item.setInstantLoad(instantLoad);
			
			if(immediate) {
				for(int i = 0; i < slots.length; i++) {
					// Other slots give up this position, so only the cursor slot matches it.
					if(i != cursor && slots[i].position == item.position) {
						slots[i].position = -1;
					}
				}
				
				item.recordLoadTime();
				loadIntoSlot(item, cursor);
				
				// brief pause after a synchronous load
				try {
					// Runs inside the synchronized method, so the calling thread and the cache's
					// monitor stay held for 266 ms.
					Thread.sleep(266);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				slots[cursor].state = CacheItemState.LOADED;
			} else {
				QueuedLoad ql = new QueuedLoad(this, item, cursor);
				queue.add(ql);
				item.state = ScrollItemState.QUEUED;
				item.recordLoadTime();
			}
		}
		
		// The cursor wraps: with cacheSize 8, stepping backward from 0 gives 7 and stepping
		// forward from 7 gives 0.
		if(loader.getDirection() < 0) {
			cursor--;
			
			if(cursor < 0) {
				cursor = cacheSize - 1;
			}
		} else if(loader.getDirection() >= 0) {
			cursor = (cursor + 1) % cacheSize;
		}
    }
}
