/*
 * Starts the app's Compose UI. The secure store (using the application context) and the API client
 * are created inside the content lambda and passed to RalneFenApp.
 */
package com.ralnefen.student

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.ralnefen.student.network.ApiClient
import com.ralnefen.student.security.SecureStore
import com.ralnefen.student.ui.RalneFenApp

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContent {
            val store = SecureStore(applicationContext)
            val apiClient = ApiClient()
            RalneFenApp(store, apiClient)
        }
    }
}
