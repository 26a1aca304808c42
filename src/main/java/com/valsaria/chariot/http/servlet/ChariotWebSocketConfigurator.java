/*
 * Supplies the WebSocket container with a new ChariotWebSocketEndpoint for each connection, each
 * given a random UUID id and the handler, security service and alias passed to this configurator.
 * It also negotiates the subprotocol and the extensions by matching the client's requests against
 * what the server offers.
 */
package com.valsaria.chariot.http.servlet;

import com.valsaria.chariot.api.service.IChariotWebSocketHandler;
import com.valsaria.chariot.api.service.ISecurityService;

import jakarta.websocket.Extension;
import jakarta.websocket.server.ServerEndpointConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ChariotWebSocketConfigurator extends ServerEndpointConfig.Configurator
{
	private final IChariotWebSocketHandler webSocketHandler;
	private final ISecurityService securityService;
	private final String alias;
	
	public ChariotWebSocketConfigurator(IChariotWebSocketHandler webSocketHandler, ISecurityService securityService, String alias)
	{
		this.webSocketHandler = webSocketHandler;
		this.securityService = securityService;
		this.alias = alias;
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public <T> T getEndpointInstance(Class<T> endpointClass)
	{
		// endpointClass is ignored and the cast is unchecked, so every connection gets its own
		// endpoint with its own id and no endpoint state is shared.
		String id = UUID.randomUUID().toString();
		return (T) new ChariotWebSocketEndpoint(id, webSocketHandler, securityService, alias);
	}

	@Override
	public boolean checkOrigin(String originHeaderValue)
	{
		// Every origin is accepted
		return true;
	}

	@Override
	public String getNegotiatedSubprotocol(List<String> supported, List<String> requested)
	{
		// First requested subprotocol that is also supported wins
		if(requested == null || requested.isEmpty())
		{
			// The empty string tells the container that no subprotocol was agreed. The client's
			// order decides: requested [b, a] with supported [a, b] returns b.
			return "";
		}
		for(String request : requested)
		{
			if(supported.contains(request))
			{
				return request;
			}
		}
		return "";
	}
	
	@Override
	public List<Extension> getNegotiatedExtensions(List<Extension> installed, List<Extension> requested)
	{
		if(requested == null || requested.isEmpty())
		{
			return new ArrayList<>();
		}
		List<Extension> negotiated = new ArrayList<>();
		// Matches by name only, keeps the client's requested order, and returns the requested
		// instance with its parameters. The break stops one request being added twice when several
		// installed extensions share its name.
		for(Extension request : requested)
		{
			for(Extension install : installed)
			{
				if(install.getName().equals(request.getName()))
				{
					negotiated.add(request);
					break;
				}
			}
		}
		return negotiated;
	}
}
