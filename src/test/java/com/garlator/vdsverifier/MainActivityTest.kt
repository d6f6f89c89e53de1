/*
 * Drives MainActivity under Robolectric with Compose test finders, covering the Online/Offline
 * chips, address checks, the camera permission and offline and online verification of scanned
 * seals. The "vds-verifier" shared preferences are the state shared with the activity: launch
 * writes "offline" before starting it, and tests later read "offline" and "verifyApiUrl" back to
 * see what the app saved. A scan grants CAMERA, writes a QR picture of the seal with
 * Seals.qrPicture and names it in the camera.image system property, which the
 * ProcessCameraProvider in use reads when the scanner binds. So the property must be set before
 * the scanner opens, and it is cleared after each test.
 */
package com.garlator.vdsverifier

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.garlator.vdsverifier.server.startVerifyServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The jobs as a user runs them: MainActivity started, tapped and scanning through the camera stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class MainActivityTest {
    /**
     * An empty rule, because ActivityScenario starts the activity; the rule only finds nodes in
     * whatever composition is showing.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val application = ApplicationProvider.getApplicationContext<Application>()
    private val preferences = application.getSharedPreferences("vds-verifier", Context.MODE_PRIVATE)

    @After
    fun unplugCamera() {
        // System properties live as long as the JVM, so without this a later test's scanner would
        // still receive the previous picture.
        System.clearProperty(ProcessCameraProvider.IMAGE_PROPERTY)
    }

    private fun launch(offline: Boolean): ActivityScenario<MainActivity> {
        // apply updates the in-memory preferences at once, so the activity launched next already
        // sees the mode.
        preferences.edit().putBoolean("offline", offline).apply()
        return ActivityScenario.launch(MainActivity::class.java)
    }

    private fun tap(text: String) = compose.onNodeWithText(text).performClick()

    /**
     * Substring matching lets a phrase match inside a longer text, and scrolling first keeps nodes
     * below the visible area from failing the display check.
     */
    private fun shows(text: String) = compose.onNodeWithText(text, substring = true).performScrollTo().assertIsDisplayed()

    /**
     * Results arrive asynchronously, from camera frames or the network, so this polls for up to 20
     * seconds for an exact text instead of checking once.
     */
    private fun await(text: String) = compose.waitUntil(20_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** Allows the camera, points it at a QR picture of these bytes and taps Scan. */
    private fun scan(bytes: ByteArray) {
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA)
        System.setProperty(ProcessCameraProvider.IMAGE_PROPERTY, Seals.qrPicture(bytes))
        // Requiring a click action skips plain texts that merely contain "Scan".
        compose.onNode(hasClickAction() and hasText("Scan", substring = true)).performClick()
    }

    @Test
    fun startRestoresSavedModeAndAddress() {
        preferences.edit().putString("verifyApiUrl", "http://127.0.0.1:8765/verify").apply()
        launch(offline = false).use {
            shows("e-ID Verifier App")
            compose.onNodeWithText("Online").assertIsSelected()
            shows("http://127.0.0.1:8765/verify")
            shows("Scan ID")
        }
    }

    @Test
    fun modeChipsSwitchClearTheErrorAndSurviveARestart() {
        launch(offline = false).use { scenario ->
            tap("Scan ID")
            shows("Enter the verification API address.")
            tap("Offline")
            compose.onNodeWithText("Enter the verification API address.").assertDoesNotExist()
            compose.onNodeWithText("Verification API").assertDoesNotExist()
            assertTrue(preferences.getBoolean("offline", false))
            // recreate destroys and rebuilds the activity, so the Offline selection checked next
            // can only come from the saved preference.
            scenario.recreate()
            compose.onNodeWithText("Offline").assertIsSelected()
            tap("Online")
            shows("Verification API")
            assertFalse(preferences.getBoolean("offline", true))
        }
    }

    @Test
    fun scanningOnlineNeedsAValidAddress() {
        // The permission is granted first, so the only thing that can stop the scan is the bad
        // address; no Back button means the scanner never opened.
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA)
        launch(offline = false).use {
            compose.onNode(hasSetTextAction()).performTextInput("not an address")
            tap("Scan ID")
            shows("must be a full http:// or https:// URL")
            compose.onNodeWithText("Back").assertDoesNotExist()
        }
    }

    @Test
    fun cameraPermissionDeniedShowsWhyAndGrantedOpensTheScanner() {
        launch(offline = true).use { scenario ->
            tap("Scan ID")
            scenario.onActivity {
                val request = shadowOf(it).lastRequestedPermission
                // Robolectric shows no permission dialog, so the test answers the recorded request
                // itself with a denial.
                it.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
            }
            shows("Camera access is required.")
            shadowOf(application).grantPermissions(Manifest.permission.CAMERA)
            tap("Scan ID")
            compose.onNodeWithText("Keep the entire barcode and white border visible.").assertExists()
        }
    }

    @Test
    fun scannerHandsOnASealAndSaysWhenACodeHasNone() {
        launch(offline = true).use {
            scan("Plain text, no seal".toByteArray())
            await("No binary VDS-C payload found. Use a VDS-C QR.")
            tap("Back")
            shows("Scan ID")
            scan(Seals.unsigned)
            await("UNSIGNED")
            shows("Identity fields decoded. Without a signature")
            shows("AUNG KYAW")
            shows("၁၂/ဥကမ(နိုင်)၁၂၃၄၅၆")
        }
    }

    @Test
    fun offlineVerificationShowsTheSealOrItsError() {
        launch(offline = true).use {
            scan(Seals.signed)
            await("VALID")
            shows("OFFLINE RESULT")
            shows("MM1234567")
            shows("1A2B3C")
            shows("Digital signature verified on this device.")
            shows("Bundled demo certificate chain and validity dates verified.")
            // Cutting the signed seal to 12 bytes makes it fail as truncated, and the previous
            // result must disappear.
            scan(Seals.signed.copyOf(12))
            await("Truncated barcode field.")
            compose.onNodeWithText("OFFLINE RESULT").assertDoesNotExist()
        }
    }

    @Test
    fun onlineVerificationShowsTheReplyAndSavesOnlyAWorkingAddress() {
        // Port 0 lets the system pick a free port, which the next line reads back.
        val server = startVerifyServer(0)
        val address = "http://127.0.0.1:${server.address.port}/verify"
        try {
            launch(offline = false).use {
                // The surrounding spaces check trimming: the saved address compared below has
                // none.
                compose.onNode(hasSetTextAction()).performTextInput(" $address ")
                scan(Seals.signed.copyOf(12))
                await("Truncated barcode field.")
                // A failed verification must not save the address.
                assertNull(preferences.getString("verifyApiUrl", null))
                scan(Seals.signed)
                await("ONLINE RESULT")
                shows("VALID")
                compose.onNodeWithText("Digital signature").assertIsDisplayed()
                // Three "Passed" entries, one for each check the server reports for a signed seal.
                compose.onAllNodesWithText("Passed").assertCountEquals(3)
                compose.onNodeWithText("Show technical details").performScrollTo().performClick()
                shows("base64")
                shows("${Seals.signed.size} bytes")
                shows(Seals.signed.joinToString("") { "%02X".format(it) })
                assertEquals(address, preferences.getString("verifyApiUrl", null))
            }
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0)
        }
    }
}
