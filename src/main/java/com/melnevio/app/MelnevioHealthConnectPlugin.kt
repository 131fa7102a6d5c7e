/*
 * Exposes Health Connect to a Capacitor web layer. It reports availability and granted read
 * permissions, asks the user for read permissions, and reads a bounded window of days into flat
 * observation rows. All work runs as coroutines on a main-thread scope. A gate holds at most one
 * pending permission call, which the result callback registered in load completes, and readJob
 * lets only one snapshot read run at a time. readSnapshot checks the window, then snapshot reads
 * records page by page through visit and turns them into per-record, per-day total, per-day
 * average or per-day sleep rows before a final recheck.
 */
package com.melnevio.app

import android.os.Build
import androidx.activity.result.ActivityResultLauncher
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.BodyFatRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.records.LeanBodyMassRecord
import androidx.health.connect.client.records.OxygenSaturationRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.records.metadata.DataOrigin
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import androidx.lifecycle.Lifecycle
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import kotlin.reflect.KClass
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

@CapacitorPlugin(name = "MelnevioHealthConnect")
class MelnevioHealthConnectPlugin : Plugin() {
  /**
   * SupervisorJob keeps one failed launch from cancelling the other calls. Main.immediate runs a
   * launched block at once when already on the main thread, so plugin calls and activity access
   * stay on the UI thread.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
  /**
   * Holds the one PluginCall waiting on the permission dialog. claim, complete and cancel pass it
   * between requestPermissions, the result callback and handleOnDestroy.
   */
  private val permissionRequests = HealthPermissionRequestGate<PluginCall>()
  /**
   * Stays null below API 28, because load returns before registering; requestPermissions then
   * rejects through checkNotNull.
   */
  private var launcher: ActivityResultLauncher<Set<String>>? = null
  /**
   * Lets a second readSnapshot be rejected while one is active, and lets handleOnPause cancel the
   * read.
   */
  private var readJob: Job? = null
  /**
   * Running mean for one source and local day. Only entries with count above zero are emitted, so
   * min's infinite start value never reaches output.
   */
  private data class Average(var sum: Double = 0.0, var count: Int = 0, var min: Double = Double.POSITIVE_INFINITY, var max: Double = 0.0) {
    /**
     * Non-finite samples change no field. For example, add(60.0), add(NaN), add(70.0) leaves sum
     * 130, count 2, min 60 and max 70.
     */
    fun add(v: Double) { if (!v.isFinite()) return; sum += v; count++; min = minOf(min, v); max = maxOf(max, v) }
  }
  /**
   * Key order sets the order of grantedTypes in status, and these keys are the only types that
   * types() accepts.
   */
  private val records: LinkedHashMap<String, KClass<out Record>> = linkedMapOf(
    "weight" to WeightRecord::class, "body_fat" to BodyFatRecord::class, "lean_mass" to LeanBodyMassRecord::class,
    "steps" to StepsRecord::class, "distance" to DistanceRecord::class, "active_calories" to ActiveCaloriesBurnedRecord::class,
    "total_calories" to TotalCaloriesBurnedRecord::class, "exercise" to ExerciseSessionRecord::class, "sleep" to SleepSessionRecord::class,
    "heart_rate" to HeartRateRecord::class, "resting_heart_rate" to RestingHeartRateRecord::class,
    "oxygen_saturation" to OxygenSaturationRecord::class, "hrv" to HeartRateVariabilityRmssdRecord::class,
  )
  /**
   * add reads this map with getValue, so any type added to records needs a unit here or its rows
   * throw.
   */
  private val units = mapOf("weight" to "kg", "body_fat" to "percent", "lean_mass" to "kg", "steps" to "count",
    "distance" to "m", "active_calories" to "kcal", "total_calories" to "kcal", "exercise" to "min",
    "sleep" to "min", "heart_rate" to "bpm", "resting_heart_rate" to "bpm", "oxygen_saturation" to "percent", "hrv" to "ms")

  override fun load() {
    if (Build.VERSION.SDK_INT < 28) return
    // The callback ignores the returned permission set and re-reads the full status instead.
    launcher = activity.registerForActivityResult(PermissionController.createRequestPermissionResultContract()) {
      // When complete() gives null, the dialog result is dropped without resolving anything.
      val call = permissionRequests.complete() ?: return@registerForActivityResult
      scope.launch {
        try { call.resolve(status()) }
        catch (e: Exception) { call.reject("No se pudieron consultar los permisos.", e) }
      }
    }
  }

  /**
   * Anything other than available or update-required, including a missing provider, is reported as
   * unavailable.
   */
  private fun availability() = if (Build.VERSION.SDK_INT < 28) "unavailable" else when (HealthConnectClient.getSdkStatus(context)) {
    HealthConnectClient.SDK_AVAILABLE -> "available"
    HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED -> "update-required"
    else -> "unavailable"
  }
  /**
   * getValue throws for an unknown key, so callers pass only keys checked by types() or taken from
   * records.keys.
   */
  private fun permission(type: String) = HealthPermission.getReadPermission(records.getValue(type))
  private suspend fun granted(): List<String> {
    // Returns empty before touching the client, so status also works on devices without Health
    // Connect.
    if (availability() != "available") return emptyList()
    val client = HealthConnectClient.getOrCreate(context)
    val current = client.permissionController.getGrantedPermissions()
    // Filtering records.keys keeps map order. For example, granted weight and steps read
    // permissions give ["weight", "steps"].
    return records.keys.filter { permission(it) in current }
  }
  private suspend fun status(): JSObject = JSObject().put("availability", availability()).put("grantedTypes", JSArray(granted()))
  /**
   * A missing "types" array throws with a user-facing message, and an unknown key fails require.
   * Duplicates collapse, keeping the order of first appearance.
   */
  private fun types(call: PluginCall): List<String> {
    val array = call.getArray("types") ?: throw IllegalArgumentException("Elige las categorías de lectura.")
    val result = (0 until array.length()).map { array.getString(it) }.distinct()
    require(result.all { it in records })
    return result
  }

  @PluginMethod fun getStatus(call: PluginCall) {
    scope.launch { try { call.resolve(status()) } catch (e: Exception) { call.reject("No se pudo consultar Health Connect.", e) } }
  }

  @PluginMethod override fun requestPermissions(call: PluginCall) {
    scope.launch {
      // Without Health Connect the caller gets the status instead of a dialog; getStatus resolves
      // this same call.
      if (availability() != "available") { getStatus(call); return@launch }
      // A second request is rejected while another call holds the gate.
      if (!permissionRequests.claim(call)) { call.reject("Ya hay una solicitud de permisos abierta."); return@launch }
      try {
        // types() can throw on bad input, and the catch below must then release the gate so later
        // requests can claim it.
        val requested = types(call).map(::permission).toSet()
        // The answer arrives later through the callback registered in load, which resolves this
        // call.
        checkNotNull(launcher) { "Abre de nuevo Melnevio para solicitar permisos." }.launch(requested)
      } catch (error: Exception) {
        permissionRequests.cancel(call)
        call.reject("No se pudieron solicitar los permisos de lectura.", error)
      }
    }
  }

  @PluginMethod fun readSnapshot(call: PluginCall) {
    // Checked before launching, so overlapping calls cannot both start reading.
    if (readJob?.isActive == true) { call.reject("Ya hay una sincronización en curso."); return }
    readJob = scope.launch {
      try {
        check(activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) { "La lectura requiere Melnevio en primer plano." }
        check(availability() == "available") { "Health Connect no está disponible." }
        // A missing timezone falls back to UTC; an invalid zone ID throws and ends as a rejection.
        val zone = ZoneId.of(call.getString("timezone") ?: "UTC")
        // Parsing a missing value throws, so both "from" and "to" must be ISO dates.
        val requestedFrom = LocalDate.parse(call.getString("from"))
        // The result of firstCompleteDay is what the response reports as "from", so it can differ
        // from the requested day.
        val from = HealthSnapshotMath.firstCompleteDay(requestedFrom, zone, System.currentTimeMillis())
        val to = LocalDate.parse(call.getString("to"))
        // The requested day span may be at most 29 days: from D to D+29 passes, D+30 fails. "to"
        // may not be later than today in the zone.
        require(!requestedFrom.isAfter(to) && !from.isAfter(to) && ChronoUnit.DAYS.between(requestedFrom, to) < 30 && !to.isAfter(LocalDate.now(zone)))
        val authorized = granted()
        // Types without a granted permission are dropped silently rather than rejected.
        val selected = types(call).filter { it in authorized }
        val client = HealthConnectClient.getOrCreate(context)
        val rows = snapshot(client, selected, from, to, zone)
        // If handleOnPause cancelled the job, this throws CancellationException, which the catch
        // below turns into a rejection.
        ensureActive()
        check(activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
        // A foreground or permission change during the read rejects the whole snapshot instead of
        // returning part of it.
        check(granted().containsAll(selected)) { "Los permisos cambiaron durante la lectura; no se ha importado una instantánea parcial." }
        call.resolve(JSObject().put("availability", "available").put("grantedTypes", JSArray(selected))
          .put("observations", JSArray(rows)).put("from", from.toString()).put("to", to.toString()))
      } catch (e: Exception) {
        call.reject("No se pudo completar la sincronización. Revisa permisos y vuelve a intentarlo.", e)
      }
    }
  }

  /**
   * The running read stops at its next ensureActive check and then rejects.
   */
  override fun handleOnPause() { readJob?.cancel(); super.handleOnPause() }
  override fun handleOnDestroy() {
    // A call still waiting on the dialog is rejected here because the launcher is unregistered
    // next.
    scope.cancel()
    permissionRequests.complete()?.reject("La app se cerró.")
    launcher?.unregister()
    super.handleOnDestroy()
  }

  private suspend fun <T : Record> visit(client: HealthConnectClient, type: KClass<T>, start: Instant, end: Instant, consume: (T) -> Unit) {
    var token: String? = null; var pages = 0
    do {
      currentCoroutineContext().ensureActive()
      // Reading more than 100 pages of up to 1000 records fails the read rather than returning
      // part of the data.
      check(++pages <= 100) { "Demasiados registros; no se ha importado una instantánea parcial." }
      val response = client.readRecords(ReadRecordsRequest(type, TimeRangeFilter.between(start, end), pageSize = 1000, pageToken = token))
      response.records.forEach(consume)
      // The loop continues only while HealthSnapshotMath.hasNextPage accepts the token.
      token = response.pageToken?.takeIf(HealthSnapshotMath::hasNextPage)
    } while (token != null)
  }

  private suspend fun snapshot(client: HealthConnectClient, types: List<String>, from: LocalDate, to: LocalDate, zone: ZoneId): List<JSObject> {
    val output = mutableListOf<JSObject>()
    val startBoundary = from.atStartOfDay(zone).toInstant()
    // Clipping to now makes the current day end at this instant.
    val endBoundary = minOf(to.plusDays(1).atStartOfDay(zone).toInstant(), Instant.now())
    val days = generateSequence(from) { it.plusDays(1) }.takeWhile { !it.isAfter(to) }.toList()
    // Drops non-finite values and any row whose start falls outside [startBoundary, endBoundary).
    fun add(type: String, source: String, id: String, start: Instant, endAt: Instant?, value: Double, estimated: Boolean, metadata: JSObject? = null) {
      if (!value.isFinite() || start < startBoundary || start >= endBoundary) return
      val row = JSObject().put("type", type).put("sourceApp", source).put("externalId", id).put("startTime", start.toString())
        .put("date", start.atZone(zone).toLocalDate().toString())
        .put("value", value).put("unit", units.getValue(type)).put("estimated", estimated)
      if (endAt != null) row.put("endTime", endAt.toString())
      if (metadata != null) row.put("metadata", metadata)
      output += row
      // Called after every append with the new row count.
      HealthSnapshotMath.requireCapacity(output.size)
    }
    // Samples inside the window join the mean for their source and local day.
    fun addAverage(source: String, time: Instant, value: Double, averages: MutableMap<Pair<String, LocalDate>, Average>) {
      if (time >= startBoundary && time < endBoundary) averages.getOrPut(source to time.atZone(zone).toLocalDate()) { Average() }.add(value)
    }
    for (type in types) {
      currentCoroutineContext().ensureActive()
      // These accumulators are rebuilt for each type, so nothing carries over between types.
      val averages = mutableMapOf<Pair<String, LocalDate>, Average>()
      val sleeps = mutableMapOf<String, MutableList<LongArray>>()
      val sources = linkedSetOf<String>()
      @Suppress("UNCHECKED_CAST")
      val selected = records.getValue(type) as KClass<Record>
      // The read start comes from readStart and can differ from startBoundary; rows are still
      // filtered by add and addAverage.
      visit(client, selected, Instant.ofEpochMilli(HealthSnapshotMath.readStart(type, startBoundary.toEpochMilli(), System.currentTimeMillis())), endBoundary) { record ->
        val source = record.metadata.dataOrigin.packageName
        // Every record counts its source, and a 31st distinct source fails the read.
        sources.add(source); check(sources.size <= 30) { "Demasiadas fuentes de datos." }
        // Exercise sessions are split at local midnights, one row per overlapped day, with minutes
        // as the value. For example, 23:30 to 00:45 gives 30 on the first day and 45 on the next.
        // Steps, distance and calorie records do nothing here apart from being counted as sources.
        when (record) {
          is WeightRecord -> add(type, source, record.metadata.id, record.time, null, record.weight.inKilograms, false)
          is BodyFatRecord -> add(type, source, record.metadata.id, record.time, null, record.percentage.value, true)
          is LeanBodyMassRecord -> add(type, source, record.metadata.id, record.time, null, record.mass.inKilograms, true)
          is ExerciseSessionRecord -> days.forEach { day -> val startAt = maxOf(record.startTime, day.atStartOfDay(zone).toInstant()); val endAt = minOf(record.endTime, day.plusDays(1).atStartOfDay(zone).toInstant(), endBoundary); if (endAt > startAt) add(type, source, "${record.metadata.id}:$day", startAt, endAt, Duration.between(startAt, endAt).toMillis() / 60_000.0, false, JSObject().put("exerciseType", record.exerciseType)) }
          is SleepSessionRecord -> sleeps.getOrPut(source) { mutableListOf() }.apply {
            // Only asleep stages count; sessions without stages count whole.
            val stages = record.stages.filter { it.stage in setOf(SleepSessionRecord.STAGE_TYPE_LIGHT, SleepSessionRecord.STAGE_TYPE_DEEP, SleepSessionRecord.STAGE_TYPE_REM, SleepSessionRecord.STAGE_TYPE_SLEEPING) }
            // A session that has stages but none of them asleep adds no interval.
            if (record.stages.isEmpty()) add(longArrayOf(record.startTime.toEpochMilli(), record.endTime.toEpochMilli())) else stages.forEach { add(longArrayOf(it.startTime.toEpochMilli(), it.endTime.toEpochMilli())) }
            check(size <= 10_000)
          }
          is HeartRateRecord -> record.samples.forEach { addAverage(source, it.time, it.beatsPerMinute.toDouble(), averages) }
          is RestingHeartRateRecord -> addAverage(source, record.time, record.beatsPerMinute.toDouble(), averages)
          is OxygenSaturationRecord -> addAverage(source, record.time, record.percentage.value, averages)
          is HeartRateVariabilityRmssdRecord -> addAverage(source, record.time, record.heartRateVariabilityMillis, averages)
        }
      }
      // One aggregate request runs per source and day, filtered by DataOrigin, so totals stay per
      // app. Sorting the sources keeps the output order stable.
      if (type in listOf("steps", "distance", "active_calories", "total_calories")) sources.sorted().forEach { source ->
        days.forEach { day ->
          val startAt = day.atStartOfDay(zone).toInstant(); val endAt = minOf(day.plusDays(1).atStartOfDay(zone).toInstant(), endBoundary)
          if (startAt < endBoundary) {
            val metric = when (type) { "steps" -> StepsRecord.COUNT_TOTAL; "distance" -> DistanceRecord.DISTANCE_TOTAL; "active_calories" -> ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL; else -> TotalCaloriesBurnedRecord.ENERGY_TOTAL }
            val result = client.aggregate(AggregateRequest(setOf(metric), TimeRangeFilter.between(startAt, endAt), setOf(DataOrigin(source))))
            val value = when (type) { "steps" -> result[StepsRecord.COUNT_TOTAL]?.toDouble(); "distance" -> result[DistanceRecord.DISTANCE_TOTAL]?.inMeters; "active_calories" -> result[ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL]?.inKilocalories; else -> result[TotalCaloriesBurnedRecord.ENERGY_TOTAL]?.inKilocalories }
            // A null aggregate emits no row. Only the calorie totals are flagged as estimated.
            value?.let { add(type, source, "daily:$type:$day", startAt, endAt, it, type == "active_calories" || type == "total_calories") }
          }
        }
      }
      // For example, samples 60, 70 and 80 give value 70.0 with min 60, max 80 and samples 3.
      averages.forEach { (key, value) -> val startAt = key.second.atStartOfDay(zone).toInstant(); val endAt = minOf(key.second.plusDays(1).atStartOfDay(zone).toInstant(), endBoundary); if (value.count > 0) add(type, key.first, "daily:$type:${key.second}", startAt, endAt, value.sum / value.count, false, JSObject().put("min", value.min).put("max", value.max).put("samples", value.count)) }
      sleeps.forEach { (source, intervals) -> days.forEach { day ->
        val startAt = day.atStartOfDay(zone).toInstant(); val endAt = minOf(day.plusDays(1).atStartOfDay(zone).toInstant(), endBoundary)
        // Gets all of one source's intervals plus the day's bounds in epoch millis. Only positive
        // results become rows, and they are flagged as estimated.
        val minutes = HealthSnapshotMath.unionMinutes(intervals.toTypedArray(), startAt.toEpochMilli(), endAt.toEpochMilli())
        if (minutes > 0) add(type, source, "daily:$type:$day", startAt, endAt, minutes, true)
      } }
    }
    // Rows are grouped by type in the caller's order.
    return output
  }
}
