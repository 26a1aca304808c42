package com.valsaria.common.thread;

/**
 * The outcome of one run of a SyncRetryTask, as given to its callback and returned by start().
 */
public enum SyncRetryTaskResult {
    SUCCESS,
    FAIL,
    EXCEPTION,
    MAX_FAIL_COUNT_REACHED,
    STOPPED;
}
