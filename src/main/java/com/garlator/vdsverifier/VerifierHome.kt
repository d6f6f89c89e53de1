/*
 * Draws the verifier screen in Compose without owning its data: VerifierHome takes the mode,
 * endpoint, busy flag, result and error from its caller and reports user actions back through
 * callbacks. The only state kept here is the scroll position and a saveable flag for the technical
 * section. VerifierTheme supplies the colour scheme that every composable reads through
 * MaterialTheme. VerificationDetails lays a result out in stacked Panel cards. Each labelled value
 * passes through Field, which shows a placeholder for empty strings. Online mode adds the endpoint
 * field, the per-check rows and the expandable technical details.
 */
package com.garlator.vdsverifier

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.VerifiedUser
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Ink and Teal are used by the theme and by the screen directly, so the VALID tint and check
 * colours match the primary colour.
 */
private val Ink = Color(0xFF102E40)
private val Teal = Color(0xFF006C65)

@Composable
fun VerifierTheme(content: @Composable () -> Unit) {
    // Only the listed roles are set; other roles such as error and errorContainer, which are used
    // below for failures, keep the lightColorScheme defaults.
    MaterialTheme(colorScheme = lightColorScheme(
        primary = Teal,
        onPrimary = Color.White,
        primaryContainer = Color(0xFFD9F2EC),
        onPrimaryContainer = Ink,
        secondary = Ink,
        background = Color(0xFFF2F5F7),
        onBackground = Ink,
        surface = Color.White,
        onSurface = Ink,
        surfaceVariant = Color(0xFFE7EEF1),
        onSurfaceVariant = Color(0xFF50636E),
    ), content = content)
}

/**
 * Nothing changes on screen until the caller passes new values back in. While busy is true, the
 * mode chips, endpoint field and scan button are all disabled, so the mode and address cannot
 * change during a running verification.
 */
@Composable
fun VerifierHome(
    offline: Boolean,
    endpoint: String,
    busy: Boolean,
    result: VerificationResult?,
    error: String?,
    onEndpointChange: (String) -> Unit,
    onModeChange: (Boolean) -> Unit,
    onScan: () -> Unit,
) {
    // Scaffold padding is applied before verticalScroll and the 20dp inset after it. The inner
    // inset therefore scrolls with the content, while the system insets stay fixed.
    Scaffold(containerColor = MaterialTheme.colorScheme.background) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 20.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Icon(Icons.Outlined.VerifiedUser, null, Modifier.size(28.dp), tint = Teal)
                Text("e-ID Verifier App", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
            }

            // The gradient is clipped to the 24dp rounded shape through background's shape
            // argument, and the padding is then applied inside that shape.
            Column(
                Modifier
                    .fillMaxWidth()
                    .background(Brush.linearGradient(listOf(Ink, Color(0xFF146B72))), RoundedCornerShape(24.dp))
                    .padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text("IDENTITY VERIFICATION", color = Color(0xFFAFE4D8), style = MaterialTheme.typography.labelMedium)
                Text("Scan an ID.\nVerify its seal.", color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineMedium)
                Text("Read identity details and check the digital signature.", color = Color(0xFFDEECEF), style = MaterialTheme.typography.bodyMedium)
            }

            Panel {
                Text("Verification mode", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each chip sends a fixed value instead of toggling, so tapping the chip that
                    // is already selected reports the same mode again.
                    FilterChip(selected = offline, onClick = { onModeChange(true) }, label = { Text("Offline") }, enabled = !busy)
                    FilterChip(selected = !offline, onClick = { onModeChange(false) }, label = { Text("Online") }, enabled = !busy)
                }
                // The endpoint field appears only in online mode. Its value lives with the caller,
                // so switching to offline and back shows the same address again.
                if (!offline) {
                    OutlinedTextField(
                        value = endpoint,
                        onValueChange = onEndpointChange,
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !busy,
                        label = { Text("Verification API") },
                        singleLine = true,
                    )
                }
                Button(onClick = onScan, modifier = Modifier.fillMaxWidth(), enabled = !busy) {
                    // The label depends only on whether a result exists, so an error with no
                    // result still shows "Scan ID".
                    Text(if (result == null) "Scan ID" else "Scan another ID")
                }
            }
            // Busy, error and result are shown independently. A previous result or error stays
            // visible during a new scan unless the caller clears it.
            if (busy) {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.dp)
                    Text(if (offline) "Verifying on this device…" else "Waiting for verification API…")
                }
            }
            error?.let {
                Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer)) {
                    Text(it, Modifier.padding(16.dp), color = MaterialTheme.colorScheme.onErrorContainer)
                }
            }
            // The current mode is passed here, not the mode that produced the result. Switching
            // chips while a result is shown changes its heading and which sections appear.
            result?.let { VerificationDetails(it, offline) }
            Text(
                if (offline) "Offline trust: bundled demo issuer • Revocation is not checked"
                else "Identity data is sent to the API address above.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * The content lambda runs in ColumnScope, so callers can use column modifiers such as weight. The
 * 12dp spacing separates every child, including headings.
 */
@Composable
private fun Panel(content: @Composable ColumnScope.() -> Unit) {
    Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp), colors = CardDefaults.cardColors(containerColor = Color.White)) {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp), content = content)
    }
}

@Composable
private fun VerificationDetails(result: VerificationResult, offline: Boolean) {
    // This when has no else branch, so adding a VerificationStatus value requires a new colour
    // here and a new message below.
    val statusColor = when (result.status) {
        VerificationStatus.VALID -> Teal
        VerificationStatus.UNSIGNED -> Color(0xFF865800)
        VerificationStatus.INVALID -> MaterialTheme.colorScheme.error
    }
    Panel {
        Text(if (offline) "OFFLINE RESULT" else "ONLINE RESULT", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Icon(if (result.status == VerificationStatus.VALID) Icons.Outlined.CheckCircle else Icons.Outlined.Info, null, Modifier.size(30.dp), tint = statusColor)
            // The status is shown by its enum name, so VALID appears as the uppercase word itself.
            Text(result.status.name, color = statusColor, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
        }
        Text(
            when (result.status) {
                VerificationStatus.VALID -> if (offline) "Signature and certificate chain verified on this device." else "Signature, certificate chain and profile confirmed by the server."
                VerificationStatus.UNSIGNED -> "Identity fields decoded. Without a signature, authenticity cannot be verified."
                VerificationStatus.INVALID -> "One or more authenticity checks failed. Review the details below."
            },
            style = MaterialTheme.typography.bodyMedium,
        )

        // Each check is destructured into a label and a nullable Boolean, and null shows "Not
        // reported" in the neutral colour. A divider goes before every row, so the first row is
        // separated from the message above it.
        if (!offline) {
            result.checks.forEach { (label, passed) ->
                HorizontalDivider(color = MaterialTheme.colorScheme.surfaceVariant)
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                    Text(label, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                    Text(
                        when (passed) { true -> "Passed"; false -> "Failed"; null -> "Not reported" },
                        color = when (passed) { true -> Teal; false -> MaterialTheme.colorScheme.error; null -> MaterialTheme.colorScheme.onSurfaceVariant },
                        style = MaterialTheme.typography.labelLarge,
                    )
                }
            }
        }
    }

    Panel {
        Text("Identity details", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        // Fields are looked up by fixed keys in a fixed order. A key missing from result.fields
        // drops its row entirely, while a key that is present but empty shows "Not provided"
        // through Field. For example, fields without "gender" show no Gender row, but "gender"
        // mapped to "" shows "Not provided".
        listOf("nationalId" to "National ID", "nameEnglish" to "Name in English", "nameBurmese" to "Name in Burmese",
            "nrcBurmese" to "NRC number", "dateOfBirth" to "Date of birth", "gender" to "Gender",
            "issueDate" to "Issue date", "expiryDate" to "Expiry date").forEach { (key, label) ->
            result.fields[key]?.let { Field(label, it) }
        }
    }

    Panel {
        Text("Issuer & seal", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        listOf("issuingCountry" to "Issuing country", "signerId" to "Signer ID",
            "certificateReference" to "Certificate reference", "signatureDate" to "Signature date").forEach { (key, label) ->
            result.fields[key]?.let { Field(label, it) }
        }
        // The detail lines follow the issuer fields in list order, as plain text without labels.
        result.details.forEach { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium) }
    }

    if (!offline) {
        // The remember key is result, so a different result resets expanded to false and each new
        // scan starts collapsed. Within one result, the flag survives configuration changes.
        var expanded by rememberSaveable(result) { mutableStateOf(false) }
        Panel {
            // Zero content padding keeps the button text aligned with the other panel contents
            // instead of indented.
            TextButton(onClick = { expanded = !expanded }, contentPadding = PaddingValues(0.dp)) {
                Text(if (expanded) "Hide technical details" else "Show technical details")
            }
            if (expanded) {
                // A null barcodeFormat gets its own wording, which differs from the "Not provided"
                // that Field uses for empty strings.
                Field("Barcode format", result.barcodeFormat ?: "Not reported by API")
                listOf("magic" to "VDS marker", "headerVersion" to "Header version", "versionByte" to "Version byte",
                    "featureDefinitionReference" to "Feature definition", "documentTypeCategory" to "Document category",
                    "signatureHex" to "Signature (hex)").forEach { (key, label) -> result.fields[key]?.let { Field(label, it) } }
                result.sealHex?.let {
                    // Two hex characters make one byte, so a 400-character sealHex reports 200
                    // bytes. An odd length is floored by integer division.
                    Field("Seal size", "${it.length / 2} bytes")
                    Field("Raw seal (hex)", it)
                }
            }
        }
    }
}

/**
 * The label sits above the value, and the value is wrapped in a SelectionContainer so it can be
 * selected and copied.
 */
@Composable
private fun Field(label: String, value: String) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
        SelectionContainer {
            // Monospace is chosen only by the "(hex)" suffix on the label. "Signature (hex)" and
            // "Raw seal (hex)" therefore render in monospace, while "Seal size" uses the default
            // font.
            Text(value.ifEmpty { "Not provided" }, fontFamily = if (label.endsWith("(hex)")) FontFamily.Monospace else FontFamily.Default, style = MaterialTheme.typography.bodyLarge)
        }
    }
}
