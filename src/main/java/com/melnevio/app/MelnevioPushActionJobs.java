/*
 * Persists notification actions (reply, read, received) as JSON job files in no-backup storage,
 * sends them to the server from WorkManager and settles each one as success or failure. create
 * writes a job under MelnevioMessageNotifications.LOCK, and enqueue schedules a network-constrained
 * worker keyed by the job id. process sends the stored token and input through a Transport and
 * applies the server's confirmation back to MelnevioMessageNotifications. Each step rechecks that the
 * job's owner and epoch still own the notification state, and jobs that no longer do are deleted.
 * Failed replies stay on disk as token-less drafts that failedReplies lists and discardFailedReply
 * removes, while retire and recover clear or reschedule jobs for an epoch.
 */
package com.melnevio.app;

import android.content.Context;
import android.util.AtomicFile;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

final class MelnevioPushActionJobs {
  /**
   * Result of one processing attempt, which the worker maps to WorkManager success, retry or
   * failure.
   */
  enum Outcome { SUCCESS, RETRY, FAILURE }
  /**
   * Lets recover hand job ids to a scheduler other than WorkManager's enqueue.
   */
  interface Scheduler { void enqueue(String jobId); }
  /**
   * Sends one action body with the given token; the worker passes post as this transport.
   */
  interface Transport { Response send(String authorization, JSONObject body) throws Exception; }
  static final class Response {
    final int status; final JSONObject body;
    Response(int status, JSONObject body) { this.status = status; this.body = body; }
  }

  /**
   * Creates the job directory on demand and throws when it can neither find nor create it, so
   * callers never list or write into a missing folder.
   */
  private static File directory(Context context) {
    File value = new File(context.getNoBackupFilesDir(), "melnevio-message-actions-v1");
    if (!value.exists() && !value.mkdirs()) throw new IllegalStateException("PUSH_ACTION_STORAGE_UNAVAILABLE");
    return value;
  }

  private static AtomicFile file(Context context, String id) {
    // Only 36-character ids made of hex digits and hyphens, the length of a UUID string, are
    // accepted, so an id can never contain a path separator or a dot.
    if (id == null || !id.matches("[a-fA-F0-9-]{36}")) throw new IllegalArgumentException("PUSH_ACTION_ID_INVALID");
    return new AtomicFile(new File(directory(context), id + ".json"));
  }

  static String create(
    Context context, String owner, String chatId, String messageId, String token, String type,
    String body, String createdAt, String existingClientMessageId
  ) throws Exception {
    // Validation, the existence check and the write all happen under the shared lock, so other
    // code holding that lock cannot interleave with them.
    synchronized (MelnevioMessageNotifications.LOCK) {
      JSONObject state = MelnevioMessageNotifications.state(context);
      // Rejects a caller that does not own the current state, an empty token or one over 4096
      // characters, a chat id outside the pattern (up to 300 letters, digits, underscores or
      // hyphens with an optional chat: prefix), a missing message id or one over 300 characters,
      // and any type other than reply, read or received.
      if (!MelnevioMessageNotifications.owns(state, owner, null) || token == null || token.isEmpty()
        || token.length() > 4096 || chatId == null || !chatId.matches("(?:chat:)?[A-Za-z0-9_-]{1,300}")
        || messageId == null || messageId.length() > 300
        || (!"reply".equals(type) && !"read".equals(type) && !"received".equals(type))
      ) throw new IllegalArgumentException("PUSH_ACTION_INVALID");
      // Reply bodies are judged after trimming, so a whitespace-only body or one over 2000
      // characters fails.
      if ("reply".equals(type) && (body == null || body.trim().isEmpty() || body.trim().length() > 2000)) {
        throw new IllegalArgumentException("PUSH_REPLY_INVALID");
      }
      // A caller-supplied id makes creation repeatable; without one, a new random UUID is used.
      String id = existingClientMessageId == null ? UUID.randomUUID().toString() : existingClientMessageId;
      AtomicFile target = file(context, id);
      JSONObject input = new JSONObject();
      input.put("type", type);
      // Only replies carry the client id and trimmed body in the server input; read and received
      // jobs send just their type.
      if ("reply".equals(type)) { input.put("clientMessageId", id); input.put("body", body.trim()); }
      JSONObject job = new JSONObject();
      // The job records the current epoch, so later steps can tell it apart from jobs created
      // before the state changed.
      job.put("owner", owner); job.put("epoch", state.optString("epoch"));
      job.put("chatId", chatId); job.put("messageId", messageId); job.put("token", token);
      // readAt stores the caller's createdAt string, while createdAt stores the local creation
      // time in milliseconds that the one-hour age limit uses.
      job.put("type", type); job.put("input", input); job.put("readAt", createdAt);
      job.put("createdAt", System.currentTimeMillis());
      // A repeated id is accepted only when it describes the same action.
      if (target.getBaseFile().exists()) {
        JSONObject previous = new JSONObject(new String(target.readFully(), StandardCharsets.UTF_8));
        // Comparing the serialized input means a repeated reply with the same id and trimmed body
        // returns the existing id without rewriting it, while a different body is a conflict.
        // Token and messageId are not compared. A failed draft is rewritten as a new pending job
        // with the new token, so that the retry is sent.
        if (!previous.optString("owner").equals(owner) || !previous.optString("epoch").equals(job.optString("epoch"))
          || !previous.getJSONObject("input").toString().equals(input.toString())
        ) throw new IllegalArgumentException("PUSH_ACTION_ID_CONFLICT");
        if (!previous.optBoolean("failed")) return id;
      }
      // The job becomes visible only after finishWrite, and failWrite drops the partial write
      // before the error propagates.
      FileOutputStream stream = target.startWrite();
      try { stream.write(job.toString().getBytes(StandardCharsets.UTF_8)); target.finishWrite(stream); }
      catch (Exception error) { target.failWrite(stream); throw error; }
      return id;
    }
  }

  /**
   * Schedules the worker for a job id once the network is connected. KEEP leaves any queued or
   * running work with that id untouched, so repeated calls do not duplicate sends. Failed attempts
   * back off exponentially from 30 seconds, and the epoch tag lets retire cancel the work.
   */
  static void enqueue(Context context, String id) {
    String epoch = MelnevioMessageNotifications.state(context).optString("epoch");
    OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(MelnevioPushActionWorker.class)
      .setInputData(new Data.Builder().putString("jobId", id).build())
      .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
      .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
      .addTag("melnevio-push-actions:" + epoch).build();
    WorkManager.getInstance(context).enqueueUniqueWork(
      "melnevio-push-action:" + id, ExistingWorkPolicy.KEEP, request
    );
  }

  /**
   * Cancels every worker tagged with the epoch, then deletes all job files, including AtomicFile
   * .bak and .new leftovers, without checking owner or epoch. It does not create the directory, so
   * a missing folder simply returns.
   */
  static void retire(Context context, String epoch) {
    try {
      WorkManager.getInstance(context).cancelAllWorkByTag("melnevio-push-actions:" + epoch);
    } catch (Exception ignored) {}
    File root = new File(context.getNoBackupFilesDir(), "melnevio-message-actions-v1");
    File[] files = root.listFiles();
    if (files == null) return;
    for (File item : files) {
      if (item.isFile() && item.getName().matches("[a-fA-F0-9-]{36}\\.json(?:\\.bak|\\.new)?")) item.delete();
    }
  }

  /**
   * Re-enqueues pending jobs for the owner and epoch, and only while that pair still owns the
   * state. Failed drafts and jobs of other owners or epochs are skipped, and an unreadable file is
   * ignored and left in place.
   */
  static void recover(Context context, String owner, String epoch, Scheduler scheduler) {
    synchronized (MelnevioMessageNotifications.LOCK) {
      if (!MelnevioMessageNotifications.owns(MelnevioMessageNotifications.state(context), owner, epoch)) return;
      File[] files = directory(context).listFiles(); if (files == null) return;
      for (File item : files) {
        if (!item.getName().matches("[a-fA-F0-9-]{36}\\.json")) continue;
        String id = item.getName().substring(0, 36);
        try {
          JSONObject job = read(context, id);
          if (!owner.equals(job.optString("owner")) || !epoch.equals(job.optString("epoch"))
            || job.optBoolean("failed")) continue;
          // Jobs older than an hour are given up instead of being retried.
          if (System.currentTimeMillis() - job.optLong("createdAt") >= 3_600_000L) fail(context, id, job);
          else scheduler.enqueue(id);
        } catch (Exception ignored) {}
      }
    }
  }

  /**
   * Schedules recovered jobs through WorkManager by way of enqueue.
   */
  static void recover(Context context, String owner, String epoch) {
    recover(context, owner, epoch, id -> enqueue(context, id));
  }

  /**
   * Rejects a stored job larger than 20000 bytes before parsing it, and checks the id through
   * file.
   */
  private static JSONObject read(Context context, String id) throws Exception {
    byte[] data = file(context, id).readFully();
    if (data.length > 20000) throw new IllegalArgumentException("PUSH_ACTION_STORAGE_INVALID");
    return new JSONObject(new String(data, StandardCharsets.UTF_8));
  }

  /**
   * Lists up to 20 failed reply drafts for one chat as objects with id, body and createdAt, in
   * directory listing order. An empty array is returned when the owner does not own the current
   * state.
   */
  static JSONArray failedReplies(Context context, String owner, String chatId) {
    synchronized (MelnevioMessageNotifications.LOCK) {
    JSONArray values = new JSONArray();
    JSONObject state = MelnevioMessageNotifications.state(context);
    if (!MelnevioMessageNotifications.owns(state, owner, null)) return values;
    File[] files = directory(context).listFiles(); if (files == null) return values;
    // createdAt is rendered in UTC with milliseconds and a Z suffix; for example, 1500 ms formats
    // with seconds 01 and milliseconds 500.
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    for (File item : files) {
      // Once 20 entries are collected, the loop keeps running but skips every remaining file.
      if (!item.getName().matches("[a-fA-F0-9-]{36}\\.json") || values.length() >= 20) continue;
      String id = item.getName().substring(0, 36);
      JSONObject job; String actualChat;
      try {
        job = read(context, id);
        if (!job.optBoolean("failed") || !"reply".equals(job.optString("type"))
          || !owner.equals(job.optString("owner"))
          || !state.optString("epoch").equals(job.optString("epoch"))
        ) continue;
        actualChat = job.optString("chatId");
      } catch (Exception malformed) { continue; }
      JSONObject value;
      try {
        // Drafts for other chats are skipped, and a draft whose input lacks a body is dropped
        // silently.
        if (!chatId.equals(actualChat)) continue;
        value = new JSONObject();
        value.put("id", id);
        value.put("body", job.getJSONObject("input").getString("body"));
      } catch (Exception malformed) { continue; }
      // A draft without a numeric createdAt is left out of the result instead of failing the whole
      // list.
      try { value.put("createdAt", format.format(new Date(job.getLong("createdAt"))));
        values.put(value);
      } catch (Exception ignored) {}
    }
    return values;
    }
  }

  /**
   * Deletes a draft only when it is failed and matches the owner, the current epoch and the chat.
   * Pending jobs and mismatches are left alone, and errors are swallowed.
   */
  static void discardFailedReply(Context context, String owner, String chatId, String id) {
    synchronized (MelnevioMessageNotifications.LOCK) {
    JSONObject state = MelnevioMessageNotifications.state(context);
    if (!MelnevioMessageNotifications.owns(state, owner, null)) return;
    try {
      JSONObject job = read(context, id);
      if (job.optBoolean("failed") && owner.equals(job.optString("owner"))
        && state.optString("epoch").equals(job.optString("epoch"))
        && chatId.equals(job.optString("chatId"))
      ) file(context, id).delete();
    } catch (Exception ignored) {}
    }
  }

  /**
   * Runs one send attempt. attempt is the zero-based run count, so attempts 0 to 4 may return
   * RETRY and attempt 5 settles the job. A missing file means the job was already settled or
   * retired.
   */
  static Outcome process(Context context, String id, int attempt, Transport transport) {
    try {
      if (!file(context, id).getBaseFile().exists()) return Outcome.FAILURE;
      JSONObject job = read(context, id);
      synchronized (MelnevioMessageNotifications.LOCK) {
        // A job whose owner or epoch no longer owns the state is deleted instead of sent.
        if (!MelnevioMessageNotifications.owns(MelnevioMessageNotifications.state(context), job.optString("owner"), job.optString("epoch"))) {
          file(context, id).delete(); return Outcome.FAILURE;
        }
      }
      if (job.optBoolean("failed")) return Outcome.FAILURE;
      // Age is checked before sending, so a job created 3600000 ms or more ago is failed without a
      // network call.
      if (System.currentTimeMillis() - job.optLong("createdAt") >= 3_600_000L) return fail(context, id, job);
      Response response = transport.send(job.getString("token"), job.getJSONObject("input"));
      // 429 and 5xx responses are retried while attempts remain. On attempt 5 they fall through to
      // the next check, which fails the job because they lie outside 200 to 299.
      if ((response.status == 429 || response.status >= 500) && attempt < 5) return Outcome.RETRY;
      // Any other non-2xx status, or a body whose success is not true, fails the job at once with
      // no retry.
      if (response.status < 200 || response.status >= 300 || !response.body.optBoolean("success")) return fail(context, id, job);
      JSONObject data = response.body.optJSONObject("data");
      String type = job.getString("type");
      // The server confirms each action type with its own flag.
      String expected = "reply".equals(type) ? "replied" : "read".equals(type) ? "read" : "received";
      // For example, a read job needs data.read to be true, and a reply confirmed with replied
      // false fails.
      if (data == null || !data.optBoolean(expected)) return fail(context, id, job);
      // Ownership is checked again after the network call because the state may have changed
      // during the send. If it has, the job file is still deleted but nothing is applied.
      synchronized (MelnevioMessageNotifications.LOCK) {
        if (MelnevioMessageNotifications.owns(
          MelnevioMessageNotifications.state(context), job.optString("owner"), job.optString("epoch")
        )) {
          if ("reply".equals(type)) {
            // A reply is applied only when the server returns a message id and a createdAt that
            // timestamp maps to a nonzero value.
            if (data.optString("messageId").isEmpty() || MelnevioMessageNotifications.timestamp(data.optString("createdAt")) == 0) {
              return fail(context, id, job);
            }
            MelnevioMessageNotifications.replySucceeded(
              context, job.getString("owner"), job.getString("epoch"), job.getString("chatId"),
              data.getString("messageId"), job.getJSONObject("input").getString("body"),
              data.getString("createdAt")
            );
          } else if ("read".equals(type)) {
            // A read is applied only with a usable lastReadAt; received jobs apply nothing locally
            // and are just deleted.
            if (MelnevioMessageNotifications.timestamp(data.optString("lastReadAt")) == 0) return fail(context, id, job);
            MelnevioMessageNotifications.dismissChat(context, job.getString("owner"), job.getString("chatId"), data.getString("lastReadAt"));
          }
        }
        file(context, id).delete();
      }
      return Outcome.SUCCESS;
    } catch (Exception ignored) {
      // Exceptions, including transport errors and missing JSON fields, retry until attempt 5.
      // After that the file is reread without the size limit and failed, and an unreadable file
      // just yields FAILURE.
      if (attempt < 5) return Outcome.RETRY;
      try {
        JSONObject job = new JSONObject(new String(file(context, id).readFully(), StandardCharsets.UTF_8));
        return fail(context, id, job);
      } catch (Exception alreadyCorrupt) {
        return Outcome.FAILURE;
      }
    }
  }

  /**
   * Settles a job as failed and always returns FAILURE; any error inside is swallowed.
   */
  private static Outcome fail(Context context, String id, JSONObject job) {
    synchronized (MelnevioMessageNotifications.LOCK) {
    try {
      // A job that is no longer owned is deleted outright, even a reply.
      if (!MelnevioMessageNotifications.owns(MelnevioMessageNotifications.state(context), job.optString("owner"), job.optString("epoch"))) {
        file(context, id).delete(); return Outcome.FAILURE;
      }
      if ("reply".equals(job.optString("type"))) {
        // Failed replies are kept as drafts without their token.
        job.put("failed", true); job.put("failedAt", System.currentTimeMillis());
        job.remove("token");
        AtomicFile target = file(context, id); FileOutputStream out = target.startWrite();
        try {
          out.write(job.toString().getBytes(StandardCharsets.UTF_8)); target.finishWrite(out);
        } catch (Exception error) { target.failWrite(out); throw error; }
        // Collects every failed draft in the directory, across all chats and owners, so that one
        // shared cap can be enforced.
        List<JSONObject> failures = new ArrayList<>();
        File[] files = directory(context).listFiles();
        if (files != null) for (File item : files) {
          if (!item.getName().matches("[a-fA-F0-9-]{36}\\.json")) continue;
          String itemId = item.getName().substring(0, 36);
          JSONObject current = read(context, itemId);
          if (current.optBoolean("failed")) { current.put("id", itemId); failures.add(current); }
        }
        // Keep only the 20 most recent failed replies.
        Collections.sort(failures, (a, b) -> Long.compare(a.optLong("failedAt"), b.optLong("failedAt")));
        // Drafts are sorted oldest first by failedAt, so with 23 of them indices 0 to 2 are
        // deleted and the 20 newest remain.
        for (int i = 0; i < failures.size() - 20; i++) file(context, failures.get(i).getString("id")).delete();
        // Reports the failure for the job's chat only after the draft is stored.
        MelnevioMessageNotifications.actionFailed(
          context, job.optString("owner"), job.optString("epoch"), job.optString("chatId")
        );
      } else file(context, id).delete();
    } catch (Exception ignored) {}
    }
    return Outcome.FAILURE;
  }

  static String actionEndpoint() {
    return "https://api.service.example/api/collaboration/push/message-actions";
  }

  /**
   * Performs the HTTPS POST for a job, sending the token as a bearer credential and the input as
   * the JSON body.
   */
  static Response post(String token, JSONObject body) throws Exception {
    URL url = new URL(actionEndpoint());
    // The endpoint must use https and one of two allowed hosts; otherwise nothing is sent.
    if (!"https".equals(url.getProtocol())
      || (!"api.service.example".equals(url.getHost())
      && !"api.service-es.example".equals(url.getHost()))) {
      throw new IllegalArgumentException("PUSH_ACTION_ORIGIN_INVALID");
    }
    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    try {
      // Redirects are not followed, so a 3xx comes back as its own status and fails the job in
      // process.
      connection.setInstanceFollowRedirects(false);
      connection.setConnectTimeout(10_000); connection.setReadTimeout(10_000);
      connection.setRequestMethod("POST");
      connection.setRequestProperty("Authorization", "Bearer " + token);
      connection.setRequestProperty("Content-Type", "application/json");
      connection.setDoOutput(true);
      byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
      // Fixed-length streaming sends the exact byte count without buffering the whole body.
      connection.setFixedLengthStreamingMode(bytes.length);
      try (OutputStream stream = connection.getOutputStream()) { stream.write(bytes); }
      int status = connection.getResponseCode();
      JSONObject value = new JSONObject();
      // Statuses of 400 and above are read from the error stream, and a null stream leaves an
      // empty JSON body.
      InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
      if (stream != null) {
        try (stream) {
          ByteArrayOutputStream output = new ByteArrayOutputStream(); byte[] buffer = new byte[1024]; int read;
          while ((read = stream.read(buffer)) != -1) {
            // Response bodies over 16384 bytes throw, which process turns into a retry.
            if (output.size() + read > 16_384) throw new IllegalArgumentException("PUSH_ACTION_RESPONSE_INVALID");
            output.write(buffer, 0, read);
          }
          value = new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
        }
      }
      return new Response(status, value);
    } finally { connection.disconnect(); }
  }
}
