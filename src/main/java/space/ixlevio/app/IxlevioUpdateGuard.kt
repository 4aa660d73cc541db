/*
 * Rolls back an installed web bundle that never reached a working state, using start counts kept
 * in the "ixlevio_update" preferences. check() reads the stored path, app version code, "ok" flag
 * and boot count, and calls drop() when the bundle is stale, missing or failed. drop() clears
 * those keys but the app version code, blanks the Capacitor serverBasePath in a second preferences
 * file and deletes the web root. Within this object, "ok" is only read or reset to false, never set
 * to true.
 */
package space.ixlevio.app

import android.content.Context

import androidx.core.content.pm.PackageInfoCompat

import java.io.File

/**
 * Спасение от кривого обновления web-сборки без сети.
 *
 * Как: в SharedPreferences лежат путь/версия/код поставленной web-сборки. Каждый запуск check() считает,
 * сколько запусков пришлось на эту сборку. Если сборка уже запускалась и маркер «ok» так и не появился,
 * откатываемся: удаляем обновление и чистим путь Capacitor (serverBasePath).
 */
object IxlevioUpdateGuard {
    const val PREFS = "ixlevio_update"
    const val CAP_PREFS = "CapWebViewSettings"
    const val CAP_PATH = "serverBasePath"

    /**
     * Any failure yields 0, which in check() then differs from a stored nonzero code.
     */
    fun versionCode(ctx: Context): Int = try {
        PackageInfoCompat.getLongVersionCode(ctx.packageManager.getPackageInfo(ctx.packageName, 0)).toInt()
    } catch (e: Throwable) { 0 }

    fun versionName(ctx: Context): String = try {
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: ""
    } catch (e: Throwable) { "" }

    // Корень web-сборки в filesDir.
    fun webRoot(ctx: Context): File = File(ctx.filesDir, "ixlevio-web")

    fun drop(ctx: Context, markBad: Boolean) {
        val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val ver = p.getString("version", "") ?: ""
        // Resets "ok" and "boots" as well, so a later bundle starts counting from zero.
        val ed = p.edit().remove("path").remove("version").putInt("boots", 0).putBoolean("ok", false)
        if (markBad && ver.isNotEmpty()) {
            val same = p.getString("failVersion", "") == ver
            // Example: failVersion "1.2" with fails 1 and ver "1.2" gives 2 and a ban; a different
            // ver restarts at 1.
            val fails = (if (same) p.getInt("fails", 0) else 0) + 1
            ed.putString("failVersion", ver).putInt("fails", fails)
            // В бан отправляем лишь версию, которая дважды подряд так и не дошла до рабочего состояния.
            if (fails >= 2) ed.putString("bad", ver)
        }
        // commit() writes synchronously, so the reset is on disk before the files are deleted.
        ed.commit()
        ctx.getSharedPreferences(CAP_PREFS, Context.MODE_PRIVATE).edit().putString(CAP_PATH, "").commit()
        try { webRoot(ctx).deleteRecursively() } catch (_: Throwable) {}
    }

    @JvmStatic
    fun check(ctx: Context) {
        try {
            val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val path = p.getString("path", "") ?: ""
            val code = versionCode(ctx)
            if (path.isEmpty() && p.getInt("code", 0) == code) return
            if (p.getInt("code", 0) != code) {
                // APK сменил версию, а веб-сборка ставилась под старую: чистим молча, без отметки о сбое.
                drop(ctx, false)
                // A new APK also lifts earlier bans and failure counts.
                p.edit().remove("bad").remove("failVersion").remove("fails").putInt("code", code).commit()
                return
            }
            if (!File(path, "index.html").exists()) { drop(ctx, false); return }
            // Сборка уже подтвердила рабочее состояние.
            if (p.getBoolean("ok", false)) return
            val boots = p.getInt("boots", 0)
            // First start stores boots 1; a second start without "ok" rolls back and counts a
            // failure.
            if (boots >= 1) {
                // Повторный запуск с этой сборкой, а маркера «ok» так и нет.
                drop(ctx, true)
                return
            }
            p.edit().putInt("boots", boots + 1).commit()
        } catch (_: Throwable) {}
    }
}
