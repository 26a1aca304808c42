package com.valsaria.common.util;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Executors whose threads carry a readable name, their shutdown, and thread dumps.
 */
public class ThreadUtils {

	private static Logger logger = LoggerFactory.getLogger(ThreadUtils.class.getName());

	private ThreadUtils() {
	}

	/**
	 * One worker thread, named "name-N", taking tasks in order from an unbounded queue.
	 */
	public static ThreadPoolExecutor getNamedSingleThreadExecutor(String name) {
		return getNamedThreadPoolExecutor(1, name);
	}

	/**
	 * A fixed pool of numOfThreads worker threads, named "name-N", with an unbounded queue.
	 */
	public static ThreadPoolExecutor getNamedThreadPoolExecutor(int numOfThreads, String name) {
		// Core and maximum size are equal and the queue is unbounded, so the pool never grows past
		// numOfThreads. execute does not reject tasks until shutdown. Threads start as tasks
		// arrive.
		return new ThreadPoolExecutor(numOfThreads, numOfThreads, 0L, TimeUnit.MILLISECONDS,
				new LinkedBlockingQueue<Runnable>(), new NamedThreadFactory(name));
	}

	/**
	 * A scheduled executor with one worker thread named "name-N".
	 */
	public static ScheduledThreadPoolExecutor getNamedSingleScheduledThreadPoolExecutor(String name) {
		// One core thread. Delayed and periodic tasks wait in the executor's own unbounded queue.
		return new ScheduledThreadPoolExecutor(1, new NamedThreadFactory(name));
	}

	/**
	 * Stops the executor at once: running tasks are interrupted and queued ones dropped. A null
	 * executor is ignored.
	 */
	public static void shutdownExecutorNow(ExecutorService executor) {
		if (executor == null) {
			return;
		}
		executor.shutdownNow();
	}

	/**
	 * Stops the executor taking new tasks and waits up to the timeout for the queued ones to
	 * finish; whatever is still running then is interrupted. A null executor is ignored.
	 */
	public static void shutdownExecutor(ExecutorService executor, long timeout, TimeUnit unit) {
		if (executor == null) {
			return;
		}
		executor.shutdown();
		try {
			// A false result means the timeout passed with tasks still running or queued.
			if (!executor.awaitTermination(timeout, unit)) {
				logger.debug("Executor did not terminate within {} {}, forcing shutdown", timeout, unit);
				executor.shutdownNow();
			}
		} catch (InterruptedException e) {
			// The interrupt flag is restored so the caller still sees the interruption after the
			// forced shutdown.
			executor.shutdownNow();
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Returns the information of every live thread, each with at most maxDepth stack frames.
	 */
	public static ThreadInfo[] getThreadInfo(int maxDepth) {
		ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
		long[] ids = threadMXBean.getAllThreadIds();
		// maxDepth 0 gives no stack frames. A negative value makes getThreadInfo throw
		// IllegalArgumentException.
		ThreadInfo[] infos = threadMXBean.getThreadInfo(ids, maxDepth);
		// Threads that ended between the two calls come back as null entries.
		int count = 0;
		for (ThreadInfo info : infos) {
			if (info != null) {
				count++;
			}
		}
		// The second pass fills an array sized exactly to the live threads.
		ThreadInfo[] result = new ThreadInfo[count];
		int i = 0;
		for (ThreadInfo info : infos) {
			if (info != null) {
				result[i++] = info;
			}
		}
		return result;
	}

	private static class NamedThreadFactory implements ThreadFactory {

		private final String name;
		/**
		 * Each factory counts on its own from 1, so every executor's threads are named "name-1",
		 * "name-2" and so on.
		 */
		private final AtomicInteger counter = new AtomicInteger(1);

		NamedThreadFactory(String name) {
			this.name = name;
		}

		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, name + "-" + counter.getAndIncrement());
			// Daemon threads do not hold the JVM open, so queued tasks may never run when the JVM
			// exits.
			thread.setDaemon(true);
			return thread;
		}
	}
}
