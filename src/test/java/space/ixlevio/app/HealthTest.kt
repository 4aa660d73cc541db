package space.ixlevio.app

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageInfo
import androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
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
    private val read = listOf("READ_SLEEP", "READ_HEART_RATE", "READ_RESTING_HEART_RATE", "READ_HEART_RATE_VARIABILITY", "READ_STEPS")

    /** Grants as Android records it for the package, where the client reads the granted permissions. */
    private fun grant(vararg short: String) {
        val info = shadowOf(ctx.packageManager).getInternalMutablePackageInfo(ctx.packageName)
        val flags = info.requestedPermissionsFlags!!
        info.requestedPermissions!!.forEachIndexed { i, name ->
            if (name.substringAfterLast('.') in short) flags[i] = flags[i] or PackageInfo.REQUESTED_PERMISSION_GRANTED
        }
    }

    private fun at(daysAgo: Long, hour: Int, minute: Int = 0) = LocalDateTime.of(today.minusDays(daysAgo), java.time.LocalTime.of(hour, minute)).atZone(zone).toInstant()
    private fun offset(daysAgo: Long) = zone.rules.getOffset(at(daysAgo, 12))

    private fun insert(vararg records: Record) = runBlocking { HealthConnectClient.getOrCreate(ctx).insertRecords(records.toList()) }

    private fun sleep(fromDaysAgo: Long, fromHour: Int, toDaysAgo: Long, toHour: Int, stages: List<SleepSessionRecord.Stage> = emptyList()) =
        SleepSessionRecord(at(fromDaysAgo, fromHour), offset(fromDaysAgo), at(toDaysAgo, toHour), offset(toDaysAgo), Metadata.manualEntry(), null, null, stages)

    private fun heart(daysAgo: Long, vararg bpm: Pair<Int, Long>) = HeartRateRecord(at(daysAgo, bpm.first().first), offset(daysAgo),
        at(daysAgo, bpm.last().first, 1), offset(daysAgo), bpm.map { HeartRateRecord.Sample(at(daysAgo, it.first), it.second) }, Metadata.manualEntry())

    private fun readDays(options: JSONObject): List<JSONObject> {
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
        assertEquals(setOf("READ_STEPS", "READ_HEART_RATE"), (0 until some.getJSONArray("granted").length()).map { some.getJSONArray("granted").getString(it) }.toSet())
        assertFalse(some.getBoolean("all"))

        grant(*read.toTypedArray())
        assertTrue(Bridged.call(Bridged.launch().get(), "IxlevioHealth", "status").getJSONObject("data").getBoolean("all"))
    }
}
