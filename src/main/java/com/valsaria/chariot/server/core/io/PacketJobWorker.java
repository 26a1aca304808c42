/*
 * Polling worker loop that asks the subclass for a job and handles it if one is returned.
 * Otherwise it sleeps one millisecond before asking again, until stopRunning clears the flag.
 */
package com.valsaria.chariot.server.core.io;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class PacketJobWorker<J extends PacketJob> implements Runnable {
	final Logger logger = LoggerFactory.getLogger(PacketJobWorker.class);

	private volatile boolean running;
	private String name;
	
	public PacketJobWorker(String name) {
		this.name = name;
		running = true;
	}
	
	public abstract J getJob();
	
	public abstract void handleJob(J job);

    public void stopRunning() {
        logger.debug("Stopping the {} Worker", name);
        this.running = false;
    }
	
	@Override
	public void run() {
		J job;
		boolean jobsReady = false;
		while(running) {
			job = getJob();
			if(job != null) {
	    		handleJob(job);
			} else {
				if(jobsReady) {
					jobsReady = false;
				    logger.trace("No {} jobs ready, waiting", name);
				}
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
					logger.debug("{} JobWorker Interrupted: {}", name, e.getMessage());
				}
			}
		}
	}
}
