/*
 * Drives the message notification plugin through its real entry points: bridge calls on a launched
 * activity, and pushes handed to the messaging service. chat builds a valid chat push relative to
 * NOW. Helpers read back what the pushes produce: active notifications by tag, the messages in a
 * chat's MessagingStyle, and action job files stored under the no-backup directory. Each test
 * starts with the notification permission granted and owner u1 configured, so every push it
 * delivers matches that owner.
 */
package com.melnevio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.firebase.messaging.RemoteMessage;
import com.melnevio.app.host.AndroidHost;

import java.io.File;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Jobs 8 to 14 and 18, each through its real entry point. */
@RunWith(RobolectricTestRunner.class)
public class MessageNotificationsTest {
  static final String PLUGIN = "MelnevioMessageNotifications";
  /**
   * Millisecond precision with a literal Z in UTC, which is the form receive accepts;
   * MessageRulesTest shows that a form without milliseconds is refused.
   */
  static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
  /**
   * Captured once at class load, so the minute offsets in a test are all measured from the same
   * instant and compare exactly.
   */
  static final long NOW = System.currentTimeMillis();
  final Context context = RuntimeEnvironment.getApplication();
  MainActivity activity;

  static String iso(long ms) { return ISO.format(Instant.ofEpochMilli(ms)); }

  /** A version 1 chat push for owner u1, sent minutesAgo, with an action token valid for an hour. */
  static Map<String, String> chat(String chatId, String messageId, long ordinal, int minutesAgo) {
    // Map.of takes at most ten pairs, so the first ten go in here and the rest through putAll;
    // copying into a HashMap also lets tests overwrite fields.
    Map<String, String> data = new HashMap<>(Map.of("version", "1", "ownerId", "u1", "pushType", "chat",
        "chatId", chatId, "messageId", messageId, "url", "/messages/" + chatId, "ordinal", String.valueOf(ordinal),
        "createdAt", iso(NOW - minutesAgo * 60_000L), "senderId", "s1", "senderName", "Ana"));
    // Body and token are derived from messageId, so m1 gives "Hola m1" and token-m1; the token
    // expires an hour after NOW.
    data.putAll(Map.of("body", "Hola " + messageId, "actionToken", "token-" + messageId, "actionExpiresAt", iso(NOW + 3_600_000)));
    return data;
  }

  static void deliver(Map<String, String> data) {
    // Builds the messaging service through Robolectric and passes it a RemoteMessage carrying the
    // given data, through onMessageReceived.
    Robolectric.setupService(MelnevioMessagingService.class)
        .onMessageReceived(new RemoteMessage.Builder("100000000000@fcm.googleapis.com").setData(data).build());
  }

  static StatusBarNotification shown(String tag) {
    NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    // Returns the first active notification with a matching tag, or null if none is showing.
    for (StatusBarNotification item : manager.getActiveNotifications()) if (tag.equals(item.getTag())) return item;
    return null;
  }

  static List<NotificationCompat.MessagingStyle.Message> messages(String chatId) {
    // Reads the MessagingStyle messages of the notification tagged chat:<chatId>; this throws a
    // null pointer exception if that notification is not showing.
    return NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(shown("chat:" + chatId).getNotification()).getMessages();
  }

  static File[] jobs() {
    // Action jobs are files in this directory; listFiles gives null when the directory does not
    // exist, and that counts as no jobs.
    File[] files = new File(RuntimeEnvironment.getApplication().getNoBackupFilesDir(), "melnevio-message-actions-v1").listFiles();
    return files == null ? new File[0] : files;
  }

  JSONObject configure(String owner) throws Exception {
    return Web.call(activity, PLUGIN, "configure", "{\"ownerId\":\"" + owner + "\",\"enabled\":true}");
  }

  @Before public void start() throws Exception {
    // The notification permission is granted before launch and configure, so chat pushes can be
    // posted.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    activity = (MainActivity) AndroidHost.launch(AndroidHost.launcherIntent()).get();
    assertTrue(configure("u1").getBoolean("success"));
  }

  @Test public void capabilitiesGiveMessagingStyleVersion1() throws Exception {
    assertEquals(1, Web.call(activity, PLUGIN, "capabilities", "{}").getJSONObject("data").getInt("messagingStyleVersion"));
  }

  @Test public void configureForAnotherOwnerResetsStateNotificationsShortcutsAndJobs() throws Exception {
    ShortcutManager shortcuts = context.getSystemService(ShortcutManager.class);
    deliver(chat("c1", "m1", 1, 5));
    shortcuts.requestPinShortcut(new ShortcutInfo.Builder(context, "melnevio-chat:c1").setShortLabel("Ana")
        .setIntent(new Intent(Intent.ACTION_VIEW)).build(), null);
    // The old epoch is kept so the work tagged with it can be found after the owner changes.
    String epoch = MelnevioMessageNotifications.state(context).getString("epoch");
    assertEquals(1, jobs().length);
    // Switching to u2 gives a new epoch and clears threads, shown notifications, dynamic shortcuts
    // and job files.
    assertTrue(configure("u2").getBoolean("success"));
    JSONObject state = MelnevioMessageNotifications.state(context);
    assertEquals("u2", state.getString("owner"));
    assertNotEquals(epoch, state.getString("epoch"));
    assertEquals(0, state.getJSONObject("threads").length());
    assertEquals(0, context.getSystemService(NotificationManager.class).getActiveNotifications().length);
    assertTrue(shortcuts.getDynamicShortcuts().isEmpty());
    ShortcutInfo pinned = shortcuts.getPinnedShortcuts().get(0);
    // The pinned shortcut stays pinned, but its label is replaced by the app name.
    assertEquals("Melnevio", pinned.getShortLabel());
    assertEquals(0, jobs().length);
    // Every work item tagged with the old epoch must be cancelled.
    for (WorkInfo work : WorkManager.getInstance(context).getWorkInfosByTag("melnevio-push-actions:" + epoch).get()) {
      assertEquals(WorkInfo.State.CANCELLED, work.getState());
    }
    // An owner id with a space is refused, and the error message is the code
    // NATIVE_MESSAGING_UNAVAILABLE.
    assertEquals("NATIVE_MESSAGING_UNAVAILABLE", configure("u 2").getJSONObject("error").getString("message"));
  }

  @Test public void generalNoticeShowsOnTheUpdatesChannel() {
    // A general push is tagged notice:<notificationId> and posted on the updates channel with the
    // body as its text.
    deliver(Map.of("version", "1", "ownerId", "u1", "pushType", "general", "notificationId", "n1",
        "url", "/notifications", "body", "Tienes un match"));
    Notification notice = shown("notice:n1").getNotification();
    assertEquals("melnevio-updates", notice.getChannelId());
    assertEquals("Tienes un match", notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
  }

  @Test public void chatPushShowsAConversationWithShortcutSummaryExpiryAndReceipt() throws Exception {
    deliver(chat("c1", "m1", 1, 5));
    assertEquals("Hola m1", messages("c1").get(0).getText().toString());
    assertEquals("Ana", messages("c1").get(0).getPerson().getName().toString());
    assertEquals("melnevio-chat:c1", shown("chat:c1").getNotification().getShortcutId());
    assertEquals("melnevio-chat:c1", ShortcutManagerCompat.getDynamicShortcuts(context).get(0).getId());
    // With only one conversation there is no summary notification.
    assertNull(shown("melnevio-message-summary"));
    deliver(chat("c2", "m2", 1, 4));
    // A second conversation adds a summary that counts 2 messages from 2 conversations.
    assertEquals("2 mensajes de 2 conversaciones", shown("melnevio-message-summary").getNotification()
        .extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    String epoch = MelnevioMessageNotifications.state(context).getString("epoch");
    // Expiry work is unique per epoch and chat, and it is enqueued when the push arrives.
    assertEquals(WorkInfo.State.ENQUEUED, WorkManager.getInstance(context)
        .getWorkInfosForUniqueWork("melnevio-notification-expiry:" + epoch + ":c1").get().get(0).getState());
    // The job file is a received receipt whose token matches its message id, because chat derives
    // the token as token-<messageId>.
    JSONObject receipt = new JSONObject(new String(java.nio.file.Files.readAllBytes(jobs()[0].toPath())));
    assertEquals("received", receipt.getString("type"));
    assertEquals("token-" + receipt.getString("messageId"), receipt.getString("token"));
    // Each job file has unique work named after the file, without its .json extension.
    assertFalse(WorkManager.getInstance(context).getWorkInfosForUniqueWork(
        "melnevio-push-action:" + jobs()[0].getName().replace(".json", "")).get().isEmpty());
  }

  @Test public void otherPushReachesTheWebLayer() throws Exception {
    // Registered through the PushNotifications plugin and posted without waiting, so its answer
    // can be read once an event comes in.
    String listener = Web.post(activity, "PushNotifications", "addListener", "{\"eventName\":\"pushNotificationReceived\"}");
    // This push has no version or owner fields, and its data is passed on to the web layer under
    // data.data.
    deliver(Map.of("kind", "promo"));
    assertEquals("promo", Web.answer(activity, listener).getJSONObject("data").getJSONObject("data").getString("kind"));
  }

  @Test public void dismissChatDropsReadMessages() throws Exception {
    // The thread gets m1, sent 10 minutes ago, and m2, sent 5 minutes ago.
    deliver(chat("c1", "m1", 1, 10));
    deliver(chat("c1", "m2", 2, 5));
    String dismiss = "{\"ownerId\":\"u1\",\"chatId\":\"c1\",\"readAt\":\"%s\"}";
    // Reading through 7 minutes ago drops m1 only.
    Web.call(activity, PLUGIN, "dismissChat", String.format(dismiss, iso(NOW - 7 * 60_000)));
    assertEquals(1, messages("c1").size());
    assertEquals("Hola m2", messages("c1").get(0).getText().toString());
    // Reading through 5 minutes ago reaches m2's own time, so m2 counts as read too and the
    // notification is removed.
    Web.call(activity, PLUGIN, "dismissChat", String.format(dismiss, iso(NOW - 5 * 60_000)));
    assertNull(shown("chat:c1"));
  }

  @Test public void aSwipedAwayChatStaysHiddenUntilANewerPush() throws Exception {
    deliver(chat("c1", "m1", 1, 5));
    // Sends the delete intent the way a swipe would; idling the main looper lets the broadcast
    // run.
    shown("chat:c1").getNotification().deleteIntent.send();
    ShadowLooper.idleMainLooper();
    assertNull(shown("chat:c1"));
    // The same message delivered again keeps the chat hidden.
    deliver(chat("c1", "m1", 1, 5));
    assertNull(shown("chat:c1"));
    // A higher ordinal shows the chat again, with both m1 and m2.
    deliver(chat("c1", "m2", 2, 1));
    assertEquals(2, messages("c1").size());
  }

  @Test public void expiryWorkLeavesOnlyThePlainReplyAction() throws Exception {
    Map<String, String> push = chat("c1", "m1", 1, 5);
    // The action token expires 1.5 seconds after delivery, so the expiry work fires during the
    // test.
    push.put("actionExpiresAt", iso(System.currentTimeMillis() + 1500));
    deliver(push);
    Notification.Action[] actions = shown("chat:c1").getNotification().actions;
    assertEquals("Responder", actions[0].title);
    assertNotNull(actions[0].getRemoteInputs());
    assertEquals("Marcar como leído", actions[1].title);
    // Waits until the expiry work has rebuilt the notification with a single action.
    Web.await(() -> shown("chat:c1").getNotification().actions.length == 1);
    actions = shown("chat:c1").getNotification().actions;
    assertEquals("Responder", actions[0].title);
    // The remaining reply action no longer carries a remote input.
    assertNull(actions[0].getRemoteInputs());
  }
}
