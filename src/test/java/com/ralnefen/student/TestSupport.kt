package com.ralnefen.student

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.ralnefen.student.network.ApiClient
import com.ralnefen.student.network.AuthSession
import com.ralnefen.student.security.SecureStore
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The app's host for one test: the portal API stand-in of stubs/ in its own process on the API's
 * port, 443, and MainActivity, closed after the test.
 */
class PortalHost : ExternalResource() {
    private var process: Process? = null
    private var scenario: ActivityScenario<MainActivity>? = null

    override fun before() = start(accessTtlSeconds = 900)

    override fun after() {
        scenario?.close()
        stop()
    }

    fun launch(): MainActivity {
        lateinit var activity: MainActivity
        scenario = ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        return activity
    }

    fun start(accessTtlSeconds: Int) {
        stop()
        val started = ProcessBuilder(
            System.getProperty("java.home") + "/bin/java", "-cp", "target/stub", "PortalApiServer",
            "target/stub-keystore.p12", System.getProperty("stub.storepass"), "443", "$accessTtlSeconds"
        ).redirectError(ProcessBuilder.Redirect.INHERIT).start()
        process = started
        check(started.inputStream.bufferedReader().readLine().orEmpty().contains("listening")) { "stand-in did not start" }
    }

    fun stop() {
        process?.run { destroy(); waitFor() }
        process = null
    }
}

val appContext: Context get() = ApplicationProvider.getApplicationContext()

fun store() = SecureStore(appContext)

/** The host's part: Robolectric's network has neither INTERNET nor VALIDATED until a test gives them. */
fun setOnline(online: Boolean) {
    val manager = appContext.getSystemService(ConnectivityManager::class.java)!!
    val capabilities = ShadowNetworkCapabilities.newInstance()
    if (online) {
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }
    shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
}

/** Signs in with the stand-in as a previous run of the app would have, and keeps the tokens in the store. */
fun signIn(): AuthSession {
    val store = store()
    return runBlocking { ApiClient().login("asha@student-portal.example", "Asha@2024", store.deviceId(), store.deviceName()) }
        .also { store.saveTokens(it.accessToken, it.refreshToken) }
}

fun MainActivity.webView(): WebView? {
    fun find(view: View): WebView? =
        view as? WebView ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
    return find(window.decorView)
}

/** Waits until the portal's WebView has loaded a bridge URL other than [previous], and returns it. */
fun ComposeTestRule.awaitBridgeUrl(activity: MainActivity, previous: String? = null): String {
    waitUntil(15_000) { activity.webView()?.let { shadowOf(it).lastLoadedUrl }.let { it != null && it != previous } }
    val url = shadowOf(activity.webView()).lastLoadedUrl
    check(url.matches(Regex(Regex.escape(AppConfig.MOBILE_BRIDGE_URL) + "\\?ticket=[0-9a-f]{48}"))) { url }
    return url
}

fun ComposeTestRule.awaitText(text: String) =
    waitUntil(15_000) { onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

fun webRequest(url: String) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}
