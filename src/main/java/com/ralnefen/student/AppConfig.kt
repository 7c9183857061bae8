package com.ralnefen.student

object AppConfig {
    const val API_BASE_URL = "https://www.student-portal.example/api/"
    const val PANEL_BASE_URL = "https://sp.student-portal.example/"
    const val PANEL_HOME_URL = "https://sp.student-portal.example/dashboard.php"
    const val MOBILE_BRIDGE_URL = "https://sp.student-portal.example/mobile_login.php"
    const val APP_USER_AGENT = " RalneFenAndroid/1.0"
    const val LOGIN_IDENTIFIER_HINT = "Enrollment / Mobile / Username / Email"

    /**
     * A host is internal when it is one of these names or a subdomain of one.
     */
    val internalHosts = setOf(
        "sp.student-portal.example",
        "www.student-portal.example",
        "student-portal.example"
    )
}
