package com.garlator.vdsverifier

import android.Manifest
import android.app.Activity
import android.app.Application
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Starts the app as Android does, from the launcher entry of its manifest, here under Robolectric,
 * and prints what its screen shows. Not a test: surefire leaves it out unless asked for with
 * -Dtest=Start (see the README). -Dsteps="Online;Verification API=http://127.0.0.1:8765/verify;Scan ID"
 * taps each text in turn, or types into the field with that label, and prints the screen after each;
 * -Dcamera.image names the picture that the camera stand-in sees.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class Start {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val application = ApplicationProvider.getApplicationContext<Application>()
        // The user allows the camera when the app asks.
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA)
        ActivityScenario.launch<Activity>(application.packageManager.getLaunchIntentForPackage(application.packageName)).use {
            show()
            System.getProperty("steps").orEmpty().split(';').filter { it.isNotBlank() }.forEach { step ->
                val label = step.substringBefore('=')
                if (label == step) {
                    compose.onNode(hasText(label, substring = true) and hasClickAction()).performClick()
                } else {
                    compose.onNode(hasText(label, substring = true) and hasSetTextAction()).performTextReplacement(step.substringAfter('='))
                }
                println("> $step")
                show()
            }
        }
    }

    /** Prints the screen once the scanner has closed and no verification runs, or after 20 seconds. */
    private fun show() {
        runCatching {
            compose.waitUntil(20_000) {
                compose.onAllNodes(hasText("Back") or hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isEmpty()
            }
        }
        fun print(node: SemanticsNode) {
            val text = node.config.getOrNull(SemanticsProperties.Text).orEmpty().joinToString(" ") +
                node.config.getOrNull(SemanticsProperties.EditableText)?.let { ": $it" }.orEmpty()
            if (text.isNotEmpty()) println(if (node.config.getOrNull(SemanticsProperties.Selected) == true) "[x] $text" else text)
            node.children.forEach(::print)
        }
        print(compose.onRoot().fetchSemanticsNode())
        println()
    }
}
