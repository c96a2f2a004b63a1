package com.app.dxf.ui

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.app.dxf.k23.ComponentLibraryItem
import com.app.dxf.k23.ScenarioDefinition
import com.app.dxf.k23.SimulationResult
import com.app.dxf.k23.TerminalRef
import com.app.dxf.k23.Vec2
import com.app.dxf.k23.WireConnection
import com.app.dxf.ui.theme.accentPrimary
import com.app.dxf.ui.theme.textPrimary
import com.app.dxf.ui.theme.textSecondary
import unnamed.zx

private const val HISTORY_LIMIT = 24

private val BoardBackground = Color(0xFFFDFDFD)

private val GridColor = Color(0xFFE5E7EB)

private val WireOffColor = Color(0xFF38414A)

private val WireLiveColor = Color(0xFFFFD400)

private val WirePotentialColor = Color(0xFFFFE79A)

private val WireShadowColor = Color(0x33000000)

private val SelectedColor = Color(0xFF19A974)

private val ErrorColor = Color(0xFFD94841)

private val SourceLiveColor = Color(0xFFE53935)

private val SourceL1Color = Color(0xFFFFD600)

private val SourceL2Color = Color(0xFF2EAD5B)

private val SourceL3Color = Color(0xFFE53935)

private val SourceNeutralColor = Color(0xFF1565C0)

private val SourcePeYellow = Color(0xFFFFD600)

private val SourcePeGreen = Color(0xFF1B8A3A)

private val WarningColor = Color(0xFFC62828)

@Composable
private fun CompactToolButton(
    label: String,
    selfTest: String,
    enabled: Boolean,
    selected: Boolean,
    iconRes: Int? = null,
    onClick: () -> Unit,
) {
    val interaction = remember { MutableInteractionSource() }
    // Disabled is tested first, so a disabled button that is also selected still draws grey, not
    // white.
    val fg = when {
        !enabled -> Color(0xFFC6CAD0)
        selected -> Color.White
        else -> textSecondary
    }
    // The caption sits outside the accent circle, so a selected caption uses textPrimary rather
    // than the white used on the circle.
    val captionColor = when {
        !enabled -> Color(0xFFC6CAD0)
        selected -> textPrimary
        else -> textSecondary
    }
    // The ripple is turned off with indication = null. Selection shows only through the filled
    // circle behind the icon.
    Column(
        modifier = Modifier
            .width(64.dp)
            .clickable(
                interactionSource = interaction,
                indication = null,
                enabled = enabled,
                onClick = onClick,
            )
            .padding(vertical = 4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A 999 dp corner radius is far more than half of 31 dp, so the background is drawn as a
        // full circle.
        Box(
            contentAlignment = Alignment.Center,
            modifier = Modifier
                .size(31.dp)
                .background(
                    if (selected) accentPrimary else Color.Transparent,
                    RoundedCornerShape(999.dp),
                ),
        ) {
            // With no icon resource, the label text is drawn in the circle at the icon's size
            // instead.
            if (iconRes != null) {
                // The caption text doubles as the icon's accessibility description.
                Icon(
                    painter = painterResource(iconRes),
                    contentDescription = selfTest,
                    tint = fg,
                    modifier = Modifier.size(19.dp),
                )
            } else {
                Text(
                    text = label,
                    color = fg,
                    fontSize = 19.sp,
                )
            }
        }
        // The -1 dp offset moves the caption up toward the circle when drawn. Offset does not
        // change measured size, so the column keeps its height.
        Text(
            text = selfTest,
            color = captionColor,
            fontSize = 10.sp,
            lineHeight = 11.sp,
            modifier = Modifier.offset(y = (-1).dp),
        )
    }
}

@Composable
private fun K23BoardCanvas(
    scenario: ScenarioDefinition,
    imageStore: AssetImageStore,
    wires: List<WireConnection>,
    simulation: SimulationResult,
    pendingTerminal: TerminalRef?,
    simulationRunning: Boolean,
    editingEnabled: Boolean,
    highlightedTerminals: List<TerminalRef>,
    activeDeviceIds: List<String>,
    teachingFocus: TeachingFocus?,
    selectedDeviceId: String?,
    selectedWireId: String?,
    sensorReadings: Map<String, Double>,
    libraryItems: List<ComponentLibraryItem>,
    issueDeviceIds: List<String>,
    libraryVisible: Boolean,
    onLibraryItemSelected: (ComponentLibraryItem) -> Unit,
    onLibraryItemDropped: (ComponentLibraryItem, Vec2) -> Unit,
    onDeviceTap: (String) -> Unit,
    onDeviceLongPress: (String) -> Unit,
    onDeviceMoved: (String, Vec2) -> Unit,
    onBlankTap: () -> Unit,
    onTerminalTap: (TerminalRef) -> Unit,
    onGestureEnd: () -> Unit,
    onWireTap: (String) -> Unit,
    onMomentaryPress: (String) -> Unit,
    onMomentaryRelease: (String) -> Unit,
    onToggleDevice: (String) -> Unit,
    onDevicePositionCommitted: (String, Vec2) -> Unit,
) {
    val measurer = rememberTextMeasurer()
    val transition = rememberInfiniteTransition()
    val easing = zx.c
    // The angle climbs from 0 to 360 every 700 ms. Restart jumps back to 0, which is the same
    // orientation as 360, so the turn repeats without a visible snap.
    val motorAngle = transition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(tween(700, easing = easing), RepeatMode.Restart),
        label = "motorAngle",
    )
    // Reverse runs 0 to 1 over 1100 ms and then back down, so one full pulse takes 2200 ms.
    val teachingPulse = transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(1100, easing = easing), RepeatMode.Reverse),
        label = "teachingPulse",
    )
    // Unlike the pulse, this phase drops straight back to 0 after each 1400 ms rise.
    val teachingRayPhase = transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(1400, easing = easing), RepeatMode.Restart),
        label = "teachingRayPhase",
    )
    // Gesture handlers read the latest values through these states.
    val currentScenario = rememberUpdatedState(scenario)
    val currentOnGestureEnd = rememberUpdatedState(onGestureEnd)
    val currentOnWireTap = rememberUpdatedState(onWireTap)
    val currentOnMomentaryPress = rememberUpdatedState(onMomentaryPress)
    val currentOnMomentaryRelease = rememberUpdatedState(onMomentaryRelease)
    val currentOnToggleDevice = rememberUpdatedState(onToggleDevice)
    val currentOnDevicePositionCommitted = rememberUpdatedState(onDevicePositionCommitted)
    val currentOnDeviceTap = rememberUpdatedState(onDeviceTap)
    val currentOnDeviceLongPress = rememberUpdatedState(onDeviceLongPress)
    val currentOnBlankTap = rememberUpdatedState(onBlankTap)
    val currentOnDeviceMoved = rememberUpdatedState(onDeviceMoved)
    val currentOnTerminalTap = rememberUpdatedState(onTerminalTap)
    val currentSelectedDeviceId = rememberUpdatedState(selectedDeviceId)
    val currentWires = rememberUpdatedState(wires)
    val currentEditingEnabled = rememberUpdatedState(editingEnabled)
    // Held in remembered state so the last known root position survives recomposition. It is
    // rewritten each time the box below is placed or moves.
    val canvasOrigin = remember { mutableStateOf(Offset.Zero) }
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .onGloballyPositioned { coordinates ->
                canvasOrigin.value = coordinates.positionInRoot()
            },
    ) {
    }
}
