/*
 * Loads a project preview off the main thread and draws it scaled to fit a canvas: device bitmaps
 * first, then terminal discs coloured by role, then wires coloured by current.
 * rememberProjectPreview returns null until ProjectPreviewRepository.load finishes, and
 * ProjectPreviewCanvas shows a plain surface for null. Otherwise drawProjectPreview draws
 * everything in the preview's own coordinates under one translate-and-scale transform.
 * resolvableIn checks that both ends of a wire name an existing instance whose definition lists
 * that terminal.
 */
package com.app.dxf.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import com.app.dxf.k23.DeviceDefinition
import com.app.dxf.k23.DeviceInstance
import com.app.dxf.k23.TerminalRef
import com.app.dxf.k23.WireConnection
import com.app.dxf.ui.theme.NeutralSurface
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

@Composable
fun ProjectPreviewCanvas(
    preview: ProjectPreview?,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier.background(Color(0xFFFDFDFD)),
        contentAlignment = Alignment.TopStart,
    ) {
        if (preview == null) {
            Box(Modifier.fillMaxSize().background(NeutralSurface))
        } else {
            Canvas(Modifier.fillMaxSize()) {
                drawProjectPreview(preview)
            }
        }
    }
}

private fun DrawScope.drawProjectPreview(preview: ProjectPreview) {
    val bounds = preview.bounds
    // Clamping to at least 1 keeps empty or inverted bounds from causing a division by zero in the
    // scale below.
    val contentWidth = max(1f, bounds.right - bounds.left)
    val contentHeight = max(1f, bounds.bottom - bounds.top)
    // Taking the smaller axis ratio keeps the aspect ratio, and 0.96 leaves a 2% margin per side.
    // Example: a 400x300 canvas with 200x100 content gives min(2, 3) * 0.96 = 1.92.
    val scale = min(size.width / contentWidth, size.height / contentHeight) * 0.96f
    // A zero-sized canvas yields scale 0, so nothing is drawn.
    if (scale <= 0f) return
    // Centres the scaled content and shifts the bounds' left edge to the origin. Continuing the
    // example with bounds.left 10: (400 - 384) / 2 - 19.2 = -11.2.
    val translateX = (size.width - contentWidth * scale) / 2f - bounds.left * scale
    val translateY = (size.height - contentHeight * scale) / 2f - bounds.top * scale

    // The combined mapping is screen = point * scale + translate, so every draw below uses preview
    // units.
    withTransform({
        translate(translateX, translateY)
        scale(scale, scale, Offset.Zero)
    }) {
        preview.devices.forEach { device ->
            val dstOffset = IntOffset(device.offset.x.roundToInt(), device.offset.y.roundToInt())
            val dstSize = IntSize(
                width = max(1f, device.width).roundToInt(),
                height = max(1f, device.height).roundToInt(),
            )
            // The full bitmap is the source and is stretched to the device's width and height.
            val srcSize = IntSize(device.image.width, device.image.height)
            if (device.rotationDeg == 0f) {
                drawImage(
                    image = device.image,
                    srcOffset = IntOffset.Zero,
                    srcSize = srcSize,
                    dstOffset = dstOffset,
                    dstSize = dstSize,
                    filterQuality = FilterQuality.Medium,
                )
            } else {
                withTransform({
                    // Rotation pivots on the device's top-left offset, not its centre.
                    rotate(device.rotationDeg, Offset(device.offset.x, device.offset.y))
                }) {
                    drawImage(
                        image = device.image,
                        srcOffset = IntOffset.Zero,
                        srcSize = srcSize,
                        dstOffset = dstOffset,
                        dstSize = dstSize,
                        filterQuality = FilterQuality.Medium,
                    )
                }
            }
        }

        preview.terminals.forEach { terminal ->
            val center = Offset(terminal.center.x, terminal.center.y)
            val radius = terminal.radius
            // Roles not listed here draw nothing; line and line_load share the L3 colour.
            when (terminal.role) {
                "phase_l1", "load_l1" -> drawTerminalDisc(PreviewL1Color, radius, center)
                "phase_l2", "load_l2" -> drawTerminalDisc(PreviewL2Color, radius, center)
                "phase_l3", "load_l3", "line", "line_load" -> drawTerminalDisc(PreviewL3Color, radius, center)
                "neutral", "neutral_load", "load_n" -> drawTerminalDisc(PreviewNeutralColor, radius, center)
                "protective_earth" -> {
                    // Protective earth is three concentric circles, each drawn over the previous
                    // one.
                    drawCircle(PreviewPeYellow, radius, center)
                    drawCircle(PreviewPeGreen, radius * 0.72f, center)
                    drawCircle(Color.Black, radius * 0.38f, center)
                }
            }
        }

        // The stroke is scaled along with the geometry, so dividing by scale keeps wires about 2.1
        // screen pixels wide at any zoom.
        val wireStrokePx = 2.1f / scale
        val wireEndDotRadiusPx = 1.9f / scale
        preview.wires.forEach { wire ->
            if (wire.points.size < 2) return@forEach
            val path = Path().apply {
                moveTo(wire.points.first().x, wire.points.first().y)
                wire.points.drop(1).forEach { point -> lineTo(point.x, point.y) }
            }
            // Measurable current takes precedence over energized; the small threshold treats float
            // noise as zero.
            val wireColor = when {
                (wire.currentA) > 0.0001f -> PreviewWireLiveColor
                wire.energized -> PreviewWirePotentialColor
                else -> PreviewWireOffColor
            }
            // The wide translucent shadow goes first so the coloured stroke sits on top of it.
            drawPath(
                path = path,
                color = PreviewWireShadowColor,
                style = Stroke(width = wireStrokePx * 1.8f, cap = StrokeCap.Round, join = StrokeJoin.Round),
            )
            drawPath(
                path = path,
                color = wireColor,
                style = Stroke(width = wireStrokePx, cap = StrokeCap.Round, join = StrokeJoin.Round),
            )
            // Only the two endpoints get dots, not the intermediate bends.
            listOf(wire.points.first(), wire.points.last()).forEach { point ->
                drawCircle(wireColor, wireEndDotRadiusPx, Offset(point.x, point.y))
            }
        }
    }
}

/** A terminal's coloured disc with a black centre. */
private fun DrawScope.drawTerminalDisc(color: Color, radius: Float, center: Offset) {
    // The black centre covers the inner 42% of the radius.
    drawCircle(color, radius, center)
    drawCircle(Color.Black, radius * 0.42f, center)
}

private val PreviewWireOffColor = Color(0xFF38414A)
private val PreviewL1Color = Color(0xFFFFD600)
private val PreviewL2Color = Color(0xFF2EAD5B)
private val PreviewL3Color = Color(0xFFE53935)
private val PreviewNeutralColor = Color(0xFF1565C0)
private val PreviewPeYellow = Color(0xFFFFD600)
private val PreviewPeGreen = Color(0xFF1B8A3A)
private val PreviewWireLiveColor = Color(0xFFFFD400)
private val PreviewWirePotentialColor = Color(0xFFFFE79A)
private val PreviewWireShadowColor = Color(0x26000000)

@Composable
fun rememberProjectPreview(
    subjectId: String,
    scenarioRoot: String = subjectId,
    supplyVoltageV: Int? = null,
    revision: Int = 0,
): ProjectPreview? {
    val context = LocalContext.current
    // Any change to the four keys restarts the load. The state is remembered without keys, so the
    // previous preview stays shown until the new one arrives. revision is not passed to load; it
    // only forces a reload.
    return produceState<ProjectPreview?>(
        initialValue = null,
        subjectId,
        scenarioRoot,
        supplyVoltageV,
        revision,
    ) {
        // Loading runs on the IO dispatcher, and the result is assigned back to the state.
        value = withContext(Dispatchers.IO) {
            ProjectPreviewRepository.load(
                context = context,
                subjectId = subjectId,
                scenarioRoot = scenarioRoot,
                supplyVoltageV = supplyVoltageV,
            )
        }
    }.value
}

/** Both terminals of the wire are found among the instances and the device definitions. */
internal fun WireConnection.resolvableIn(
    instancesById: Map<String, DeviceInstance>,
    definitions: Map<String, DeviceDefinition>,
): Boolean = terminalExists(instancesById, definitions, from) && terminalExists(instancesById, definitions, to)

private fun terminalExists(
    instancesById: Map<String, DeviceInstance>,
    definitions: Map<String, DeviceDefinition>,
    ref: TerminalRef,
): Boolean {
    // A missing instance or definition makes the terminal unresolvable rather than throwing.
    val instance = instancesById[ref.instanceId] ?: return false
    val definition = definitions[instance.definitionId] ?: return false
    return definition.terminals.any { it.id == ref.terminalId }
}
