/*
 * Runs notification actions end to end. A chat push carrying an action token is delivered, the
 * test fires the shown notification's actions as the system would, and the resulting work reaches
 * MessageActionsApi over HTTPS. A reply fires the first action with text under the RemoteInput key
 * melnevio_reply, and mark as read fires the second action. Results are read from the
 * notification's sub text, the chat's messages, the stored state and the plugin's failed-reply
 * methods over the bridge. `start` opens the API on the https.proxyPort port, grants
 * POST_NOTIFICATIONS, launches the activity and configures owner u1, and `stop` closes the API
 * after each test.
 */
package com.melnevio.app;

import static com.melnevio.app.MessageNotificationsTest.PLUGIN;
import static com.melnevio.app.MessageNotificationsTest.chat;
import static com.melnevio.app.MessageNotificationsTest.deliver;
import static com.melnevio.app.MessageNotificationsTest.jobs;
import static com.melnevio.app.MessageNotificationsTest.messages;
import static com.melnevio.app.MessageNotificationsTest.shown;
import static com.melnevio.app.MessageRulesTest.with;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.melnevio.app.api.MessageActionsApi;
import com.melnevio.app.host.AndroidHost;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Jobs 15, 16, 17 and 19: notification actions through the receiver, WorkManager's worker and the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PushActionsTest {
  final Context context = RuntimeEnvironment.getApplication();
  MessageActionsApi api;
  MainActivity activity;

  /**
   * The reply status shows as the notification's sub text, which is null when no status is shown.
   */
  static CharSequence status(Notification notification) {
    return notification.extras.getCharSequence(Notification.EXTRA_SUB_TEXT);
  }

  /** Delivers a chat push with the token and types a reply into its notification's Responder action. */
  void reply(String token, String text) throws Exception {
    // The push carries the given token as its actionToken before delivery.
    deliver(with(chat("c1", "m1", 1, 5), "actionToken", token));
    Notification.Action action = shown("chat:c1").getNotification().actions[0];
    Bundle typed = new Bundle();
    typed.putCharSequence("melnevio_reply", text);
    Intent results = new Intent();
    // `addResultsToIntent` stores the typed text where the action's receiver reads it. Sending the
    // PendingIntent with that fill-in intent acts like the user pressing send, and idling the main
    // looper runs the broadcast.
    RemoteInput.addResultsToIntent(action.getRemoteInputs(), results, typed);
    action.actionIntent.send(context, 0, results);
    ShadowLooper.idleMainLooper();
  }

  /**
   * Lists the failed drafts of owner u1 in chat c1 from the answer's data.replies.
   */
  JSONArray failedReplies() throws Exception {
    return Web.call(activity, PLUGIN, "getFailedReplies", "{\"ownerId\":\"u1\",\"chatId\":\"c1\"}")
        .getJSONObject("data").getJSONArray("replies");
  }

  @Before public void start() throws Exception {
    // The app's HTTPS calls go through the proxy port, so the API must listen on that same port.
    api = new MessageActionsApi(Integer.getInteger("https.proxyPort"));
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    activity = (MainActivity) AndroidHost.launch(AndroidHost.launcherIntent()).get();
    Web.call(activity, PLUGIN, "configure", "{\"ownerId\":\"u1\",\"enabled\":true}");
  }

  @After public void stop() throws Exception {
    api.stop();
  }

  @Test public void aRepliedMessageIsPostedAndShownAsOwn() throws Exception {
    // The typed text has spaces around it, and the posted message shows it trimmed. The pending
    // status shows right after sending and clears once the message appears as the user's own, with
    // no person.
    reply(api.issue(), " Voy para allá ");
    assertEquals("Respuesta pendiente", status(shown("chat:c1").getNotification()).toString());
    Web.await(() -> messages("c1").size() == 2);
    assertEquals("Voy para allá", messages("c1").get(1).getText().toString());
    assertNull(messages("c1").get(1).getPerson());
    assertNull(status(shown("chat:c1").getNotification()));
  }

  @Test public void aRefusedReplyBecomesADraftThatCanBeDiscarded() throws Exception {
    // The API accepts only tokens from `issue`, so this reply gets 401 and becomes a failed draft.
    reply("token-the-api-never-issued", "Voy");
    Web.await(() -> status(shown("chat:c1").getNotification()).toString().startsWith("No se pudo"));
    assertEquals("No se pudo enviar. Abre el chat para continuar", status(shown("chat:c1").getNotification()).toString());
    JSONArray drafts = failedReplies();
    assertEquals("Voy", drafts.getJSONObject(0).getString("body"));
    // Discarding by the draft's id leaves no drafts for the chat.
    Web.call(activity, PLUGIN, "discardFailedReply",
        "{\"ownerId\":\"u1\",\"chatId\":\"c1\",\"id\":\"" + drafts.getJSONObject(0).getString("id") + "\"}");
    assertEquals(0, failedReplies().length());
  }

  @Test public void markAsReadDismissesTheChatAtTheApiReadTime() throws Exception {
    deliver(with(chat("c1", "m1", 1, 5), "actionToken", api.issue()));
    // The second action marks the chat as read. The dismissed chat's readThrough is later than the
    // test clock's NOW, because it comes from the API's lastReadAt.
    shown("chat:c1").getNotification().actions[1].actionIntent.send();
    ShadowLooper.idleMainLooper();
    Web.await(() -> shown("chat:c1") == null);
    String readThrough = MelnevioMessageNotifications.state(context).getJSONObject("threads").getJSONObject("c1").getString("readThrough");
    assertTrue(MelnevioMessageNotifications.timestamp(readThrough) > MessageNotificationsTest.NOW);
  }

  @Test public void configureWithTheSameOwnerRecoversPendingJobsAndFailsOldOnes() throws Exception {
    deliver(with(chat("c1", "m1", 1, 5), "actionToken", api.issue()));
    // Waits until no job file remains, so the final count covers only the two jobs made below.
    Web.await(() -> jobs().length == 0);
    // Uses the token stored for the thread, which the API accepts.
    String token = MelnevioMessageNotifications.state(context).getJSONObject("threads").getJSONObject("c1").getString("actionToken");
    String pending = MelnevioPushActionJobs.create(context, "u1", "c1", "m1", token, "reply", "Hola", null, null);
    String old = MelnevioPushActionJobs.create(context, "u1", "c1", "m1", token, "reply", "Tarde", null, null);
    PushActionRulesTest.ageByAnHour(old);
    // Configuring again with the same owner recovers the jobs. The hour-old one becomes a failed
    // draft, and the other is sent and shown as the second message, so its file goes and one file
    // is left.
    Web.call(activity, PLUGIN, "configure", "{\"ownerId\":\"u1\",\"enabled\":true}");
    assertEquals("Tarde", failedReplies().getJSONObject(0).getString("body"));
    Web.await(() -> messages("c1").size() == 2);
    assertEquals("Hola", messages("c1").get(1).getText().toString());
    assertEquals(1, jobs().length);
  }
}
