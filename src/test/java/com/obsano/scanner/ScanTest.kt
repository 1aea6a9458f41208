/*
 * Covers the scan screen: looking up typed codes, the camera-permission prompt, receiving and
 * adjusting stock, supplier and box results, and registering an unknown code. Each test signs in
 * and opens the scanner first. Assertions read the stub server's products or the activity's
 * ScannerViewModel state.
 */
package com.obsano.scanner

import android.Manifest
import android.content.pm.PackageManager
import androidx.lifecycle.ViewModelProvider
import androidx.test.espresso.Espresso.pressBack
import com.obsano.scanner.ui.ScannerViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ScanTest : AppTestBase() {
    /** The activity's own view model, as ScannerScreen holds it. */
    private fun scanner() = ViewModelProvider(compose.activity)[ScannerViewModel::class.java]

    private fun product(barcode: String) = server.products.first { it.barcode == barcode }

    private fun openScan() {
        signIn()
        click("Scan product barcode")
    }

    /** Looks [code] up by typing it into the scan screen. */
    private fun lookUp(code: String) {
        type("Barcode", code)
        click("Look up barcode")
    }

    @Test
    fun productBarcodeShowsItsResultAndAlternateCodeTheSame() {
        openScan()
        // The camera permission is not granted: the screen says so, and typed codes still work.
        waitFor("Requesting camera permission…")
        lookUp("6001234567890")
        waitFor("USB-C Cable 1m")
        // These are the seeded cable's figures: 12 in the main warehouse plus 3 on the shop floor
        // make the 15 on hand.
        for (text in listOf(
            "On hand: 15 · Barcode: 6001234567890", "Supplier: Global Parts", "Retail: R 49.99",
            "Cost: R 25.0", "Bulk: R 39.99", "Main Warehouse: 12", "Shop Floor: 3",
            "Box A1 (Main Warehouse · zone A · aisle 1 · shelf 2) × 4",
        )) waitFor(text)
        click("Back to scan")
        waitFor("Look up barcode")
        // Going back to the scan screen clears the stored lookup result.
        assertNull(scanner().lookup.value)
        // The alternate code is padded with a space and a zero-width space, and it still resolves
        // to the cable's own barcode.
        lookUp(" CABLE-ALT-1\u200b")
        waitFor("On hand: 15 · Barcode: 6001234567890")
    }

    @Test
    fun aRefusedCameraPermissionOffersToAskAgain() {
        openScan()
        waitFor("Requesting camera permission…")
        // No real dialog appears. The recorded request is answered directly as denied, which
        // brings up the ask-again button.
        val request = shadowOf(compose.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        compose.activity.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED),
        )
        click("Allow camera")
        compose.waitForIdle()
        // A new recorded request shows that "Allow camera" asked for the permission once more.
        assertNotSame(request, shadowOf(compose.activity).lastRequestedPermission)
    }

    @Test
    fun failedLookupShowsItsMessageInTheStatusLine() {
        openScan()
        // Emptying the server's tokens leaves the signed-in session's token unknown to the server,
        // so the lookup fails with 401.
        server.tokens.clear()
        lookUp("6001234567890")
        waitFor("HTTP 401", substring = true)
    }

    @Test
    fun receiveGrowsTheQuantityAndAnUnknownSupplierIsRefused() {
        openScan()
        lookUp("6001234567890")
        type("Supplier barcode", "NOPE")
        type("Quantity", "5")
        click("Receive")
        // The unknown supplier code is refused, and the quantity stays at 15.
        waitFor("HTTP 400", substring = true)
        assertEquals(15, product("6001234567890").qty)
        type("Supplier barcode", "SUP-1001")
        click("Receive")
        // Receiving 5 more takes the cable from 15 to 20.
        waitFor("On hand: 20", substring = true)
        assertEquals(20, product("6001234567890").qty)
    }

    @Test
    fun adjustChangesTheQuantityAndZeroOrTextSendsNothing() {
        openScan()
        lookUp("6009876543210")
        type("Reason", "damaged")
        // Both a delta of zero and a delta that isn't a number must send no adjustment.
        for (nothing in listOf("0", "abc")) {
            type("Delta (+/-)", nothing)
            click("Adjust")
        }
        compose.waitForIdle()
        assertEquals(20, product("6009876543210").qty)
        type("Delta (+/-)", "-3")
        click("Adjust")
        // A delta of -3 takes the batteries from 20 to 17.
        waitFor("On hand: 17", substring = true)
        assertEquals(17, product("6009876543210").qty)
    }

    @Test
    fun supplierAndBoxResults() {
        openScan()
        lookUp("SUP-1001")
        waitFor("Global Parts")
        waitFor("Barcode: SUP-1001")
        click("Back to scan")
        lookUp("BOX-A1")
        waitFor("Storage box: Box A1")
        waitFor("USB-C Cable 1m × 4")
        waitFor("AA Batteries 4-pack × 10")
        click("Back to scan")
        lookUp("BOX-EMPTY")
        waitFor("Box empty")
    }

    @Test
    fun unknownCodeRegistersANewProduct() {
        openScan()
        lookUp("NEW-123")
        waitFor("New product")
        type("Title", "Desk Lamp")
        type("SKU (optional)", "CAB-USBC-1M")
        click("Save product")
        // The SKU typed first is already in use, so the save is refused until a different SKU is
        // given.
        waitFor("This barcode or SKU is already in use")
        type("SKU (optional)", "LAMP-1")
        click("Save product")
        waitFor("Desk Lamp")
        // A newly registered product starts with 1 on hand.
        waitFor("On hand: 1 · Barcode: NEW-123")
        assertEquals("Desk Lamp", product("NEW-123").title)
    }

    @Test
    fun cancelAndBackLeaveRegistering() {
        openScan()
        lookUp("NEW-123")
        waitFor("New product")
        click("Cancel")
        waitFor("Look up barcode")
        // Both Cancel and the system back button must clear the pending registration code.
        assertNull(scanner().pendingRegisterCode.value)
        lookUp("NEW-456")
        waitFor("New product")
        pressBack()
        waitFor("Look up barcode")
        assertNull(scanner().pendingRegisterCode.value)
    }
}
