/*
 * Sign-in tests covering a wrong password, a stored token surviving a restart, and the
 * release-version check shown after sign-in. The server's version fields are set before each
 * check, so each test drives the check down one branch.
 */
package com.obsano.scanner

import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SignInTest : AppTestBase() {
    /** A new start of the app: the old activity and its view models are gone. */
    private fun restart() {
        // Closing the scenario removes the activity and its view models. Only what the app stores,
        // such as the token, carries over into the new launch.
        compose.activityRule.scenario.close()
        ActivityScenario.launch(MainActivity::class.java)
    }

    @Test
    fun wrongPasswordShowsServerErrorThenSignInOpensHome() {
        // A lower server version is no downgrade offer.
        server.releaseVersionCode = 16
        signIn(password = "wrong")
        waitFor("Invalid email or password")
        signIn()
        waitFor("Scan product barcode")
        // A server release code of 16 leaves the app reported as up to date.
        waitFor("Up to date with server release")
    }

    @Test
    fun storedTokenOpensHomeOnNextStartUntilSignOut() {
        signIn()
        waitFor("Scan product barcode")
        restart()
        waitFor("Scan product barcode")
        click("Log out")
        waitFor("Staff sign in")
        restart()
        waitFor("Staff sign in")
        compose.onNodeWithText("Scan product barcode").assertDoesNotExist()
    }

    @Test
    fun versionCheckFailsThenRetryUsesFallbackFile() {
        // With both the API and the fallback file failing, the version cannot be verified at all.
        server.failVersionApi = true
        server.failVersionFile = true
        signIn()
        waitFor("Could not verify app version", substring = true)
        server.failVersionFile = false
        // Once the fallback file answers with a higher release code of 18, the retry demands an
        // update.
        server.releaseVersionCode = 18
        click("Retry version check")
        waitFor("Update required")
        click("Download latest APK")
        // The download button opens the release download link in another activity.
        assertEquals("https://stock.example/downloads", shadowOf(compose.activity).nextStartedActivity.dataString)
    }
}
