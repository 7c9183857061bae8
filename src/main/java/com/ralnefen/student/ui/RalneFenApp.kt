/*
 * Runs the student app's top-level screen flow. At start it reads the stored tokens and trades the
 * access token for a web ticket that opens the bridge page in a WebView; if that fails it falls
 * back to a token refresh, or to Login. A ScreenState held in Compose state chooses among the
 * loading, login, web and fatal screens. A shared in-progress flag guards refreshAndOpen, so the
 * startup, session-expiry and retry paths each launch a refresh only when none is running. Logout
 * clears the stored session, cookies and web storage, then shows Login.
 */
package com.ralnefen.student.ui

import android.webkit.CookieManager
import android.webkit.WebStorage
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ralnefen.student.AppConfig
import com.ralnefen.student.network.ApiClient
import com.ralnefen.student.network.ApiException
import com.ralnefen.student.network.AuthSession
import com.ralnefen.student.security.SecureStore
import java.io.IOException
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun RalneFenApp(store: SecureStore, api: ApiClient) {
    val scope = rememberCoroutineScope()
    // Starts as Loading until the startup effect picks Login or Web.
    var screen by remember { mutableStateOf<ScreenState>(ScreenState.Loading) }
    // Held in remembered state so the read and write lambdas passed to refreshAndOpen share one
    // flag across recompositions.
    var sessionRefreshInProgress by remember { mutableStateOf(false) }

    // Keyed on Unit, so it runs once when the composable enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) {
        val access = store.accessToken()
        val refresh = store.refreshToken()
        // With neither token, Login is shown without any network call.
        if (access.isNullOrBlank() && refresh.isNullOrBlank()) {
            screen = ScreenState.Login()
            return@LaunchedEffect
        }
        try {
            // When only a refresh token exists, throwing here sends control into the catch below,
            // so that case takes the refresh path. The exception is never sent anywhere.
            if (access.isNullOrBlank()) throw ApiException(401, "Refresh")
            val ticket = api.newWebTicket(access)
            screen = ScreenState.Web(bridgeUrl(ticket))
        } catch (_: Exception) {
            // Any failure to get a ticket, including a network error, tries a refresh. The failure
            // default then shows Login.
            refreshAndOpen(scope, { sessionRefreshInProgress }, { sessionRefreshInProgress = it }, store, api) { screen = it }
        }
    }

    RalneFenTheme {
        when (val current = screen) {
            ScreenState.Loading -> LoadingScreen("Secure session check ho raha hai…")
            is ScreenState.Login -> LoginScreen(busy = current.busy, error = current.error) { identifier, password ->
                screen = ScreenState.Login(busy = true)
                // The busy Login state stays up until the login call either stores a session or
                // puts its message back on the Login screen.
                scope.launch {
                    try {
                        acceptSession(store, { screen = it }, api.login(identifier, password, store.deviceId(), store.deviceName()))
                    } catch (exception: Exception) {
                        screen = ScreenState.Login(error = exception.message ?: "Login failed.")
                    }
                }
            }
            is ScreenState.Web -> StudentWebView(
                launchUrl = current.url,
                onSessionExpired = {
                    refreshAndOpen(scope, { sessionRefreshInProgress }, { sessionRefreshInProgress = it }, store, api) { screen = it }
                },
                onLogoutRequested = {
                    val access = store.accessToken(); val refresh = store.refreshToken()
                    store.clearSession()
                    CookieManager.getInstance().removeAllCookies(null)
                    CookieManager.getInstance().flush()
                    WebStorage.getInstance().deleteAllData()
                    screen = ScreenState.Login()
                    scope.launch { api.logout(access, refresh) }
                },
            )
            is ScreenState.Fatal -> FatalScreen(current.message) {
                // Retry goes through the same guarded refresh, so a tap while a refresh is running
                // does nothing.
                refreshAndOpen(scope, { sessionRefreshInProgress }, { sessionRefreshInProgress = it }, store, api) { screen = it }
            }
        }
    }
}

/**
 * URL-encoding keeps reserved characters in the ticket from breaking the query; for example, a
 * ticket "a+b=" becomes "a%2Bb%3D".
 */
private fun bridgeUrl(ticket: String): String =
    "${AppConfig.MOBILE_BRIDGE_URL}?ticket=${URLEncoder.encode(ticket, "UTF-8")}"

/**
 * Tokens are saved before the screen switches, so a later expiry refresh reads the new refresh
 * token.
 */
private fun acceptSession(store: SecureStore, setScreen: (ScreenState) -> Unit, session: AuthSession) {
    store.saveTokens(session.accessToken, session.refreshToken)
    store.saveStudentName(session.studentName)
    setScreen(ScreenState.Web(bridgeUrl(session.webTicket)))
}

private fun refreshAndOpen(
    scope: CoroutineScope,
    readInProgress: () -> Boolean,
    writeInProgress: (Boolean) -> Unit,
    store: SecureStore,
    api: ApiClient,
    showLoginOnFailure: Boolean = true,
    setScreen: (ScreenState) -> Unit
) {
    // This check runs synchronously before the launch, so a second call in the same frame finds
    // the flag already set.
    if (readInProgress()) return // Already refreshing; ignore duplicate requests
    writeInProgress(true)
    scope.launch {
        try {
            val refresh = store.refreshToken()
            // A missing refresh token leads straight to Login and leaves the store as it is.
            if (refresh.isNullOrBlank()) {
                setScreen(ScreenState.Login())
            } else {
                acceptSession(store, setScreen, api.refresh(refresh, store.deviceId()))
            }
        } catch (exception: Exception) {
            // Drops the stored tokens after a refused refresh, so the next launch shows Login
            // instead of retrying the same tokens. A network failure keeps them for the next try.
            if (exception !is IOException) store.clearSession()
            // Login shows the exception message, which may be null; Fatal falls back to "Session
            // failed".
            setScreen(
                if (showLoginOnFailure) ScreenState.Login(exception.message)
                else ScreenState.Fatal(exception.message ?: "Session failed")
            )
        } finally {
            // Cleared on success, failure or cancellation alike, so a later expiry can start a new
            // refresh.
            writeInProgress(false)
        }
    }
}

@Composable
private fun LoadingScreen(message: String) {
    Surface(modifier = Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize(), Arrangement.Center, Alignment.CenterHorizontally) {
            CircularProgressIndicator(); Spacer(Modifier.height(16.dp)); Text(message)
        }
    }
}

/**
 * The message is drawn in the theme's error color, and the Retry button hands control back to the
 * caller.
 */
@Composable
private fun FatalScreen(message: String, retry: () -> Unit) {
    Surface(modifier = Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().padding(24.dp), Arrangement.Center, Alignment.CenterHorizontally) {
            Text(message, color = MaterialTheme.colorScheme.error)
            Spacer(Modifier.height(16.dp))
            Button(onClick = retry) { Text("Retry") }
        }
    }
}
