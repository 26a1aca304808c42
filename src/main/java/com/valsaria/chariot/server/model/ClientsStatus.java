/*
 * Holds an active-client count together with a list of ClientInfo entries; both are fixed by the
 * constructor, since the class offers getters but no setters, and the list is stored as passed.
 */
package com.valsaria.chariot.server.model;

import com.valsaria.chariot.server.ClientInfo;

import java.util.List;

/**
 * Domain object used to hold the server clients status.
 */
public class ClientsStatus {
    private Integer activeClients;

    private List<ClientInfo> clients;

    public ClientsStatus(Integer activeClients, List<ClientInfo> clients) {
        this.activeClients = activeClients;
        this.clients = clients;
    }

    public Integer getActiveClients() {
        return activeClients;
    }

    public List<ClientInfo> getClients() {
        return clients;
    }
}
