/*
 * Drives the delivery-intake flow through the UI and checks the stub server's records after each
 * step. startIntake signs in, picks a supplier, sets a retail markup and waits until the session
 * is open. addLine and completeIntake build on that, so every test starts from an open session.
 * The helpers read the server's sessions, products and uploads directly to confirm what the
 * screens sent.
 */
package com.obsano.scanner

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.espresso.Espresso.pressBack
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class IntakeTest : AppTestBase() {
    /**
     * single() throws unless the server holds exactly one session, so this also checks that no
     * extra session was created.
     */
    private fun session() = server.sessions.single()

    private fun product(barcode: String) = server.products.first { it.barcode == barcode }

    private fun startIntake(retailMarkup: String = "40.0") {
        signIn()
        click("Intake delivery (AI label)")
        click("Global Parts")
        type("Retail markup %", retailMarkup)
        click("Start intake")
        waitFor("Status: open")
    }

    /** Fills and saves a line; a [title] is for a code that matches no product. */
    private fun addLine(barcode: String, quantity: String, title: String? = null, client: String? = null) {
        click("Add line")
        type("Barcode", barcode)
        click("Look up")
        // A null title means the barcode should match an existing product; any other title expects
        // the new-product notice instead.
        waitFor(if (title == null) "Existing product:" else "No match: a new product is created", substring = true)
        title?.let { type("Title", it) }
        type("Quantity", quantity)
        type("Cost price", "10")
        type("Selling price", "20")
        type("Bulk price", "15")
        // A client name, when given, is clicked to attach the line to that client.
        client?.let { click(it) }
        click("Save line")
        waitFor("Status: open")
    }

    private fun completeIntake() {
        click("Review and complete")
        click("Complete intake")
        waitFor("Status: completed")
    }

    @Test
    fun startingAnIntakeOpensItsEmptySessionWithTheMarkupsShown() {
        startIntake(retailMarkup = "35")
        waitFor("Intake: Global Parts")
        waitFor("No lines yet")
        assertEquals("sup-1", session().supplierId)
        // Only the retail markup is typed, so 35 arrives as 35.0. The bulk markup of 20.0 is
        // whatever the session was given without being typed here.
        assertEquals(35.0, session().retailMarkupPercent, 0.0)
        assertEquals(20.0, session().bulkMarkupPercent, 0.0)
    }

    @Test
    fun linesForAnExistingAndANewProductWithAGalleryPhoto() {
        startIntake()
        addLine("6009876543210", "10")
        waitFor("AA Batteries 4-pack × 10")

        click("Add line")
        type("Barcode", "NEW-777")
        click("Look up")
        waitFor("No match: a new product is created")
        type("Title", "Desk Lamp")
        click("Save line")
        // Saving with only a title is refused, so the session still holds just the first line.
        waitFor("Enter the quantity and all three prices")
        assertEquals(1, session().lines.size)

        val photo = Uri.parse("content://media/picked/1")
        // The shadow content resolver will answer this Uri with these bytes, which stand in for
        // the picked photo's contents.
        shadowOf(compose.activity.contentResolver).registerInputStream(photo, "jpeg bytes".byteInputStream())
        click("Pick from gallery")
        compose.waitForIdle()
        // The gallery picker never really opens; its intent is captured here and answered with the
        // photo's Uri as a successful result.
        val picker = shadowOf(compose.activity).nextStartedActivityForResult
        shadowOf(compose.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(photo))
        waitFor("Photo 1: set")
        type("Quantity", "4")
        type("Cost price", "10")
        type("Selling price", "20")
        type("Bulk price", "15")
        click("Save line")
        waitFor("Desk Lamp × 4")

        val line = session().lines.last()
        assertEquals(product("NEW-777").id, line.productId)
        assertEquals("jpeg bytes", String(server.uploads.single().bytes))
        // The line's image URL must end in the name of the one stored upload, which ties the photo
        // to this line.
        assertTrue(line.imageUrl!!.endsWith("/uploads/" + server.uploads.single().name))
    }

    @Test
    fun cameraScreensOpenFromTheLineAndKeepItsForm() {
        startIntake()
        click("Add line")
        type("Barcode", "6009876543210")
        click("Take photo")
        waitFor("Requesting camera permission…")
        pressBack()
        waitFor("6009876543210")
        click("Scan barcode")
        // The scanner counts as open once the "New line" form header has left the screen.
        compose.waitUntil(15_000) { compose.onAllNodesWithText("New line").fetchSemanticsNodes().isEmpty() }
        click("Back")
        waitFor("6009876543210")
    }

    @Test
    fun deleteALineSaveInvoiceDetailsAndCancel() {
        startIntake()
        addLine("6009876543210", "10")
        click("Delete")
        waitFor("No lines yet")
        type("Invoice reference", "INV-77")
        type("Invoice total", "250")
        click("Save invoice details")
        waitFor("Invoice details saved")
        // Adding a line and going back reads the session again.
        click("Add line")
        click("Back")
        waitFor("INV-77")
        // The invoice total of 250 is shown with two decimals.
        waitFor("250.00")
        assertEquals(250.0, session().invoiceTotal!!, 0.0)
        click("Cancel intake")
        waitFor("Scan product barcode")
        assertEquals("cancelled", session().status)
    }

    @Test
    fun reviewAndCompleteShowsTheSummary() {
        startIntake()
        addLine("6009876543210", "10", client = "Acme Stores")
        type("Invoice total", "100")
        type("Amount paid", "40")
        click("Save invoice details")
        waitFor("Invoice details saved")
        click("Review and complete")
        // The line is 10 units at a cost of 10, giving 100.0. An invoice of 100 with 40 paid gives
        // partially_paid, and the whole 100.0 is attributed to the chosen client.
        for (text in listOf(
            "Lines cost total: 100.0", "Invoice total: 100.0", "Amount paid: 40.0",
            "Reconciliation: partially_paid", "Acme Stores: 100.0",
        )) waitFor(text)
        click("Complete intake")
        waitFor("Status: completed")
        assertEquals("completed", session().status)
        // From the summary on to allocation, back, and home.
        click("Review and complete")
        waitFor("Lines cost total", substring = true)
        click("Allocate stock")
        waitFor("Main Warehouse")
        click("Back")
        click("Done")
        waitFor("Scan product barcode")
    }

    @Test
    fun allocationAppliesStockAndNeedsALocationForEveryLine() {
        startIntake()
        addLine("6009876543210", "10")
        addLine("6001234567890", "5")
        completeIntake()
        click("Back")
        click("Intake delivery (AI label)")
        // Both completed lines are still waiting to be allocated to a location.
        waitFor("Global Parts: 2 of 2 lines pending")
        click("Allocate")
        waitFor("Allocate stock")
        // The second "None" belongs to the second line's location choice. Leaving that line
        // without a location makes the next Allocate refuse.
        click("None", index = 1)
        click("Allocate")
        waitFor("Select a location for every line")
        // The refused try applied the first line; the screen reads the session again and drops it.
        compose.waitUntil(15_000) { compose.onAllNodesWithText("AA Batteries 4-pack × 10").fetchSemanticsNodes().isEmpty() }
        // The first line's 10 units were already applied: 20 became 30. The cable's 15 is
        // unchanged because its line was refused.
        assertEquals(30, product("6009876543210").qty)
        assertEquals(15, product("6001234567890").qty)
        // Picking Shop Floor gives the remaining line a location, so the second try applies it.
        click("Shop Floor")
        click("Allocate")
        waitFor("No sessions pending allocation")
        assertEquals(30, product("6009876543210").stock["loc-main"])
        assertEquals(30, product("6009876543210").qty)
        // The shop floor held 3 cables and 5 were added, giving 8. The cable's total goes from 15
        // to 20, while the batteries stay at 30.
        assertEquals(8, product("6001234567890").stock["loc-shop"])
        assertEquals(20, product("6001234567890").qty)
    }
}
