/*
 * Background thread that keeps a client connection alive. On each pass it checks whether nothing
 * was sent or nothing was received within keepAlive seconds and, if so, writes a PINGREQ through
 * the channel accessor and starts a response timer. Callers report traffic with updateSent and
 * updateReceived and the response with pingResponseReceived. On a response timeout it force-closes
 * the channel, asks the client manager to disconnect and ends the thread; stopRunning also ends
 * the loop.
 */
package com.valsaria.chariot.server.client;

import com.valsaria.chariot.mqtt.control.Pingreq;
import com.valsaria.chariot.server.core.ChannelAccessor;
import com.valsaria.chariot.server.core.DisconnectReason;
import com.valsaria.chariot.server.service.IClientManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientKeepAliveMonitor extends Thread {
	
final Logger logger = LoggerFactory.getLogger(ClientKeepAliveMonitor.class);
	
	private final ChannelAccessor channelAccessor;
	
	private final IClientManager clientManager;
	
	/**
	 * keepAlive is in seconds and is converted to milliseconds in the expiry checks; interval and
	 * pingResponseTimeout are in milliseconds.
	 */
	private final int keepAlive;
	
	private final long interval;
	
	private volatile boolean running;
	
    private boolean waitingForPingResponse = false;
    
    private long pingResponseTimeout;
    
    private long pingTimestamp;
    
    private long lastReceivedTimestamp;
    
    private long lastSentTimestamp;
    
    
	public ClientKeepAliveMonitor(IClientManager clientManager, ChannelAccessor channelAccessor, int keepAlive, long keepAliveCheckInterval,
			long pingResponseTimeout) {
		super();
		this.clientManager = clientManager;
		this.channelAccessor = channelAccessor;
		this.running = true;
		this.keepAlive = keepAlive;
		this.interval = keepAliveCheckInterval;
		this.pingResponseTimeout = pingResponseTimeout;
		// Both timestamps start at construction, so the first ping goes out only after a full keep
		// alive period.
		this.lastReceivedTimestamp = System.currentTimeMillis();
		this.lastSentTimestamp = System.currentTimeMillis();
	}

	
	
	public void stopRunning() {
		logger.debug("Stopping the KeepAliveMonitor Thread {}", getId());
		this.running = false;
		// The interrupt wakes the thread from its sleep, so the cleared flag is seen without
		// waiting out the interval.
		interrupt();
	}
	
	public void pingSent() {
		this.pingTimestamp = System.currentTimeMillis();
		this.waitingForPingResponse = true;
	}
	
	public void pingResponseReceived() {
		this.waitingForPingResponse = false;
	}
	
	public void updateSent() {
		this.lastSentTimestamp = System.currentTimeMillis();
	}
	
	public void updateReceived() {
		this.lastReceivedTimestamp = System.currentTimeMillis();
	}
	
	public boolean sentPeriodExpired() {
		// Example: with keepAlive 30 and the last send 31000 ms ago, 31000 > 30000, so the period
		// has expired.
		return System.currentTimeMillis() - this.lastSentTimestamp > this.keepAlive * 1000;
	}
	
	public boolean receivedPeriodExpired() {
		return System.currentTimeMillis() - this.lastReceivedTimestamp > this.keepAlive * 1000;
	}
	
	@Override
	public void run() {
		
        while (this.running) {
            
        	try {
	        	
	            if (waitingForPingResponse) {
	                    
	            	// We are waiting for a PINGRESP from the server:
	            	
	                long now = System.currentTimeMillis();
	                
	                long pingDelta = now - pingTimestamp;
	                
	                // A disconnect needs both the ping and the last received packet to be older
	                // than the timeout. With a timeout of 5000, a ping 6000 ms ago and a packet
	                // 2000 ms ago, the connection stays open and the monitor keeps waiting until
	                // pingResponseReceived clears the flag.
	                if (pingDelta > pingResponseTimeout) {
	                	
	                	long receivedDelta = now - lastReceivedTimestamp;
                
		            	if (receivedDelta > pingResponseTimeout) {
		            		
			                // Trigger the disconnect process - we have not received any packets from the server since the PING:
			            	channelAccessor.forceClose();
			                this.clientManager.disconnect(DisconnectReason.KEEP_ALIVE_TIMEOUT);
			                return;
		            	}
	                }
	
	            } else {
	                
	                // Nothing has been sent or received within the keep alive period:
	                
	                if (sentPeriodExpired() || receivedPeriodExpired()) {
	                    // Send a PINGREQ to the server and start the timer:
	                	logger.debug("Sending PINGREQ");
	                    channelAccessor.write(new Pingreq(), false);
	                    pingTimestamp = System.currentTimeMillis();
	                    waitingForPingResponse = true;
	                }
	
	            }
	            
	            try {
	            	Thread.sleep(this.interval);
	            } catch (InterruptedException ie) {
	            	// An interrupt only ends the sleep early; the loop exits when running is
	            	// false.
	            	logger.debug("KeepAliveThread {} interrupted", this.getId());
	            }
	            
            
        	} catch (Exception e) {
        		// An exception from a check is logged and the loop continues with the next pass.
        		logger.warn("Error checking for keep alive timeouts", e);
        	}
    
    	}
        
    }

}
