/*
 * Checks the pure helpers behind the health snapshot using plain millisecond values. It covers the
 * 30-day history floor, where each type's read starts, the first fully covered day, the row cap,
 * the choice of source, and the merging of time intervals into minutes.
 */
package com.melnevio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class HealthSnapshotMathTest {
  private static final long HOUR = 3_600_000L;
  private static final long DAY = 24 * HOUR;

  @Test public void historyFloorIsThirtyDaysLessOneSecond() {
    // Now is exactly 30 days; subtracting 30 days gives zero, and adding one second gives 1000 ms.
    assertEquals(1_000L, HealthSnapshotMath.historyFloor(30 * DAY));
  }

  @Test public void lookbackCategoriesReachBack48HoursButNotPastTheFloor() {
    long now = 40 * DAY;
    long dayStart = 35 * DAY;
    // With now at day 40, the floor is day 10 plus one second, well below day 35 less 48 hours, so
    // sleep and heart rate reach back the full two days.
    assertEquals(dayStart - 48 * HOUR, HealthSnapshotMath.readStart("sleep", dayStart, now));
    assertEquals(dayStart - 48 * HOUR, HealthSnapshotMath.readStart("heart_rate", dayStart, now));
    assertEquals(dayStart, HealthSnapshotMath.readStart("weight", dayStart, now));
    assertEquals(dayStart, HealthSnapshotMath.readStart("resting_heart_rate", dayStart, now));
    // Steps from day 11 would reach back to day 9, which is below the floor, so the start is
    // clamped to the floor.
    assertEquals(HealthSnapshotMath.historyFloor(now), HealthSnapshotMath.readStart("steps", 11 * DAY, now));
  }

  @Test public void firstCompleteDayMovesPastAPartlyCoveredDay() {
    ZoneId utc = ZoneId.of("UTC");
    // Now is midday, so the floor 30 days back also falls near midday; that day is only partly
    // covered, and a window starting 39 days back moves to the next day, 29 days back.
    long now = LocalDate.of(2026, 3, 31).atStartOfDay(utc).toInstant().toEpochMilli() + 12 * HOUR;
    assertEquals(LocalDate.of(2026, 3, 2), HealthSnapshotMath.firstCompleteDay(LocalDate.of(2026, 2, 20), utc, now));
    // A start 21 days back is already fully covered and comes back unchanged.
    assertEquals(LocalDate.of(2026, 3, 10), HealthSnapshotMath.firstCompleteDay(LocalDate.of(2026, 3, 10), utc, now));
  }

  @Test public void observationCapIs1500() {
    HealthSnapshotMath.requireCapacity(1500);
    assertThrows(IllegalArgumentException.class, () -> HealthSnapshotMath.requireCapacity(1501));
  }

  @Test public void sourceChoicePrefersThePreferredIdThenTheSmallest() {
    // The preferred b is present, so it wins; z is absent, so the smallest id, a, is chosen; an
    // empty list gives null.
    assertEquals("b", HealthSnapshotMath.selectSource(Arrays.asList("c", "b", "a"), "b"));
    assertEquals("a", HealthSnapshotMath.selectSource(Arrays.asList("c", "a"), "z"));
    assertNull(HealthSnapshotMath.selectSource(Collections.emptyList(), null));
  }

  @Test public void unionClipsToTheDayAndMergesTouchingAndOverlappingIntervals() {
    long minute = 60_000L;
    // The interval from −30 to 30 minutes is clipped to the day, leaving 0 to 30.
    assertEquals(30.0, HealthSnapshotMath.unionMinutes(new long[][] {{-30 * minute, 30 * minute}}, 0, DAY), 0);
    // Touching intervals given out of order still merge into 20 minutes.
    assertEquals(20.0, HealthSnapshotMath.unionMinutes(new long[][] {{10 * minute, 20 * minute}, {0, 10 * minute}}, 0, DAY), 0);
    // The intervals 0–10 and 5–15 overlap into 15 minutes, and the separate 100–110 adds 10, for
    // 25.
    assertEquals(25.0, HealthSnapshotMath.unionMinutes(
        new long[][] {{0, 10 * minute}, {5 * minute, 15 * minute}, {100 * minute, 110 * minute}}, 0, DAY), 0);
  }
}
