/*
 * Exposes native messaging notifications to the web layer as the MelnevioMessageNotifications plugin.
 * It reports a capability version, forwards notification configuration and chat dismissal, and
 * lists or discards failed queued replies. Every method turns any exception into the single
 * rejection code NATIVE_MESSAGING_UNAVAILABLE, so the web side cannot tell causes apart.
 */
package com.melnevio.app;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "MelnevioMessageNotifications")
public class MelnevioMessageNotificationsPlugin extends Plugin {
    @PluginMethod public void capabilities(PluginCall call) {
        JSObject result = new JSObject();
        // Always resolves with version 1 and reads no native state.
        result.put("messagingStyleVersion", 1);
        call.resolve(result);
    }

    @PluginMethod public void configure(PluginCall call) {
        try {
            // A missing or null enabled flag counts as false.
            MelnevioMessageNotifications.configure(getContext(), call.getString("ownerId"), Boolean.TRUE.equals(call.getBoolean("enabled", false)));
            call.resolve();
        } catch (Exception ignored) {
            call.reject("NATIVE_MESSAGING_UNAVAILABLE");
        }
    }

    @PluginMethod public void dismissChat(PluginCall call) {
        try {
            MelnevioMessageNotifications.dismissChat(
                getContext(), call.getString("ownerId"), call.getString("chatId"),
                call.getString("readAt", ""));
            call.resolve();
        } catch (Exception ignored) {
            call.reject("NATIVE_MESSAGING_UNAVAILABLE");
        }
    }

    @PluginMethod public void getFailedReplies(PluginCall call) {
        try {
            JSObject result = new JSObject();
            // The failed replies are serialized to JSON text and then parsed back into a JSArray
            // for the response.
            result.put("replies", new JSArray(MelnevioPushActionJobs.failedReplies(
                getContext(), call.getString("ownerId"), call.getString("chatId")).toString()));
            call.resolve(result);
        } catch (Exception ignored) {
            call.reject("NATIVE_MESSAGING_UNAVAILABLE");
        }
    }

    @PluginMethod public void discardFailedReply(PluginCall call) {
        try {
            MelnevioPushActionJobs.discardFailedReply(
                getContext(), call.getString("ownerId"), call.getString("chatId"), call.getString("id"));
            call.resolve();
        } catch (Exception ignored) {
            call.reject("NATIVE_MESSAGING_UNAVAILABLE");
        }
    }
}
