/*
 * Stand-in for Health Connect's data store (the platform service on SDK 34 and later, the provider app
 * below), which Robolectric lacks. Factory shadows the client's factory, so that getSdkStatus and getOrCreate
 * reach this store while it is installed. The records that a run gives it are held by connect-testing's
 * FakeHealthConnectClient, which pages readRecords; aggregate is computed here from those records. The
 * granted permissions are the health permissions that the platform granted the app, as on SDK 34 and later,
 * where the system's permission dialog grants them (AndroidHost.answerPermissionRequest).
 */
package com.melnevio.app.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.health.connect.client.HealthConnectClient;
import androidx.health.connect.client.PermissionController;
import androidx.health.connect.client.aggregate.AggregateMetric;
import androidx.health.connect.client.aggregate.AggregationResult;
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord;
import androidx.health.connect.client.records.DistanceRecord;
import androidx.health.connect.client.records.IntervalRecord;
import androidx.health.connect.client.records.Record;
import androidx.health.connect.client.records.StepsRecord;
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord;
import androidx.health.connect.client.request.AggregateRequest;
import androidx.health.connect.client.request.ReadRecordsRequest;
import androidx.health.connect.client.response.ReadRecordsResponse;
import androidx.health.connect.client.testing.AggregationTestUtils;
import androidx.health.connect.client.testing.FakeHealthConnectClient;
import androidx.health.connect.client.testing.stubs.MutableStub;
import androidx.health.connect.client.time.TimeRangeFilter;
import androidx.health.connect.client.units.Energy;
import androidx.health.connect.client.units.Length;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.ToDoubleFunction;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.jvm.JvmClassMappingKt;
import kotlinx.coroutines.BuildersKt;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public final class HealthConnectStore {
  public static volatile boolean installed = true;
  private static FakeHealthConnectClient records;

  private HealthConnectStore() {}

  /** An installed store that holds no records. */
  public static synchronized void reset() {
    installed = true;
    records = new FakeHealthConnectClient(FakeHealthConnectClient.DEFAULT_PACKAGE_NAME, Clock.systemUTC(), new Permissions());
    records.getOverrides().setAggregate(new MutableStub<>(HealthConnectStore::aggregate));
  }

  private static synchronized FakeHealthConnectClient records() {
    if (records == null) reset();
    return records;
  }

  /** Stores records as the app with the given package writes them. */
  public static synchronized void insert(String packageName, Record... values) throws Exception {
    records().setPackageName(packageName);
    BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, done) -> records.insertRecords(Arrays.asList(values), done));
  }

  @SuppressWarnings("unchecked")
  private static AggregationResult aggregate(AggregateRequest request) {
    Set<String> origins = new LinkedHashSet<>();
    Map<AggregateMetric<Object>, Object> values = new HashMap<>();
    for (AggregateMetric<?> metric : request.getMetrics$connect_client_release()) {
      Set<String> from = new LinkedHashSet<>();
      Object value;
      if (metric == StepsRecord.COUNT_TOTAL) {
        value = Math.round(sum(StepsRecord.class, request, from, record -> record.getCount()));
      } else if (metric == DistanceRecord.DISTANCE_TOTAL) {
        value = Length.meters(sum(DistanceRecord.class, request, from, record -> record.getDistance().getMeters()));
      } else if (metric == ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL) {
        value = Energy.kilocalories(sum(ActiveCaloriesBurnedRecord.class, request, from, record -> record.getEnergy().getKilocalories()));
      } else if (metric == TotalCaloriesBurnedRecord.ENERGY_TOTAL) {
        value = Energy.kilocalories(sum(TotalCaloriesBurnedRecord.class, request, from, record -> record.getEnergy().getKilocalories()));
      } else {
        // Only these four total metrics are summed here, and any other metric throws, whereas
        // Health Connect's own aggregate also accepts its other metrics, such as averages,
        // minimums and maximums.
        throw new IllegalArgumentException("Unsupported metric " + metric);
      }
      // A metric without records has no value, as in Health Connect.
      if (!from.isEmpty()) values.put((AggregateMetric<Object>) metric, value);
      origins.addAll(from);
    }
    Set<androidx.health.connect.client.records.metadata.DataOrigin> found = new LinkedHashSet<>();
    for (String origin : origins) found.add(new androidx.health.connect.client.records.metadata.DataOrigin(origin));
    return AggregationTestUtils.AggregationResult(found, values);
  }

  /** Sums the records' values over the request's range, each in proportion to the part of it inside the range. */
  @SuppressWarnings("unchecked")
  private static <T extends IntervalRecord> double sum(Class<T> type, AggregateRequest request, Set<String> origins,
      ToDoubleFunction<T> value) {
    TimeRangeFilter range = request.getTimeRangeFilter$connect_client_release();
    double total = 0;
    String token = null;
    do {
      ReadRecordsRequest<T> read = new ReadRecordsRequest<>(JvmClassMappingKt.getKotlinClass(type), range,
          request.getDataOriginFilter$connect_client_release(), true, 1000, token);
      ReadRecordsResponse<T> page;
      try {
        page = (ReadRecordsResponse<T>) BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
            (scope, done) -> records().readRecords(read, (Continuation<? super ReadRecordsResponse<T>>) done));
      } catch (InterruptedException interrupted) {
        throw new IllegalStateException(interrupted);
      }
      for (T record : page.getRecords()) {
        Instant start = max(record.getStartTime(), range.getStartTime());
        Instant end = min(record.getEndTime(), range.getEndTime());
        long length = Duration.between(record.getStartTime(), record.getEndTime()).toMillis();
        if (end.isBefore(start)) continue;
        total += length == 0 ? value.applyAsDouble(record)
            : value.applyAsDouble(record) * Duration.between(start, end).toMillis() / length;
        origins.add(record.getMetadata().getDataOrigin().getPackageName());
      }
      token = page.getPageToken();
    } while (token != null && !token.isEmpty());
    return total;
  }

  private static Instant max(Instant a, Instant b) { return b == null || a.isAfter(b) ? a : b; }

  private static Instant min(Instant a, Instant b) { return b == null || a.isBefore(b) ? a : b; }

  /** The health permissions that the platform granted the app, answered from the store's side as over IPC. */
  static final class Permissions implements PermissionController {
    @Override public Object getGrantedPermissions(Continuation<? super Set<String>> done) {
      Set<String> granted = granted();
      Continuation<? super Set<String>> caller = IntrinsicsKt.intercepted(done);
      new Thread(() -> caller.resumeWith(granted)).start();
      return IntrinsicsKt.getCOROUTINE_SUSPENDED();
    }

    private static Set<String> granted() {
      Context context = RuntimeEnvironment.getApplication();
      Set<String> granted = new LinkedHashSet<>();
      try {
        for (String permission : context.getPackageManager().getPackageInfo(context.getPackageName(),
            PackageManager.GET_PERMISSIONS).requestedPermissions) {
          if (permission.startsWith("android.permission.health.")
              && context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) granted.add(permission);
        }
      } catch (PackageManager.NameNotFoundException impossible) {
        throw new IllegalStateException(impossible);
      }
      return granted;
    }

    @Override public Object revokeAllPermissions(Continuation<? super Unit> done) {
      shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(granted().toArray(new String[0]));
      return Unit.INSTANCE;
    }
  }

  /** The client's factory, while the store is installed. */
  @Implements(className = "androidx.health.connect.client.HealthConnectClient$Companion")
  public static class Factory {
    @Implementation
    public int getSdkStatus(Context context, String providerPackageName) {
      // The context and provider package are ignored, and only these two statuses come back; the
      // real getSdkStatus can also report SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED when the
      // provider needs an update.
      return installed ? HealthConnectClient.SDK_AVAILABLE : HealthConnectClient.SDK_UNAVAILABLE;
    }

    @Implementation
    public HealthConnectClient getOrCreate(Context context, String providerPackageName) {
      if (!installed) throw new IllegalStateException("Service not available");
      return records();
    }
  }
}
