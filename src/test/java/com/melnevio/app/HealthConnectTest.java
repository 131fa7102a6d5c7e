/*
 * Drives the Health Connect plugin through the web bridge of a freshly launched MainActivity.
 * Records are put into HealthConnectStore, and read permissions are granted on the Robolectric
 * application. call waits for the bridge's answer, while Web.post returns an id, so a test can
 * hold a call open and read it later with Web.answer. Snapshot rows are keyed by type, source app
 * and date, so assertions can pick out a single daily value per source.
 */
package com.melnevio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import androidx.health.connect.client.records.ExerciseSessionRecord;
import androidx.health.connect.client.records.HeartRateRecord;
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord;
import androidx.health.connect.client.records.SleepSessionRecord;
import androidx.health.connect.client.records.SleepSessionRecord.Stage;
import androidx.health.connect.client.records.StepsRecord;
import androidx.health.connect.client.records.WeightRecord;
import androidx.health.connect.client.records.metadata.Metadata;
import androidx.health.connect.client.units.Mass;

import com.melnevio.app.host.AndroidHost;
import com.melnevio.app.host.HealthConnectStore;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Jobs 5, 6 and 7 through the bridge, on records given to Health Connect's stand-in, and their rules. */
@RunWith(RobolectricTestRunner.class)
public class HealthConnectTest {
  static final String PLUGIN = "MelnevioHealthConnect";
  /**
   * Two days back in UTC, so both days of the window built by snapshot are complete days in the
   * past.
   */
  static final LocalDate DAY = LocalDate.now(ZoneOffset.UTC).minusDays(2);
  /**
   * Prefix of the Health Connect read permission names; grant appends the record name, for example
   * giving READ_STEPS.
   */
  static final String READ = "android.permission.health.READ_";
  ActivityController<? extends Activity> controller;
  MainActivity activity;

  /**
   * A UTC instant counted from DAY; for example, at(1, 6, 0) is 06:00 on the day after DAY.
   */
  static Instant at(int day, int hour, int minute) {
    return DAY.plusDays(day).atTime(hour, minute).toInstant(ZoneOffset.UTC);
  }

  /**
   * Grants each named read permission on the Robolectric application, so it must run before the
   * call that checks it.
   */
  static void grant(String... permissions) {
    for (String permission : permissions) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ + permission);
  }

  JSONObject call(String method, String options) throws Exception {
    return Web.call(activity, PLUGIN, method, options);
  }

  /**
   * The types text is spliced in raw, so callers pass a JSON array literal; the window covers DAY
   * and the day after, in UTC.
   */
  String snapshot(String types) {
    return "{\"from\":\"" + DAY + "\",\"to\":\"" + DAY.plusDays(1) + "\",\"timezone\":\"UTC\",\"types\":" + types + "}";
  }

  /** The snapshot's rows by type, source and date. */
  Map<String, JSONObject> rows(String types) throws Exception {
    JSONObject answer = call("readSnapshot", snapshot(types));
    JSONArray observations = answer.getJSONObject("data").getJSONArray("observations");
    Map<String, JSONObject> rows = new HashMap<>();
    for (int index = 0; index < observations.length(); index++) {
      JSONObject row = observations.getJSONObject(index);
      // Type, source app and date are joined with spaces; a second row with the same key replaces
      // the first, so size checks count distinct keys.
      rows.put(row.getString("type") + " " + row.getString("sourceApp") + " " + row.getString("date"), row);
    }
    return rows;
  }

  static Stage stage(int day, int hour, int minute, int minutes, int type) {
    // The end is the start plus the given minutes; the 60L keeps the product in long arithmetic.
    return new Stage(at(day, hour, minute), at(day, hour, minute).plusSeconds(minutes * 60L), type);
  }

  static SleepSessionRecord sleep(Instant start, Instant end, List<Stage> stages) {
    // A manually entered session with no zone offsets; an empty stage list gives a session without
    // stages.
    return new SleepSessionRecord(start, null, end, null, Metadata.manualEntry(), null, null, stages);
  }

  @Before public void start() throws Exception {
    // HealthConnectStore keeps its records and flags in static state, so it is reset before each
    // launch.
    HealthConnectStore.reset();
    controller = AndroidHost.launch(AndroidHost.launcherIntent());
    activity = (MainActivity) controller.get();
    // Answers the activity's launch-time permission request with false before each test body runs.
    AndroidHost.answerPermissionRequest(activity, false);
  }

  @Test public void statusGivesGrantedTypesInRecordsOrder() throws Exception {
    // Steps is granted before weight, yet the answer lists weight first, so grantedTypes follows
    // the plugin's record-type order and not the grant order.
    grant("STEPS", "WEIGHT");
    JSONObject status = call("getStatus", "{}").getJSONObject("data");
    assertEquals("available", status.getString("availability"));
    assertEquals("[\"weight\",\"steps\"]", status.getJSONArray("grantedTypes").toString());
  }

  @Test public void requestPermissionsLaunchesTheContractOnceAndResolvesWithTheStatus() throws Exception {
    // Posted without waiting, so this request stays open; sleep is listed twice.
    String request = Web.post(activity, PLUGIN, "requestPermissions", "{\"types\":[\"sleep\",\"steps\",\"sleep\"]}");
    // A second request while one is still open fails at once with an error message.
    assertEquals("Ya hay una solicitud de permisos abierta.",
        call("requestPermissions", "{\"types\":[\"weight\"]}").getJSONObject("error").getString("message"));
    // Granting answers the held request; the duplicate sleep is collapsed, and the types come back
    // as steps then sleep, again in record-type order.
    AndroidHost.answerPermissionRequest(activity, true);
    assertEquals("[\"steps\",\"sleep\"]", Web.answer(activity, request).getJSONObject("data").getJSONArray("grantedTypes").toString());
    // An unknown type, or no types field at all, makes the call fail.
    assertFalse(call("requestPermissions", "{\"types\":[\"steps\",\"mood\"]}").getBoolean("success"));
    assertFalse(call("requestPermissions", "{}").getBoolean("success"));
    // Once the store reports Health Connect as not installed, even a call with no types answers
    // with data saying unavailable, so availability is checked before the types.
    HealthConnectStore.installed = false;
    assertEquals("unavailable", call("requestPermissions", "{}").getJSONObject("data").getString("availability"));
  }

  @Test public void destroyRejectsAWaitingPermissionCall() throws Exception {
    String request = Web.post(activity, PLUGIN, "requestPermissions", "{\"types\":[\"steps\"]}");
    // Lets the bridge run the posted call, then idles the main looper so the permission request
    // reaches the activity.
    Web.settle(activity);
    ShadowLooper.idleMainLooper();
    assertEquals(READ + "STEPS", shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    // Destroying the activity while the request is unanswered rejects the held call with an error.
    controller.pause().stop().destroy();
    assertEquals("La app se cerró.", Web.answer(activity, request).getJSONObject("error").getString("message"));
  }

  @Test public void snapshotGivesRecordsDailyTotalsAveragesSleepAndExercise() throws Exception {
    grant("WEIGHT", "STEPS", "HEART_RATE", "SLEEP", "EXERCISE");
    HealthConnectStore.insert("com.scale", new WeightRecord(at(0, 8, 0), null, Mass.kilograms(70.5), Metadata.manualEntry()));
    // Rows are kept per source and per UTC day: com.phone has 1000 steps on DAY and 2000 on the
    // next day, and com.watch has 500 on DAY, giving three steps rows.
    HealthConnectStore.insert("com.phone", new StepsRecord(at(0, 9, 0), null, at(0, 10, 0), null, 1000, Metadata.manualEntry()),
        new StepsRecord(at(1, 9, 0), null, at(1, 10, 0), null, 2000, Metadata.manualEntry()));
    HealthConnectStore.insert("com.watch", new StepsRecord(at(0, 9, 0), null, at(0, 9, 30), null, 500, Metadata.manualEntry()),
        new HeartRateRecord(at(0, 12, 0), null, at(0, 12, 10), null, List.of(new HeartRateRecord.Sample(at(0, 12, 1), 60),
            new HeartRateRecord.Sample(at(0, 12, 2), 70), new HeartRateRecord.Sample(at(0, 12, 3), 80)), Metadata.manualEntry()),
        sleep(at(0, 22, 0), at(1, 6, 0), List.of(stage(0, 22, 0, 60, SleepSessionRecord.STAGE_TYPE_LIGHT),
            stage(0, 23, 0, 30, SleepSessionRecord.STAGE_TYPE_AWAKE), stage(0, 23, 30, 150, SleepSessionRecord.STAGE_TYPE_DEEP),
            stage(1, 2, 0, 240, SleepSessionRecord.STAGE_TYPE_REM))),
        new ExerciseSessionRecord(at(0, 23, 30), null, at(1, 0, 45), null, Metadata.manualEntry(),
            ExerciseSessionRecord.EXERCISE_TYPE_RUNNING, null, null, List.of(), List.of(), (androidx.health.connect.client.records.ExerciseRoute) null, null));
    Map<String, JSONObject> rows = rows("[\"weight\",\"steps\",\"heart_rate\",\"sleep\",\"exercise\"]");
    String day = DAY.toString();
    String next = DAY.plusDays(1).toString();
    JSONObject weight = rows.get("weight com.scale " + day);
    assertEquals(70.5, weight.getDouble("value"), 0);
    assertEquals("kg", weight.getString("unit"));
    assertEquals(1000, rows.get("steps com.phone " + day).getDouble("value"), 0);
    assertEquals(500, rows.get("steps com.watch " + day).getDouble("value"), 0);
    assertEquals(2000, rows.get("steps com.phone " + next).getDouble("value"), 0);
    // Nine rows in all: one weight, three steps, one heart rate, two sleep and two exercise.
    assertEquals(9, rows.size());
    JSONObject heart = rows.get("heart_rate com.watch " + day);
    // The value is the sample mean, (60 + 70 + 80) / 3 = 70; min, max and the sample count go in
    // metadata.
    assertEquals(70, heart.getDouble("value"), 0);
    // Dropping ".0" lets the comparison hold whether the numbers were written as integers or as
    // doubles.
    assertEquals("{\"min\":60,\"max\":80,\"samples\":3}", heart.getJSONObject("metadata").toString().replace(".0", ""));
    assertEquals(90, rows.get("sleep com.watch " + day).getDouble("value"), 0);
    assertEquals(360, rows.get("sleep com.watch " + next).getDouble("value"), 0);
    assertEquals(30, rows.get("exercise com.watch " + day).getDouble("value"), 0);
    assertEquals(45, rows.get("exercise com.watch " + next).getDouble("value"), 0);
  }

  @Test public void snapshotRejectsABadWindowAndDropsTypesNotGranted() throws Exception {
    grant("WEIGHT");
    LocalDate today = LocalDate.now(ZoneOffset.UTC);
    // Each window must fail: one ends before it starts, one starts 30 days back, and one ends
    // tomorrow.
    for (String[] window : new String[][] {{DAY.toString(), DAY.minusDays(1).toString()},
        {today.minusDays(30).toString(), today.toString()}, {today.toString(), today.plusDays(1).toString()}}) {
      assertFalse(call("readSnapshot", "{\"from\":\"" + window[0] + "\",\"to\":\"" + window[1] + "\",\"types\":[]}").getBoolean("success"));
    }
    // A steps record exists, but only weight was granted.
    HealthConnectStore.insert("com.phone", new StepsRecord(at(0, 9, 0), null, at(0, 10, 0), null, 1000, Metadata.manualEntry()));
    JSONObject snapshot = call("readSnapshot", snapshot("[\"weight\",\"steps\"]")).getJSONObject("data");
    // Only granted types are echoed back; the ungranted steps type is dropped quietly, and the
    // call does not fail.
    assertEquals("[\"weight\"]", snapshot.getJSONArray("grantedTypes").toString());
    // There are no weight records and steps were dropped, so no rows come back.
    assertEquals(0, snapshot.getJSONArray("observations").length());
  }

  @Test public void sleepCountsAsleepStagesOrWholeSessionsAndAveragesSkipNonFiniteValues() throws Exception {
    grant("SLEEP", "HEART_RATE_VARIABILITY");
    // The ring's session has no stages, so its whole span from 01:00 to 03:00 counts as 120
    // minutes.
    HealthConnectStore.insert("com.ring", sleep(at(0, 1, 0), at(0, 3, 0), List.of()),
        new HeartRateVariabilityRmssdRecord(at(0, 9, 0), null, 40, Metadata.manualEntry()),
        new HeartRateVariabilityRmssdRecord(at(0, 10, 0), null, Double.NaN, Metadata.manualEntry()));
    // The band's only stage is awake, so it has zero minutes asleep and produces no sleep row.
    HealthConnectStore.insert("com.band", sleep(at(0, 1, 0), at(0, 3, 0), List.of(stage(0, 1, 0, 120, SleepSessionRecord.STAGE_TYPE_AWAKE))));
    Map<String, JSONObject> rows = rows("[\"sleep\",\"hrv\"]");
    assertEquals(120, rows.get("sleep com.ring " + DAY).getDouble("value"), 0);
    // Two rows are left: the ring's sleep and the ring's HRV.
    assertEquals(2, rows.size());
    assertEquals(1, rows.get("hrv com.ring " + DAY).getJSONObject("metadata").getInt("samples"));
  }

  @Test public void oneReadRunsAtATimeAndPauseCancelsIt() throws Exception {
    grant("STEPS");
    String first = Web.post(activity, PLUGIN, "readSnapshot", snapshot("[\"steps\"]"));
    // Both reads are posted before the bridge runs, so the second arrives while the first is still
    // in progress.
    String second = Web.post(activity, PLUGIN, "readSnapshot", snapshot("[\"steps\"]"));
    Web.settle(activity);
    // The second read is refused with a busy error instead of being queued.
    assertEquals("Ya hay una sincronización en curso.", Web.answer(activity, second).getJSONObject("error").getString("message"));
    // Pausing the activity cancels the running read, so the first call ends in an error.
    controller.pause();
    assertTrue(Web.answer(activity, first).getJSONObject("error").getString("message").startsWith("No se pudo completar"));
  }
}
