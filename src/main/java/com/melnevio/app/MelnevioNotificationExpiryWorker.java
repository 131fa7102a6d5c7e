/*
 * Schedules and runs a delayed WorkManager job that, once a message notification's expiry time
 * arrives, asks MelnevioMessageNotifications to refresh that notification's actions for the stored
 * owner, epoch, chat and message. schedule packs those four strings into input data under
 * fixed keys, and doWork reads them back under the same keys.
 */
package com.melnevio.app;

import android.content.Context;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

public class MelnevioNotificationExpiryWorker extends Worker {
  public MelnevioNotificationExpiryWorker(Context context, WorkerParameters parameters) {
    super(context, parameters);
  }

  static void schedule(Context context, String owner, String epoch, String chatId, String messageId, long expiresAt) {
    // Delay is the time left until expiresAt in milliseconds: an expiresAt 5000 ms ahead gives a
    // 5000 ms initial delay, and an expiry already reached (0 or less) schedules nothing.
    long delay = expiresAt - System.currentTimeMillis();
    if (delay <= 0) return;
    try {
      // The epoch tag is the same one push-action jobs use, so cancelling work by that tag also
      // drops this pending expiry.
      OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(MelnevioNotificationExpiryWorker.class)
        .setInputData(new Data.Builder()
          .putString("owner", owner).putString("epoch", epoch)
          .putString("chat", chatId).putString("message", messageId).build())
        .setInitialDelay(delay, TimeUnit.MILLISECONDS)
        .addTag("melnevio-push-actions:" + epoch).build();
      // One pending expiry per chat; a newer schedule replaces the older one.
      WorkManager.getInstance(context).enqueueUniqueWork(
        "melnevio-notification-expiry:" + epoch + ":" + chatId,
        ExistingWorkPolicy.REPLACE,
        request
      );
    } catch (Exception ignored) {}
  }

  @Override
  public Result doWork() {
    try {
      Data input = getInputData();
      MelnevioMessageNotifications.refreshActions(
        getApplicationContext(), input.getString("owner"), input.getString("epoch"),
        input.getString("chat"), input.getString("message")
      );
      return Result.success();
    } catch (Exception ignored) {
      // Any exception, including one thrown by the refresh, ends the work as failed with no retry.
      return Result.failure();
    }
  }
}
