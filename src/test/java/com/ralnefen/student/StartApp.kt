package com.ralnefen.student

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/**
 * Starts the app on its host, Robolectric, beside the portal API stand-in, and prints the texts that
 * its screen shows. The README's start command runs it; the default test run leaves it out.
 */
@RunWith(AndroidJUnit4::class)
class StartApp {
    @get:Rule val host = PortalHost()
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        host.launch()
        compose.waitUntil(15_000) { compose.onAllNodesWithText("Secure session check", substring = true).fetchSemanticsNodes().isEmpty() }
        fun texts(node: SemanticsNode): List<String> =
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::texts)
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().flatMap(::texts).forEach(::println)
    }
}
