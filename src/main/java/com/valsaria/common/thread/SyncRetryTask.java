/*
 * Runs the subclass's doWork once on the calling thread. If it returns false, the work is retried
 * on a daemon Timer, retryInterval ms after each failure, until it succeeds, stop is called, or
 * maxFailCount is reached. start, stop and the timer's Task share failCount, running, timer and
 * task under one lock, so a retry never overlaps start or stop. Every outcome is reported through
 * callback with the current fail count. Each retry is a fresh one-shot timer, not a repeating
 * schedule.
 */
package com.valsaria.common.thread;

import com.valsaria.common.util.exception.CirrusErrorCode;
import com.valsaria.common.util.exception.CirrusException;

import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs a task once synchronously and, if it fails, keeps retrying it on a background timer until it succeeds, is
 * stopped, or maxFailCount (when positive) is reached.
 */
public abstract class SyncRetryTask {

    private static Logger logger = LoggerFactory.getLogger(SyncRetryTask.class.getName());

    private final String name;
    private final long retryInterval;
    /**
     * Zero or negative means retry without limit. With 3, start fails (count 1), then two retries
     * fail (2, then 3), so doWork runs three times before MAX_FAIL_COUNT_REACHED.
     */
    private final int maxFailCount;
    /**
     * Private monitor held by start, stop and Task.run.
     */
    private final Object lock;

    private Timer timer;
    private Task task;
    private boolean running;
    private int failCount;

    public SyncRetryTask(String name, long retryInterval, int maxFailCount) {
        this.name = name;
        this.retryInterval = retryInterval;
        this.maxFailCount = maxFailCount;
        this.lock = new Object();
        this.failCount = 0;
    }

    public abstract boolean doWork() throws Exception;

    public abstract void callback(SyncRetryTaskResult result, int failCounter, String details);

    public SyncRetryTaskResult start() throws CirrusException{
        synchronized (this.lock) {
            // Only a pending retry timer blocks a new start. After success or max fail count the
            // timer is null, so start may run again, and failCount carries over because nothing
            // resets it.
            if (this.timer != null) {
                logger.warn("Not restarting task {}", this.name);
                throw new CirrusException(CirrusErrorCode.INITIALIZATION_ERROR, "Not restarting task " + this.name);
            }

            boolean success = false;
            //1st try to run the task.
            try {
                success = doWork();
            } catch (Exception e) {
                logger.error("Error running the task during init: {}", this.name, e);
                callback(SyncRetryTaskResult.EXCEPTION, failCount, "Error running the task during init: " + this.name + ": " + e.getMessage());
                throw new CirrusException(CirrusErrorCode.INTERNAL_ERROR, e);
            }
            if (success) {
                logger.trace("{} task succeeded without retries", this.name);
                callback(SyncRetryTaskResult.SUCCESS, failCount, this.name + " task succeeded without retries");
                return SyncRetryTaskResult.SUCCESS;
            } else {
                this.failCount++;
                if (this.maxFailCount > 0 && this.failCount >= this.maxFailCount) {
                    logger.debug("{} task failed - not starting thread to retry because maxFailCount reached", this.name);
                    callback(SyncRetryTaskResult.MAX_FAIL_COUNT_REACHED, failCount, this.name + " task failed - not starting thread to retry because maxFailCount reached");
                    return SyncRetryTaskResult.MAX_FAIL_COUNT_REACHED;
                }

                this.running = true;
                logger.debug("{} task failed - starting thread to retry", this.name);
                // The callback runs after scheduling but while the lock is still held, so the
                // retry cannot start before start returns.
                scheduleRetryTask();
                callback(SyncRetryTaskResult.FAIL, failCount, this.name + " task failed - starting thread to retry");
                return SyncRetryTaskResult.FAIL;
            }
        }
    }

    /**
     * Fires STOPPED even when no retry was pending.
     */
    public void stop() {
        synchronized (lock) {
            if (this.timer != null) {
                logger.debug("Cancelling the startup timer after successful startup");
                this.timer.cancel();
                this.timer = null;
            }
            if (this.task != null) {
                logger.debug("Cancelling the startup timer task after successful startup");
                // Sets the flag so a run already blocked on the lock returns without working,
                // since TimerTask.cancel cannot stop an execution that has begun.
                this.task.cancelTask();
                this.task.cancel();
                this.task = null;
            }
            this.running = false;
            callback(SyncRetryTaskResult.STOPPED, failCount, this.name + " task stopped - not retrying");
        }
    }

    public boolean isRunning() {
        return this.running;
    }

    public int getFailCount() {
        return failCount;
    }

    /**
     * One-shot timer task. Each run either ends the retries or schedules a new Task on a new
     * Timer.
     */
    private class Task extends TimerTask {

        private boolean cancelled = false;

        public Task() {
        }

        public void cancelTask() {
            this.cancelled = true;
        }

        @Override
        public void run() {
            synchronized (lock) {
                if (this.cancelled) {
                    return;
                }
                boolean success = false;
                try {
                    success = doWork();
                } catch (Exception e) {
                    logger.error("Error running the task: {}", name, e);
                    callback(SyncRetryTaskResult.EXCEPTION, failCount, "Error running the task: " + name + ": " + e.getMessage());
                }

                if (success) {
                    logger.debug("The task {} succeeded during retries - stopping the retry thread", name);
                    // This cancels the Timer currently running this task. Timer.cancel allows the
                    // running task to finish, so the remaining lines still execute.
                    cancelTimer();
                    running = false;
                    callback(SyncRetryTaskResult.SUCCESS, failCount, name + " task succeeded with retries");
                } else {
                    failCount++;
                    if (maxFailCount > 0 && failCount >= maxFailCount) {
                        logger.debug("The task {} failed - not retrying because maxFailCount reached", name);
                        cancelTimer();
                        running = false;
                        callback(SyncRetryTaskResult.MAX_FAIL_COUNT_REACHED, failCount, name + " task failed - not retrying because maxFailCount reached");
                    } else {
                        logger.debug("The task {} failed - retrying", name);
                        // Replaces the current timer and task with new ones, so each retry gets
                        // its own timer thread.
                        scheduleRetryTask();
                        callback(SyncRetryTaskResult.FAIL, failCount, name + " task failed - retrying");
                    }
                }
            }
        }
    }

    /**
     * Callers must hold lock. Both fields end up null, which lets start be called again.
     */
    private void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (task != null) {
            task.cancelTask();
            task.cancel();
            task = null;
        }
    }

    private void scheduleRetryTask() {
        cancelTimer();
        // Daemon thread named after the task, so a pending retry does not keep the JVM alive.
        timer = new Timer(name, true);
        task = new Task();
        timer.schedule(task, retryInterval);
    }


}
