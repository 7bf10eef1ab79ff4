/*
 * Draws a pill-shaped tracking status control in two forms: a full-width one with a hint, and a
 * compact one that keeps its size fixed. Both map status.health through trackingAppearance to a
 * label and two colours, call onToggle on tap and call onOpenSetup on long press. The click labels
 * and the hint follow status.expectedOn, not health. Both share the test tag
 * "tracking_status_control", so tests find either form by the same tag.
 */
package uk.co.drameren.towertrailmc.ui.screens

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import uk.co.drameren.towertrailmc.tracking.TrackingHealth
import uk.co.drameren.towertrailmc.tracking.TrackingStatus
import uk.co.drameren.towertrailmc.tracking.health

/**
 * The opt-in covers combinedClickable. This form fills the available width and shows a start or
 * stop hint after the health label.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun TrackingStatusControl(
    status: TrackingStatus,
    onToggle: () -> Unit,
    onOpenSetup: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Health picks the label and colours. Whether the action says start or stop comes separately
    // from expectedOn.
    val appearance = trackingAppearance(status.health)
    // A corner radius of 999.dp is larger than half of any height this control reaches, so the
    // corners clamp to a full pill.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .testTag("tracking_status_control")
            .combinedClickable(
                onClick = onToggle,
                onLongClick = onOpenSetup,
                onClickLabel = if (status.expectedOn) "Stop tracking" else "Start tracking",
                onLongClickLabel = "Open Activity Setup",
            ),
        shape = RoundedCornerShape(999.dp),
        color = appearance.background,
        contentColor = appearance.content,
        shadowElevation = 2.dp,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 18.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("●", fontWeight = FontWeight.Bold)
            // Weight 1f gives this column all leftover width, which pushes the hint to the far end
            // of the row.
            Column(modifier = Modifier.weight(1f)) {
                Text("Tracking status", fontWeight = FontWeight.Bold)
                Text(appearance.label)
            }
            // This reads "Tap to stop" when expectedOn is true, whatever the health.
            Text(if (status.expectedOn) "Tap to stop" else "Tap to start")
        }
    }
}

/**
 * This form has no fillMaxWidth, so it wraps its content. Its padding, spacing and elevation are
 * smaller than in the full-width form.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun CompactTrackingStatusControl(
    status: TrackingStatus,
    onToggle: () -> Unit,
    onOpenSetup: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val appearance = trackingAppearance(status.health)
    Surface(
        modifier = modifier
            .testTag("tracking_status_control")
            .combinedClickable(
                onClick = onToggle,
                onLongClick = onOpenSetup,
                onClickLabel = if (status.expectedOn) "Stop tracking" else "Start tracking",
                onLongClickLabel = "Open Activity Setup",
            ),
        shape = RoundedCornerShape(999.dp),
        color = appearance.background,
        contentColor = appearance.content,
        shadowElevation = 1.dp,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 7.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("●", fontWeight = FontWeight.Bold)
            // Every label is stacked in this box, capped at 180.dp wide and at least 34.dp tall.
            // The box sizes to the largest label, so switching state does not resize the pill.
            Box(
                modifier = Modifier
                    .widthIn(max = 180.dp)
                    .heightIn(min = 34.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                // Invisible labels for every state keep the box size stable when the state changes.
                TrackingHealth.entries.forEach { health ->
                    Text(
                        trackingAppearance(health).label,
                        style = MaterialTheme.typography.labelLarge,
                        modifier = Modifier
                            .alpha(0f)
                            .clearAndSetSemantics { },
                    )
                }
                // This visible label is drawn last, over the hidden ones. The hidden labels clear
                // their semantics, so screen readers announce only this one.
                Text(
                    appearance.label,
                    style = MaterialTheme.typography.labelLarge,
                )
            }
        }
    }
}

/**
 * The when is exhaustive over TrackingHealth, so a new enum value fails to compile until it gets a
 * branch. Its label also joins the hidden sizing labels in the compact form.
 */
private fun trackingAppearance(health: TrackingHealth): TrackingAppearance {
    return when (health) {
        TrackingHealth.OFF -> TrackingAppearance("Off", Color(0xFF20252A), Color(0xFFB8C0C7))
        TrackingHealth.FAILED -> TrackingAppearance("On · not functional", Color(0xFF4B2020), Color(0xFFF28B82))
        TrackingHealth.PARTIAL -> TrackingAppearance("On · partially configured", Color(0xFF463315), Color(0xFFF0B44D))
        TrackingHealth.FULL -> TrackingAppearance("On · fully configured", Color(0xFF173C24), Color(0xFF4BCB72))
    }
}
