package com.valsaria.chariot.server.filter;

import com.valsaria.chariot.server.ClientInfo;

public class IpAddressFilter extends MqttClientFilter {
	
	public IpAddressFilter(String match) {
		this.match = match;
	}
	
	@Override
	public boolean apply(ClientInfo info) {
		return info.getIpAddress().contains(match);
	}
}
