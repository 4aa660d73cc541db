/*
 * Checks one start of MainActivity: the update guard runs before the bridge serves anything, both
 * plugins register, and the WebView loads the packaged start page.
 */
package space.ixlevio.app

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startRunsGuardRegistersPluginsAndLoadsStartPage() {
        val ctx = RuntimeEnvironment.getApplication()
        // Records an install whose folder is the empty web root under the current version code, so
        // only the missing index.html can make the guard drop it.
        val dir = IxlevioUpdateGuard.webRoot(ctx).apply { mkdirs() }
        ctx.getSharedPreferences(IxlevioUpdateGuard.PREFS, Context.MODE_PRIVATE).edit()
            .putString("path", dir.path).putInt("code", IxlevioUpdateGuard.versionCode(ctx)).commit()

        val a = Bridged.launch().get()

        // The guard ran: the bundle without index.html is gone.
        assertEquals("", ctx.getSharedPreferences(IxlevioUpdateGuard.PREFS, Context.MODE_PRIVATE).getString("path", ""))
        assertNotNull(a.bridge.getPlugin("IxlevioHealth"))
        assertNotNull(a.bridge.getPlugin("IxlevioUpdate"))
        // trimEnd accepts the URL with or without a trailing slash.
        assertEquals("https://localhost", shadowOf(a.bridge.webView).lastLoadedUrl.trimEnd('/'))
        assertTrue(Bridged.page(a).contains("<body>Ixlevio</body>"))
    }
}
