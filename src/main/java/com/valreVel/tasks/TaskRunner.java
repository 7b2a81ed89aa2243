package com.valreVel.tasks;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs posted work on one background thread. It is busy while that thread has work, so a caller
 * can hold its own queue back until it is free.
 */
public class TaskRunner {
	private final ThreadPoolExecutor executor;

	public TaskRunner() {
		executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
	}

	public boolean isBusy() {
		return executor.getActiveCount() + executor.getQueue().size() >= executor.getMaximumPoolSize();
	}

	public void post(Runnable r) {
		executor.execute(r);
	}

	/**
	 * With onlyIfIdle, r is taken only while the thread is free. Returns whether r was taken.
	 */
	public boolean tryPost(Runnable r, boolean onlyIfIdle) {
		if (onlyIfIdle && isBusy()) {
			return false;
		}
		try {
			executor.execute(r);
			return true;
		} catch (RejectedExecutionException e) {
			return false;
		}
	}
}
