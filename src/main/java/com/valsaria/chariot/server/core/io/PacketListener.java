/*
 * Decodes bytes read from a connection into whole control packets and queues each finished packet
 * as a ReadJob on the subclass's read-job queue. readPacket parses the fixed header (a type byte
 * plus a variable-length remaining length) and copies the body into a PendingPacket. When the
 * buffer runs out mid-header or mid-body, it stores the partial state under the connection's UUID
 * and calls the subclass's read for more bytes; a later call resumes from that stored state.
 * Storage, validation, the queues and the socket read itself are left to subclasses.
 */
package com.valsaria.chariot.server.core.io;

import ch.qos.logback.classic.Level;

import com.valsaria.chariot.mqtt.control.ControlPacketException;
import com.valsaria.chariot.mqtt.control.ControlPacketType;
import com.valsaria.chariot.mqtt.control.ControlPacketTypeFlags;
import com.valsaria.chariot.mqtt.control.FixedHeader;
import com.valsaria.chariot.mqtt.util.ControlPacketUtils;
import com.valsaria.chariot.server.core.ChannelContext;
import com.valsaria.chariot.server.core.ChannelReadResult;
import com.valsaria.chariot.server.core.QueueManager;
import com.valsaria.chariot.server.core.ServerSettings;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class PacketListener {
	static final Logger logger = LoggerFactory.getLogger(PacketListener.class);

	private final QueueManager<UUID, ReceivedPacket> receivedPacketManager;
	
	protected PacketListener(QueueManager<UUID, ReceivedPacket> receivedPacketManager) {
		this.receivedPacketManager = receivedPacketManager;
	}
	
	public QueueManager<UUID, ReceivedPacket> getReceivedPacketManager() {
		return receivedPacketManager;
	}

	/**
	 * Writes only when debug mode is enabled, and only for TRACE or DEBUG; any other level is
	 * dropped.
	 */
	protected void log(Level level, String format, Object... arguments) {
		if (ServerSettings.getInstance().isDebugModeEnabled()) {
			if (Level.TRACE.equals(level))
				logger.trace(format, arguments);
			else if (Level.DEBUG.equals(level))
				logger.debug(format, arguments);
		}
	}

	/**
	 * Same filtering as the other overload, but logs through the given logger.
	 */
	protected void log(Logger logger, Level level, String format, Object... arguments) {
		if (ServerSettings.getInstance().isDebugModeEnabled()) {
			if (Level.TRACE.equals(level))
				logger.trace(format, arguments);
			else if (Level.DEBUG.equals(level))
				logger.debug(format, arguments);
		}
	}

	/* ABSTRACT METHODS */

	public abstract ChannelContext createChannelContext(PacketContext context);

	public abstract ConcurrentLinkedQueue<ReadJob> getReadJobQueue();

	public abstract ConcurrentLinkedQueue<WriteJob> getWriteJobQueue();

	public abstract ChannelReadResult read(ByteBuffer buffer, PacketContext context) throws IOException;
	
	/* METHODS */

	public void offerPacket(PendingPacket packet, PacketContext context) {
		// Only queues the finished packet; handling happens wherever the read-job queue is
		// drained.
		getReadJobQueue().offer(new ReadJob(context, packet));
	}

	protected abstract PendingPacket getPendingPacket(UUID uuid);

	protected abstract PendingFixedHeader getPendingFixedHeader(UUID uuid);

	protected abstract void validatePacket(ControlPacketType type, int remainingLength) throws ControlPacketException;

	protected abstract void removePendingFixedHeader(UUID uuid);

	protected abstract void removePendingPacket(UUID uuid);

	protected abstract void storePendingPacket(UUID uuid, PendingPacket pending);

	protected abstract void storePendingFixedHeader(UUID uuid, PendingFixedHeader pending);

	/**
	 * Returns the types of the packets completed during this call, in arrival order. The list is
	 * empty when the bytes only extend a pending header or body. bytesRead is the count of unread
	 * bytes from the buffer's current position, so the buffer must already be flipped for reading.
	 */
	public Collection<ControlPacketType> readPacket(PacketContext context, ByteBuffer buffer, int bytesRead)
			throws ControlPacketException, IOException {
		int multiplier, remainingLength, currentReadCount;
		boolean unfinishedHeader;
		PendingPacket packet;
		PendingFixedHeader pending; // (pending fixed header)

		Collection<ControlPacketType> readPackets = new ArrayList<>(); // types
																			// of
																			// MQTT
																			// packets
																			// read
																			// so
																			// far

		UUID uuid = context.getAttachment().getId();
		packet = getPendingPacket(uuid);
		while (bytesRead > 0) {
			if (packet == null) {
				log(Level.TRACE, "No pending packet, getting fixed header");
				pending = getPendingFixedHeader(uuid);
				boolean wasPending = (pending != null) ? true : false;

				byte byte1;
				ControlPacketType type;
				ControlPacketTypeFlags flags;
				currentReadCount = 0;
				if (!wasPending) {
					log(Level.TRACE, "New fixed header (from {} read bytes)", bytesRead);
					// Side Effect: Advances Buffer Position by 1
					byte1 = buffer.get();
					currentReadCount++;
					log(Level.TRACE, "  Buffer - byte 1: {}", ControlPacketUtils.getHexString(new byte[] { byte1 }));

					// The packet type sits in the upper four bits of the first byte; for example
					// 0x30 gives 3.
					int x = (byte1 >>> 4) & 0x0f; // shift right 4 bits then
													// 0000 1111 bitmask (ie.
													// throw away)
					type = ControlPacketType.fromInt(x);
					flags = new ControlPacketTypeFlags(type, byte1);
				} else {
					log(Level.TRACE, "Continuing pending fixed header");
					type = pending.getType();
					flags = pending.getFlags();
				}

				// A resumed header continues with its saved multiplier, partial length and byte
				// count. A new one starts at multiplier 1 and length 0, with one byte counted.
				multiplier = wasPending ? pending.getMultiplier() : 1;
				remainingLength = wasPending ? pending.getRemainingLength() : 0;
				int count = wasPending ? pending.getByteCount() : 1;
				unfinishedHeader = false;
				byte nextByte;
				do {
					// The multiplier reaches 128^4 after four length bytes, so a fifth length byte
					// is rejected before it is read.
					if (multiplier > 128 * 128 * 128) {
						throw new ControlPacketException("Error calculating remaining length");
					}

					if (buffer.position() >= buffer.limit()) { // No more bytes
																// to read
						pending = new PendingFixedHeader(type, flags, remainingLength, count, multiplier);
						storePendingFixedHeader(uuid, pending); // Store
																			// pending
																			// fix
																			// header
						unfinishedHeader = true;
						break; // Nothing more to look at
					}
					// Get the next digit...
					// Side Effect: Will Increment buffer position
					nextByte = buffer.get();
					currentReadCount++;
					log(Level.TRACE, "         byte {}: {}", ++count,
							ControlPacketUtils.getHexString(new byte[] { nextByte }));

					// remainingLength += digit*multiplier
					remainingLength += Byte.toUnsignedInt((byte) (nextByte & 127)) * multiplier;

					// Shift along to the next, more significant digit
					// multiplier starts at 1, is then *128, which is 0x80 (bit
					// shift 7)
					multiplier *= 128;
					// continue while bit-7 was set
				} while ((nextByte & 128) != 0);

				// Runs even while the header is still unfinished, on the length decoded so far.
				validatePacket(type, remainingLength);

				if (unfinishedHeader) {
					log(Level.TRACE, "Pending fixed header is NOT complete");
					log(Level.TRACE, "Clearing Buffer");
					buffer.clear();
					// If this read returns zero or less, the outer loop ends and the stored header
					// is resumed on a later call.
					ChannelReadResult result = read(buffer, context);
					bytesRead = result.getBytesRead();
					buffer = result.getBuffer();
					buffer.flip();
					log(Level.TRACE, "Buffer: {} more bytes read", bytesRead);
					// Loop again
					continue;
				} else {
					removePendingFixedHeader(uuid);
				}

				FixedHeader fixedHeader = new FixedHeader(type, flags, remainingLength);
				log(Level.TRACE, "  Fixed Header: {}", fixedHeader);
				// currentReadCount counts only the header bytes taken from the current buffer, so
				// bytesRead becomes the bytes left in this buffer after the header.
				bytesRead -= currentReadCount;
				log(Level.TRACE, "  Buffer: {} bytes remaining", bytesRead);
				packet = new PendingPacket(fixedHeader);
			}

			int pendingBytes = packet.getPendingBytes();
			log(Level.TRACE, "variables - pendingBytes {}, bytes Read {}", pendingBytes, bytesRead);
			// Copies at most what the packet still lacks, so bytes belonging to a following packet
			// stay in the buffer.
			int bytesToAdd = pendingBytes > bytesRead ? bytesRead : pendingBytes;
			log(Level.TRACE, "Adding {} bytes from buffer to pending packet (remaining:{}, offset:{})", bytesToAdd,
					packet.getRemainingBytes().length, packet.getRemainingOffset());
			// Side Effect: Sets Buffer Position to (buffer.position +
			// bytesToAdd)
			buffer.get(packet.getRemainingBytes(), packet.getRemainingOffset(), bytesToAdd);

			// Packet is not complete
			if (pendingBytes > bytesRead) {
				log(Level.TRACE, "Pending packet is NOT complete");
				log(Level.TRACE, "Incrementing pending packet's offset by {} bytes", bytesRead);
				// bytesRead equals bytesToAdd here, because the packet needs more than the buffer
				// held.
				packet.incrementOffset(bytesRead);
				storePendingPacket(uuid, packet); // Store pending packet
				log(Level.TRACE, "Clearing Buffer");
				buffer.clear();
				ChannelReadResult result = read(buffer, context);
				bytesRead = result.getBytesRead();
				buffer = result.getBuffer();
				buffer.flip();
				log(Level.TRACE, "Buffer: {} more bytes read", bytesRead);
			} else { // Packet Is Complete
				ControlPacketType type = packet.getFixedHeader().getType();
				log(Level.TRACE, "Pending packet of type {} is complete", type);

				// The flag is set before the packet is queued, so it is already set by the time
				// the queued packet is handled.
				if (ControlPacketType.DISCONNECT.equals(type)) {
					context.getAttachment().setDisconnectPacketReceived(true);
				}
				offerPacket(packet, context);
				readPackets.add(type);

				removePendingPacket(uuid);
				packet = null;

				if (pendingBytes < bytesRead) {
					log(Level.TRACE, "There are still bytes to get for a new packet");
				}

				log(Level.TRACE, "Decrementing remaining bytes read {} by {}", bytesRead, pendingBytes);
				// Example: 10 bytes read, with a 2-byte header and remaining length 5, leave 8
				// bytes after the header and 3 here. The loop then parses those 3 as the start of
				// the next packet.
				bytesRead -= pendingBytes;
				log(Level.TRACE, "Buffer: {} remaining bytes read", bytesRead);
			}
		}

		return readPackets;
	}
}
