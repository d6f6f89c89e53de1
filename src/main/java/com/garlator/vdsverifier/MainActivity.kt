/*
 * Runs a verifier screen that scans a code with the camera and checks its bytes either on the
 * device or through a remote verify API. Compose state fields drive the screen, and every callback
 * and coroutine writes back into them. The order is openScanner, then camera permission, then
 * ScannerScreen, then verify, which sets result or error. The offline choice and the last
 * successful endpoint are kept in shared preferences so they survive restarts.
 */
package com.garlator.vdsverifier

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

class MainActivity : ComponentActivity() {
    private var offline by mutableStateOf(false)
    private var showScanner by mutableStateOf(false)
    private var endpoint by mutableStateOf("")
    private var result by mutableStateOf<VerificationResult?>(null)
    private var error by mutableStateOf<String?>(null)
    private var busy by mutableStateOf(false)
    private val api = VerificationApi()
    /**
     * Lazy so the preferences are first looked up in onCreate, when the activity's context is
     * ready.
     */
    private val preferences by lazy {
        getSharedPreferences("vds-verifier", MODE_PRIVATE)
    }
    /**
     * Registered as a field initializer because the Activity Result API requires registration
     * before the activity is started.
     */
    private val cameraPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) showScanner = true else error = "Camera access is required. Enable it in phone settings."
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        offline = preferences.getBoolean("offline", false)
        endpoint = preferences.getString("verifyApiUrl", "").orEmpty()
        setContent {
            VerifierTheme {
                VdsVerifierScreen()
            }
        }
    }

    private fun openScanner() {
        // Offline mode skips the endpoint check, since no server is contacted.
        if (!offline && !checkEndpoint()) return
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            showScanner = true
        } else {
            cameraPermission.launch(Manifest.permission.CAMERA)
        }
    }

    /**
     * Returns true unless verifyEndpoint throws IllegalArgumentException, whose message is shown
     * as the error instead of being thrown.
     */
    private fun checkEndpoint(): Boolean = try {
        verifyEndpoint(endpoint)
        true
    } catch (exception: IllegalArgumentException) {
        error = exception.message
        false
    }

    private fun verify(bytes: ByteArray) {
        // Since && binds tighter than ||, the endpoint is checked only when online, and a scan
        // arriving while busy is dropped.
        if (busy || !offline && !checkEndpoint()) return
        busy = true
        error = null
        result = null
        showScanner = false
        lifecycleScope.launch {
            try {
                // Offline verification runs on the Default dispatcher to keep the CPU work off the
                // main thread.
                result = if (offline) {
                    withContext(Dispatchers.Default) { OfflineVerifier().verify(bytes) }
                } else {
                    api.verify(endpoint, bytes)
                }
                // The trimmed URL is saved only after a successful online verification, so a
                // failing address is never stored.
                if (!offline) {
                    preferences.edit().putString("verifyApiUrl", endpoint.trim()).apply()
                }
            } catch (exception: CancellationException) {
                // Let coroutine cancellation propagate instead of reporting it as an error
                throw exception
            } catch (exception: Exception) {
                error = exception.message ?: "Cannot reach the verify API. Check Wi-Fi and the server address."
            } finally {
                // Runs on success, error and cancellation, so the busy guard can never stay stuck
                // on.
                busy = false
            }
        }
    }

        @Composable
        private fun VdsVerifierScreen() {
            // The scanner fully replaces the home screen, and its close callback returns to it.
            if (showScanner) {
                ScannerScreen(onPayload = ::verify) { showScanner = false }
            } else {
                VerifierHome(
                    offline = offline,
                    endpoint = endpoint,
                    busy = busy,
                    result = result,
                    error = error,
                    onEndpointChange = { endpoint = it },
                    onModeChange = {
                        offline = it
                        result = null
                        error = null
                        preferences.edit().putBoolean("offline", it).apply()
                    },
                    onScan = ::openScanner
                )
            }
        }
}
