/*
 * Base for the app tests: each test gets a fresh stub server, then MainActivity launched on top of
 * it. The helpers find nodes by their text, wait up to 15 seconds for them to appear, scroll them
 * into view and then act on them. signIn chains these helpers to fill in the login form.
 */
package com.obsano.scanner

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.Dispatchers
import org.junit.Rule
import org.junit.runner.RunWith

/** Runs MainActivity, the app's own start, against a fresh stub server for each test. */
@RunWith(AndroidJUnit4::class)
abstract class AppTestBase {
    /**
     * Order 0 makes sure the server exists before the activity's first network call.
     */
    @get:Rule(order = 0)
    val stub = StubServerRule()
    /**
     * This getter reads stub.server on every access, because that lateinit field is only assigned
     * once the rule's before() has run.
     */
    val server get() = stub.server

    // The screens' coroutines resume on the main thread, as in the app, not on the test's dispatcher.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>(Dispatchers.Main)

    fun waitFor(text: String, substring: Boolean = false) = reach(hasText(text, substring))

    /** Waits for the [index]th node that [matcher] finds, then scrolls to it where its screen scrolls. */
    private fun reach(matcher: SemanticsMatcher, index: Int = 0): SemanticsNodeInteraction {
        // The wait ends once more than index nodes match. For example, index 1 needs at least two
        // matches.
        compose.waitUntil(15_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().size > index }
        // performScrollTo throws for a node that isn't inside a scrollable container, and that
        // failure is deliberately swallowed.
        return compose.onAllNodes(matcher)[index].apply { runCatching { performScrollTo() } }
    }

    fun click(text: String, index: Int = 0) = reach(hasText(text), index).performClick()

    /** Replaces the text of the field labelled [label]. */
    fun type(label: String, text: String) = reach(hasSetTextAction() and hasText(label)).performTextReplacement(text)

    /**
     * The default arguments are the credentials the tests treat as valid; tests override password
     * to exercise a refused login.
     */
    fun signIn(email: String = "staff@example.com", password: String = "stock123") {
        type("Email", email)
        type("Password", password)
        click("Sign in")
    }
}
