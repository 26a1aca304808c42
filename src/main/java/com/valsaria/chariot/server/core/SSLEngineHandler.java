/*
 * Runs TLS over a SocketChannel through an SSLEngine, using four buffers. Encrypted bytes read
 * from the socket are unwrapped into appDataIn. Plaintext the caller places in appDataOut is
 * wrapped into encryptedDataOut and sent by writeData. handleInitialHandshake drives the handshake
 * to completion; read and write then step any later handshake through handleHandshake, which
 * dispatches to the private wrap and unwrap. close reads what is left, sends the TLS close
 * handshake and then closes the channel; forceClose shuts the engine's inbound side first so that
 * close skips reading.
 */
package com.valsaria.chariot.server.core;

import ch.qos.logback.classic.Level;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SSLEngineHandler extends KeyAttachment implements Closeable {

	static final Logger logger = LoggerFactory.getLogger(SSLEngineHandler.class);
	
	/**
	 * Session attribute that close sets to true once the channel is closed, so holders of the
	 * SSLSession can see the connection ended.
	 */
	private static final String            SESSION_KEY_CLOSED       = "session_closed";

	/**
	 * All four buffers stay in write mode between calls, so position is the number of bytes held.
	 * Each engine or channel call flips first and compacts after, which keeps any partial record
	 * or unsent bytes at the front for the next call.
	 */
	private ByteBuffer encryptedDataIn;
	private ByteBuffer appDataIn;
	private ByteBuffer encryptedDataOut;
	private ByteBuffer appDataOut;
	
	private SSLEngine engine;
	private SocketChannel channel;

	/**
	 * True only while handleInitialHandshake runs; it turns on the zero-read timeout and sleep
	 * logic in unwrap.
	 */
	private boolean initialHandshaking = false;
	/**
	 * Time of the first read that returned zero bytes in the current streak during the initial
	 * handshake; 0 means no streak.
	 */
	private long noBytesReadTimestamp = 0;
	private Executor taskExecutor;
	
	/**
	 * Never locked inside this class; getEngineLock hands it out so callers can share one monitor
	 * per connection.
	 */
	private final Object engineLock = new Object();
	
	private final long handshakeTimeout;
	private final long handshakeReadDelay;

	public SSLEngineHandler(UUID id, SocketChannel channel, SSLEngine engine, long handshakeTimeout, long handshakeReadDelay, Executor taskExecutor, long connectStartedTimestamp) {
		super(id, connectStartedTimestamp);
		this.engine = engine;
		this.channel = channel;
		this.handshakeTimeout = handshakeTimeout;
		this.handshakeReadDelay = handshakeReadDelay;
		this.taskExecutor = taskExecutor;

		SSLSession session = engine.getSession();
		
		// Sizes are taken from the session once; the encrypted input buffer must hold a whole TLS
		// record, or unwrap keeps reporting BUFFER_UNDERFLOW.
		encryptedDataIn = ByteBuffer.allocate(session.getPacketBufferSize());
		appDataIn = ByteBuffer.allocate(session.getApplicationBufferSize());
		
		encryptedDataOut = ByteBuffer.allocate(session.getPacketBufferSize());
		appDataOut = ByteBuffer.allocate(session.getPacketBufferSize());
	}

	public SSLEngine getSSLEngine() {
		return engine;
	}
	
	/**
	 * Blocks the calling thread until the engine reports FINISHED or NOT_HANDSHAKING, flushing
	 * after every step so the peer receives each handshake message before this side waits for a
	 * reply.
	 */
	public void handleInitialHandshake() throws IOException {
		engine.beginHandshake();
		initialHandshaking = true;
		try {
			while (!SSLEngineResult.HandshakeStatus.FINISHED.equals(engine.getHandshakeStatus()) && !SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING.equals(engine.getHandshakeStatus())) {
				log(Level.TRACE, "Handshaking, status: {}", engine.getHandshakeStatus());
				handleHandshake();
				writeData();
			}
		} finally {
			// Reset in finally so a timeout or read error does not leave read and write applying
			// the handshake timeout.
			initialHandshaking = false;
		}
	}

	/**
	 * Emits only when the server's debug mode is on, and only at TRACE or DEBUG; any other level
	 * passed in is dropped.
	 */
	protected void log(Level level, String format, Object... arguments) {
		if(ServerSettings.getInstance().isDebugModeEnabled()) {
			if(Level.TRACE.equals(level)) {
				logger.trace(format, arguments);
			} else if(Level.DEBUG.equals(level)) { 
				logger.debug(format, arguments);
			}
		}
	}

	protected int getApplicationBufferSize() {
		return engine.getSession().getApplicationBufferSize();
	}

	/**
	 * Performs one handshake step. It returns true when the caller should call again and false
	 * when no handshake is active or the step could not progress (no socket data, full buffers).
	 * Callers loop on it with while (handleHandshake()).
	 */
	public boolean handleHandshake() throws IOException {
		log(Level.TRACE, "SSL Handshake - Handling for {}", getId());
		SSLEngineResult.HandshakeStatus handshakeStatus = engine.getHandshakeStatus();
		log(Level.TRACE, "SSL Handshake - Status {}", handshakeStatus);
		
		switch (handshakeStatus) {
		case NEED_TASK:
			Runnable task = engine.getDelegatedTask();
			while (task != null) {
				log(Level.TRACE, "SSL Handshake - Executing delegated task");
				// Tasks go to the executor and are not awaited, so the engine may still report
				// NEED_TASK; the method returns true and the caller's loop comes back here until
				// the engine's status changes.
				taskExecutor.execute(task);
				task = engine.getDelegatedTask();
			}
			return true;

		case NEED_UNWRAP:
			return unwrap();

		case NEED_WRAP:
			return wrap();

		case NOT_HANDSHAKING:
			return false;

		case FINISHED:
			return false;

		default:
			throw new IllegalStateException("Unknown/Invalid SSL Handshake Status " + handshakeStatus);
		}
	}

	public class DelegatedTaskTracker {
		List<Future<?>> taskFutures = new ArrayList<>();
		
		public void addTaskFuture(Future<?> future) {
			taskFutures.add(future);
		}
		
		public void waitForTasks(long taskTimeout) throws InterruptedException, ExecutionException, TimeoutException {
			for (Future<?> taskFuture : taskFutures) {
				if (!taskFuture.isDone() && !taskFuture.isCancelled()) {
					taskFuture.get(taskTimeout, TimeUnit.MILLISECONDS);
				}
			}
		}
	}

	/**
	 * Unwraps buffered encrypted input into appDataIn. On underflow it pulls more bytes from the
	 * socket; returning true asks handleHandshake's caller to try again.
	 */
	private boolean unwrap() throws IOException {
		log(Level.DEBUG, "SSL Unwrap - Decoding data");
		
		encryptedDataIn.flip();
		SSLEngineResult result = engine.unwrap(encryptedDataIn, appDataIn);
		encryptedDataIn.compact();
		
		log(Level.TRACE, "SSL Unwrap - result status: {}, consumed: {}, produced: {}", result.getStatus(), result.bytesConsumed(), result.bytesProduced());
		
		SSLEngineResult.Status status = result.getStatus();
		
		switch (status) {
		// appDataIn is full, so nothing can progress until the caller drains it; returning false
		// stops the handshake loop.
		case BUFFER_OVERFLOW:
            log(Level.TRACE, "SSL Unwrap - BUFFER_OVERFLOW");
            return false;
            
		case BUFFER_UNDERFLOW:
			log(Level.TRACE, "SSL Unwrap - BUFFER_UNDERFLOW");
			// Once the peer has closed inbound, no further data will arrive to complete a record,
			// so reading is skipped.
			if(engine.isInboundDone()) {
				logger.warn("SSL Unwrap - BUFFER_UNDERFLOW - Inbound done");
				return false;
			}
			
			int encryptedBytesRead = channel.read(encryptedDataIn);
            log(Level.TRACE, "SSL Unwrap - BUFFER_UNDERFLOW - {} encrypted bytes read", encryptedBytesRead);
            if (!channel.isOpen()) {
                throw new ChannelClosedException("Channel closed");
            } else if (encryptedBytesRead == -1) {
                throw new ChannelClosedException("Unexpected end-of-stream reached");
            } else if(encryptedBytesRead == 0) {
                log(Level.DEBUG, "No bytes were read after BUFFER_UNDERFLOW for channel [address: {}]", channel.socket().getInetAddress());
                
                // Outside the initial handshake a zero-byte read just returns false. During it,
                // the first empty read records the time, and later empty reads sleep
                // handshakeReadDelay until handshakeTimeout has passed. With 5000 and 100, empty
                // reads sleep about 100 ms each until more than 5000 ms after the first one, then
                // throw.
                if(initialHandshaking) {
                	long currentTime = System.currentTimeMillis();
                        
                	if(noBytesReadTimestamp == 0) {
                		noBytesReadTimestamp = currentTime;
                	} else if(currentTime - noBytesReadTimestamp > handshakeTimeout) {
                		log(Level.TRACE, "Timeout Error - handshakeStatus = {}", result.getHandshakeStatus().toString());
                		log(Level.TRACE, "Channel - isConnected?            {}", channel.isConnected());
                		log(Level.TRACE, "Channel - isConnectionPending?    {}", channel.isConnectionPending());
                		log(Level.TRACE, "Channel - isOpen?                 {}", channel.isOpen());
                		log(Level.TRACE, "Channel - isBlocking?             {}", channel.isBlocking());
                          
                		throw new IOException("Handshake timeout, no data received from client");
                	} else {
                    		try {
                    			log(Level.TRACE, "Sleeping for {}ms", handshakeReadDelay);
                    			Thread.sleep(handshakeReadDelay);
                    		} catch(InterruptedException e) {
                    			log(Level.DEBUG, "Initial handshake sleep interrupted: ", e);
                    		}
                    	}
			} else {
				logger.debug("Not initial handshaking");;
			}
		} else if(initialHandshaking){
			noBytesReadTimestamp = 0;
		}
                            
		// The value is false for zero bytes, which also covers the sleep case; this ends
		// handleInitialHandshake's inner step, but its outer loop retries while the status is
		// still NEED_UNWRAP.
		return encryptedBytesRead > 0;
			
		case CLOSED:
		    log(Level.TRACE, "SSL Unwrap - CLOSED");
			break;
		    
		case OK:
			log(Level.TRACE, "SSL Unwrap - OK");
			break;
			
		default:
			throw new IllegalStateException("Unknown/Invalid SSL Status " + status);
		}
		return true;
	}
	
	/**
	 * Wraps pending appDataOut content, or handshake messages when appDataOut is empty, into
	 * encryptedDataOut for writeData to send.
	 */
	private boolean wrap() throws IOException {

		log(Level.DEBUG, "SSL Wrap - Encoding application data");

		appDataOut.flip();
		SSLEngineResult result = engine.wrap(appDataOut, encryptedDataOut);
		appDataOut.compact();

		log(Level.TRACE, "SSL Wrap - result status: {}, consumed: {}, produced: {}", result.getStatus(), result.bytesConsumed(), result.bytesProduced());

		switch (result.getStatus()) {
		// encryptedDataOut is full, so it is flushed; the method returns true only if the socket
		// accepted bytes, so a backed-up socket stops the handshake loop.
		case BUFFER_OVERFLOW:
			log(Level.TRACE, "SSL Wrap - BUFFER_OVERFLOW");
			int bytesWritten = writeData();
			
			return bytesWritten > 0;
		case BUFFER_UNDERFLOW:
            throw new SSLException("SSL Wrap - Unexpected Buffer underflow encountered after wrap operation");
            
		case CLOSED:
		    log(Level.TRACE, "SSL Wrap - CLOSED");
			break;
		    
		case OK:
			log(Level.TRACE, "SSL Wrap - OK");
			break;
			
		default:
			throw new IllegalStateException("Unknown/Invalid SSL Status");
		}

		return true;
	}

	/**
	 * Sends as much of encryptedDataOut as the channel accepts in one write; unsent bytes stay
	 * buffered. The result can be 0 on a non-blocking channel that is full.
	 */
	public int writeData() throws IOException {
		log(Level.TRACE, "Writing all encrypted data out, pos: {}, limit: {}", encryptedDataOut.position(), encryptedDataOut.limit());

		encryptedDataOut.flip();
		int bytesWritten = channel.write(encryptedDataOut);
		encryptedDataOut.compact();

		return bytesWritten;
	}

	/**
	 * Returns the total plaintext held in appDataIn, not only what this call added. It returns 0
	 * when appDataIn is full, -1 when inbound is done and nothing is held, and otherwise loops
	 * until appDataIn holds at least one byte or the socket has nothing more.
	 */
	public int read() throws IOException {
	    boolean reading = true;
	    int encryptedBytesRead;
	    // Starts from bytes already in appDataIn, so an undrained buffer is reported again.
	    int plainBytesRead = appDataIn.position();
	    while (reading) {
	        writeData(); // flush any pending encrypted output first

	        // After the peer's close_notify or closeInbound, no more can be decrypted, so only
	        // buffered plaintext is reported.
	        if (engine.isInboundDone()) {
				logger.debug("Read - Inbound done, {} decrypted bytes waiting", appDataIn.position());
				int bytesInIn = appDataIn.position();
				if(bytesInIn > 0) {
					return bytesInIn;
				} else {
					return -1;
				}
	        }

		log(Level.TRACE, "encryptedDataIn position: {}", encryptedDataIn.position());
	        encryptedBytesRead = channel.read(encryptedDataIn);
	        log(Level.DEBUG, "Read - {} encrypted bytes read",  encryptedBytesRead);
	        log(Level.TRACE, "encryptedDataIn (flip) position: {}", encryptedDataIn.position());

	        log(Level.TRACE, "SSL Read - Remaining Encrypted Data");

	        encryptedDataIn.flip();
	        SSLEngineResult result = engine.unwrap(encryptedDataIn, appDataIn);
	        encryptedDataIn.compact();

	        log(Level.TRACE, "SSL Read - Unwrap result status: {}, consumed: {}, produced: {}", result.getStatus(), result.bytesConsumed(), result.bytesProduced());

	        switch (result.getStatus()) {
	        case BUFFER_OVERFLOW:
	            log(Level.TRACE, "Read - BUFFER_OVERFLOW");
	            return 0;

	        case BUFFER_UNDERFLOW:
	            log(Level.TRACE, "SSL Read - BUFFER_UNDERFLOW");

	            // A second read right after underflow tries to complete the partial record before
	            // giving up for this call.
	            encryptedBytesRead = channel.read(encryptedDataIn);
	            
	            // End of stream marks inbound done, so the next loop pass returns through the
	            // isInboundDone check.
	            if (encryptedBytesRead < 0) {
	                log(Level.DEBUG, "SSL Read - BUFFER_UNDERFLOW - End of stream reached, closing inbound");
	                engine.closeInbound();
	            } else if(encryptedBytesRead == 0) {
	                log(Level.TRACE, "SSL Read - BUFFER_UNDERFLOW - Returning {} plain bytes read", plainBytesRead);
	                return plainBytesRead;
	            } else {
	                log(Level.TRACE, "SSL Read - BUFFER_UNDERFLOW - {} bytes read after buffer underflow", encryptedBytesRead);
	            }
	            
	            break;

	        // The engine has received close_notify, so no more data is accepted from the socket;
	        // the next pass leaves through the isInboundDone check.
	        case CLOSED:
	            log(Level.TRACE, "SSL Read - CLOSED - Shutting down input from socket");
	            channel.socket().shutdownInput();
	            break;

	        case OK:
	            log(Level.TRACE, "SSL Read - OK - Bytes consumed: {}, produced: {}", result.bytesConsumed(), result.bytesProduced());
	            plainBytesRead = appDataIn.position();
	            break;

	        default:
	            throw new IllegalStateException("Unknown/Invalid SSL Status " + result.getStatus());
	        }
	        
	        // Unwrap may have started a handshake, such as a renegotiation; it is driven as far as
	        // the socket allows before testing for plaintext.
	        while (handleHandshake()) {
	                log(Level.TRACE, "SSL Read - Handshaking - Status: {}", engine.getHandshakeStatus());
	        }
	        
            	// The loop continues only while no plaintext has been decrypted yet.
            	reading = appDataIn.position() == 0;
            
	        if (reading) {
	            log(Level.TRACE, "no bytes were read on this attempt");
	        }
	    }

	    return plainBytesRead;
	}

	/**
	 * Formats a buffer's state for logs. A buffer with capacity 10 and position 4 in write mode
	 * gives " cap: 10, pos: 4, lim: 10, rem: 6".
	 */
	public static String getBufferStats(ByteBuffer buf) {
		StringBuilder sb = new StringBuilder();
		sb.append(" cap: ").append(buf.capacity());
		sb.append(", pos: ").append(buf.position());
		sb.append(", lim: ").append(buf.limit());
		sb.append(", rem: ").append(buf.remaining());
		return sb.toString();
	}

	/**
	 * Encrypts and sends the plaintext buffered in appDataOut. Returns the number of plaintext
	 * bytes consumed, which is 0 when the socket is backed up before any could be consumed. Unconsumed plaintext stays in appDataOut
	 * for the next call.
	 */
	public int write() throws IOException {
	    // Plaintext waiting to be wrapped, counted down as the engine consumes it.
	    int remainingBytes = appDataOut.position();
	    int bytesConsumed = 0;
	    
		int encBytesWritten = writeData();
		
		if (encBytesWritten > 0) {
			log(Level.DEBUG, "SSL Write - {} bytes written that were still in the encrypted buffer", encBytesWritten);
			
			// Encrypted bytes are still queued after the flush while plaintext is waiting, so the
			// socket is backed up; wrapping more now would only fill encryptedDataOut further.
			if (remainingBytes > 0 && encryptedDataOut.position() > 0) {
				logger.warn("SSL Write - bytes were present in both out buffers ({} written, {} remaining)", encBytesWritten, remainingBytes);
				logger.warn("          - encryptedDataOut - {}", getBufferStats(encryptedDataOut));
				return 0;
			}
    	}
    	
	    log(Level.TRACE, "SSL Write - Writing {} application data bytes", remainingBytes);
        // Each OK pass may consume only part of appDataOut, so the loop wraps again until all of
        // it is consumed or the socket stalls.
        while (remainingBytes > 0) {
            appDataOut.flip();
            
            SSLEngineResult result = engine.wrap(appDataOut, encryptedDataOut);
            appDataOut.compact();
            log(Level.TRACE, "SSL Write - result status: {}, consumed: {}, produced: {}", result.getStatus(), result.bytesConsumed(), result.bytesProduced());

            switch (result.getStatus()) {
            case BUFFER_OVERFLOW:
                log(Level.TRACE, "SSL Write - BUFFER_OVERFLOW -       appDataOut - {}", getBufferStats(appDataOut));
                log(Level.TRACE, "                              encryptedDataOut - {}", getBufferStats(encryptedDataOut));
                encBytesWritten = writeData();
                log(Level.TRACE, "                                   writeData() - {} bytes written", encBytesWritten);
                // The socket took nothing, so the loop stops and reports partial progress; the
                // rest stays in appDataOut.
                if (encBytesWritten == 0) {
                    return bytesConsumed;
                }
                break;

            case BUFFER_UNDERFLOW:
                throw new SSLException("SSL Write - BUFFER_UNDERFLOW - Unexpected status encountered");
                
            case CLOSED:
                throw new SSLException("SSL Write - CLOSED - Unexpected status encountered");
                
            case OK:
                remainingBytes -= result.bytesConsumed();
                bytesConsumed += result.bytesConsumed();
                
                // Wrapping can move the engine into a handshake, which must be stepped before
                // further application data is wrapped.
                while (handleHandshake()) {
                    log(Level.TRACE, "SSL Write - Handshaking - Status: {}", engine.getHandshakeStatus());
                }
                break;
                
            default:
                throw new IllegalStateException("Unknown/Invalid SSL Status " + result.getStatus());
            }
        }

        return bytesConsumed;
	}

	/**
	 * Used when a graceful close may fail: closeInbound errors are logged and ignored so that
	 * close always runs, and IOExceptions from close are logged rather than thrown.
	 */
	public void forceClose() throws IOException {
        log(Level.DEBUG, "Forcefully closing SSL connection with ID {}", getId());
        
	    try {
	        // This marks inbound done, so close skips its read(). The engine may throw here if the
	        // peer never sent close_notify, which is why the call is wrapped in a catch.
	        engine.closeInbound();
	    } catch (Throwable t) {
	        logger.debug("Error closing inbound of SSL/TLS connection with ID {}", getId(), t);
        }
	    
	    try {
	        close();
	    } catch (IOException e) {
	        if(ServerSettings.getInstance().isDebugModeEnabled()) {
	            logger.error("Error forcefully closing SSL/TLS connection with ID {}", getId(), e);
	        } else {
	            logger.error("Error forcefully closing SSL/TLS connection with ID {}: {}", getId(), e.getMessage());
	        }
	    }
	}

	@Override
	public void close() throws IOException {
		log(Level.DEBUG, "SSL Close - Closing connection with ID {}", getId());
		
		if(channel.isOpen()) {
            try {
                if(!engine.isInboundDone()) {
                    int bytesRead = read();
                    log(Level.TRACE, "SSL Close - {} bytes read before closing", bytesRead);
                }
                
                int pos = encryptedDataOut.position();
                // Flushes until the buffer is empty, but stops at the first write that sends
                // nothing so a full socket cannot spin this loop.
                while (encryptedDataOut.position() > 0) {
                    int bytesWritten = writeData();
                    
                    if(bytesWritten > 0) {
                        log(Level.TRACE, "SSL Close - {} bytes written before closing", bytesWritten);
                    } else {
                        log(Level.DEBUG, "SSL Close - ERROR - {} bytes could not be written before closing", pos);
                        break;
                    }
                }
                
                log(Level.TRACE, "SSL Close - Closing SSLEngine outbound");
                engine.closeOutbound();
                
                log(Level.TRACE, "SSL Close - Handling close handshake");
                while (handleHandshake()) {
                    log(Level.TRACE, "SSL Close - Handshaking - Status: {}", engine.getHandshakeStatus());
                }
                
                pos = encryptedDataOut.position();
                // Sends close_notify once; if the socket takes nothing, the message is dropped
                // when the channel closes.
                if (encryptedDataOut.position() > 0) {
                    int bytesWritten = writeData();
                    if(bytesWritten != 0) {
                        log(Level.TRACE, "SSL Close - {} bytes written after closing outbound", bytesWritten);
                    } else {
                        log(Level.DEBUG, "SSL Close - ERROR - {} bytes could not be written after closing outbound", pos);
                    }
                }
            } catch (IOException e) {
                logger.warn("Error closing SSLEngine " + e.getMessage());
            }
            
            log(Level.DEBUG, "SSL Close - Closing channel");
            channel.close();

            log(Level.DEBUG, "SSL Close - Marking session closed");
            engine.getSession().putValue(SESSION_KEY_CLOSED, true);
		} else {
			// A second close on a closed channel only logs, so close can be called more than once.
			logger.warn("Not closing SSL channel, already closed");
		}
	}

	public ByteBuffer getEncryptedDataIn() {
		return encryptedDataIn;
	}

	public ByteBuffer getAppDataOut() {
		return appDataOut;
	}
	
	public ByteBuffer getAppDataIn() {
		return appDataIn;
	}

	public Object getEngineLock() {
		return engineLock;
	}
}
