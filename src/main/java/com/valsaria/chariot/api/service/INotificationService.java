/*
 * Contract for a service that takes a notification message, the set of endpoint names it targets
 * and a sender, and lists the endpoint names it offers.
 */
package com.valsaria.chariot.api.service;

import com.valsaria.chariot.api.model.NotificationMessage;

import java.util.List;
import java.util.Set;

public interface INotificationService {

    public void handleNotification(NotificationMessage notificationMessage, Set<String> notificationEndpoints, String sender);

    public List<String> getNotificationEndpoints();

}
