package space.ixlevio.app

import android.content.pm.PackageInfo
import android.os.Looper
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.metadata.Metadata
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager

@RunWith(RobolectricTestRunner::class)
class HealthTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val zone = ZoneId.systemDefault()
    private val today = LocalDate.now(zone)
    /**
     * Short names of the five read permissions; the plugin's granted list uses these names, and
     * "all" turns true only once every one is granted.
     */
    private val read = listOf("READ_SLEEP", "READ_HEART_RATE", "READ_RESTING_HEART_RATE", "READ_HEART_RATE_VARIABILITY", "READ_STEPS")

    /** Grants as Android records it for the package, where the client reads the granted permissions. */
    private fun grant(vararg short: String) {
        // The flags array runs parallel to requestedPermissions by index; a permission is matched
        // by the text after its last dot, so android.permission.health.READ_STEPS matches
        // READ_STEPS.
        val info = shadowOf(ctx.packageManager).getInternalMutablePackageInfo(ctx.packageName)
        val flags = info.requestedPermissionsFlags!!
        info.requestedPermissions!!.forEachIndexed { i, name ->
            if (name.substringAfterLast('.') in short) flags[i] = flags[i] or PackageInfo.REQUESTED_PERMISSION_GRANTED
        }
    }

    /**
     * The instant of a local clock time on the day daysAgo before today; at(1, 23) is 23:00
     * yesterday in this machine's zone.
     */
    private fun at(daysAgo: Long, hour: Int, minute: Int = 0) = LocalDateTime.of(today.minusDays(daysAgo), java.time.LocalTime.of(hour, minute)).atZone(zone).toInstant()
    /**
     * Offset taken at noon of that day, so each record carries its own date's offset.
     */
    private fun offset(daysAgo: Long) = zone.rules.getOffset(at(daysAgo, 12))

    private fun insert(vararg records: Record) = runBlocking { HealthConnectClient.getOrCreate(ctx).insertRecords(records.toList()) }

    private fun sleep(fromDaysAgo: Long, fromHour: Int, toDaysAgo: Long, toHour: Int, stages: List<SleepSessionRecord.Stage> = emptyList()) =
        SleepSessionRecord(at(fromDaysAgo, fromHour), offset(fromDaysAgo), at(toDaysAgo, toHour), offset(toDaysAgo), Metadata.manualEntry(), null, null, stages)

    /**
     * Each pair is (hour, bpm); the record runs from the first sample's hour to one minute past
     * the last one's, so heart(0, 2 to 50L, 10 to 90L) spans 02:00 to 10:01 today.
     */
    private fun heart(daysAgo: Long, vararg bpm: Pair<Int, Long>) = HeartRateRecord(at(daysAgo, bpm.first().first), offset(daysAgo),
        at(daysAgo, bpm.last().first, 1), offset(daysAgo), bpm.map { HeartRateRecord.Sample(at(daysAgo, it.first), it.second) }, Metadata.manualEntry())

    private fun readDays(options: JSONObject): List<JSONObject> {
        // Each read launches a fresh activity, so the plugin sees the grants and records as they
        // stand at that moment.
        val answer = Bridged.call(Bridged.launch().get(), "IxlevioHealth", "readDays", options)
        assertTrue(answer.toString(), answer.getBoolean("success"))
        val days = answer.getJSONObject("data").getJSONArray("days")
        return (0 until days.length()).map { days.getJSONObject(it) }
    }

    @Test
    fun statusTellsAvailabilityAndGrantedPermissions() {
        grant("READ_STEPS", "READ_HEART_RATE")
        val some = Bridged.call(Bridged.launch().get(), "IxlevioHealth", "status").getJSONObject("data")
        assertTrue(some.getBoolean("available"))
        assertFalse(some.getBoolean("needsUpdate"))
        // Only the two granted names come back, so "all" stays false.
        assertEquals(setOf("READ_STEPS", "READ_HEART_RATE"), (0 until some.getJSONArray("granted").length()).map { some.getJSONArray("granted").getString(it) }.toSet())
        assertFalse(some.getBoolean("all"))

        grant(*read.toTypedArray())
        assertTrue(Bridged.call(Bridged.launch().get(), "IxlevioHealth", "status").getJSONObject("data").getBoolean("all"))
    }

    @Test
    fun requestAccessStartsPermissionScreenAndItsResultResolves() {
        val a = Bridged.launch().get()
        val id = Bridged.post(a, "IxlevioHealth", "requestAccess")
        // The activity turns the contract's Intent into Android's permission request.
        while (shadowOf(a).lastRequestedPermission == null) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle() }
        val screen = shadowOf(a).lastRequestedPermission
        assertEquals(read.toSet(), screen.requestedPermissions.map { it.substringAfterLast('.') }.toSet())
        a.onRequestPermissionsResult(screen.requestCode, screen.requestedPermissions,
            IntArray(read.size) { if (screen.requestedPermissions[it].endsWith("STEPS")) 0 else -1 })
        val data = Bridged.answer(a, id).getJSONObject("data")
        assertEquals("[\"READ_STEPS\"]", data.getJSONArray("granted").toString())
        assertFalse(data.getBoolean("all"))
    }

    @Test
    fun openSettingsStartsHealthConnectSettingsOrRejects() {
        val a = Bridged.launch().get()
        assertTrue(Bridged.call(a, "IxlevioHealth", "openSettings").getBoolean("success"))
        assertEquals(HealthConnectClient.ACTION_HEALTH_CONNECT_SETTINGS, shadowOf(a).nextStartedActivity.action)
        // After checkActivities(true), starting an activity no one handles throws, so the second
        // call must reject with cannot_open.
        shadowOf(ctx).checkActivities(true)
        assertEquals("cannot_open", Bridged.call(a, "IxlevioHealth", "openSettings").getJSONObject("error").getString("message"))
    }

    @Test
    fun readDaysGivesEachMetricPerDayOldestFirst() {
        grant(*read.toTypedArray())
        insert(StepsRecord(at(0, 8), offset(0), at(0, 9), offset(0), 1200, Metadata.manualEntry()),
            StepsRecord(at(1, 8), offset(1), at(1, 9), offset(1), 300, Metadata.manualEntry()),
            heart(0, 2 to 50L, 4 to 56L, 10 to 90L),
            sleep(1, 23, 0, 7, listOf(SleepSessionRecord.Stage(at(1, 23), at(0, 1), SleepSessionRecord.STAGE_TYPE_DEEP),
                SleepSessionRecord.Stage(at(0, 1), at(0, 7), SleepSessionRecord.STAGE_TYPE_LIGHT))),
            RestingHeartRateRecord(at(0, 7), offset(0), 60, Metadata.manualEntry()),
            RestingHeartRateRecord(at(0, 8), offset(0), 63, Metadata.manualEntry()),
            HeartRateVariabilityRmssdRecord(at(0, 7), offset(0), 42.0, Metadata.manualEntry()),
            HeartRateVariabilityRmssdRecord(at(0, 8), offset(0), 43.0, Metadata.manualEntry()))
        // With days 2 the list holds yesterday then today, oldest first.
        val (yesterday, day) = readDays(JSONObject().put("days", 2))
        assertEquals(today.minusDays(1).toString(), yesterday.getString("day"))
        assertEquals(300, yesterday.getInt("steps"))
        // From the records: samples 50, 56 and 90 give avg 65, min 50, max 90; sleep 23:00 to
        // 07:00 is 480 minutes, 120 deep and 360 light; only the 02:00 and 04:00 samples fall in
        // it, giving 53 and 50; resting 60 and 63 give 61, HRV 42 and 43 give 43.
        assertEquals(listOf(1200, 65, 50, 90, 480, 480, 120, 360, 53, 50, 61, 43),
            listOf("steps", "hrAvg", "hrMin", "hrMax", "sleepMin", "mainMin", "deepMin", "lightMin", "sleepHr", "sleepHrMin", "rhr", "hrv").map { day.getInt(it) })
        assertEquals("23:00" to "07:00", day.getString("bedtime") to day.getString("wake"))
    }

    @Test
    fun daysAreClampedAndUngrantedMetricsLeftOut() {
        grant("READ_STEPS")
        insert(heart(0, 2 to 50L), StepsRecord(at(0, 8), offset(0), at(0, 9), offset(0), 10, Metadata.manualEntry()))
        // A request for 0 days still yields one day, and 90 is cut to 30.
        assertEquals(1, readDays(JSONObject().put("days", 0)).size)
        val days = readDays(JSONObject().put("days", 90))
        assertEquals(30, days.size)
        assertEquals(10, days.last().getInt("steps"))
        // The heart record exists, but without READ_HEART_RATE the day has no hrAvg key at all.
        assertFalse(days.last().has("hrAvg"))
    }

    @Test
    fun unavailableHealthConnect() {
        // With the healthconnect service unavailable, status reports available false with no "all"
        // key, and requestAccess rejects.
        ShadowServiceManager.setServiceAvailability("healthconnect", false)
        val a = Bridged.launch().get()
        val status = Bridged.call(a, "IxlevioHealth", "status").getJSONObject("data")
        assertFalse(status.getBoolean("available") || status.has("all"))
        assertEquals("health_connect_unavailable", Bridged.call(a, "IxlevioHealth", "requestAccess").getJSONObject("error").getString("message"))
    }
}
