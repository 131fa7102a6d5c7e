/*
 * Routes incoming push messages: anything without version 1 goes to the standard Capacitor
 * handling. Version 1 messages are handed to MelnevioMessageNotifications, and chat pushes for which
 * receive returns true also queue a received acknowledgement job.
 */
package com.melnevio.app;

import com.capacitorjs.plugins.pushnotifications.MessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class MelnevioMessagingService extends MessagingService {
    @Override public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        // A missing version field also takes the standard path.
        if (!"1".equals(data.get("version"))) {
            super.onMessageReceived(message);
            return;
        }
        try {
            boolean opened = MelnevioMessageNotifications.receive(this, data);
            if (opened && "chat".equals(data.get("pushType"))) {
                String receipt = MelnevioPushActionJobs.create(this, data.get("ownerId"), data.get("chatId"),
                    data.get("messageId"), data.get("actionToken"), "received", null, data.get("createdAt"), null);
                MelnevioPushActionJobs.enqueue(this, receipt);
            }
        } catch (Exception ignored) {
            // Failures are ignored; no fallback notification is shown.
        }
    }
}
