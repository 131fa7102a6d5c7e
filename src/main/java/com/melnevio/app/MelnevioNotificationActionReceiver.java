/*
 * Handles notification action broadcasts. Dismiss actions update the shown notification state,
 * while reply and read actions become queued push action jobs. Reply and read work runs under
 * MelnevioMessageNotifications.LOCK, and only while the intent's owner and epoch still match the
 * stored state, so actions from stale notifications are dropped. All exceptions are swallowed.
 */
package com.melnevio.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.RemoteInput;

public class MelnevioNotificationActionReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        if ("com.melnevio.app.PUSH_DISMISS".equals(action)) {
            try {
                MelnevioMessageNotifications.dismissPresentation(context, intent.getStringExtra("ownerId"),
                    intent.getStringExtra("epoch"), intent.getStringExtra("chatId"),
                    intent.getStringExtra("messageId"));
            } catch (Exception ignored) { }
            return;
        }
        // Unknown actions map to null and are ignored.
        String type = "com.melnevio.app.PUSH_REPLY".equals(action) ? "reply"
            : "com.melnevio.app.PUSH_READ".equals(action) ? "read" : null;
        if (type == null) return;
        try {
            synchronized (MelnevioMessageNotifications.LOCK) {
                if (!MelnevioMessageNotifications.owns(MelnevioMessageNotifications.state(context),
                    intent.getStringExtra("ownerId"), intent.getStringExtra("epoch"))) return;
                Bundle results = RemoteInput.getResultsFromIntent(intent);
                // Read actions carry no RemoteInput, so typed stays null; reply text comes from
                // the melnevio_reply key.
                CharSequence typed = results == null ? null : results.getCharSequence("melnevio_reply");
                String receipt = MelnevioPushActionJobs.create(context, intent.getStringExtra("ownerId"),
                    intent.getStringExtra("chatId"), intent.getStringExtra("messageId"),
                    intent.getStringExtra("actionToken"), type, typed == null ? null : typed.toString(),
                    intent.getStringExtra("readAt"),
                    "reply".equals(type) ? intent.getStringExtra("clientMessageId") : null);
                // Replies are recorded as queued for the chat before the job is enqueued, all
                // while the lock is held.
                if ("reply".equals(type)) MelnevioMessageNotifications.replyQueued(context,
                    intent.getStringExtra("ownerId"), intent.getStringExtra("epoch"),
                    intent.getStringExtra("chatId"), receipt);
                MelnevioPushActionJobs.enqueue(context, receipt);
            }
        } catch (Exception ignored) { }
    }
}
