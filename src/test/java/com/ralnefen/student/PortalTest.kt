package com.ralnefen.student

import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewFactory
import android.webkit.WebViewFactoryProvider
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ralnefen.student.network.ApiClient
import com.ralnefen.student.network.ApiException
import java.lang.reflect.Proxy
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(AndroidJUnit4::class)
class PortalTest {
    @get:Rule val host = PortalHost()
    @get:Rule val compose = createEmptyComposeRule()

    private lateinit var activity: MainActivity
    private lateinit var web: WebView
    private val client get() = shadowOf(web).webViewClient
    private val chrome get() = shadowOf(web).webChromeClient
    private val progressBar = SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo)
    private val dashboard = AppConfig.PANEL_HOME_URL

    private fun openPortal(online: Boolean = true): String {
        setOnline(online)
        signIn()
        activity = host.launch()
        return compose.awaitBridgeUrl(activity).also { web = activity.webView()!! }
    }

    private fun pressBack() = compose.runOnUiThread { activity.onBackPressedDispatcher.onBackPressed() }

    @Test
    fun portalLoadsTheBridgeUrlWithTheAppsSettings() {
        openPortal()
        web.settings.run {
            assertTrue(javaScriptEnabled && domStorageEnabled)
            assertFalse(allowFileAccess)
            assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, mixedContentMode)
            assertTrue(userAgentString.endsWith(AppConfig.APP_USER_AGENT))
        }
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        compose.onNode(progressBar).assertExists()
        client.onPageFinished(web, AppConfig.PANEL_BASE_URL + "mobile_login.php")
        assertFalse(shadowOf(web).wasClearHistoryCalled())
        client.onPageFinished(web, dashboard)
        assertTrue(shadowOf(web).wasClearHistoryCalled())
        compose.onNode(progressBar).assertDoesNotExist()
    }

    @Test
    fun portalRootIndexAnd401RestoreTheSession() {
        var url = openPortal()
        assertTrue(client.shouldOverrideUrlLoading(web, webRequest(AppConfig.PANEL_BASE_URL + "index.php")))
        url = compose.awaitBridgeUrl(activity, url)

        client.onPageStarted(web, AppConfig.PANEL_BASE_URL, null)
        client.onPageFinished(web, dashboard)
        client.onPageStarted(web, AppConfig.PANEL_BASE_URL, null)
        url = compose.awaitBridgeUrl(activity, url)

        val unauthorized = WebResourceResponse("text/html", "utf-8", 401, "Unauthorized", emptyMap(), null)
        client.onReceivedHttpError(web, webRequest(AppConfig.PANEL_BASE_URL + "grades.php"), unauthorized)
        client.onReceivedHttpError(web, webRequest(url), unauthorized)
        compose.awaitBridgeUrl(activity, url)

        host.start(accessTtlSeconds = 900) // a new stand-in knows no refresh token
        client.shouldOverrideUrlLoading(web, webRequest(AppConfig.PANEL_BASE_URL))
        compose.awaitText(AppConfig.LOGIN_IDENTIFIER_HINT)
        assertNull(store().refreshToken())
    }

    @Test
    fun logoutClearsTheSessionAndRevokesItWithTheServer() {
        openPortal()
        val access = store().accessToken()!!
        val refresh = store().refreshToken()!!
        CookieManager.getInstance().setCookie(AppConfig.PANEL_BASE_URL, "PHPSESSID=s1")
        assertTrue(client.shouldOverrideUrlLoading(web, webRequest(AppConfig.PANEL_BASE_URL + "logout.php?all=1")))
        compose.onNodeWithText(AppConfig.LOGIN_IDENTIFIER_HINT).assertExists()
        assertNull(store().accessToken())
        assertNull(store().refreshToken())
        assertNull(CookieManager.getInstance().getCookie(AppConfig.PANEL_BASE_URL))
        val api = ApiClient()
        compose.waitUntil(15_000) { runCatching { runBlocking { api.newWebTicket(access) } }.isFailure }
        val refused = runCatching { runBlocking { api.refresh(refresh, store().deviceId()) } }.exceptionOrNull()
        assertEquals(401, (refused as ApiException).statusCode)
    }

    @Test
    fun outsideOrPlainHttpLinksOpenInAnotherApp() {
        openPortal()
        val started = shadowOf(activity)
        for (url in listOf("https://maps.example.com/route", "http://sp.student-portal.example/notes.php", "https://evilstudent-portal.example/")) {
            assertTrue(client.shouldOverrideUrlLoading(web, webRequest(url)))
            started.nextStartedActivity.let {
                assertEquals(Intent.ACTION_VIEW, it.action)
                assertEquals(url, it.dataString)
            }
        }
        assertFalse(client.shouldOverrideUrlLoading(web, webRequest("https://files.sp.student-portal.example/timetable.pdf")))
        assertNull(started.nextStartedActivity)
    }

    @Test
    fun backGoesBackThenAsksToExitAtTheDashboard() {
        openPortal()
        client.onPageFinished(web, dashboard)
        shadowOf(web).pushEntryToHistory(dashboard)
        shadowOf(web).pushEntryToHistory(AppConfig.PANEL_BASE_URL + "attendance.php")
        pressBack()
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertEquals(dashboard, web.url)
        pressBack()
        compose.onNodeWithText("Cancel").performClick()
        compose.onNodeWithText("Exit app?").assertDoesNotExist()
        shadowOf(web).pushEntryToHistory(AppConfig.PANEL_BASE_URL)
        pressBack()
        assertEquals(1, shadowOf(web).goBackInvocations)
        compose.onNodeWithText("Exit").performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun offlineScreenRetriesUntilOnline() {
        openPortal(online = false)
        val offline = "Internet connection nahi mil raha."
        compose.onNodeWithText(offline).assertExists()
        compose.onNodeWithText("Retry").performClick()
        compose.onNodeWithText(offline).assertExists()
        assertEquals(0, shadowOf(web).reloadInvocations)
        setOnline(true)
        compose.onNodeWithText("Retry").performClick()
        compose.onNodeWithText(offline).assertDoesNotExist()
        assertEquals(1, shadowOf(web).reloadInvocations)
    }

    @Test
    fun fileInputGetsThePickedFileOrNone() {
        openPortal()
        // The host's part: the system WebView turns a picker's result into the picked Uri, or null when cancelled.
        val statics = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebViewFactoryProvider.Statics::class.java)) { _, _, args ->
            (args[1] as Intent?)?.data?.takeIf { args[0] == Activity.RESULT_OK }?.let { arrayOf(it) }
        }
        val provider = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebViewFactoryProvider::class.java)) { _, _, _ -> statics }
        ReflectionHelpers.setStaticField(WebViewFactory::class.java, "sProviderInstance", provider)
        val answers = mutableListOf<Array<Uri>?>()
        val picked = Uri.parse("content://com.android.providers.downloads.documents/document/7")
        try {
            for ((code, data) in listOf(Activity.RESULT_OK to Intent().setData(picked), Activity.RESULT_CANCELED to null)) {
                assertTrue(chrome.onShowFileChooser(web, { answers.add(it) }, null))
                val request = shadowOf(activity).nextStartedActivityForResult
                assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
                shadowOf(activity).receiveResult(request.intent, code, data)
            }
        } finally {
            ReflectionHelpers.setStaticField(WebViewFactory::class.java, "sProviderInstance", null)
        }
        assertEquals(2, answers.size)
        assertArrayEquals(arrayOf(picked), answers[0])
        assertNull(answers[1])
    }

    @Test
    fun downloadIsHandedToDownloadManagerWithTheSession() {
        openPortal()
        val url = AppConfig.PANEL_BASE_URL + "download.php?id=12"
        CookieManager.getInstance().setCookie(url, "PHPSESSID=s1")
        shadowOf(web).downloadListener.onDownloadStart(url, "UA", "attachment; filename=\"marksheet.pdf\"", "application/pdf", 10)
        val manager = shadowOf(activity.getSystemService(DownloadManager::class.java))
        val request = shadowOf(manager.getRequest(0))
        val headers = request.requestHeaders.associate { it.first to it.second }
        assertEquals("PHPSESSID=s1", headers["Cookie"])
        assertEquals("UA", headers["User-Agent"])
        assertEquals("marksheet.pdf", request.title)
        assertTrue(request.destination.toString().endsWith("/Download/marksheet.pdf"))
        assertEquals("Download started", ShadowToast.getTextOfLatestToast())

        // DownloadManager takes only http and https. With no app to open the page's blob either, the app stays up.
        shadowOf(activity.application).checkActivities(true)
        shadowOf(web).downloadListener.onDownloadStart("blob:${AppConfig.PANEL_BASE_URL}5f1c", "UA", null, "application/pdf", 10)
    }

    @Test
    fun fullscreenVideoCoversTheWindowUntilBack() {
        openPortal()
        val video = View(activity)
        var hidden = false
        chrome.onShowCustomView(video) { hidden = true }
        assertEquals(activity.window.decorView, video.parent)
        assertTrue(activity.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_FULLSCREEN != 0)
        pressBack()
        assertNull(video.parent)
        assertTrue(hidden)
        assertEquals(View.SYSTEM_UI_FLAG_VISIBLE, activity.window.decorView.systemUiVisibility)
        assertEquals(0, shadowOf(web).goBackInvocations)
    }

    @Test
    fun appMenuScriptRuns250msAfterEachPageFinishes() {
        openPortal()
        client.onPageFinished(web, dashboard)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertNull(shadowOf(web).lastEvaluatedJavascript)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        val script = shadowOf(web).lastEvaluatedJavascript
        assertTrue(listOf("studentSidebarOpen", "studentBottomMore", "querySelector('.menu')").all { it in script })
    }

    @Test
    fun certificateErrorCancelsThePage() {
        openPortal()
        client.onPageStarted(web, dashboard, null)
        compose.onNode(progressBar).assertExists()
        var cancelled = false
        val handler = object : SslErrorHandler() {
            override fun cancel() {
                cancelled = true
            }
        }
        client.onReceivedSslError(web, handler, SslError(SslError.SSL_UNTRUSTED, SslCertificate("a", "b", "c", "d"), dashboard))
        assertTrue(cancelled)
        compose.onNode(progressBar).assertDoesNotExist()
    }
}
