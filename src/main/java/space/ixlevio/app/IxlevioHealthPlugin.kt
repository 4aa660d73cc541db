/*
 * Exposes Android Health Connect to the web layer as a Capacitor plugin. It reports SDK
 * availability and which of five read permissions are granted, runs the permission request through
 * an activity callback, opens Health Connect settings, and builds a per-day summary of steps,
 * heart rate, sleep, resting heart rate and HRV. Calls that query the client run on a shared IO
 * coroutine scope and resolve or reject from inside it. readDays fills a day-keyed map in stages,
 * and each stage is gated on its own grant, so a missing permission drops fields instead of
 * failing the call.
 */
package space.ixlevio.app

import android.content.Intent
import androidx.activity.result.ActivityResult
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.request.AggregateGroupByPeriodRequest
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.ActivityCallback
import com.getcapacitor.annotation.CapacitorPlugin
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.Period
import java.time.ZoneId
import java.util.LinkedHashMap
import kotlin.reflect.KClass
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

@CapacitorPlugin(name = "IxlevioHealth")
class IxlevioHealthPlugin : Plugin() {
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope for later calls.
     * Dispatchers.IO keeps the suspending client calls off the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * This single set is requested in requestAccess, filters the reported grants, and defines what
     * "all" means in status and onPermissions.
     */
    private val perms: Set<String> = setOf(
        HealthPermission.getReadPermission(SleepSessionRecord::class),
        HealthPermission.getReadPermission(HeartRateRecord::class),
        HealthPermission.getReadPermission(RestingHeartRateRecord::class),
        HealthPermission.getReadPermission(HeartRateVariabilityRmssdRecord::class),
        HealthPermission.getReadPermission(StepsRecord::class),
    )

    private fun client(): HealthConnectClient = HealthConnectClient.getOrCreate(context)

    // ---- availability + grants ----
    @PluginMethod
    fun status(call: PluginCall) {
        // The reply always carries available and needsUpdate. needsUpdate separates "provider must
        // be updated" from other kinds of unavailability.
        val sdk = HealthConnectClient.getSdkStatus(context)
        val available = sdk == HealthConnectClient.SDK_AVAILABLE
        val result = JSObject().apply {
            put("available", available)
            put("needsUpdate", sdk == HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED)
        }
        // When unavailable, the reply has an empty granted list and no "all" key, and the client
        // is never created.
        if (!available) {
            result.put("granted", JSArray())
            call.resolve(result); return
        }

        scope.launch {
            try {
                val granted = client().permissionController.getGrantedPermissions()
                // Only permissions from perms are reported, shortened to the text after the last
                // dot, so "android.permission.health.READ_STEPS" becomes "READ_STEPS".
                val list = granted.filter { it in perms }.map { it.substringAfterLast('.') }
                result.put("granted", JSArray(list))
                // This is true only when every one of the five is granted. Extra grants outside
                // perms do not affect it.
                result.put("all", granted.containsAll(perms))
                call.resolve(result)
            } catch (e: Exception) {
                // A fixed code is used when the exception carries no message.
                call.reject(e.message ?: "status_failed")
            }
        }
    }

    @PluginMethod
    fun requestAccess(call: PluginCall) {
        // Rejecting here avoids building a request intent for a provider that cannot handle it.
        if (HealthConnectClient.getSdkStatus(context) != HealthConnectClient.SDK_AVAILABLE) {
            call.reject("health_connect_unavailable"); return
        }
        val contract = PermissionController.createRequestPermissionResultContract()
        val intent = contract.createIntent(context, perms)
        // The string must match the callback method's name for Capacitor to route the activity
        // result back to it.
        startActivityForResult(call, intent, "onPermissions")
    }

    @ActivityCallback
    private fun onPermissions(call: PluginCall?, result: ActivityResult) {
        // Without a saved call there is nothing to reply to, so the result is dropped.
        if (call == null) return
        val contract = PermissionController.createRequestPermissionResultContract()
        // A result with no data intent is replaced by an empty Intent so the contract can still
        // parse it.
        val granted = contract.parseResult(result.resultCode, result.data ?: Intent())
        val res = JSObject().apply {
            val list = granted.filter { it in perms }.map { it.substringAfterLast('.') }
            put("granted", JSArray(list))
            put("all", granted.containsAll(perms))
        }
        call.resolve(res)
    }

    @PluginMethod
    fun openSettings(call: PluginCall) {
        try {
            // Any failure to start the settings screen, such as no activity handling the action,
            // becomes a "cannot_open" rejection.
            val intent = Intent(HealthConnectClient.ACTION_HEALTH_CONNECT_SETTINGS)
            activity.startActivity(intent)
            call.resolve()
        } catch (e: Exception) {
            call.reject("cannot_open")
        }
    }

    // ---- data ----
    @PluginMethod
    fun readDays(call: PluginCall) {
        // The value defaults to 30 and is clamped, so 0 becomes 1 and 45 becomes 30.
        val days = (call.getInt("days") ?: 30).coerceIn(1, 30)

        scope.launch {
            try {
                val zone = ZoneId.systemDefault()
                val today = LocalDate.now(zone)
                // With days = 7 and today the 10th, fromDate is the 4th, giving seven days
                // including today.
                val fromDate = today.minusDays((days - 1).toLong())

                // Range: start of the first day up to the start of tomorrow
                val endExclusive = today.plusDays(1)
                // Local date-times are used here because the per-day Period grouping below works
                // on local calendar time.
                val fromLdt = fromDate.atStartOfDay()
                val toLdt   = endExclusive.atStartOfDay()

                val hc = client()

                // which permissions are granted?
                val granted = hc.permissionController.getGrantedPermissions()

                // final structure
                val byDay = LinkedHashMap<LocalDate, JSObject>()
                // Every day is pre-filled so days without data still appear. LinkedHashMap keeps
                // them oldest first.
                var d = fromDate
                while (!d.isAfter(today)) {
                    byDay[d] = JSObject().apply { put("day", d.toString()) }
                    d = d.plusDays(1)
                }

                // step + hr
                if (granted.contains(HealthPermission.getReadPermission(StepsRecord::class)) ||
                    granted.contains(HealthPermission.getReadPermission(HeartRateRecord::class))) {

                    // Only metrics whose permission is granted are requested, so the aggregate
                    // never asks for data it cannot read.
                    val metrics = buildSet {
                        if (granted.contains(HealthPermission.getReadPermission(StepsRecord::class))) add(StepsRecord.COUNT_TOTAL)
                        if (granted.contains(HealthPermission.getReadPermission(HeartRateRecord::class))) {
                            add(HeartRateRecord.BPM_AVG); add(HeartRateRecord.BPM_MIN); add(HeartRateRecord.BPM_MAX)
                        }
                    }
                    val agg = hc.aggregateGroupByPeriod(
                        AggregateGroupByPeriodRequest(metrics, TimeRangeFilter.between(fromLdt, toLdt), Period.ofDays(1))
                    )
                    // A bucket whose start date is not in byDay is skipped.
                    agg.forEach { r ->
                        val day = r.startTime.toLocalDate()
                        val obj = byDay[day] ?: return@forEach
                        r.result.get(StepsRecord.COUNT_TOTAL)?.let { obj.put("steps", it) }
                        r.result.get(HeartRateRecord.BPM_AVG)?.let { obj.put("hrAvg", it) }
                        r.result.get(HeartRateRecord.BPM_MIN)?.let { obj.put("hrMin", it) }
                        r.result.get(HeartRateRecord.BPM_MAX)?.let { obj.put("hrMax", it) }
                    }
                }

                // sleep - sessions are assigned to the day they end on
                val fromZ = fromLdt.minusHours(12).atZone(zone).toInstant()
                val toZ   = toLdt.atZone(zone).toInstant()
                // Holds the longest session per day, keyed by ISO date string, for the sleep
                // heart-rate pass.
                val mainSleeps = mutableMapOf<String, SleepSessionRecord>() // Store main sleep records

                if (granted.contains(HealthPermission.getReadPermission(SleepSessionRecord::class))) {
                    val sessions = readAll(hc, SleepSessionRecord::class, fromZ, toZ)
                    for (s in sessions) {
                        // A session from 23:00 to 07:00 counts for the later date.
                        val day = s.endTime.atZone(zone).toLocalDate()
                        val obj = byDay[day] ?: continue
                        val mins = Duration.between(s.startTime, s.endTime).toMinutes()
                        // sleepMin adds up every session ending that day, naps included.
                        obj.put("sleepMin", obj.optLong("sleepMin", 0L) + mins)

                        // Find the main sleep (longest session)
                        if (mins > obj.optLong("mainMin", 0L)) {
                            obj.put("mainMin", mins)
                            // Store the actual record
                            mainSleeps[day.toString()] = s
                            // Bedtime and wake time of the main sleep
                            obj.put("bedtime", s.startTime.atZone(zone).toLocalTime().withNano(0).withSecond(0).toString())
                            obj.put("wake", s.endTime.atZone(zone).toLocalTime().withNano(0).withSecond(0).toString())
                        }

                        // Sum stage minutes per stage type
                        s.stages.forEach { st ->
                            val key = when (st.stage) {
                                SleepSessionRecord.STAGE_TYPE_LIGHT -> "lightMin"
                                SleepSessionRecord.STAGE_TYPE_DEEP  -> "deepMin"
                                SleepSessionRecord.STAGE_TYPE_REM   -> "remMin"
                                SleepSessionRecord.STAGE_TYPE_AWAKE -> "awakeMin"
                                // Both awake stage types go into one awakeMin. Any other stage
                                // type is ignored.
                                SleepSessionRecord.STAGE_TYPE_AWAKE_IN_BED -> "awakeMin"
                                else -> null
                            }
                            key?.let {
                                // toMinutes truncates each stage, so the stage sums can fall
                                // slightly short of the session length.
                                val stageMinutes = Duration.between(st.startTime, st.endTime).toMinutes()
                                obj.put(it, obj.optLong(it, 0L) + stageMinutes)
                            }
                        }
                    }
                }

                // Hr of sleeps
                if (granted.contains(HealthPermission.getReadPermission(HeartRateRecord::class))) {
                    // One aggregate request is made per day that has a main sleep, bounded by that
                    // session's exact start and end instants.
                    for ((day, sleep) in mainSleeps) {
                        // Aggregate HR over the main sleep session
                        val agg = hc.aggregate(
                            AggregateRequest(
                                metrics = setOf(HeartRateRecord.BPM_AVG, HeartRateRecord.BPM_MIN),
                                timeRangeFilter = TimeRangeFilter.between(sleep.startTime, sleep.endTime)
                            )
                        )
                        // The string key is parsed back to the LocalDate used by byDay.
                        val obj = byDay[LocalDate.parse(day)] ?: continue
                        agg.get(HeartRateRecord.BPM_AVG)?.let {
                            obj.put("sleepHr", it)
                        }
                        agg.get(HeartRateRecord.BPM_MIN)?.let {
                            obj.put("sleepHrMin", it)
                        }
                    }
                }

                // rhr /hrv - attach only to byDay
                if (granted.contains(HealthPermission.getReadPermission(RestingHeartRateRecord::class))) {
                    val list = readAll(hc, RestingHeartRateRecord::class, fromZ, toZ)
                    list.groupBy { it.time.atZone(zone).toLocalDate() }.forEach { (day, arr) ->
                        val obj = byDay[day] ?: return@forEach
                        // All readings for the day are averaged and then truncated, so 58 and 61
                        // give 59.5 and then 59.
                        obj.put("rhr", arr.map { it.beatsPerMinute }.average().toInt())
                    }
                }
                if (granted.contains(HealthPermission.getReadPermission(HeartRateVariabilityRmssdRecord::class))) {
                    val list = readAll(hc, HeartRateVariabilityRmssdRecord::class, fromZ, toZ)
                    list.groupBy { it.time.atZone(zone).toLocalDate() }.forEach { (day, arr) ->
                        val obj = byDay[day] ?: return@forEach
                        val v = arr.map { it.heartRateVariabilityMillis }.average()
                        // Math.round rounds half up to a Long, so 42.5 ms gives 43.
                        obj.put("hrv", Math.round(v))
                    }
                }

                // Values come out in insertion order, which is oldest day first.
                val daysArr = JSArray().apply { byDay.values.forEach { put(it) } }
                // tz is the zone used for every day boundary and for the bedtime and wake strings.
                call.resolve(JSObject().put("days", daysArr).put("tz", zone.id))
            } catch (e: Exception) {
                call.reject(e.message ?: "read_failed")
            }
        }
    }

    /**
     * Collects every record of the given type in the instant range, fetching pages until the
     * client returns no page token.
     */
    private suspend fun <T : Record> readAll(
        hc: HealthConnectClient, type: KClass<T>, from: Instant, to: Instant
    ): List<T> {
        val out = mutableListOf<T>()
        var token: String? = null
        // Each request passes the previous response's token. All pages are held in memory until
        // the loop ends.
        do {
            val req = ReadRecordsRequest(
                recordType = type,
                timeRangeFilter = TimeRangeFilter.between(from, to),
                pageSize = 1000,
                pageToken = token
            )
            val resp = hc.readRecords(req)
            out += resp.records
            token = resp.pageToken
        } while (token != null)
        return out
    }
}
