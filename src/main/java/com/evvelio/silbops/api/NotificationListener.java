package com.evvelio.silbops.api;

import com.evvelio.silbops.model.Notification;

/**
 * Receives the notifications delivered to a subscriber.
 */
public interface NotificationListener {

    void receiveNotification(Notification notification);
}
