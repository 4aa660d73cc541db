package space.ixlevio.app

import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import com.getcapacitor.MessageHandler
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowWebView

/** Starts MainActivity as Robolectric does and talks to its bridge as Capacitor's JavaScript side does. */
object Bridged {
    private var next = 0

    fun launch(): ActivityController<MainActivity> {
        // Robolectric has no WebView provider; Capacitor checks for a recent one.
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "com.google.android.webview"; versionName = "120.0" })
        return Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /** Posts a plugin call to the bridge and returns the message that the bridge sends back to the WebView. */
    fun call(a: MainActivity, plugin: String, method: String, options: JSONObject = JSONObject()): JSONObject =
        answer(a, post(a, plugin, method, options))

    /** Posts a plugin call to the bridge and returns its callback id. */
    fun post(a: MainActivity, plugin: String, method: String, options: JSONObject = JSONObject()): String {
        val id = "test${next++}"
        (shadowOf(a.bridge.webView).getJavascriptInterface("androidBridge") as MessageHandler).postMessage(
            JSONObject().put("type", "message").put("callbackId", id).put("pluginId", plugin)
                .put("methodName", method).put("options", options).toString()
        )
        shadowOf(Looper.getMainLooper()).idle()
        return id
    }

    /** Waits for the message that the bridge sends back to the WebView for the call [id]. */
    fun answer(a: MainActivity, id: String): JSONObject {
        val web = shadowOf(a.bridge.webView)
        val end = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            val js = web.lastEvaluatedJavascript ?: ""
            if (js.contains("\"callbackId\":\"$id\"")) {
                return JSONObject(js.substringAfter("window.Capacitor.fromNative(").removeSuffix(")"))
            }
            Thread.sleep(10)
        }
        throw AssertionError("no answer to $id")
    }

    /** The start page that the bridge's local server serves to the WebView. */
    fun page(a: MainActivity): String {
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse("https://localhost/")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        return a.bridge.localServer.shouldInterceptRequest(request).data.bufferedReader().readText()
    }
}
