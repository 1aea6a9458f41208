/*
 * Launches MainActivity under Robolectric against a freshly started stub server and prints every
 * visible text on the first screen. The stub rule runs before the compose rule, so the server is
 * up before the activity makes its first request.
 */
package com.obsano.scanner

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.Dispatchers
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/**
 * The app's start here: Robolectric hosts MainActivity, the stub server of stubs/ answers for the
 * app's server, and the texts of the first screen are printed. Run: see README.md.
 */
@RunWith(AndroidJUnit4::class)
class AppStart {
    /**
     * Order 0 puts this rule outside the compose rule: the server starts before the activity
     * launches and closes after it.
     */
    @get:Rule(order = 0)
    val stub = StubServerRule()

    // The screens' coroutines resume on the main thread, as in the app, not on the test's dispatcher.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>(Dispatchers.Main)

    @Test
    fun start() {
        compose.waitForIdle()
        // Walks every node in the unmerged tree so that texts inside merged controls, such as
        // field labels, are also collected. Each node's plain texts and any editable text are
        // joined into one flat list.
        val texts = compose.onAllNodes(SemanticsMatcher("any node") { true }, useUnmergedTree = true)
            .fetchSemanticsNodes()
            .flatMap { node ->
                node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                    listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)
            }
        println("== MainActivity shows:")
        // Blank entries are filtered out, so only readable texts are printed.
        texts.filter { it.isNotBlank() }.forEach { println("  $it") }
    }
}
