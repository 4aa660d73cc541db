/*
 * Drives IxlevioUpdate end to end: a local HTTP server builds a zip for each requested version,
 * install downloads it through the bridge, and later launches show which bundle the guard lets the
 * local server serve. Each start() is a new app launch, while the guard's preferences carry over
 * between launches within a test, so the order of start, install and ready in each test decides
 * the outcome.
 */
package space.ixlevio.app

import android.content.Context
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val prefs = ctx.getSharedPreferences(IxlevioUpdateGuard.PREFS, Context.MODE_PRIVATE)
    private lateinit var server: HttpServer

    @Before
    fun serve() {
        // Port 0 lets the system pick a free port, read back through server.address.port in
        // install.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            val version = ex.requestURI.path.removePrefix("/").removeSuffix(".zip")
            val bytes = ByteArrayOutputStream().also { out ->
                ZipOutputStream(out).use { zip ->
                    zip.putNextEntry(ZipEntry(if (version == "empty") "app.js" else "index.html"))
                    zip.write("<body>bundle $version</body>".toByteArray())
                }
            }.toByteArray()
            // The zip is built in memory first, so the exact length can be sent before the body.
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    @After
    fun stop() = server.stop(0)

    private fun start(): MainActivity = Bridged.launch().get()

    private fun install(a: MainActivity, version: String) = Bridged.call(a, "IxlevioUpdate", "install",
        JSONObject().put("url", "http://127.0.0.1:${server.address.port}/$version.zip").put("version", version))

    @Test
    fun installedBundleLoadsFromNextStartAndStaysOnceReady() {
        val first = start()
        val answer = install(first, "2.0")
        assertTrue(answer.toString(), answer.getBoolean("success"))
        assertTrue(File(answer.getJSONObject("data").getString("path"), "index.html").exists())

        // The second launch is the new bundle's first boot.
        val second = start()
        assertTrue(Bridged.page(second).contains("bundle 2.0"))
        assertTrue(Bridged.call(second, "IxlevioUpdate", "ready").getBoolean("success"))

        // The bundle was confirmed by ready() before this launch, so it is still served here.
        val third = start()
        assertTrue(Bridged.page(third).contains("bundle 2.0"))
        val info = Bridged.call(third, "IxlevioUpdate", "info").getJSONObject("data")
        assertEquals("1.0", info.getString("versionName"))
        assertEquals(1, info.getInt("versionCode"))
        assertEquals("2.0", info.getString("version"))
        assertEquals("", info.getString("bad"))
    }

    @Test
    fun installRejectsMissingArgumentsAndBundleWithoutIndex() {
        val a = start()
        val missing = Bridged.call(a, "IxlevioUpdate", "install", JSONObject().put("version", "2.0"))
        assertEquals("missing_url_or_version", missing.getJSONObject("error").getString("message"))
        val empty = install(a, "empty")
        assertEquals("no_index_html", empty.getJSONObject("error").getString("message"))
        assertEquals("", prefs.getString("path", ""))
    }

    @Test
    fun unconfirmedBundleRollsBackAndIsBannedAfterTwoFailures() {
        // Each round installs 2.1, boots it once, then boots again without ready(): the guard
        // falls back to the packaged app, raises the fail count and removes the web root.
        for (failure in 1..2) {
            assertTrue(install(start(), "2.1").getBoolean("success"))
            assertTrue(Bridged.page(start()).contains("bundle 2.1"))
            // A second start without ready() rolls back to the bundled web app.
            assertTrue(Bridged.page(start()).contains("<body>Ixlevio</body>"))
            assertEquals(failure, prefs.getInt("fails", 0))
            assertFalse(IxlevioUpdateGuard.webRoot(ctx).exists())
        }
        // After the second failure 2.1 is recorded as bad, and install refuses it before
        // downloading.
        assertEquals("2.1", prefs.getString("bad", ""))
        val refused = install(start(), "2.1")
        assertEquals("version_banned", refused.getJSONObject("error").getString("message"))
    }

    @Test
    fun staleOrBrokenBundleIsDroppedSilently() {
        assertTrue(install(start(), "2.2").getBoolean("success"))
        // Without index.html the next start drops the bundle without counting a failure.
        File(prefs.getString("path", ""), "index.html").delete()
        assertTrue(Bridged.page(start()).contains("<body>Ixlevio</body>"))
        assertEquals("", prefs.getString("path", ""))
        assertEquals(0, prefs.getInt("fails", 0))

        // A bundle installed under another app version code is dropped, and the ban is lifted.
        assertTrue(install(start(), "2.3").getBoolean("success"))
        // A stored code of 99 differs from the app's code 1, so the guard drops the bundle and
        // clears bad and fails together.
        prefs.edit().putInt("code", 99).putString("bad", "2.1").putInt("fails", 2).commit()
        assertTrue(Bridged.page(start()).contains("<body>Ixlevio</body>"))
        assertEquals("", prefs.getString("path", ""))
        assertEquals("", prefs.getString("bad", ""))
        assertEquals(0, prefs.getInt("fails", 0))
    }
}
