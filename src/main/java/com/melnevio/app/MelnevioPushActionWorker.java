/*
 * Runs one queued push action by job id through MelnevioPushActionJobs.process, passing the real HTTP
 * transport and the run attempt count, and maps SUCCESS, RETRY and FAILURE to the matching
 * WorkManager result.
 */
package com.melnevio.app;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class MelnevioPushActionWorker extends Worker {
  public MelnevioPushActionWorker(Context context, WorkerParameters parameters) {
    super(context, parameters);
  }

  @Override
  public Result doWork() {
    MelnevioPushActionJobs.Outcome outcome = MelnevioPushActionJobs.process(
      getApplicationContext(), getInputData().getString("jobId"), getRunAttemptCount(), MelnevioPushActionJobs::post
    );
    return outcome == MelnevioPushActionJobs.Outcome.SUCCESS
      ? Result.success()
      : outcome == MelnevioPushActionJobs.Outcome.RETRY
        ? Result.retry()
        : Result.failure();
  }
}
