package com.valsaria.chariot.server.util;

import ch.qos.logback.classic.Level;

import com.valsaria.chariot.mqtt.control.ControlPacket;
import com.valsaria.chariot.server.core.ChannelClosedException;
import com.valsaria.chariot.server.core.ChannelReadResult;
import com.valsaria.chariot.server.core.ChannelWriteResult;
import com.valsaria.chariot.server.core.SSLEngineHandler;
import com.valsaria.chariot.server.core.ServerSettings;
import com.valsaria.chariot.server.core.io.WriteTracker;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SocketChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectionUtils { 
    /** Logger **/
    static final Logger logger = LoggerFactory.getLogger(ConnectionUtils.class);     
    
    /** Key used to store the "session_closed" flag on the SSL session */
    public static final String SESSION_KEY_CLOSED = "session_closed";
    
    /**
     * Output appears only when server debug mode is on, and only for TRACE and DEBUG; any other
     * level is dropped silently.
     */
    protected static void log(Level level, String output, Object... args) {
        if (ServerSettings.getInstance().isDebugModeEnabled()) {
            if (Level.TRACE.equals(level)) {
                logger.trace(output, args);
            }
            else if (Level.DEBUG.equals(level)) {
                logger.debug(output, args);
            }
        }
    }
    
    /** 
     * Read from a secure (SSL) connection by reading from the socket channel,
     * passing that to the SSL engine handler and making another read() call
     * 
     * @param buffer
     * @param engineHandler
     * @return
     * @throws IOException 
     */ 
    public static ChannelReadResult secureRead(ByteBuffer buffer,
            SSLEngineHandler engineHandler) throws IOException {             
        // Both secureRead and secureWrite hold the engine lock, so reads and writes never drive
        // the same SSL engine at once.
        synchronized (engineHandler.getEngineLock()) {
            boolean endOfStream = false;
            // track the total bytes read as well as the bytes read in the most recent read
            int totalBytesRead = 0;
            int bytesReadInTransaction = 0;
            
            log(Level.DEBUG, "[{}] Read - Starting secure read", engineHandler.getId());
            
            // app buffer is a buffer to hold the post-app data
            ByteBuffer appInBuffer = engineHandler.getAppDataIn();
            
            log(Level.TRACE, "[{}] Read - Attempting to read from secure connection", engineHandler.getId());
            // The loop repeats while nothing has been delivered yet but the last network read
            // returned bytes, because a read can fill the engine without producing any application
            // data yet.
            do {
                // check to see if the app buffer has data
                if (appInBuffer.position() > 0) {
                    log(Level.TRACE, "[{}] Read - reading {} bytes into buffer size {}", 
                            engineHandler.getId(), appInBuffer.position(), buffer.capacity());

                    log(Level.TRACE, "[{}] Read - (src)   position: {}, capacity: {}", 
                            engineHandler.getId(), appInBuffer.position(), appInBuffer.capacity());                        
                    log(Level.TRACE, "[{}] Read - (dest)  position: {}, capacity: {}", 
                            engineHandler.getId(), buffer.position(), buffer.capacity());                    

                    // grab these values for the read result
                    // read out the data
                    int bytesCopied = Math.min(appInBuffer.position(), buffer.remaining());
                    // Flip, put and compact move the decrypted bytes into the caller's buffer and
                    // keep any leftover in the app buffer for the next call. If the caller's
                    // buffer has less room than the pending data, only what fits is copied.
                    appInBuffer.flip();
                    int pendingLimit = appInBuffer.limit();
                    appInBuffer.limit(bytesCopied);
                    buffer.put(appInBuffer);
                    appInBuffer.limit(pendingLimit);
                    appInBuffer.compact();                    

                    // update the bytes transacted
                    totalBytesRead += bytesCopied;
                }
                
                try {
                    // read from the network channel
                    bytesReadInTransaction = engineHandler.read();
                }
                catch (ClosedChannelException cce) {
                    // we check here to see whether the session is marked closed or not
                    Object wasClosed = engineHandler.getSSLEngine().getSession().getValue(ConnectionUtils.SESSION_KEY_CLOSED);                            
                    // ChannelClosedException is thrown only when the SSL session carries
                    // SESSION_KEY_CLOSED set to true; any other closed channel rethrows the
                    // original exception.
                    if (wasClosed != null && ((Boolean)wasClosed) == true) {
                        // if the session is explicitly closed, we throw a special exception
                        // so that the caller can catch this exception and deal with it directly
                        throw new ChannelClosedException();
                    }
                    else {
                        throw cce;
                    }
                }
            } while (totalBytesRead == 0 && bytesReadInTransaction > 0);       
            
            log(Level.TRACE, "[{}] Read - Done attempting to read, totalBytesRead: {}, bytesRead: {}", 
                    engineHandler.getId(), totalBytesRead, bytesReadInTransaction);
            
            // check the output of the read
            if (bytesReadInTransaction < 0) {
                // if bytes read was negative (-1), then the connection has been terminated
                endOfStream = true;
                // A negative read marks end of stream, but any bytes already copied in this call
                // are still reported.
                return new ChannelReadResult(buffer, totalBytesRead, false, endOfStream);
            }
            else if (totalBytesRead == 0 && bytesReadInTransaction == 0) {
                // it's possible for no data to have been read without an
                // an EOS; this is valid for secure reads
                return new ChannelReadResult(buffer, 0, false, false);
            }
            else {
                // more data is considered available if the last read returned bytes
                return new ChannelReadResult(buffer, totalBytesRead, bytesReadInTransaction > 0, endOfStream);
            }
        }
    }
            
    /** 
     * Write to a secure (SSL) connection by reading it out from the engine and
     * then writing it to the socket
     * 
     * @param sc
     * @param engineHandler
     * @param packet
     * @param prevTracker
     * @return
     * @throws IOException 
     */
    public static ChannelWriteResult secureWrite(SocketChannel sc, 
            SSLEngineHandler engineHandler, ControlPacket packet, WriteTracker prevTracker) 
            throws IOException {        
        synchronized (engineHandler.getEngineLock()) { 
            // A null tracker starts a new packet. A non-null tracker resumes one whose bytes are
            // already in the app buffer, so the first pass must not copy them again.
            boolean newWrite = (prevTracker == null);                                
            int packetBytesLength = packet.getBytes().length;
            // check to see if this is continuing a previous message or starting a new one
            WriteTracker writeTracker = (newWrite) ? new WriteTracker(packetBytesLength) : prevTracker;

            log(Level.DEBUG,
                "Write - [{}] Writing packet of type {}, length {}", 
                engineHandler.getId(), packet.getType(), packetBytesLength);

            ByteBuffer appOut = engineHandler.getAppDataOut();
            int bytesToCopy = writeTracker.getNumOfBytes();
            // check to see we've actually written everything out
            while (writeTracker.getRemainingBytes() > 0) {
                // only copy bytes in if this is not resuming a previous write whose
                // bytes are already in the app buffer
                if (newWrite) {
                    // copy as many bytes as fit into the app buffer
                    bytesToCopy = (writeTracker.getRemainingBytes() > appOut.remaining()) ? 
                            appOut.remaining() : writeTracker.getRemainingBytes();

                    log(Level.DEBUG, 
                            "Write - writing {} of {} remaining bytes", 
                            bytesToCopy, writeTracker.getRemainingBytes());

                    log(Level.TRACE, "Write - (src bytes)   length: {}, offset: {}", 
                            packetBytesLength, writeTracker.getOffset());

                    log(Level.TRACE, "Write - (dest buffer)    pos: {}, remain: {}", 
                            appOut.position(), appOut.remaining());

                    // Example: 100 bytes remaining with 64 free in the app buffer copies 64 bytes
                    // now, and the other 36 bytes go on the next pass.
                    appOut.put(packet.getBytes(), writeTracker.getOffset(), bytesToCopy);                
                    writeTracker.setNumOfBytes(bytesToCopy);      
                }    

                // write into the net buffer from the application buffer
                int bytesConsumed = engineHandler.write();

                log(Level.DEBUG, "Write - {} bytes consumed", bytesConsumed);

                // check to see if there was an issue
                if (bytesConsumed == 0 || appOut.position() > 0) {
                    // possible packet encoding issue (treating this the same as if there was 
                    // extra data still and processing appropriately downstream)
                    logger.debug("Write - [{}] {} packet encoding issue (consumed bytes: {}, out position: {})", 
                            engineHandler.getId(), packet.getType(), bytesConsumed, appOut.position());
                    // If the engine consumed nothing or left app bytes behind, the tracker is
                    // returned unchanged so the same bytes can be retried without copying them
                    // again.
                    return ChannelWriteResult.incomplete(writeTracker);
                }
                // consume data from the secure engine handler
                else {
                    int bytesWritten = engineHandler.writeData();
                    // only print out bytes written if some were written
                    if (bytesWritten > 0) {
                        log(Level.DEBUG, "Write - {} bytes written out", bytesWritten);
                    }
                    // subsequent iterations copy new bytes into the app buffer
                    newWrite = true;
                    // update the write indices
                    writeTracker.updateOffset(bytesToCopy);
                    // The remaining count is recomputed from the total length and the offset
                    // rather than decremented, so it stays consistent with the offset.
                    writeTracker.setRemainingBytes(packetBytesLength - writeTracker.getOffset());                
                }

            }
        }
        
        // done with the write so return that the write was transacted to 
        // completion
        return ChannelWriteResult.complete();
    }
}
