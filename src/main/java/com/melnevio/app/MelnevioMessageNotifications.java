/*
 * Keeps a per-account JSON record of chat threads in a no-backup file and turns incoming push
 * payloads into Android notifications, conversation shortcuts and a group summary. Every entry
 * point holds LOCK while it reads the whole state with state(), changes it, writes it back with
 * save(), and then re-renders the affected chat notification and the summary, so the file and the
 * shown notifications change together. configure sets the owner and a fresh epoch. owns() then
 * gates every later call on that owner and, for action callbacks, on the epoch carried in the
 * notification's intents. receive validates a message and merges it into its thread, while
 * dismissChat, dismissPresentation and the reply callbacks change one thread's read position,
 * visibility or status.
 */
package com.melnevio.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.util.AtomicFile;

import androidx.core.app.NotificationCompat;
import androidx.core.app.Person;
import androidx.core.app.RemoteInput;
import androidx.core.content.ContextCompat;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MelnevioMessageNotifications {
  public static final int CHAT_NOTIFICATION_ID = 310;
  public static final int GENERAL_NOTIFICATION_ID = 311;

  private static final int SUMMARY_ID = 312;
  private static final int BRAND = Color.rgb(58, 125, 114);
  /**
   * Monitor for every read-modify-write of the state file. It is package-private, so other code in
   * this package can synchronize on the same object.
   */
  static final Object LOCK = new Object();

  /**
   * The file sits in the no-backup directory, so automatic backup leaves it out. AtomicFile writes
   * through a backup copy, so a crash during a write leaves the previous content readable.
   */
  private static AtomicFile file(Context context) {
    return new AtomicFile(new File(context.getNoBackupFilesDir(), "melnevio-message-notifications-v1.json"));
  }

  /**
   * Any failure returns an empty object, whether the file is missing, over the size cap or not
   * valid JSON. owns() treats an empty object as disabled, so every handler then does nothing.
   */
  static JSONObject state(Context context) {
    try {
      byte[] bytes = file(context).readFully();
      if (bytes.length > 262_144) throw new IllegalStateException("NATIVE_STATE_TOO_LARGE");
      return new JSONObject(new String(bytes, StandardCharsets.UTF_8));
    } catch (Exception ignored) {
      return new JSONObject();
    }
  }

  /**
   * finishWrite commits the full JSON in one step. On error, failWrite discards the partial write
   * and keeps the old file, and the rethrow makes the caller leave its synchronized block before
   * any notification is posted.
   */
  static void save(Context context, JSONObject value) throws Exception {
    AtomicFile target = file(context);
    FileOutputStream stream = target.startWrite();
    try {
      stream.write(value.toString().getBytes(StandardCharsets.UTF_8));
      target.finishWrite(stream);
    } catch (Exception error) {
      target.failWrite(stream);
      throw error;
    }
  }

  /**
   * A null epoch skips the epoch check; receive and dismissChat pass null. Action callbacks pass
   * the epoch taken from their intent. Because configure always creates a new epoch, intents from
   * before the last configure stop matching.
   */
  static boolean owns(JSONObject value, String owner, String epoch) {
    return value.optBoolean("enabled")
        && owner != null
        && owner.equals(value.optString("owner"))
        && (epoch == null || epoch.equals(value.optString("epoch")));
  }

  public static void configure(Context context, String owner, boolean enabled) throws Exception {
    synchronized (LOCK) {
      JSONObject existing = state(context);
      // Re-enabling the owner who is already enabled keeps the threads and the epoch, and only
      // asks MelnevioPushActionJobs to recover work for that epoch. Every other call falls through
      // and resets all state.
      if (enabled
          && owner != null
          && owner.equals(existing.optString("owner"))
          && existing.optBoolean("enabled")) {
        MelnevioPushActionJobs.recover(context, owner, existing.optString("epoch"));
        return;
      }
      // The format check runs after the same-owner shortcut. A null owner is allowed and ends up
      // disabled.
      if (owner != null && !owner.matches("[A-Za-z0-9_:.-]{1,300}")) {
        throw new IllegalArgumentException("NATIVE_OWNER_INVALID");
      }
      JSONObject replacement = new JSONObject();
      // When enabled is false the owner is stored as JSON null. An enabled call with a null owner
      // is also saved as disabled.
      replacement.put("owner", enabled ? owner : JSONObject.NULL);
      replacement.put("enabled", enabled && owner != null);
      // A new random epoch makes every action intent and scheduled job keyed to the old epoch fail
      // owns().
      replacement.put("epoch", UUID.randomUUID().toString());
      replacement.put("threads", new JSONObject());
      save(context, replacement);
      // The new state is saved first, then every notification this app posted is cancelled,
      // general notices included.
      manager(context).cancelAll();

      // Shortcut ids come from two places: the old thread keys and any pinned shortcuts with the
      // chat prefix. Pinned shortcuts cannot be removed, so they are neutralised below.
      JSONObject oldThreads = existing.optJSONObject("threads");
      Set<String> shortcutsToRemove = new HashSet<>();
      Iterator<String> iterator =
          oldThreads == null ? Collections.<String>emptyList().iterator() : oldThreads.keys();
      while (iterator.hasNext()) shortcutsToRemove.add("melnevio-chat:" + iterator.next());
      for (ShortcutInfoCompat shortcut :
          ShortcutManagerCompat.getShortcuts(context, ShortcutManagerCompat.FLAG_MATCH_PINNED)) {
        if (shortcut.getId().startsWith("melnevio-chat:")) shortcutsToRemove.add(shortcut.getId());
      }
      List<String> ids = new ArrayList<>(shortcutsToRemove);
      List<ShortcutInfoCompat> neutralShortcuts = new ArrayList<>();
      for (String shortcutId : ids) {
        // Each replacement has the generic label and icon, no person, and an intent that only
        // opens the main activity. Conversation details no longer show on a pinned shortcut.
        neutralShortcuts.add(new ShortcutInfoCompat.Builder(context, shortcutId)
            .setShortLabel("Melnevio")
            .setLongLabel("Melnevio")
            .setPersons(new Person[0])
            .setIcon(IconCompat.createWithResource(context, R.drawable.ic_stat_melnevio))
            .setIntent(new Intent(context, MainActivity.class).setAction(Intent.ACTION_MAIN))
            .build());
      }
      // The order matters. Content is replaced first, then the shortcuts are disabled so pinned
      // ones stay visible but cannot be used, and only then are the dynamic and long-lived entries
      // removed.
      ShortcutManagerCompat.updateShortcuts(context, neutralShortcuts);
      ShortcutManagerCompat.disableShortcuts(context, ids, "Inicia sesión en Melnevio");
      ShortcutManagerCompat.removeDynamicShortcuts(context, ids);
      ShortcutManagerCompat.removeLongLivedShortcuts(context, ids);
      // Work tied to the previous epoch is retired last. With no prior state, optString supplies
      // an empty epoch.
      MelnevioPushActionJobs.retire(context, existing.optString("epoch"));
    }
  }

  static NotificationManager manager(Context context) {
    return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
  }

  /**
   * Together with the fixed CHAT_NOTIFICATION_ID, this tag gives one notification slot per chat,
   * so each new render replaces the previous one for that chat.
   */
  public static String chatTag(String chatId) {
    return "chat:" + chatId;
  }

  /**
   * Creating a channel that already exists does not reset it, so receive can call this on every
   * push.
   */
  private static void channels(Context context) {
    NotificationChannel chat = new NotificationChannel("melnevio-chat", "Mensajes", NotificationManager.IMPORTANCE_HIGH);
    chat.setDescription("Mensajes de tus conversaciones");
    chat.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
    NotificationChannel update = new NotificationChannel("melnevio-updates", "Avisos de Melnevio", NotificationManager.IMPORTANCE_HIGH);
    update.setDescription("Matches y otros avisos de Melnevio");
    update.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
    manager(context).createNotificationChannel(chat);
    manager(context).createNotificationChannel(update);
  }

  /**
   * A missing key yields an empty string. Control characters are stripped except tab, line feed
   * and carriage return. The result is cut to limit UTF-16 units, stepping back one unit if the
   * cut would split a surrogate pair. Example: with limit 3 and value "ab" plus an emoji (units a,
   * b, high, low), charAt(2) is a high surrogate, so safe becomes 2 and "ab" is returned.
   */
  private static String text(Map<String, String> data, String key, int limit) {
    String value = data.get(key);
    if (value == null) return "";
    value = value.replaceAll("[\\x00-\\x08\\x0B\\x0C\\x0E-\\x1F\\x7F]", "");
    if (value.length() <= limit) return value;
    int safe = limit;
    if (Character.isHighSurrogate(value.charAt(safe - 1))) safe -= 1;
    return value.substring(0, safe);
  }

  /**
   * Only the fixed-width millisecond UTC form is accepted. Any other input returns 0, including
   * null, whose NullPointerException is caught, and callers treat 0 as invalid. Because the form
   * is fixed-width, valid strings sort by text in time order, and the class relies on this when it
   * compares createdAt and readThrough as strings.
   */
  static long timestamp(String value) {
    try {
      if (!value.matches("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}\\.\\d{3}Z")) return 0;
      SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
      // Non-lenient parsing rejects out-of-range fields, such as month 13, that the regex lets
      // through.
      format.setLenient(false);
      format.setTimeZone(TimeZone.getTimeZone("UTC"));
      return format.parse(value).getTime();
    } catch (Exception ignored) {
      return 0;
    }
  }

  /**
   * Returns true only when a general notice is posted or a chat push carries a higher ordinal than
   * the thread has seen. Rejected, stale and lower-ordinal payloads return false.
   */
  public static boolean receive(Context context, Map<String, String> data) throws Exception {
    synchronized (LOCK) {
    JSONObject state = state(context);
    String owner = data.get("ownerId");
    if (!"1".equals(data.get("version")) || !owns(state, owner, null)) return false;
    channels(context);

    if ("general".equals(data.get("pushType"))) {
      String id = text(data, "notificationId", 300);
      // A general notice must point exactly to "/notifications". Its tag is built from the notice
      // id, so a repeated id replaces the earlier notice instead of adding one.
      if (!id.matches("[A-Za-z0-9_:.-]{1,300}") || !"/notifications".equals(data.get("url"))) return false;
      String body = text(data, "body", 2000);
      Notification notification = base(context, "melnevio-updates", "Tienes una nueva notificación")
          .setContentTitle("Melnevio")
          .setContentText(body)
          .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
          .setContentIntent(tap(context, owner, "/notifications", id))
          .build();
      post(context, "notice:" + id, GENERAL_NOTIFICATION_ID, notification);
      return true;
    }

    String chatId = text(data, "chatId", 300);
    String messageId = text(data, "messageId", 300);
    // The url must equal the encoded path of this chatId, so a payload cannot open a different
    // chat than the one it updates.
    if (!"chat".equals(data.get("pushType"))
        || !chatId.matches("(?:chat:)?[A-Za-z0-9_-]{1,300}")
        || !messageId.matches("[A-Za-z0-9_:.-]{1,300}")
        || !("/messages/" + Uri.encode(chatId)).equals(data.get("url"))) return false;
    long ordinal;
    try {
      // A missing ordinal makes parseLong throw NumberFormatException, and the payload is
      // rejected.
      ordinal = Long.parseLong(data.get("ordinal"));
    } catch (Exception ignored) {
      return false;
    }
    String createdAt = text(data, "createdAt", 40);
    if (ordinal < 1 || timestamp(createdAt) == 0) return false;

    JSONObject threads = state.optJSONObject("threads");
    if (threads == null) threads = new JSONObject();
    JSONObject thread = threads.optJSONObject(chatId);
    if (thread == null) thread = new JSONObject();
    // Messages at or before the thread's read mark are dropped. Without a read mark, optString
    // gives an empty string, and any valid timestamp compares greater.
    if (createdAt.compareTo(thread.optString("readThrough")) <= 0) return false;
    // Only a higher ordinal replaces the thread header and the action token. An equal or lower
    // ordinal still merges its body into the history, but it renders silently and returns false.
    // Example: a stored ordinal of 5 and a push with ordinal 5 give newPush false.
    boolean newPush = ordinal > thread.optLong("ordinal");
    if (newPush) {
      thread.put("presented", true);
      thread.put("messageId", messageId);
      thread.put("ordinal", ordinal);
      thread.put("createdAt", createdAt);
      thread.put("senderId", text(data, "senderId", 300));
      thread.put("senderName", text(data, "senderName", 128).replaceAll("[\\r\\n\\t]", " "));
      thread.put("actionToken", text(data, "actionToken", 4096));
      // A fresh reply client id for each new push changes the reply intent's URI, so replies are
      // tied to the latest message.
      thread.put("replyClientId", UUID.randomUUID().toString());
      thread.put("actionExpiresAt", text(data, "actionExpiresAt", 40));
    }

    JSONArray old = thread.optJSONArray("messages");
    if (old == null) old = new JSONArray();
    List<JSONObject> visible = new ArrayList<>();
    for (int index = 0; index < old.length(); index++) visible.add(old.getJSONObject(index));
    String history = data.get("history");
    // History is considered only up to 12,000 characters, and only its first six entries. Each
    // entry needs an ordinal from 1 up to the current push's ordinal and a valid timestamp. A
    // parse error stops the loop, and entries merged before it are kept.
    if (history != null && history.length() <= 12_000) {
      try {
        JSONArray bundled = new JSONArray(history);
        for (int index = 0; index < Math.min(6, bundled.length()); index++) {
          JSONObject item = bundled.getJSONObject(index);
          if (item.optLong("ordinal") > 0
              && item.optLong("ordinal") <= ordinal
              && timestamp(item.optString("createdAt")) > 0) {
            merge(visible, item, thread.optString("readThrough"));
          }
        }
      } catch (Exception ignored) {
      }
    }
    // The pushed message is merged after the history. If the history already holds the same id,
    // merge skips this copy and the history copy stays.
    JSONObject current = new JSONObject();
    current.put("id", messageId);
    current.put("ordinal", ordinal);
    current.put("body", text(data, "body", 2000));
    current.put("createdAt", createdAt);
    merge(visible, current, thread.optString("readThrough"));
    // bounded sorts by createdAt and keeps the newest six, so the stored history never grows past
    // six entries.
    thread.put("messages", bounded(visible));
    threads.put(chatId, thread);
    state.put("threads", threads);
    // Trimming happens before save, so evicted threads never reach the file.
    trimThreads(context, threads);
    save(context, state);
    // Non-new pushes pass silent as true, and setOnlyAlertOnce then stops a second sound or
    // vibration for an update. A chat that trimming just evicted is not rendered.
    if (threads.has(chatId)) render(context, state, chatId, thread, !newPush);
    summary(context, state);
    // Expiry work is scheduled only for new pushes. An expiry that is missing or badly formed
    // passes 0.
    if (newPush) MelnevioNotificationExpiryWorker.schedule(
        context,
        owner,
        state.optString("epoch"),
        chatId,
        messageId,
        timestamp(thread.optString("actionExpiresAt")));
    return newPush;
    }
  }

  /**
   * Keeps at most 20 threads. Each pass evicts the thread whose later of createdAt and readThrough
   * sorts lowest, then cancels its notification and removes its shortcut. "~" sorts after every
   * digit, so any real timestamp, or an empty string, beats it. A thread with neither value is
   * therefore evicted first. Example: 21 threads cause one eviction.
   */
  private static void trimThreads(Context context, JSONObject threads) throws Exception {
    while (threads.length() > 20) {
      String oldest = null;
      String oldestActivity = "~";
      Iterator<String> keys = threads.keys();
      while (keys.hasNext()) {
        String key = keys.next();
        JSONObject item = threads.getJSONObject(key);
        String activity = item.optString("createdAt");
        if (item.optString("readThrough").compareTo(activity) > 0) {
          activity = item.optString("readThrough");
        }
        if (activity.compareTo(oldestActivity) < 0) {
          oldest = key;
          oldestActivity = activity;
        }
      }
      // If no thread beats the sentinel, the loop stops instead of spinning.
      if (oldest == null) break;
      threads.remove(oldest);
      manager(context).cancel(chatTag(oldest), CHAT_NOTIFICATION_ID);
      List<String> removed = Collections.singletonList("melnevio-chat:" + oldest);
      ShortcutManagerCompat.removeDynamicShortcuts(context, removed);
      ShortcutManagerCompat.removeLongLivedShortcuts(context, removed);
    }
  }

  /**
   * Skips an entry whose id is empty or longer than 300, whose createdAt is at or before
   * readThrough, or whose id is already present. The JSON round-trip stores a separate copy, so
   * later trimming never alters the caller's object. The body is cut to at most 512 UTF-8 bytes on
   * a code point boundary. Example: after 511 bytes, a three-byte character would make 514, so the
   * body ends at 511.
   */
  private static void merge(List<JSONObject> visible, JSONObject incoming, String readThrough) throws Exception {
    if (incoming.optString("id").isEmpty()
        || incoming.optString("id").length() > 300
        || incoming.optString("createdAt").compareTo(readThrough) <= 0) return;
    for (JSONObject existing : visible) {
      if (incoming.optString("id").equals(existing.optString("id"))) return;
    }
    JSONObject trimmed = new JSONObject(incoming.toString());
    String body = trimmed.optString("body");
    int end = 0;
    int size = 0;
    while (end < body.length()) {
      int codePoint = body.codePointAt(end);
      // Counts the UTF-8 length of one code point, from 1 to 4 bytes, so multi-byte characters are
      // never split.
      int next = new String(Character.toChars(codePoint)).getBytes(StandardCharsets.UTF_8).length;
      if (size + next > 512) break;
      size += next;
      end += Character.charCount(codePoint);
    }
    trimmed.put("body", body.substring(0, end));
    visible.add(trimmed);
  }

  /**
   * Sorts the list in place by createdAt text and returns the last six. Example: 8 entries keep
   * indices 2 to 7. Entries with an empty createdAt sort first and are dropped first.
   */
  private static JSONArray bounded(List<JSONObject> visible) {
    Collections.sort(visible, (first, second) ->
        first.optString("createdAt").compareTo(second.optString("createdAt")));
    return new JSONArray(visible.subList(Math.max(0, visible.size() - 6), visible.size()));
  }

  /**
   * Draws a 96-pixel circular avatar in the brand colour showing the upper-cased first code point
   * of the name. An empty name is replaced first, so codePointAt(0) always has a character. The
   * user id becomes the person key.
   */
  private static Person person(String userId, String name) {
    if (name.isEmpty()) name = "Colaborador";
    Bitmap bitmap = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setColor(BRAND);
    canvas.drawCircle(48, 48, 48, paint);
    paint.setColor(Color.WHITE);
    paint.setTextSize(40);
    paint.setTextAlign(Paint.Align.CENTER);
    String initial = new String(Character.toChars(name.codePointAt(0))).toUpperCase(Locale.ROOT);
    // ascent is negative, so subtracting the mean of ascent and descent centres the glyph
    // vertically on the circle.
    canvas.drawText(initial, 48, 48 - ((paint.ascent() + paint.descent()) / 2), paint);
    return new Person.Builder()
        .setKey(userId)
        .setName(name)
        .setIcon(IconCompat.createWithBitmap(bitmap))
        .setImportant(true)
        .build();
  }

  /**
   * On a secure lock screen only the public version, with its generic text, is shown. Private
   * content appears only after unlock. Auto-cancel removes the notification when it is tapped.
   */
  private static NotificationCompat.Builder base(Context context, String channel, String publicText) {
    Notification publicNotification = new NotificationCompat.Builder(context, channel)
        .setSmallIcon(R.drawable.ic_stat_melnevio)
        .setContentTitle("Melnevio")
        .setContentText(publicText)
        .build();
    return new NotificationCompat.Builder(context, channel)
        .setSmallIcon(R.drawable.ic_stat_melnevio)
        .setColor(BRAND)
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
        .setPublicVersion(publicNotification)
        .setAutoCancel(true);
  }

  /**
   * The data URI holds owner and message id. PendingIntent matching compares data, so every
   * message gets its own PendingIntent even though the request code is always 0, and one message's
   * extras are not overwritten by another's.
   */
  private static Intent tapIntent(Context context, String owner, String url, String messageId) {
    return new Intent(context, MainActivity.class)
        .setAction("com.melnevio.app.OPEN_NOTIFICATION")
        .setData(Uri.parse("melnevio://notification/" + Uri.encode(owner) + "/" + Uri.encode(messageId)))
        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
        .putExtra("google.message_id", messageId)
        .putExtra("ownerId", owner)
        .putExtra("url", url);
  }

  /**
   * FLAG_UPDATE_CURRENT refreshes the extras when the same URI is reused for a re-render of the
   * same message.
   */
  private static PendingIntent tap(Context context, String owner, String url, String messageId) {
    return PendingIntent.getActivity(context, 0,
        tapIntent(context, owner, url, messageId),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  private static PendingIntent action(
      Context context, JSONObject state, String chatId, JSONObject thread,
      String actionName) {
    // The URI holds the epoch, chat, message id and action name, plus the reply client id for
    // replies. Each combination therefore maps to a separate broadcast. After a reply is queued,
    // the rotated client id produces a new reply intent rather than reusing the old one.
    Intent intent = new Intent(context, MelnevioNotificationActionReceiver.class)
        .setAction("com.melnevio.app.PUSH_" + actionName.toUpperCase(Locale.ROOT))
        .setData(Uri.parse("melnevio://notification-action/"
            + Uri.encode(state.optString("epoch")) + "/"
            + Uri.encode(chatId) + "/"
            + Uri.encode(thread.optString("messageId")) + "/" + actionName
            + ("reply".equals(actionName)
            ? "/" + Uri.encode(thread.optString("replyClientId")) : "")))
        .putExtra("ownerId", state.optString("owner"))
        .putExtra("epoch", state.optString("epoch"))
        .putExtra("chatId", chatId)
        .putExtra("messageId", thread.optString("messageId"))
        .putExtra("readAt", thread.optString("createdAt"))
        .putExtra("clientMessageId", thread.optString("replyClientId"));
    if (!"dismiss".equals(actionName)) intent.putExtra("actionToken", thread.optString("actionToken"));
    // Only the reply intent must stay mutable so the system can attach the remote input.
    int flags = PendingIntent.FLAG_UPDATE_CURRENT;
    if ("reply".equals(actionName)) {
      // Below API 31 a PendingIntent without FLAG_IMMUTABLE is already mutable, so no flag is
      // added.
      if (Build.VERSION.SDK_INT >= 31) flags |= PendingIntent.FLAG_MUTABLE;
    } else {
      flags |= PendingIntent.FLAG_IMMUTABLE;
    }
    return PendingIntent.getBroadcast(context, 0, intent, flags);
  }

  /**
   * Cancels the chat notification when the thread was dismissed or has no messages. Otherwise it
   * rebuilds the full conversation from stored messages on every call, so any state change shows
   * up in full. A missing presented flag counts as shown.
   */
  private static void render(
      Context context, JSONObject state, String chatId, JSONObject thread, boolean silent)
      throws Exception {
    JSONArray messages = thread.optJSONArray("messages");
    if (!thread.optBoolean("presented", true) || messages == null || messages.length() == 0) {
      manager(context).cancel(chatTag(chatId), CHAT_NOTIFICATION_ID);
      return;
    }
    String owner = state.optString("owner");
    String senderName = thread.optString("senderName", "Colaborador");
    Person from = person(thread.optString("senderId"), senderName);
    NotificationCompat.MessagingStyle style =
        new NotificationCompat.MessagingStyle(person(owner, "Tú"))
            .setGroupConversation(false);
    for (int index = 0; index < messages.length(); index += 1) {
      JSONObject visible = messages.getJSONObject(index);
      // Own messages pass a null sender, which MessagingStyle attributes to the user person given
      // to its constructor.
      style.addMessage(
          visible.optString("body"),
          timestamp(visible.optString("createdAt")),
          visible.optBoolean("own") ? null : from);
    }
    String shortcutId = "melnevio-chat:" + chatId;
    // A long-lived dynamic shortcut with the sender as person lets the system treat the
    // notification as a conversation. Its id is the same one removed by configure and trimThreads.
    ShortcutManagerCompat.pushDynamicShortcut(context, new ShortcutInfoCompat.Builder(context, shortcutId)
        .setShortLabel(senderName.isEmpty() ? "Colaborador" : senderName)
        .setLongLived(true)
        .setPerson(from)
        .setIntent(tapIntent(context, owner, "/messages/" + Uri.encode(chatId), thread.optString("messageId")))
        .build());
    NotificationCompat.Builder builder = base(context, "melnevio-chat", "Tienes un nuevo mensaje")
        .setCategory(NotificationCompat.CATEGORY_MESSAGE)
        .setStyle(style)
        .setShortcutId(shortcutId)
        .setGroup("melnevio-messages:" + owner)
        .setOnlyAlertOnce(silent)
        .setWhen(timestamp(thread.optString("createdAt")))
        .setContentIntent(tap(context, owner, "/messages/" + Uri.encode(chatId), thread.optString("messageId")))
        .setDeleteIntent(action(context, state, chatId, thread, "dismiss"))
        .setSubText(thread.optString("status").isEmpty() ? null : thread.optString("status"));
    // Inline reply and mark-as-read are offered only while an action token exists and its expiry
    // is still ahead of the current clock. Otherwise the fallback Responder action just opens the
    // chat. Authentication is required, so the device must be unlocked before either action runs.
    if (!thread.optString("actionToken").isEmpty()
        && timestamp(thread.optString("actionExpiresAt")) > System.currentTimeMillis()) {
      builder.addAction(new NotificationCompat.Action.Builder(android.R.drawable.ic_menu_send, "Responder",
              action(context, state, chatId, thread, "reply"))
          .addRemoteInput(new RemoteInput.Builder("melnevio_reply").setLabel("Responder").build())
          .setAllowGeneratedReplies(true)
          .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_REPLY)
          .setAuthenticationRequired(true)
          .build());
      builder.addAction(new NotificationCompat.Action.Builder(android.R.drawable.checkbox_on_background, "Marcar como leído",
              action(context, state, chatId, thread, "read"))
          .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_MARK_AS_READ)
          .setAuthenticationRequired(true)
          .build());
    } else {
      builder.addAction(android.R.drawable.ic_menu_send, "Responder",
          tap(context, owner, "/messages/" + Uri.encode(chatId), thread.optString("messageId")));
    }
    Notification notification = builder.build();
    post(context, chatTag(chatId), CHAT_NOTIFICATION_ID, notification);
  }

  /**
   * On API 33 and later without the notification permission, the post is skipped without error.
   * Callers have already saved the state, so it stays current.
   */
  private static void post(Context context, String tag, int id, Notification notification) {
    if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(context,
        Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return;
    manager(context).notify(tag, id, notification);
  }

  /**
   * Counts threads that are still presented and have at least one incoming message, ignoring own
   * ones. A summary exists only for two or more such threads and is cancelled otherwise. Example:
   * thread A with 3 incoming messages and thread B with 1 incoming and 1 own message give 4
   * messages from 2 conversations.
   */
  private static void summary(Context context, JSONObject state) throws Exception {
    int threadCount = 0;
    int messageCount = 0;
    JSONObject threads = state.optJSONObject("threads");
    if (threads != null) {
      Iterator<String> keys = threads.keys();
      while (keys.hasNext()) {
        JSONObject thread = threads.getJSONObject(keys.next());
        JSONArray messages = thread.optJSONArray("messages");
        int count = 0;
        if (thread.optBoolean("presented", true) && messages != null) {
          for (int index = 0; index < messages.length(); index += 1) {
            if (!messages.getJSONObject(index).optBoolean("own")) count += 1;
          }
        }
        if (count > 0) {
          threadCount += 1;
          messageCount += count;
        }
      }
    }
    if (threadCount < 2) {
      manager(context).cancel("melnevio-message-summary", SUMMARY_ID);
      return;
    }
    Notification summary = base(context, "melnevio-chat", "Tienes nuevos mensajes")
        .setContentTitle("Melnevio")
        .setContentText(messageCount + " mensajes de " + threadCount + " conversaciones")
        .setGroup("melnevio-messages:" + state.optString("owner"))
        .setGroupSummary(true)
        .setOnlyAlertOnce(true)
        .setContentIntent(tap(context, state.optString("owner"), "/messages", "messages-summary"))
        .build();
    post(context, "melnevio-message-summary", SUMMARY_ID, summary);
  }

  /**
   * Moves a thread's read mark forward and drops messages at or before it. The thread entry is
   * created even for a chat with no stored messages, so later pushes dated at or before readAt are
   * rejected by receive. An earlier readAt is ignored, and an equal one re-renders. If no messages
   * remain, render cancels the notification.
   */
  public static void dismissChat(Context context, String owner, String chatId, String readAt) throws Exception {
    synchronized (LOCK) {
    JSONObject state = state(context);
    if (!owns(state, owner, null) || timestamp(readAt) == 0) return;
    if (chatId == null || !chatId.matches("(?:chat:)?[A-Za-z0-9_-]{1,300}")) return;
    JSONObject threads = state.optJSONObject("threads");
    if (threads == null) {
      threads = new JSONObject();
      state.put("threads", threads);
    }
    JSONObject thread = threads.optJSONObject(chatId);
    if (thread == null) {
      thread = new JSONObject();
      threads.put(chatId, thread);
    }
    if (readAt.compareTo(thread.optString("readThrough")) < 0) return;
    thread.put("readThrough", readAt);
    JSONArray old = thread.optJSONArray("messages");
    List<JSONObject> visible = new ArrayList<>();
    if (old != null) {
      for (int index = 0; index < old.length(); index += 1) {
        JSONObject message = old.getJSONObject(index);
        if (message.optString("createdAt").compareTo(readAt) > 0) visible.add(message);
      }
    }
    thread.put("messages", bounded(visible));
    trimThreads(context, threads);
    save(context, state);
    render(context, state, chatId, thread, true);
    summary(context, state);
    }
  }

  /**
   * Acts only if messageId still matches the thread's current message, so a dismiss for an older
   * message cannot hide a newer one. presented stays false until a new push sets it again.
   * Messages are kept, but render and summary skip the thread.
   */
  static void dismissPresentation(
      Context context, String owner, String epoch, String chatId, String messageId) throws Exception {
    synchronized (LOCK) {
      JSONObject state = state(context);
      if (!owns(state, owner, epoch)) return;
      JSONObject threads = state.optJSONObject("threads");
      JSONObject thread = threads == null ? null : threads.optJSONObject(chatId);
      if (thread == null || !thread.optString("messageId").equals(messageId)) return;
      thread.put("presented", false);
      save(context, state);
      manager(context).cancel(chatTag(chatId), CHAT_NOTIFICATION_ID);
      summary(context, state);
    }
  }

  /**
   * A matching client id is used once and then replaced, so the same reply intent cannot be queued
   * twice. The re-render shows the pending status and carries a new reply intent.
   */
  static void replyQueued(Context context, String owner, String epoch, String chatId, String clientId)
      throws Exception {
    synchronized (LOCK) {
      JSONObject state = state(context);
      if (!owns(state, owner, epoch)) return;
      JSONObject threads = state.optJSONObject("threads");
      JSONObject thread = threads == null ? null : threads.optJSONObject(chatId);
      if (thread == null || !thread.optString("replyClientId").equals(clientId)) return;
      thread.put("replyClientId", UUID.randomUUID().toString());
      thread.put("status", "Respuesta pendiente");
      save(context, state);
      render(context, state, chatId, thread, true);
    }
  }

  /**
   * The own message is added only when the thread already has visible messages, and merge still
   * drops it if createdAt is at or before the read mark. The client id rotates and the pending
   * status is cleared, even when nothing was added.
   */
  static void replySucceeded(
      Context context, String owner, String epoch, String chatId, String messageId,
      String body, String createdAt) throws Exception {
    synchronized (LOCK) {
      JSONObject state = state(context);
      if (!owns(state, owner, epoch)) return;
      JSONObject threads = state.optJSONObject("threads");
      JSONObject thread = threads == null ? null : threads.optJSONObject(chatId);
      if (thread == null) return;
      List<JSONObject> visible = new ArrayList<>();
      JSONArray old = thread.optJSONArray("messages");
      if (old != null) {
        for (int index = 0; index < old.length(); index += 1) visible.add(old.getJSONObject(index));
      }
      JSONObject submitted = new JSONObject();
      submitted.put("id", messageId);
      submitted.put("body", body);
      submitted.put("createdAt", createdAt);
      submitted.put("own", true);
      if (!visible.isEmpty()) merge(visible, submitted, thread.optString("readThrough"));
      thread.put("messages", bounded(visible));
      thread.put("replyClientId", UUID.randomUUID().toString());
      thread.remove("status");
      save(context, state);
      render(context, state, chatId, thread, true);
      summary(context, state);
    }
  }

  /**
   * The failure text becomes the notification's subtext on the silent re-render. A later
   * replySucceeded clears it.
   */
  static void actionFailed(Context context, String owner, String epoch, String chatId)
      throws Exception {
    synchronized (LOCK) {
      JSONObject state = state(context);
      if (!owns(state, owner, epoch)) return;
      JSONObject threads = state.optJSONObject("threads");
      JSONObject thread = threads == null ? null : threads.optJSONObject(chatId);
      if (thread == null) return;
      thread.put("status", "No se pudo enviar. Abre el chat para continuar");
      save(context, state);
      render(context, state, chatId, thread, true);
    }
  }

  /**
   * Re-renders silently only while messageId is still the thread's current message. render
   * compares expiry with the current clock, so a call after the token expires replaces the inline
   * actions with the plain open-chat action.
   */
  static void refreshActions(
      Context context, String owner, String epoch, String chatId, String messageId)
      throws Exception {
    synchronized (LOCK) {
      JSONObject state = state(context);
      if (!owns(state, owner, epoch)) return;
      JSONObject threads = state.optJSONObject("threads");
      JSONObject thread = threads == null ? null : threads.optJSONObject(chatId);
      if (thread == null || !thread.optString("messageId").equals(messageId)) return;
      render(context, state, chatId, thread, true);
    }
  }

}
