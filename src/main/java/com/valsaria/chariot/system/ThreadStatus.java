/*
 * Carries one thread report: a Chariot version, a thread count, a timestamp and an array of
 * ThreadInfo from java.lang.management. The constructor sets all four, and the getters return the
 * same objects, including the same array. The fields are also public.
 */
package com.valsaria.chariot.system;

import com.valsaria.chariot.api.model.ChariotVersion;

import java.lang.management.ThreadInfo;

public class ThreadStatus {

	public ChariotVersion chariotVersion;

	public Integer threadCount;

	public Long timestamp;

	public ThreadInfo[] threads;

	public ThreadStatus(ChariotVersion chariotVersion, Integer threadCount, Long timestamp, ThreadInfo[] threads) {
		this.chariotVersion = chariotVersion;
		this.threadCount = threadCount;
		this.timestamp = timestamp;
		this.threads = threads;
	}

	public ChariotVersion getChariotVersion() {
		return this.chariotVersion;
	}

	public Integer getThreadCount() {
		return this.threadCount;
	}

	public Long getTimestamp() {
		return this.timestamp;
	}

	public ThreadInfo[] getThreads() {
		return this.threads;
	}
}
