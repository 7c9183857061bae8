/*
 * A sealed set of exclusive screen states, so a when over it can cover every case.
 */
package com.ralnefen.student.ui

sealed interface ScreenState {
    data object Loading : ScreenState
    data class Web(val url: String) : ScreenState
    data class Login(
        val error: String? = null,
        val busy: Boolean = false
    ) : ScreenState
    data class Fatal(val message: String) : ScreenState
}
