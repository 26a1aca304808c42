/*
 * Tracks one asynchronous client operation through a CompletableFuture of Boolean. Both get
 * methods report an interrupt, an execution failure or a timeout to the callback before rethrowing
 * it. fail completes normally with false and records a message, so callers must check the returned
 * value as well as catch exceptions.
 */
package com.valsaria.chariot.server.client;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class MqttToken {

	private CompletableFuture<Boolean> future;
	private MqttTokenCallback callback;
	private String message;

	public MqttToken(MqttTokenCallback callback) {
		this.callback = callback;
		this.future = new CompletableFuture<Boolean>();
	}

	public MqttToken() {
		// The default callback ignores all three notifications, so get simply rethrows.
		callback = new MqttTokenCallback() {

			@Override
			public void onInterruptedException(InterruptedException exc) {

			}

			@Override
			public void onExecutionException(ExecutionException exc) {

			}

			@Override
			public void onTimeoutException(TimeoutException exc) {

			}
		};
		this.future = new CompletableFuture<Boolean>();
	}

	/**
	 * A no-op callback is set here, so a failing get() rethrows the original exception.
	 */
	public MqttToken(CompletableFuture<Boolean> future) {
		// this() installs the no-op callback and a fresh future, which the given future then
		// replaces.
		this();
		this.future = future;
	}

	public CompletableFuture<Boolean> getFuture() {
		return this.future;
	}

	public boolean get() throws InterruptedException, ExecutionException {
		try {
			return future.get();
		} catch (InterruptedException exc) {
			// The callback runs first, and then the same exception is thrown to the caller.
			callback.onInterruptedException(exc);
			throw exc;
		} catch (ExecutionException exc) {
			callback.onExecutionException(exc);
			throw exc;
		}

	}

	public boolean get(long timeout, TimeUnit units) throws InterruptedException, ExecutionException, TimeoutException {

		try {
			return future.get(timeout, units);
		} catch (InterruptedException exc) {
			callback.onInterruptedException(exc);
			throw exc;
		} catch (ExecutionException exc) {
			callback.onExecutionException(exc);
			throw exc;
		} catch (TimeoutException exc) {
			callback.onTimeoutException(exc);
			throw exc;
		}
	}

	public boolean cancel() {
		// The interrupt argument has no effect on a CompletableFuture; a later get throws
		// CancellationException, which no catch here handles, so the callback is not called.
		return future.cancel(true);
	}

	public boolean complete(boolean result) {
		// Returns false if the future is already done, in which case the earlier outcome remains.
		return future.complete(result);
	}

	public boolean completeExceptionally(Throwable e) {
		return future.completeExceptionally(e);
	}
	public MqttToken fail(String message) {
		// Completes with false rather than exceptionally, so get returns false; if the future was
		// already done, only the message changes.
		future.complete(false);
		this.message = message;
		return this;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}



}
