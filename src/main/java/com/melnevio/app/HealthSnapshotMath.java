/*
 * Pure time-window and selection helpers for health snapshot imports. They bound reads to a 30-day
 * history floor and extend some categories back 48 hours. They also cap observation counts, pick a
 * source deterministically and merge overlapping intervals into minutes.
 */
package com.melnevio.app;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class HealthSnapshotMath {
    private HealthSnapshotMath() {}

    public static boolean hasNextPage(String token) { return token != null && !token.isEmpty(); }
    /**
     * The floor is 30 days before measuredAtMs plus one second; for example, measuredAtMs
     * 2,592,000,000 gives 1,000.
     */
    public static long historyFloor(long measuredAtMs) { return measuredAtMs - 30L * 24 * 60 * 60 * 1000 + 1000; }
    public static long lookbackStart(long dayStartMs, long measuredAtMs) {
        // Takes the later of 48 hours before the day start and the history floor, so a read never
        // reaches past the 30-day window.
        return Math.max(dayStartMs - 48L * 60 * 60 * 1000, historyFloor(measuredAtMs));
    }
    public static long readStart(String category, long dayStartMs, long measuredAtMs) {
        switch (category) {
            case "steps": case "distance": case "active_calories": case "total_calories":
            case "exercise": case "sleep": case "heart_rate": return lookbackStart(dayStartMs, measuredAtMs);
            default: return dayStartMs;
        }
    }
    public static LocalDate firstCompleteDay(LocalDate firstContributedDay, ZoneId zone, long measuredAtMs) {
        Instant floor = Instant.ofEpochMilli(historyFloor(measuredAtMs));
        // When the first contributed day starts before the floor it can only be partly covered, so
        // the day after the floor's local date is used instead.
        return firstContributedDay.atStartOfDay(zone).toInstant().isBefore(floor)
                ? floor.atZone(zone).toLocalDate().plusDays(1) : firstContributedDay;
    }
    public static void requireCapacity(int observations) {
        if (observations > 1500) throw new IllegalArgumentException(
                "Demasiadas observaciones; no se ha importado una instantánea parcial.");
    }
    public static String selectSource(List<String> sourceIds, String preferredId) {
        if (preferredId != null && sourceIds.contains(preferredId)) return preferredId;
        // Without a preferred id present in the list, the lexicographically smallest id wins; an
        // empty list gives null.
        return sourceIds.stream().sorted().findFirst().orElse(null);
    }
    public static double unionMinutes(long[][] intervals, long dayStart, long dayEnd) {
        List<long[]> copy = new ArrayList<>();
        for (long[] interval : intervals) {
            long start = Math.max(dayStart, interval[0]); long end = Math.min(dayEnd, interval[1]);
            if (end > start) copy.add(new long[]{start, end});
        }
        // Clipped intervals are sorted by start so one pass can merge them; an interval starting
        // exactly at the current end is merged rather than counted separately.
        copy.sort(Comparator.comparingLong(a -> a[0]));
        long total = 0, start = 0, end = 0; boolean open = false;
        for (long[] interval : copy) {
            if (!open) { open = true; start = interval[0]; end = interval[1]; }
            else if (interval[0] <= end) end = Math.max(end, interval[1]);
            else { total += end - start; start = interval[0]; end = interval[1]; }
        }
        if (open) total += end - start;
        return total / 60_000.0;
    }
}
