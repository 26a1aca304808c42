package com.valsaria.chariot.mqtt.model;

import com.valsaria.chariot.mqtt.control.ControlPacket;
import com.valsaria.chariot.mqtt.control.Publish;

import java.io.Serializable;

/**
 * Message class containing Message data
 * Used for storing in-flight or queued messages
 * 
 *
 */
public class InternalMessage implements Serializable {
	
  private static final long serialVersionUID = 1L;
  
  private ControlPacket packet;
  private String topic;
  private int qos;
  private boolean retained;
  private InFlightType inFlightType; 
  private MessageState state;
  private long sentTimestamp = 0;
  private MessageContext context;
  
	/**
	 * Constructor for Incoming Publish message
	 * @param publish
	 * @param context
	 */
	public InternalMessage(Publish publish, MessageContext context){
		this.packet = publish;
		this.topic = publish.getTopicName();
		this.qos = publish.getFlags().getQos();
		this.retained = publish.getFlags().isRetain();
		// An incoming publish is tracked as OUTBOUND because it will be delivered onward to
		// subscribers; QoS 0 needs no acknowledgement and so is never in flight.
		this.inFlightType = qos > 0 ? InFlightType.OUTBOUND : InFlightType.NONE;
		this.context = context;
	}
	 
	/**
	 * Constructor for any outgoing message
	 * @param packet
	 * @param inFlightType
	 * @param context
	 */
	public InternalMessage(ControlPacket packet, InFlightType inFlightType, MessageContext context){
		this.packet = packet;
		this.inFlightType = inFlightType;
		// Only this constructor sets a state; the other two leave it null, so isSent and
		// isComplete return false for them.
		this.state = MessageState.UNSENT;
		this.context = context;
	}
	
	/**
	 * Constructor for a simple internal message holding only a topic
	 * @param topic
	 */
	public InternalMessage(String 	 topic) {
		this.topic = topic;
		this.packet = null;
		// A null inFlightType makes isInFlight return true, since only NONE counts as not in
		// flight.
		this.inFlightType = null;
		this.state = null;
		this.context = null;
	}

  /**
   * @return the packet
   */
  public ControlPacket getPacket() {
    return packet;
  }

	/**
	 * @return the topic
	 */
	public String getTopic() {
		return topic;
	}

	/**
	 * @return the qos
	 */
	public int getQos() {
		return qos;
	}
  
  /**
   * @return the retained
   */
  public boolean isRetained() {
    return retained;
  }

	/**
	 * @return whether the inFlightType is other than NONE
	 */
	public boolean isInFlight() {
		// Written as NONE.equals so a null inFlightType does not throw.
		return !InFlightType.NONE.equals(inFlightType);
	}
  
	/**
	 * @return the inFlightType
	 */
	public InFlightType getInFlightType() {
		return inFlightType;
	}
	/**
	 * @return the complete
	 */
	public boolean isComplete() {
		return MessageState.COMPLETE.equals(this.state);
	}
	
	public void markComplete() {
	  this.state = MessageState.COMPLETE;
	}

  public boolean isSent(){
    // A completed message also counts as sent, so callers that resend unsent messages skip it.
    return MessageState.SENT.equals(this.state) || isComplete();
  }
  
  /**
   * @return the sentTimestamp
   */
  public long getSentTimestamp() {
    return sentTimestamp;
  }

  /**
   * The timestamp is kept so a caller can decide when a sent but unacknowledged message is due for
   * resend.
   */
  public void markSent(long currTimestamp){
    this.sentTimestamp = currTimestamp;
    this.state = MessageState.SENT;
  }
  
  /**
   * Replacing the packet resets the state to UNSENT so the new packet is sent again even if the
   * old one was already sent or complete.
   */
  public void refreshPacket(ControlPacket packet) {
    this.packet = packet;
    this.state = MessageState.UNSENT;
  }
	
	public String debugInfo() {
		StringBuilder sb = new StringBuilder();
		// Throws if packet is null, as it is for a message built from a topic alone.
		sb.append("[packet=").append(packet.getType());
		sb.append(", context=").append(context);
		if (topic != null) {
			sb.append(", topic=").append(topic);
		}
		if (state != null) {
			sb.append(", state=").append(state);
		}
		sb.append("]");
		return sb.toString();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("InternalMessage [packet=");
		sb.append(packet);
		sb.append(", topic=");
		sb.append(topic);
		sb.append(", qos=");
		sb.append(qos);
		sb.append(", retained=");
		sb.append(retained);
		sb.append(", inFlightType=");
		sb.append(inFlightType);
		sb.append(", state=");
		sb.append(state);
		sb.append("]");
		return sb.toString();
	}

	public MessageContext getContext() {
		return context;
	}
	
	public void setContext(MessageContext context) {
		this.context = context;
	}

}
