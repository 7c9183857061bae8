/*
 * Hosts a student web panel in a Compose screen through one Android WebView, keeping in-app
 * navigation to configured internal HTTPS hosts and handing other links to outside apps. Compose
 * state for loading, offline, exit dialog, pending file callback and fullscreen exit is written
 * from the WebViewClient and WebChromeClient callbacks and read by the overlays and the back
 * handler. Once the first dashboard page has finished, a later navigation to the panel host's root
 * or index.php counts as session expiry, as does a 401 on mobile_login.php. Each finished page
 * gets an injected script that reworks the page's sidebar buttons into an overlay menu. Downloads
 * go through DownloadManager, carrying the WebView's cookies.
 */
package com.ralnefen.student.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.ralnefen.student.AppConfig
import java.util.Locale

// The web panel's host name, for the session-expiry checks on its root and index.php.
private val panelHost = Uri.parse(AppConfig.PANEL_BASE_URL).host

/**
 * Changing launchUrl between compositions reloads the same WebView and re-arms the first-dashboard
 * logic rather than creating a new view. The lint suppression covers enabling JavaScript, which
 * evaluateJavascript in installStudentAppMenu relies on.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun StudentWebView(
    launchUrl: String,
    onSessionExpired: () -> Unit,
    onLogoutRequested: () -> Unit
) {
    val context = LocalContext.current
    // The cast assumes the composable sits directly in an Activity context; a wrapped context
    // would make it throw ClassCastException.
    val activity = context as Activity
    // SideEffect runs after every successful recomposition, so FLAG_SECURE is re-added each time;
    // it keeps the window out of screenshots and screen recordings, and nothing here clears it.
    SideEffect {
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }

    // Holds the instance created in the AndroidView factory so the back handler and the Retry
    // button can reach it.
    var webView by remember { mutableStateOf<WebView?>(null) }
    var loading by remember { mutableStateOf(true) }
    // Computed once at first composition; later updates come from page callbacks and the Retry
    // button.
    var offline by remember { mutableStateOf(!context.isOnline()) }
    var exitDialog by remember { mutableStateOf(false) }
    // The WebView's file-chooser callback waits here between onShowFileChooser and the activity
    // result; only one is kept at a time.
    var fileCallback by remember { mutableStateOf<ValueCallback<Array<Uri>>?>(null) }
    // Gates session-expiry handling in onPageStarted: until a dashboard.php page has finished
    // loading, navigating to the panel root or index.php is let through.
    var firstDashboardLoaded by remember { mutableStateOf(false) }
    // Records which launchUrl the WebView was last pointed at, so update reloads only when the
    // argument really changes.
    var loadedLaunchUrl by remember { mutableStateOf("") }
    // Non-null only while a fullscreen custom view is showing; the back handler calls it before
    // doing anything else.
    var exitFullscreen by remember { mutableStateOf<(() -> Unit)?>(null) }

    // Runs when the picker activity returns, whether a file was chosen or not.
    val filePicker = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val callback = fileCallback
        // Cleared before delivery so a new chooser request cannot reach a callback that has
        // already been answered.
        fileCallback = null
        // parseResult gives null when the user cancels, which tells the page that no file was
        // chosen.
        val uris = WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data)
        callback?.onReceiveValue(uris)
    }

    // Back press order: leave fullscreen first, then step back in WebView history, and offer to
    // exit only at the dashboard or when there is no history.
    BackHandler {
        val fullscreenExit = exitFullscreen
        if (fullscreenExit != null) {
            fullscreenExit()
        } else {
            val wv = webView
            val url = wv?.url.orEmpty()
            val atDashboard = url.contains("dashboard.php") || url == AppConfig.PANEL_BASE_URL
            if (wv?.canGoBack() == true && !atDashboard) wv.goBack() else exitDialog = true
        }
    }

    Box(modifier = Modifier.fillMaxSize()) {
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { ctx ->
                WebView(ctx).apply {
                    // The factory runs once per AndroidView, so this assignment happens once per
                    // created WebView.
                    webView = this
                    setBackgroundColor(Color.WHITE)
                    isLongClickable = true
                    overScrollMode = View.OVER_SCROLL_IF_CONTENT_SCROLLS
                    CookieManager.getInstance().setAcceptCookie(true)
                    // The session cookie is accepted as a first-party cookie, while third-party
                    // cookies are refused for this view.
                    CookieManager.getInstance().setAcceptThirdPartyCookies(this, false)
                    settings.apply {
                        javaScriptEnabled = true
                        domStorageEnabled = true
                        databaseEnabled = true
                        cacheMode = WebSettings.LOAD_DEFAULT
                        mediaPlaybackRequiresUserGesture = true
                        allowFileAccess = false
                        allowContentAccess = true
                        // An https page cannot pull in http subresources.
                        mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                        // With multiple windows off, target=_blank links load in this same WebView
                        // and therefore pass through shouldOverrideUrlLoading.
                        setSupportMultipleWindows(false)
                        javaScriptCanOpenWindowsAutomatically = false
                        builtInZoomControls = false
                        displayZoomControls = false
                        // Appends the app's marker to the stock user agent; the download listener
                        // falls back to this string when the WebView provides none.
                        userAgentString = settings.userAgentString + AppConfig.APP_USER_AGENT
                        // The safeBrowsingEnabled setter exists only from API 26.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) safeBrowsingEnabled = true
                    }

                    webViewClient = object : WebViewClient() {
                        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                            // Shows the progress bar and rechecks connectivity at the start of
                            // every navigation.
                            loading = true
                            offline = !ctx.isOnline()
                            val sessionExpiredUrl = runCatching { Uri.parse(url) }.getOrNull()?.let { uri ->
                                val host = uri.host.orEmpty()
                                val path = uri.path.orEmpty().lowercase(Locale.ROOT)
                                host == panelHost && (path.endsWith("/index.php") || path == "/")
                            } == true
                            // Before the first dashboard load, these URLs are allowed through.
                            // This also covers the initial loadUrl, which never passes through
                            // shouldOverrideUrlLoading.
                            if (sessionExpiredUrl && firstDashboardLoaded) {
                                view.stopLoading()
                                onSessionExpired()
                            }
                        }

                        override fun onPageFinished(view: WebView, url: String) {
                            loading = false
                            // Writes cookies to persistent storage after each page so the session
                            // survives process death.
                            CookieManager.getInstance().flush()
                            // Called on every finished page; the script's window flag stops it
                            // from installing twice in the same document.
                            view.installStudentAppMenu()
                            if (!firstDashboardLoaded && url.contains("dashboard.php")) {
                                firstDashboardLoaded = true
                                // Drops pages loaded before the first dashboard from history, so
                                // back cannot return to them.
                                view.clearHistory()
                            }
                        }

                        // Returning true cancels the WebView's own load; returning false lets it
                        // proceed. The checks run in order: logout, then panel root or index.php,
                        // then the internal-host rule.
                        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                            val uri = request.url
                            val host = uri.host.orEmpty().lowercase(Locale.ROOT)
                            val path = uri.path.orEmpty().lowercase(Locale.ROOT)
                            // Matches logout.php anywhere in the full URL text, including the
                            // query string.
                            if (path.endsWith("/logout.php") || uri.toString().contains("logout.php")) {
                                onLogoutRequested()
                                return true
                            }
                            // Unlike onPageStarted, this check ignores firstDashboardLoaded, so a
                            // link click to the panel root or index.php always ends the session.
                            if (host == panelHost && (path.endsWith("/index.php") || path == "/")) {
                                onSessionExpired()
                                return true
                            }
                            // Accepts an exact host or any subdomain: with example.com listed,
                            // app.example.com passes because of the leading dot, while
                            // badexample.com does not.
                            val internalHost = AppConfig.internalHosts.any { host == it || host.endsWith(".$it") }
                            // Non-internal hosts and non-https internal URLs go to an outside app;
                            // if no app can handle the link, the exception is swallowed and the
                            // link is dropped.
                            if (!internalHost || uri.scheme != "https") {
                                try {
                                    ctx.startActivity(Intent(Intent.ACTION_VIEW, uri))
                                } catch (e: Exception) {
                                }
                                return true
                            }
                            return false
                        }

                        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
                            // Any certificate error cancels the load, with no path that proceeds;
                            // clearing loading hides the progress bar.
                            handler.cancel()
                            loading = false
                        }

                        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                            // Failures of subresources are ignored; only a main-frame failure can
                            // bring up the offline overlay.
                            if (request.isForMainFrame) {
                                offline = !ctx.isOnline()
                                loading = false
                            }
                        }

                        override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
                            // Only a main-frame 401 on a path ending in /mobile_login.php ends the
                            // session; other HTTP errors display as the server returns them.
                            if (request.isForMainFrame && errorResponse.statusCode == 401) {
                                val path = request.url.path.orEmpty()
                                if (path.endsWith("/mobile_login.php")) {
                                    view.stopLoading()
                                    onSessionExpired()
                                }
                            }
                        }
                    }

                    webChromeClient = object : WebChromeClient() {
                        // These two fields track the one custom view currently shown, usually
                        // fullscreen video, together with the callback WebView expects when it
                        // closes.
                        private var customView: View? = null
                        private var customCallback: CustomViewCallback? = null

                        override fun onShowFileChooser(
                            webView: WebView?,
                            filePathCallback: ValueCallback<Array<Uri>>?,
                            fileChooserParams: FileChooserParams?
                        ): Boolean {
                            // Any earlier unanswered request is completed with null first, because
                            // WebView expects each callback to be answered.
                            fileCallback?.onReceiveValue(null)
                            fileCallback = filePathCallback
                            // Uses the page's accept types when params are given; otherwise falls
                            // back to opening any document type.
                            val intent = fileChooserParams?.createIntent() ?: Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                                addCategory(Intent.CATEGORY_OPENABLE)
                                type = "*/*"
                            }
                            return try {
                                filePicker.launch(intent)
                                true
                            } catch (e: Exception) {
                                // If the launch fails, the callback is answered with null at once
                                // and false is returned.
                                fileCallback?.onReceiveValue(null)
                                fileCallback = null
                                false
                            }
                        }

                        override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
                            // A second request while one view is showing, or a null view, is
                            // refused straight away by reporting it hidden.
                            if (customView != null || view == null) {
                                callback?.onCustomViewHidden()
                                return
                            }
                            customView = view
                            customCallback = callback
                            // Hides the status and navigation bars; with sticky immersive mode a
                            // swipe shows them only briefly.
                            activity.window.decorView.systemUiVisibility =
                                View.SYSTEM_UI_FLAG_FULLSCREEN or
                                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            (activity.window.decorView as ViewGroup).addView(
                                view,
                                ViewGroup.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.MATCH_PARENT
                                )
                            )
                            // Lets the back handler close fullscreen through the same path that
                            // WebView uses.
                            exitFullscreen = { onHideCustomView() }
                        }

                        override fun onHideCustomView() {
                            // Undoes onShowCustomView in reverse order. If nothing is showing,
                            // removal is skipped, but the system UI is still reset and the back
                            // hook is still cleared.
                            customView?.let { (activity.window.decorView as ViewGroup).removeView(it) }
                            customView = null
                            activity.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
                            customCallback?.onCustomViewHidden()
                            customCallback = null
                            exitFullscreen = null
                        }
                    }

                    setDownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
                        try {
                            // DownloadManager.Request accepts only http and https URIs, so any
                            // other scheme throws and falls through to the catch.
                            val request = DownloadManager.Request(Uri.parse(url)).apply {
                                val cookies = CookieManager.getInstance().getCookie(url)
                                // Sends the page's cookies so the download request carries the
                                // same session as the WebView.
                                if (!cookies.isNullOrBlank()) addRequestHeader("Cookie", cookies)
                                addRequestHeader("User-Agent", userAgent ?: settings.userAgentString)
                                setMimeType(mimeType)
                                setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                                setAllowedOverMetered(true)
                                setAllowedOverRoaming(false)
                                // The name comes from the Content-Disposition header, the URL and
                                // the MIME type; the same name is used as the notification title
                                // and the file name in public Downloads.
                                val fileName = URLUtil.guessFileName(url, contentDisposition, mimeType)
                                setTitle(fileName)
                                setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
                            }
                            val manager = ctx.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                            manager.enqueue(request)
                            // The toast only confirms that the request was queued, not that the
                            // transfer succeeded.
                            Toast.makeText(ctx, "Download started", Toast.LENGTH_SHORT).show()
                        } catch (e: Exception) {
                            // With no app for the link either (a blob: address, say), nothing opens.
                            try {
                                ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                            } catch (_: Exception) {
                            }
                        }
                    }

                    // Recorded before the first load, so the update lambda that follows does not
                    // load the same URL a second time.
                    loadedLaunchUrl = launchUrl
                    loadUrl(launchUrl)
                }
            },
            update = { view ->
                if (loadedLaunchUrl != launchUrl) {
                    // Runs on recomposition; a new launchUrl resets firstDashboardLoaded so its
                    // dashboard clears history again and re-arms expiry detection.
                    loadedLaunchUrl = launchUrl
                    firstDashboardLoaded = false
                    view.loadUrl(launchUrl)
                }
            }
        )
        // Drawn over the top edge of the WebView rather than beside it.
        if (loading) LinearProgressIndicator(modifier = Modifier.fillMaxWidth().align(Alignment.TopCenter))
        if (offline) {
            // Covers the whole WebView with an opaque surface while offline.
            Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text("Internet connection nahi mil raha.", style = MaterialTheme.typography.titleMedium)
                    Spacer(Modifier.height(12.dp))
                    // Reloads only if the recheck finds a validated connection; otherwise the
                    // overlay stays.
                    Button(onClick = {
                        offline = !context.isOnline()
                        if (!offline) webView?.reload()
                    }) { Text("Retry") }
                }
            }
        }
    }

    if (exitDialog) {
        // Confirming finishes the activity; dismissing or cancelling only hides the dialog.
        AlertDialog(
            onDismissRequest = { exitDialog = false },
            title = { Text("Exit app?") },
            text = { Text("Dashboard par back dabane se app band hogi.") },
            confirmButton = { TextButton(onClick = { activity.finish() }) { Text("Exit") } },
            dismissButton = { TextButton(onClick = { exitDialog = false }) { Text("Cancel") } }
        )
    }
}

/**
 * Reports online only when the active network has both the internet and validated capabilities, so
 * a network stuck behind a captive portal counts as offline. No active network or no capabilities
 * returns false.
 */
private fun Context.isOnline(): Boolean {
    val manager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val network = manager.activeNetwork ?: return false
    val capabilities = manager.getNetworkCapabilities(network) ?: return false
    return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
        capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
}

// Replaces the page's sidebar toggle buttons with a full-screen menu overlay built from the sidebar menu.
private fun WebView.installStudentAppMenu() {
    // The script runs once per document: the window flag is set only after #studentSidebar is
    // found, so a page without it can still install on a later load. Both buttons are swapped for
    // clones, since cloneNode drops listeners added with addEventListener, then bound to click and
    // touchend with a 350 ms guard so one tap firing both opens once. Panel width is 86% of the
    // viewport clamped to 250–320 px: 360 gives 309, 400 gives 320, 280 gives 250. Menu links
    // close the overlay through setTimeout 0, after the click has been dispatched.
    val script = """
        (function () {
            if (window.__ralneFenAppMenuInstalled === true) {
                return;
            }

            var sourceSidebar = document.getElementById('studentSidebar');
            if (!sourceSidebar) {
                return;
            }

            window.__ralneFenAppMenuInstalled = true;

            var portalId = 'ralneFenAndroidMenuPortal';
            var oldBodyOverflow = '';

            function removePortal() {
                var portal = document.getElementById(portalId);
                if (portal && portal.parentNode) {
                    portal.parentNode.removeChild(portal);
                }

                document.body.style.overflow = oldBodyOverflow;

                var topButton = document.getElementById('studentSidebarOpen');
                if (topButton) {
                    topButton.setAttribute('aria-expanded', 'false');
                }
            }

            function makeElement(tag, styles) {
                var element = document.createElement(tag);
                var property;

                for (property in styles) {
                    if (Object.prototype.hasOwnProperty.call(styles, property)) {
                        element.style[property] = styles[property];
                    }
                }

                return element;
            }

            function openPortal(event) {
                if (event) {
                    event.preventDefault();
                    event.stopPropagation();

                    if (typeof event.stopImmediatePropagation === 'function') {
                        event.stopImmediatePropagation();
                    }
                }

                if (document.getElementById(portalId)) {
                    return false;
                }

                var sourceMenu = sourceSidebar.querySelector('.menu');
                if (!sourceMenu) {
                    return false;
                }

                oldBodyOverflow = document.body.style.overflow || '';

                var portal = makeElement('div', {
                    position: 'fixed',
                    left: '0',
                    top: '0',
                    right: '0',
                    bottom: '0',
                    width: '100%',
                    height: '100%',
                    display: 'flex',
                    alignItems: 'stretch',
                    justifyContent: 'flex-start',
                    backgroundColor: 'rgba(2, 6, 23, 0.62)',
                    zIndex: '2147483646'
                });
                portal.id = portalId;

                var availableWidth = window.innerWidth || document.documentElement.clientWidth || 360;
                var panelWidth = Math.floor(availableWidth * 0.86);
                if (panelWidth > 320) panelWidth = 320;
                if (panelWidth < 250) panelWidth = 250;

                var panel = makeElement('div', {
                    position: 'relative',
                    width: panelWidth + 'px',
                    minWidth: panelWidth + 'px',
                    maxWidth: panelWidth + 'px',
                    height: '100%',
                    overflowY: 'auto',
                    WebkitOverflowScrolling: 'touch',
                    backgroundColor: '#0f172a',
                    color: '#ffffff',
                    boxShadow: '18px 0 42px rgba(2, 6, 23, 0.38)',
                    zIndex: '2147483647'
                });

                var head = makeElement('div', {
                    position: 'sticky',
                    top: '0',
                    zIndex: '2',
                    minHeight: '68px',
                    padding: '12px 12px 12px 18px',
                    display: 'flex',
                    alignItems: 'center',
                    justifyContent: 'space-between',
                    gap: '10px',
                    backgroundColor: '#0f172a',
                    borderBottom: '1px solid rgba(255,255,255,0.10)'
                });

                var titleBox = makeElement('div', {
                    minWidth: '0'
                });

                var title = makeElement('div', {
                    margin: '0',
                    color: '#ffffff',
                    fontSize: '20px',
                    fontWeight: '700',
                    lineHeight: '1.2'
                });
                title.textContent = 'Student LMS';
                titleBox.appendChild(title);

                var sourceName = sourceSidebar.querySelector(
                    '.compact-brand small, .desktop-brand small'
                );

                if (sourceName && sourceName.textContent.trim()) {
                    var studentName = makeElement('div', {
                        marginTop: '5px',
                        color: '#93c5fd',
                        fontSize: '13px',
                        whiteSpace: 'nowrap',
                        overflow: 'hidden',
                        textOverflow: 'ellipsis'
                    });
                    studentName.textContent = sourceName.textContent.trim();
                    titleBox.appendChild(studentName);
                }

                var closeButton = makeElement('button', {
                    width: '44px',
                    minWidth: '44px',
                    height: '44px',
                    border: '0',
                    borderRadius: '12px',
                    backgroundColor: 'rgba(255,255,255,0.12)',
                    color: '#ffffff',
                    fontSize: '26px',
                    lineHeight: '44px',
                    textAlign: 'center'
                });
                closeButton.type = 'button';
                closeButton.setAttribute('aria-label', 'Close navigation menu');
                closeButton.textContent = '\u00d7';
                closeButton.onclick = function (closeEvent) {
                    closeEvent.preventDefault();
                    closeEvent.stopPropagation();
                    removePortal();
                };

                head.appendChild(titleBox);
                head.appendChild(closeButton);
                panel.appendChild(head);

                var clonedMenu = sourceMenu.cloneNode(true);
                clonedMenu.removeAttribute('id');
                clonedMenu.style.display = 'block';
                clonedMenu.style.padding = '10px 11px 28px';

                var links = clonedMenu.getElementsByTagName('a');
                var index;

                for (index = 0; index < links.length; index += 1) {
                    links[index].style.display = 'flex';
                    links[index].style.alignItems = 'center';
                    links[index].style.gap = '10px';
                    links[index].style.minHeight = '48px';
                    links[index].style.margin = '4px 0';
                    links[index].style.padding = '11px 13px';
                    links[index].style.borderRadius = '12px';
                    links[index].style.color = links[index].classList.contains('active')
                        ? '#ffffff'
                        : '#cbd5e1';
                    links[index].style.backgroundColor = links[index].classList.contains('active')
                        ? '#2563eb'
                        : 'transparent';
                    links[index].style.textDecoration = 'none';

                    links[index].addEventListener('click', function () {
                        window.setTimeout(removePortal, 0);
                    }, false);
                }

                panel.appendChild(clonedMenu);
                portal.appendChild(panel);

                portal.onclick = function (portalEvent) {
                    if (portalEvent.target === portal) {
                        removePortal();
                    }
                };

                panel.onclick = function (panelEvent) {
                    panelEvent.stopPropagation();
                };

                document.body.appendChild(portal);
                document.body.style.overflow = 'hidden';

                var topButton = document.getElementById('studentSidebarOpen');
                if (topButton) {
                    topButton.setAttribute('aria-expanded', 'true');
                }

                return false;
            }

            function replaceAndBind(buttonId) {
                var oldButton = document.getElementById(buttonId);
                if (!oldButton || !oldButton.parentNode) {
                    return;
                }

                /*
                 * Clone only the two menu buttons. This removes the broken
                 * WebView listeners without touching any page link or form.
                 */
                var newButton = oldButton.cloneNode(true);
                oldButton.parentNode.replaceChild(newButton, oldButton);

                var lastOpenAt = 0;

                function handleOpen(event) {
                    var now = Date.now();

                    if (now - lastOpenAt < 350) {
                        event.preventDefault();
                        return false;
                    }

                    lastOpenAt = now;
                    return openPortal(event);
                }

                newButton.onclick = handleOpen;
                newButton.ontouchend = handleOpen;
            }

            replaceAndBind('studentSidebarOpen');
            replaceAndBind('studentBottomMore');
        })();
    """.trimIndent()

    // Runs 250 ms after onPageFinished through the view's handler; if another page starts in that
    // time, the script runs against whichever document is loaded then.
    postDelayed({ evaluateJavascript(script, null) }, 250)
}
