/*
 * Installs a web bundle downloaded as a zip and records it in the "ixlevio_update" preferences
 * that IxlevioUpdateGuard checks at start; ready() confirms a bundle that works.
 */
package space.ixlevio.app

import android.content.Context
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.io.File
import java.net.URL
import java.util.zip.ZipInputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Marks the class as the Capacitor plugin named IxlevioUpdate, the name the tests use to call
 * install, ready and info through the bridge.
 */
@CapacitorPlugin(name = "IxlevioUpdate")
class IxlevioUpdatePlugin : Plugin() {
    /**
     * Installs run on IO threads; with a SupervisorJob one failed child does not cancel the scope,
     * so later install calls can still launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private fun prefs() = context.getSharedPreferences(IxlevioUpdateGuard.PREFS, Context.MODE_PRIVATE)

    @PluginMethod
    fun install(call: PluginCall) {
        val url = call.getString("url")
        val version = call.getString("version")
        if (url.isNullOrEmpty() || version.isNullOrEmpty()) {
            call.reject("missing_url_or_version"); return
        }
        // A version that the guard recorded as bad is refused before any download; version is
        // non-empty here, so the default empty string never matches.
        if (version == prefs().getString("bad", "")) {
            call.reject("version_banned"); return
        }

        scope.launch {
            try {
                val dir = File(IxlevioUpdateGuard.webRoot(context), version)
                // Clears the files of an earlier install of the same version so they don't mix
                // with the new bundle.
                dir.deleteRecursively()
                // A failed download or unzip throws into the catch below and rejects with the
                // exception's message; the folder stays as far as it was written.
                URL(url).openStream().use { unzip(ZipInputStream(it), dir) }
                // Only index.html at the top of the bundle counts: a zip holding just app.js is
                // removed and rejected, and the preferences keep their old values.
                if (!File(dir, "index.html").exists()) {
                    dir.deleteRecursively()
                    call.reject("no_index_html"); return@launch
                }
                // The guard counts the boots of this bundle from the next start on.
                prefs().edit()
                    .putString("path", dir.path)
                    .putString("version", version)
                    .putInt("code", IxlevioUpdateGuard.versionCode(context))
                    .putInt("boots", 0)
                    .putBoolean("ok", false)
                    .commit()
                context.getSharedPreferences(IxlevioUpdateGuard.CAP_PREFS, Context.MODE_PRIVATE).edit()
                    .putString(IxlevioUpdateGuard.CAP_PATH, dir.path).commit()
                call.resolve(JSObject().put("path", dir.path))
            } catch (e: Exception) {
                call.reject(e.message ?: "install_failed")
            }
        }
    }

    @PluginMethod
    fun ready(call: PluginCall) {
        // commit writes synchronously, so the confirmation is on disk even if the app stops right
        // after the call resolves.
        prefs().edit().putBoolean("ok", true).commit()
        call.resolve()
    }

    @PluginMethod
    fun info(call: PluginCall) {
        val p = prefs()
        call.resolve(JSObject().apply {
            put("versionName", IxlevioUpdateGuard.versionName(context))
            put("versionCode", IxlevioUpdateGuard.versionCode(context))
            put("version", p.getString("version", "") ?: "")
            put("bad", p.getString("bad", "") ?: "")
        })
    }

    private fun unzip(zip: ZipInputStream, dir: File) {
        // The trailing separator keeps a sibling such as .../2.0x from matching the root .../2.0/;
        // canonical paths resolve "..", so an entry named ../x lands outside and fails the check.
        val root = dir.canonicalPath + File.separator
        var e = zip.nextEntry
        while (e != null) {
            val f = File(dir, e.name)
            // An entry that would land outside the bundle's folder is skipped.
            if (f.canonicalPath.startsWith(root)) {
                if (e.isDirectory) f.mkdirs() else {
                    f.parentFile?.mkdirs()
                    // copyTo stops at the end of the current entry, since ZipInputStream reports
                    // end of stream there.
                    f.outputStream().use { zip.copyTo(it) }
                }
            }
            e = zip.nextEntry
        }
    }
}
