/*
 * Exposes a client connection's channel accessor and nothing else.
 */
package com.valsaria.chariot.server.client;

import com.valsaria.chariot.server.core.ChannelAccessor;

public interface IClientConnection {
	ChannelAccessor getChannelAccessor();


}
