package com.valsaria.chariot.server.util;

import com.valsaria.chariot.mqtt.control.ControlPacket;
import com.valsaria.chariot.server.core.ChannelAccessor;
import com.valsaria.chariot.server.core.OutboundQueueOverflowException;
import com.valsaria.chariot.server.core.io.WriteToken;
import com.valsaria.chariot.server.service.IClientSession;

import java.io.IOException;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This utility class wraps chariot's {@link com.valsaria.chariot.server.core.ChannelAccessor}
 * for writing out packets and closing channels. This class provides wrappers around the
 * {@link #writeControlPacket(ControlPacket, IClientSession, boolean) } call to ensure the
 * following:
 * - writes to the channel are synchronized against that client's write lock
 * - log of underlying channel write
 */
public class ClientSessionUtils {
    static final Logger logger = LoggerFactory.getLogger(ClientSessionUtils.class);
    
    /**
     * Write a control packet to the channel that is provided by the ClientSession.
     * @param packet
     * @param session
     * @param closeOnFinish
     * @throws OutboundQueueOverflowException 
     */
    public static WriteToken writeControlPacket(ControlPacket packet,
            IClientSession session, boolean closeOnFinish) throws OutboundQueueOverflowException {
        WriteToken result = null;
        // use a sync block to only allow 1 thread at a time to send a 
        // message to this client
        synchronized (session.getWriteLock()) {
            logger.debug("Writing {} to client {}", packet.getType(), session.getClientId());
            // The accessor write runs inside the session's write lock, so two threads writing to
            // the same client cannot interleave their packets on the channel.
            result = writeControlPacket(packet, session.getChannelAccessor(), session.getSessionId(), closeOnFinish);
        }
        return result;
    }
    
    /**
     * Write a control packet to the channel accessor directly.
     * @param packet
     * @param accessor
     * @param sessionID
     * @param closeOnFinish
     * @throws OutboundQueueOverflowException 
     */
    public static WriteToken writeControlPacket(ControlPacket packet, 
            ChannelAccessor accessor, UUID sessionID, 
            boolean closeOnFinish) throws OutboundQueueOverflowException {                        
        logger.debug("Writing {} to client with session ID {}", packet.getType(), sessionID);
        // This overload takes no lock; callers that share the accessor with other writers must
        // hold the session's write lock themselves.
        return accessor.write(packet, closeOnFinish);        
    }
    
    /**
     * Kill a client session (using the session). The forced boolean dictates
     * whether the session closure is forced or not
     * @param session
     * @param forced 
     */
    public static void closeSession(IClientSession session, boolean forced) {
        try {
            // A null session is logged and ignored rather than raising, so callers can close
            // without checking first.
            if (session != null) {
                if (forced) {
                    logger.debug("Attempting to forcefully close session");
                    session.getChannelAccessor().forceClose();
                }
                else {
                    logger.debug("Attempting to close session");
                    session.getChannelAccessor().close();
                }
            }
            else {
                logger.warn("Cannot close null session");
            }
        } 
        catch (IOException e) {
            logger.error("Error encountered while closing session", e);
        }
    }
    
    /**
     * Kill a client session (using the accessor). The forced boolean dictates
     * whether the session closure is forced or not
     * @param accessor
     * @param forced 
     */
    public static void closeChannel(ChannelAccessor accessor, boolean forced) {
        // Unlike closeSession, a null accessor is not checked here and fails with a
        // NullPointerException.
        try {
            if (forced) {
                logger.debug("Attempting to forcefully close channel");
                accessor.forceClose();
            }
            else {
                logger.debug("Attempting to close channel");
                accessor.close();
            }
        }
        catch (IOException e) {
            logger.error("Error encountered while closing channel", e);
        }
    }
}
