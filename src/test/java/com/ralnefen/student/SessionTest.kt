package com.ralnefen.student

import android.content.Context
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ralnefen.student.network.ApiClient
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SessionTest {
    @get:Rule val host = PortalHost()
    @get:Rule val compose = createEmptyComposeRule()

    private val prefs get() = appContext.getSharedPreferences("secure_session", Context.MODE_PRIVATE)

    @Test
    fun emptyStoreStartsAtLogin() {
        host.launch()
        compose.onNodeWithText(AppConfig.LOGIN_IDENTIFIER_HINT).assertExists()
        compose.onNodeWithText("Password").assertExists()
        compose.onNodeWithText("Login").assertExists()
        assertEquals("RalneFen Student", appContext.getString(R.string.app_name))
    }

    @Test
    fun loginSavesTheSessionAndOpensThePortal() {
        setOnline(true)
        val activity = host.launch()
        compose.onNodeWithText(AppConfig.LOGIN_IDENTIFIER_HINT).performTextInput("asha@student-portal.example")
        compose.onNodeWithText("Password").performTextInput("wrong")
        compose.onNodeWithText("Login").performClick()
        compose.onNodeWithText(AppConfig.LOGIN_IDENTIFIER_HINT).assertIsNotEnabled()
        compose.awaitText("Invalid login details.")
        assertNull(store().accessToken())

        compose.onNodeWithText("Password").performTextReplacement("Asha@2024")
        compose.onNodeWithText("Login").performClick()
        compose.awaitBridgeUrl(activity)
        assertEquals("Asha Verma", prefs.getString("student_name", null))
        // The refresh token was issued to this store's device.
        runBlocking { ApiClient().refresh(store().refreshToken()!!, store().deviceId()) }
    }

    @Test
    fun liveAccessTokenOpensThePortalWithAFreshTicket() {
        val session = signIn()
        compose.awaitBridgeUrl(host.launch()).let { assertNotEquals(AppConfig.MOBILE_BRIDGE_URL + "?ticket=" + session.webTicket, it) }
        assertEquals(session.refreshToken, store().refreshToken())
    }

    @Test
    fun expiredAccessTokenRefreshesTheSession() {
        host.start(accessTtlSeconds = 1)
        val session = signIn()
        Thread.sleep(1_500)
        compose.awaitBridgeUrl(host.launch())
        assertNotEquals(session.accessToken, store().accessToken())
        assertNotEquals(session.refreshToken, store().refreshToken())
    }

    @Test
    fun revokedRefreshTokenClearsTheStoreAndShowsLogin() {
        val session = signIn()
        runBlocking { ApiClient().logout(session.accessToken, session.refreshToken) }
        host.launch()
        compose.awaitText("Session expired. Please login again.")
        compose.onNodeWithText(AppConfig.LOGIN_IDENTIFIER_HINT).assertExists()
        assertNull(store().accessToken())
        assertNull(store().refreshToken())
    }

    @Test
    fun unreachableServerKeepsTheTokensAndShowsLogin() {
        val session = signIn()
        host.stop()
        host.launch()
        compose.awaitText(AppConfig.LOGIN_IDENTIFIER_HINT)
        assertEquals(session.refreshToken, store().refreshToken())
    }
}
