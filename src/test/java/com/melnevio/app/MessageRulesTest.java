/*
 * Calls the static methods of MelnevioMessageNotifications directly, in a process started without
 * an activity, and checks the rules the notification jobs depend on. These rules cover owner and
 * epoch matching, push validation, ordinal merging, history merging, limits on body size and
 * message count, the 20-thread cap, and dismissals. It reuses chat, iso and NOW from
 * MessageNotificationsTest, so timestamps are minute offsets from one fixed instant.
 */
package com.melnevio.app;

import static com.melnevio.app.MessageNotificationsTest.NOW;
import static com.melnevio.app.MessageNotificationsTest.chat;
import static com.melnevio.app.MessageNotificationsTest.iso;
import static com.melnevio.app.MessageNotificationsTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;

import com.melnevio.app.host.AndroidHost;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that the message notification jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class MessageRulesTest {
  final Context context = RuntimeEnvironment.getApplication();

  JSONObject thread(String chatId) throws Exception {
    // The stored thread for a chat id, or null when there is none.
    return MelnevioMessageNotifications.state(context).getJSONObject("threads").optJSONObject(chatId);
  }

  boolean receive(Map<String, String> data) throws Exception {
    return MelnevioMessageNotifications.receive(context, data);
  }

  static Map<String, String> with(Map<String, String> data, String... pairs) {
    // Pairs alternate key then value; the same map is changed and returned.
    for (int index = 0; index < pairs.length; index += 2) data.put(pairs[index], pairs[index + 1]);
    return data;
  }

  @Before public void start() throws Exception {
    // Starts the app process without an activity, so only the static methods are exercised.
    AndroidHost.startProcess();
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    // Every test starts configured for u1 with notifications enabled.
    MelnevioMessageNotifications.configure(context, "u1", true);
  }

  @Test public void ownershipAndConfigure() throws Exception {
    JSONObject state = MelnevioMessageNotifications.state(context);
    String epoch = state.getString("epoch");
    assertTrue(MelnevioMessageNotifications.owns(state, "u1", null));
    // Ownership needs the configured owner; a null epoch accepts any epoch, and a given epoch must
    // equal the current one.
    assertTrue(MelnevioMessageNotifications.owns(state, "u1", epoch));
    assertFalse(MelnevioMessageNotifications.owns(state, "u1", "old-epoch"));
    assertFalse(MelnevioMessageNotifications.owns(state, "u2", null));
    assertFalse(MelnevioMessageNotifications.owns(state, null, null));
    receive(chat("c1", "m1", 1, 5));
    // Configuring the same owner again keeps the epoch and the existing threads.
    MelnevioMessageNotifications.configure(context, "u1", true);
    assertEquals(epoch, MelnevioMessageNotifications.state(context).getString("epoch"));
    assertNotNull(thread("c1"));
    // An owner id containing a slash is rejected with an exception.
    assertThrows(IllegalArgumentException.class, () -> MelnevioMessageNotifications.configure(context, "u/1", true));
    // Disabling replaces the epoch and ends ownership, so later pushes are refused.
    MelnevioMessageNotifications.configure(context, "u1", false);
    state = MelnevioMessageNotifications.state(context);
    assertNotEquals(epoch, state.getString("epoch"));
    assertFalse(MelnevioMessageNotifications.owns(state, "u1", null));
    assertFalse(receive(chat("c1", "m2", 2, 1)));
  }

  @Test public void receiveRejectsWhatDoesNotFit() throws Exception {
    // Each fault overrides fields of a valid push: a wrong version, owner or url, a chat id with a
    // space even when the url encodes it, a message id with a slash, an ordinal of zero or a word,
    // month 13, and a timestamp without milliseconds.
    String[][] faults = {{"version", "2"}, {"ownerId", "u2"}, {"url", "/messages/c2"}, {"chatId", "c 1", "url", "/messages/c%201"},
        {"messageId", "m/1"}, {"ordinal", "0"}, {"ordinal", "uno"}, {"createdAt", "2026-13-01T00:00:00.000Z"},
        {"createdAt", "2026-12-01T00:00:00Z"}};
    for (String[] fault : faults) assertFalse(fault[0], receive(with(chat("c1", "m1", 1, 5), fault)));
    assertNull(thread("c1"));
    // A dismissal for a chat with no thread still records a read mark 4 minutes ago.
    MelnevioMessageNotifications.dismissChat(context, "u1", "c1", iso(NOW - 4 * 60_000));
    // m1, sent 5 minutes ago, lies before that mark and is refused; m2, sent 3 minutes ago, is
    // accepted.
    assertFalse(receive(chat("c1", "m1", 1, 5)));
    assertTrue(receive(chat("c1", "m2", 2, 3)));
  }

  @Test public void anEqualOrdinalMergesSilently() throws Exception {
    // receive returns true only when the ordinal rises above the thread's; an equal or lower
    // ordinal still merges the message but returns false and leaves messageId as it was.
    assertTrue(receive(chat("c1", "m1", 5, 5)));
    assertFalse(receive(chat("c1", "m2", 5, 4)));
    assertFalse(receive(chat("c1", "m3", 4, 3)));
    assertEquals("m1", thread("c1").getString("messageId"));
    assertEquals(3, thread("c1").getJSONArray("messages").length());
    assertTrue(receive(chat("c1", "m4", 6, 2)));
    assertEquals("m4", thread("c1").getString("messageId"));
  }

  @Test public void historyMergesSixEntriesUpToThePushOrdinalWithin12000Characters() throws Exception {
    JSONArray history = new JSONArray();
    for (int ordinal = 1; ordinal <= 8; ordinal++) {
      // h2 is given ordinal 9 and the others keep their own; each entry was sent (60 − n) minutes
      // ago, before the push.
      history.put(new JSONObject().put("id", "h" + ordinal).put("ordinal", ordinal == 2 ? 9 : ordinal)
          .put("body", "antes").put("createdAt", iso(NOW - (60 - ordinal) * 60_000L)));
    }
    receive(with(chat("c1", "m9", 8, 1), "history", history.toString()));
    JSONArray messages = thread("c1").getJSONArray("messages");
    // h2's ordinal of 9 is above the push's 8, so it is left out; six messages remain, starting
    // with h1 then h3 and ending with m9.
    assertEquals(6, messages.length());
    assertEquals("h1", messages.getJSONObject(0).getString("id"));
    assertEquals("h3", messages.getJSONObject(1).getString("id"));
    assertEquals("m9", messages.getJSONObject(5).getString("id"));
    // An h1 body of 12000 characters pushes the history past the limit, so the new thread keeps
    // only the pushed message.
    history.getJSONObject(0).put("body", "x".repeat(12_000));
    receive(with(chat("c2", "m9", 8, 1), "history", history.toString()));
    assertEquals(1, thread("c2").getJSONArray("messages").length());
  }

  @Test public void bodiesAreCutAt512Utf8BytesAndTheNewestSixKept() throws Exception {
    // € is three bytes in UTF-8, so the body is 511 + 6 = 517 bytes; cutting at 512 would split
    // the first €, so both go and 511 a's remain.
    receive(with(chat("c1", "m1", 1, 10), "body", "a".repeat(511) + "€€"));
    assertEquals("a".repeat(511), thread("c1").getJSONArray("messages").getJSONObject(0).getString("body"));
    // m2 to m7 bring the count to seven, and the oldest, m1, is dropped.
    for (int ordinal = 2; ordinal <= 7; ordinal++) receive(chat("c1", "m" + ordinal, ordinal, 10 - ordinal));
    JSONArray messages = thread("c1").getJSONArray("messages");
    assertEquals(6, messages.length());
    assertEquals("m2", messages.getJSONObject(0).getString("id"));
  }

  @Test public void theTwentyFirstThreadEvictsTheOldestWithItsShortcut() throws Exception {
    // Chats c0 to c20 make 21 threads; c0 was sent 30 minutes ago and is the oldest, so it is
    // evicted.
    for (int chat = 0; chat <= 20; chat++) receive(chat("c" + chat, "m1", 1, 30 - chat));
    // A chat sent 40 minutes ago is older than every kept thread, so it is not kept at all.
    receive(chat("older", "m1", 1, 40));
    assertEquals(20, MelnevioMessageNotifications.state(context).getJSONObject("threads").length());
    assertNull(thread("c0"));
    assertNull(shown("chat:c0"));
    assertNull(shown("chat:older"));
    assertNotNull(shown("chat:c1"));
    for (ShortcutInfoCompat shortcut : ShortcutManagerCompat.getDynamicShortcuts(context)) {
      assertFalse(shortcut.getId().matches("melnevio-chat:(c0|older)"));
    }
  }

  @Test public void dismissalsIgnoreOlderMarksAndOlderMessages() throws Exception {
    receive(chat("c1", "m1", 1, 10));
    receive(chat("c1", "m2", 2, 5));
    MelnevioMessageNotifications.dismissChat(context, "u1", "c1", iso(NOW - 7 * 60_000));
    // A mark earlier than the stored one is ignored; readThrough stays at 7 minutes ago.
    MelnevioMessageNotifications.dismissChat(context, "u1", "c1", iso(NOW - 20 * 60_000));
    assertEquals(iso(NOW - 7 * 60_000), thread("c1").getString("readThrough"));
    assertEquals(1, thread("c1").getJSONArray("messages").length());
    String epoch = MelnevioMessageNotifications.state(context).getString("epoch");
    // Naming m1, which is not the thread's latest message, leaves the notification showing.
    MelnevioMessageNotifications.dismissPresentation(context, "u1", epoch, "c1", "m1");
    assertNotNull(shown("chat:c1"));
    // Naming the latest message, m2, removes the notification and sets presented to false.
    MelnevioMessageNotifications.dismissPresentation(context, "u1", epoch, "c1", "m2");
    assertNull(shown("chat:c1"));
    assertFalse(thread("c1").getBoolean("presented"));
  }
}
