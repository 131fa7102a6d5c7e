/*
 * Tests the notification action jobs directly: `create` checks each argument of an action and
 * returns a job id, and `process` runs one stored job through a Transport and returns an Outcome.
 * Each test makes jobs with `reply` or `create`, then hands `process` a Transport from
 * `answering`, which counts its calls in `sent` and returns a fixed status, so a test can check
 * both the outcome and whether anything went out. Stored jobs are JSON files in the directory that
 * `MessageNotificationsTest.jobs` lists. `start` restarts the process and configures notifications
 * for owner u1 before each test, so the u2 cases are refused.
 */
package com.melnevio.app;

import static com.melnevio.app.MessageNotificationsTest.jobs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.melnevio.app.MelnevioPushActionJobs.Outcome;
import com.melnevio.app.MelnevioPushActionJobs.Response;
import com.melnevio.app.host.AndroidHost;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that the notification action jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class PushActionRulesTest {
  final Context context = RuntimeEnvironment.getApplication();
  /**
   * Counts every call made by the Transports that `answering` builds; tests that expect a job to
   * fail unsent assert that it is still 0.
   */
  final AtomicInteger sent = new AtomicInteger();

  /**
   * Creates a reply for owner u1, chat c1 and message m1 with no given id, and returns the new
   * job's id.
   */
  String reply(String body) throws Exception {
    return MelnevioPushActionJobs.create(context, "u1", "c1", "m1", "token", "reply", body, null, null);
  }

  /**
   * Each call increments `sent` and answers with the given status, and `success` is true only for
   * 200, so `answering(503)` gives status 503 with success false.
   */
  MelnevioPushActionJobs.Transport answering(int status) {
    return (authorization, body) -> {
      sent.incrementAndGet();
      return new Response(status, new JSONObject().put("success", status == 200));
    };
  }

  /**
   * Reads id.json from the directory of the first listed job file, so at least one job file must
   * exist.
   */
  static JSONObject job(String id) throws Exception {
    return new JSONObject(new String(Files.readAllBytes(new File(jobs()[0].getParentFile(), id + ".json").toPath()), StandardCharsets.UTF_8));
  }

  /** Moves the stored job's creation an hour back. */
  static void ageByAnHour(String id) throws Exception {
    JSONObject job = job(id);
    // Takes 3,600,000 ms off createdAt and writes the job back in place, so the next `process`
    // sees it as created an hour earlier.
    Files.write(new File(jobs()[0].getParentFile(), id + ".json").toPath(),
        job.put("createdAt", job.getLong("createdAt") - 3_600_000L).toString().getBytes(StandardCharsets.UTF_8));
  }

  @Before public void start() throws Exception {
    AndroidHost.startProcess();
    MelnevioMessageNotifications.configure(context, "u1", true);
  }

  @Test public void createValidatesTheActionAndRefusesAConflictingId() throws Exception {
    // Each row changes one argument of a valid action: the foreign owner u2, an empty token, a
    // 4097-character token, a chat id with a slash, a 301-character message id, the unknown type
    // open, a blank body, and a 2001-character body.
    String[][] invalid = {{"u2", "c1", "m1", "token", "read", null}, {"u1", "c1", "m1", "", "read", null},
        {"u1", "c1", "m1", "t".repeat(4097), "read", null}, {"u1", "c/1", "m1", "token", "read", null},
        {"u1", "c1", "m".repeat(301), "token", "read", null}, {"u1", "c1", "m1", "token", "open", null},
        {"u1", "c1", "m1", "token", "reply", "  "}, {"u1", "c1", "m1", "token", "reply", "x".repeat(2001)}};
    for (String[] a : invalid) {
      assertThrows(IllegalArgumentException.class, () -> MelnevioPushActionJobs.create(context, a[0], a[1], a[2], a[3], a[4], a[5], null, null));
    }
    String id = reply("Hola");
    // Giving the existing id with the body " Hola ", which trims to the stored one, returns the
    // same id even though the message id and token differ.
    assertEquals(id, MelnevioPushActionJobs.create(context, "u1", "c1", "m2", "other", "reply", " Hola ", null, id));
    // The same id with a different body is refused instead.
    IllegalArgumentException conflict = assertThrows(IllegalArgumentException.class,
        () -> MelnevioPushActionJobs.create(context, "u1", "c1", "m1", "token", "reply", "Adiós", null, id));
    assertEquals("PUSH_ACTION_ID_CONFLICT", conflict.getMessage());
  }

  @Test public void throttledAndServerErrorsAreRetriedUntilAttempt5() throws Exception {
    String id = reply("Hola");
    for (int attempt = 0; attempt < 5; attempt++) {
      // Attempts 0 to 4 alternate 503 and 429, and each of them is retried.
      assertEquals(Outcome.RETRY, MelnevioPushActionJobs.process(context, id, attempt, answering(attempt % 2 == 0 ? 503 : 429)));
    }
    // At attempt 5 even a 500 fails; the job file stays, marked failed and stripped of its token.
    assertEquals(Outcome.FAILURE, MelnevioPushActionJobs.process(context, id, 5, answering(500)));
    assertTrue(job(id).getBoolean("failed"));
    assertFalse(job(id).has("token"));
    // Creating again with the same id and body revives the failed job, and attempt 0 retries it.
    assertEquals(id, MelnevioPushActionJobs.create(context, "u1", "c1", "m1", "token", "reply", "Hola", null, id));
    assertEquals(Outcome.RETRY, MelnevioPushActionJobs.process(context, id, 0, answering(503)));
    String read = MelnevioPushActionJobs.create(context, "u1", "c1", "m1", "token", "read", null, null, null);
    // A 400 fails the read at once; only one file remains afterwards, so the failed read is not
    // kept.
    assertEquals(Outcome.FAILURE, MelnevioPushActionJobs.process(context, read, 0, answering(400)));
    assertEquals(1, jobs().length);
  }

  @Test public void aJobAnHourOldFailsUnsent() throws Exception {
    String id = reply("Hola");
    ageByAnHour(id);
    // The transport would answer 200, but the hour-old job fails before any send.
    assertEquals(Outcome.FAILURE, MelnevioPushActionJobs.process(context, id, 0, answering(200)));
    assertEquals(0, sent.get());
    assertTrue(job(id).getBoolean("failed"));
  }

  @Test public void aJobThatNoLongerOwnsTheStateIsDeletedUnsent() throws Exception {
    String[] ids = {reply("Hola"), reply("Adiós")};
    JSONObject state = MelnevioMessageNotifications.state(context);
    String epoch = state.getString("epoch");
    // First the stored epoch no longer matches the jobs' epoch. Then the epoch is restored but the
    // owner becomes u2. Each job fails unsent, and its file is deleted rather than kept as a
    // draft.
    MelnevioMessageNotifications.save(context, state.put("epoch", "another-epoch"));
    assertEquals(Outcome.FAILURE, MelnevioPushActionJobs.process(context, ids[0], 0, answering(200)));
    MelnevioMessageNotifications.save(context, state.put("epoch", epoch).put("owner", "u2"));
    assertEquals(Outcome.FAILURE, MelnevioPushActionJobs.process(context, ids[1], 0, answering(200)));
    assertEquals(0, sent.get());
    assertEquals(0, jobs().length);
  }

  @Test public void onlyTheTwentyNewestFailedDraftsAreKept() throws Exception {
    String first = reply("0");
    MelnevioPushActionJobs.process(context, first, 0, answering(400));
    for (int draft = 1; draft <= 20; draft++) {
      // The 2 ms pause gives each job a distinct creation time, so the 20 newest of the 21 failed
      // drafts are well defined and the first one is the one dropped.
      Thread.sleep(2);
      MelnevioPushActionJobs.process(context, reply(String.valueOf(draft)), 0, answering(400));
    }
    assertEquals(20, jobs().length);
    assertFalse(new File(jobs()[0].getParentFile(), first + ".json").exists());
  }
}
