/*
 * Runs Jobs on a small pool of worker threads. A Queue puts immediate jobs on pendingJobs and
 * delayed ones on delayedJobs with a due time in dueTimes. UpdaterThreads poll pendingJobs, run
 * each job and move it through PENDING, ACTIVE and FINISHED, or REMOVED when it is cancelled,
 * reporting to a Callback. One DelayedQueueThread moves due jobs to pendingJobs and exits when
 * none are left. Workers exit after idleTimeoutMillis with no work once both queues are empty;
 * most bookkeeping is done under the Queue's monitor.
 */
package com.valreVel.util;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class JobQueue
{
    public static class NopCallback implements Callback
    {
        @Override
        public void onJobFinished(final Queue queue, final Job job) {
        }
        
        @Override
        public void onQueueEmpty(final Queue queue) {
        }
        
        @Override
        public void onJobStarted(final Queue queue, final Job job) {
        }
    }
    
    /**
     * onJobStarted and onJobFinished run on the worker thread without the queue lock held.
     * onQueueEmpty may come from a worker that holds the Queue monitor, or from a removeJobs
     * caller that does not.
     */
    public interface Callback
    {
        void onJobFinished(final Queue p0, final Job p1);
        
        void onQueueEmpty(final Queue p0);
        
        void onJobStarted(final Queue p0, final Job p1);
    }
    
    /**
     * An id or category of -1 means unset. In removal filters, -1 means any value.
     */
    public abstract static class Job
    {
        public State state;
        public long category;
        public Context context;
        public long id;
        
        public Job() {
            this.context = null;
            this.id = -1L;
            this.category = -1L;
            this.state = State.NONE;
        }
        
        public static void setJobState(final Job job, final State state) {
            job.setState(state);
        }
        
        /**
         * The hook runs while the job's own lock is held, receiving the previous and the new
         * state.
         */
        public final synchronized void setState(final State state) {
            final State lastState = this.state;
            this.state = state;
            this.onStateChanged(lastState, this.state);
        }
        
        public long getCategory() {
            return this.category;
        }
        
        public long getId() {
            return this.id;
        }
        
        /**
         * Called on whichever thread changes the state: the enqueuing caller, a worker, or the
         * caller of removeJobs.
         */
        public void onStateChanged(final State lastState, final State currState) {
        }
        
        public abstract void execute();
        
        @Override
        public String toString() {
            return this.getClass().getSimpleName() + " {ID: " + this.getId() + ", Category: " + this.getCategory() + "}";
        }
        
        public enum State
        {
            NONE, 
            PENDING, 
            ACTIVE, 
            REMOVED, 
            FINISHED;
            
            public static State[] allStates() {
                // Returns a fresh array in declaration order.
                return new State[] { State.NONE, State.PENDING, State.ACTIVE, State.REMOVED, State.FINISHED };
            }
        }
    }
    
    public static class Queue
    {
        public Callback callback;
        public long idleTimeoutMillis;
        public final int maxThreads;
        public final String queueName;
        /**
         * A one-slot list that scheduleJob refills to pass a single job to enqueueJobs.
         * scheduleJob holds the monitor while using it, so concurrent calls do not overwrite slot
         * 0.
         */
        public ArrayList reusableList;
        public LinkedBlockingQueue<Job> pendingJobs;
        public LinkedBlockingQueue<Job> delayedJobs;
        public ArrayList<Job> activeJobs;
        public ArrayList<Thread> workerThreads;
        public DelayedQueueThread delayedThread;
        /**
         * Keyed by job instance, so two jobs that are equal() keep separate due times. Every job
         * in delayedJobs must have an entry here, because DelayedQueueThread unboxes the lookup.
         */
        private final IdentityHashMap<Job, Long> dueTimes = new IdentityHashMap<>();
        
        /**
         * A maxThreads of 0 or less means no worker ever starts; idleTimeoutMillis defaults to
         * 30000.
         */
        public Queue(final int maxThreads, final Callback callback, final String queueName) {
            this.pendingJobs = new LinkedBlockingQueue();
            this.delayedJobs = new LinkedBlockingQueue();
            this.activeJobs = new ArrayList();
            this.workerThreads = new ArrayList();
            this.callback = null;
            this.idleTimeoutMillis = 30000L;
            this.reusableList = new ArrayList(1);
            this.reusableList.add(null);
            this.delayedThread = null;
            this.queueName = queueName;
            this.maxThreads = maxThreads;
            this.callback = callback;
        }
        
        public synchronized void addJob(final Job job) {
            this.scheduleJob(job, 0L);
        }
        
        public synchronized void scheduleJob(final Job job, final long delay) {
            this.reusableList.set(0, (Object)job);
            this.enqueueJobs(this.reusableList, delay);
        }
        
        /**
         * The raw list is read as Jobs, so an element of any other type throws ClassCastException;
         * a null list is ignored.
         */
        public void enqueueJobs(final ArrayList jobs, final long delay) {
            if (jobs == null) {
                return;
            }
            synchronized (this) {
                final Iterator<Job> it = jobs.iterator();
                while (it.hasNext()) {
                    final Job job = it.next();
                    if (delay > 0L) {
                        // The due time is wall-clock now plus delay. DelayedQueueThread reads
                        // dueTimes by job instance.
                        final long when = System.currentTimeMillis() + delay;
                        this.delayedJobs.add(job);
                        this.dueTimes.put(job, when);
                        if (this.delayedThread == null) {
                            (this.delayedThread = new DelayedQueueThread()).start();
                        }
                    }
                    else {
                        this.pendingJobs.add(job);
                    }
                    Job.setJobState(job, Job.State.PENDING);
                    // Delayed jobs count too, so workers are already waiting when they come due.
                    // For example, with maxThreads 4, 1 worker, 2 pending and 1 delayed: min(4, 3)
                    // - 1 = 2 new threads.
                    final int threadsToStart = Math.min(this.maxThreads, this.pendingJobs.size() + this.delayedJobs.size()) - this.workerThreads.size();
                    for (int i = 0; i < ((threadsToStart < 0) ? 0 : threadsToStart); ++i) {
                        final Thread t = new UpdaterThread();
                        this.workerThreads.add(t);
                        t.start();
                    }
                }
            }
        }
        
        /**
         * Delayed jobs keep the queue from counting as idle.
         */
        public boolean isIdle() {
            boolean idleState = false;
            synchronized (this) {
                if (this.pendingJobs.isEmpty() && this.activeJobs.isEmpty() && this.delayedJobs.isEmpty()) {
                    idleState = true;
                }
            }
            return idleState;
        }
        
        public boolean isJobActive(final long jobId) {
            synchronized (this) {
                for (final Job job : this.activeJobs) {
                    if (job.getId() == jobId) {
                        return true;
                    }
                }
            }
            return false;
        }
        
        public void cancelJobsById(final long id) {
            // -1 is skipped because removeJobs would read it as a wildcard and, with category -1,
            // remove every job.
            if (id == -1L) {
                return;
            }
            this.removeJobs(id, -1L);
        }
        
        /**
         * Both filters at -1 remove every job. Removing an active job marks it REMOVED but does
         * not stop its execute(), and its worker still sets FINISHED afterwards.
         */
        public final void removeMatching(final Iterator it, final long id, final long category) {
            while (it.hasNext()) {
                final Job job = (Job) it.next();
                if (id != -1L && job.getId() != id) {
                    continue;
                }
                if (category != -1L && job.getCategory() != category) {
                    continue;
                }
                it.remove();
                Job.setJobState(job, Job.State.REMOVED);
            }
        }
        
        public void removeJobs(final long id, final long category) {
            int isIdle = 0;
            synchronized (this) {
                if (this.pendingJobs.isEmpty() && this.activeJobs.isEmpty() && this.delayedJobs.isEmpty()) {
                    return;
                }
                this.removeMatching(this.pendingJobs.iterator(), id, category);
                this.removeMatching(this.activeJobs.iterator(), id, category);
                this.removeMatching(this.delayedJobs.iterator(), id, category);
                // Drops due times for jobs no longer delayed, keeping dueTimes in step with
                // delayedJobs.
                this.dueTimes.keySet().retainAll(this.delayedJobs);
                isIdle = (this.pendingJobs.isEmpty() && this.activeJobs.isEmpty() && this.delayedJobs.isEmpty() ? 1 : 0);
            }
            // Fires only when this call emptied the queue. An already empty queue returned early
            // above, with no callback.
            if (isIdle != 0 && this.callback != null) {
                this.callback.onQueueEmpty(this);
            }
        }
        
        public class UpdaterThread extends Thread
        {
            public UpdaterThread() {
                // The size is read before the new thread is added, so numbering starts at 0; names
                // can repeat after workers exit.
                super(queueName + " - Thread " + workerThreads.size());
            }
            
            @Override
            public void run() {
                while (true) {
                    Job job = null;
                    try {
                        // An interrupt is handled the same way as a timeout.
                        job = pendingJobs.poll(idleTimeoutMillis, TimeUnit.MILLISECONDS);
                    }
                    catch (InterruptedException ex) {}
                    if (job == null) {
                        synchronized (Queue.this) {
                            // A worker stays while delayed jobs remain, so some worker is alive
                            // when they move to pendingJobs.
                            if (Queue.this.pendingJobs.isEmpty() && Queue.this.delayedJobs.isEmpty()) {
                                Queue.this.workerThreads.remove(this);
                                Log.d("JobQueue", "FINISHING");
                                return;
                            }
                            Log.d("JobQueue", "TIMED OUT BUT TRY AGAIN");
                        }
                    }
                    else {
                        // The polled job is dropped, not put back, when a job with the same id is
                        // running. The default id -1 is no id, so such jobs always run.
                        if (job.getId() != -1L && isJobActive(job.getId())) {
                            continue;
                        }
                        activeJobs.add(job);
                        Job.setJobState(job, Job.State.ACTIVE);
                        if (callback != null) {
                            callback.onJobStarted(Queue.this, job);
                        }
                        try {
                            job.execute();
                        }
                        catch (Exception ex2) {
                            Log.e("JobQueue", "handle error", (Throwable)ex2);
                        }
                        finally {
                            Job.setJobState(job, Job.State.FINISHED);
                            if (callback != null) {
                                callback.onJobFinished(Queue.this, job);
                            }
                            synchronized (Queue.this) {
                                activeJobs.remove(job);
                                // isIdle takes the same monitor again, which Java allows because
                                // locks are reentrant.
                                if (isIdle() && callback != null) {
                                    callback.onQueueEmpty(Queue.this);
                                }
                            }
                        }
                    }
                }
            }
        }
        
        /**
         * Loops: under the lock, exits and clears delayedThread when nothing is delayed, so the
         * next delayed enqueue starts a new thread. Otherwise it sleeps outside the lock, then
         * moves due jobs. It starts no workers itself.
         */
        public class DelayedQueueThread extends Thread
        {
            @Override
            public void run() {
                long timeToSleep = 0L;
                while (true) {
                    synchronized (Queue.this) {
                        if (Queue.this.delayedJobs.isEmpty()) {
                            Queue.this.delayedThread = null;
                            break;
                        }
                        Log.d("JobQueue", "Will check again in " + timeToSleep);
                    }
                    if (timeToSleep > 0L) {
                        // SystemClock.sleep ignores interrupts. A job added during the sleep is
                        // checked only after the sleep ends.
                        SystemClock.sleep(timeToSleep);
                    }
                    synchronized (Queue.this) {
                        // -1 marks that no job still waiting has been seen yet, and afterwards
                        // this holds the smallest wait. For example, with waits of 500 and 200 ms
                        // the thread sleeps 200. If every job moved, the value stays -1 and the
                        // next check exits.
                        timeToSleep = -1L;
                        final Iterator<Job> it = Queue.this.delayedJobs.iterator();
                        while (it.hasNext()) {
                            final Job job = it.next();
                            final long currentTime = System.currentTimeMillis();
                            final long scheduledTime = Queue.this.dueTimes.get(job);
                            if (scheduledTime <= currentTime) {
                                it.remove();
                                Queue.this.dueTimes.remove(job);
                                Queue.this.pendingJobs.add(job);
                            }
                            else {
                                long timeLeft = scheduledTime - currentTime;
                                if (timeLeft < 0L) {
                                    timeLeft = 0L;
                                }
                                if (timeToSleep >= 0L && timeLeft >= timeToSleep) {
                                    continue;
                                }
                                timeToSleep = timeLeft;
                            }
                        }
                    }
                }
            }
        }
    }
}
