package com.app.dxf.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.sp
import com.app.dxf.k23.RectD
import com.app.dxf.k23.ScenarioDefinition
import com.app.dxf.k23.SimulationResult
import com.app.dxf.k23.TerminalRef
import com.app.dxf.k23.Vec2
import com.app.dxf.k23.WireConnection
import com.app.dxf.k23.stateFor
import java.util.Locale
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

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

// Draws the board in world coordinates: grid, device images and fan animations, meter readouts,
// terminals, wires and the teaching hints on top.
private fun DrawScope.drawK23Board(
    panState: MutableState<Offset>,
    zoomState: MutableFloatState,
    canvasWidth: Float,
    canvasHeight: Float,
    definition: ScenarioDefinition,
    wires: List<WireConnection>,
    hintTerminals: List<TerminalRef>,
    hintInstanceIds: List<String>,
    simulation: SimulationResult,
    textMeasurer: TextMeasurer,
    energyByInstance: Map<String, Double>,
    planMode: Boolean,
    selectedInstanceId: String?,
    store: AssetImageStore,
    fanAngleState: State<Float>,
    pendingTerminal: TerminalRef?,
    selectedWireId: String?,
    hintPulseState: State<Float>,
    hintAlphaState: State<Float>,
) {
    val locale = Locale.US
    val pan by panState
    val zoom by zoomState
    val fanAngle by fanAngleState
    val hintPulse by hintPulseState
    val hintAlpha by hintAlphaState
    // Translate then scale about the origin, so a world point p lands on screen at p * zoom + pan.
    // The view bounds below invert that mapping.
    withTransform({
        translate(pan.x, pan.y)
        scale(zoom, zoom, Offset.Zero)
    }) {
        // Visible board area in world coordinates
        val viewLeft = -pan.x / zoom
        val viewTop = -pan.y / zoom
        val viewRight = (canvasWidth - pan.x) / zoom
        val viewBottom = (canvasHeight - pan.y) / zoom
        // Coarser steps when zoomed out keep the on-screen spacing at 36 px or more and bound the
        // number of lines. For example, 80 * 0.45 = 36 px, and 40 * 1 = 40 px.
        val gridStep = if (zoom < 0.45f) {
            160f
        } else if (zoom < 1f) {
            80f
        } else {
            40f
        }
        // Snapping to a multiple of gridStep anchors the lines to world coordinates, so they slide
        // with panning instead of staying fixed to the view. Example: viewLeft = -130 with step 80
        // gives floor(-1.625) = -2, so the first line is at -160.
        var x = floor(viewLeft / gridStep) * gridStep
        while (x <= viewRight) {
            drawLine(GridColor, Offset(x, viewTop), Offset(x, viewBottom), strokeWidth = 1f)
            x += gridStep
        }
        var y = floor(viewTop / gridStep) * gridStep
        while (y <= viewBottom) {
            drawLine(GridColor, Offset(viewLeft, y), Offset(viewRight, y), strokeWidth = 1f)
            y += gridStep
        }

        // Sorting by id gives a stable paint order, so overlapping devices always stack the same
        // way.
        for (instance in definition.instances.sortedBy { it.id }) {
            val def = definition.definitionOrNull(instance) ?: continue
            // Before the simulation reports a state, the instance's initial state is used. An
            // unknown state falls back to the default state's image. If neither resolves, only a
            // fan device is still drawn.
            val visualState = simulation.instanceStates[instance.id] ?: instance.initialState
            val asset = def.states[visualState] ?: def.states[def.defaultState]
            val image = asset?.let { store.get(def.assetRoot, it) }
            // The image's top-left sits at position, which is also the rotation pivot, so devices
            // rotate about that corner.
            val dstOffset = IntOffset(instance.position.x.roundToInt(), instance.position.y.roundToInt())
            val dstSize = IntSize(
                (def.baseWidth * instance.scale).roundToInt(),
                (def.baseHeight * instance.scale).roundToInt(),
            )
            val fan = def.fanAnimation
            val motorRunning = simulation.motorRunningByInstance[instance.id] ?: false
            val motorDirection = simulation.motorDirectionByInstance[instance.id] ?: 0
            // Fan devices ignore the state image. Running fans draw base, blade and hub in that
            // order, so the hub covers the blade's centre.
            if (fan != null) {
                rotate(instance.rotationDeg, Offset(instance.position.x, instance.position.y)) {
                    if (motorRunning) {
                        val baseImage = store.get(def.assetRoot, fan.baseImage)
                        val fanImage = store.get(def.assetRoot, fan.fanImage)
                        val hubImage = store.get(def.assetRoot, fan.hubImage)
                        drawImage(
                            baseImage, IntOffset.Zero, IntSize(baseImage.width, baseImage.height),
                            dstOffset, dstSize, filterQuality = FilterQuality.Medium,
                        )
                        val pivot = instance.toWorld(fan.pivot)
                        // A negative direction spins the blade the other way. Zero or positive
                        // uses fanAngle as is.
                        val angle = if (motorDirection < 0) -fanAngle else fanAngle
                        rotate(angle, Offset(pivot.x, pivot.y)) {
                            drawImage(
                                fanImage, IntOffset.Zero, IntSize(fanImage.width, fanImage.height),
                                dstOffset, dstSize, filterQuality = FilterQuality.Medium,
                            )
                        }
                        drawImage(
                            hubImage, IntOffset.Zero, IntSize(hubImage.width, hubImage.height),
                            dstOffset, dstSize, filterQuality = FilterQuality.Medium,
                        )
                    } else {
                        val stoppedImage = store.get(def.assetRoot, fan.stoppedImage)
                        drawImage(
                            stoppedImage, IntOffset.Zero, IntSize(stoppedImage.width, stoppedImage.height),
                            dstOffset, dstSize, filterQuality = FilterQuality.Medium,
                        )
                    }
                }
            } else if (image != null) {
                rotate(instance.rotationDeg, Offset(instance.position.x, instance.position.y)) {
                    drawImage(
                        image, IntOffset.Zero, IntSize(image.width, image.height),
                        dstOffset, dstSize, filterQuality = FilterQuality.Medium,
                    )
                }
            }

            // No badge is drawn for direction 0.
            if (definition.isMotor(instance) && motorDirection != 0) {
                drawMotorDirectionBadge(instance, def, motorDirection, textMeasurer)
            }

            if (def.electrical.model == "contactor" &&
                visualState == stateFor(def, "energized", "closed")
            ) {
                // The overlay sits at a fixed point in the device's local coordinates. Its radius
                // scales with the instance.
                val center = instance.toWorld(Vec2(248f, 235f))
                val radius = instance.scale * 38f
                drawCircle(ErrorColor, radius, Offset(center.x, center.y))
                drawCircle(
                    Color.White, radius, Offset(center.x, center.y),
                    style = Stroke(width = max(2f, instance.scale * 3f)),
                )
                val layout = textMeasurer.measure(
                    "\u5438\u5408",
                    TextStyle(color = Color.White, fontSize = (14f / zoom).sp, fontWeight = FontWeight.Bold),
                )
                drawText(
                    layout,
                    topLeft = Offset(
                        center.x - layout.size.width / 2f,
                        center.y - layout.size.height / 2f,
                    ),
                )
            }

            val measurement = def.measurement
            val displayRect = measurement?.displayRect
            if (measurement != null && displayRect != null) {
                // "energy" falls to null here and is drawn by the separate block below.
                val reading = when (measurement.quantity) {
                    "current" -> simulation.measuredCurrentByInstance[instance.id]
                    "voltage" -> simulation.measuredVoltageByInstance[instance.id]
                    else -> null
                }
                if (reading != null) {
                    val corner = instance.toWorld(Vec2(displayRect.left, displayRect.top))
                    val oppositeCorner = instance.toWorld(Vec2(displayRect.right, displayRect.bottom))
                    // Rotation or mirroring can swap the mapped corners. min/max rebuild the
                    // rectangle spanned by the two corners.
                    val rectLeft = min(corner.x, oppositeCorner.x)
                    val rectTop = min(corner.y, oppositeCorner.y)
                    val rectWidth = max(corner.x, oppositeCorner.x) - rectLeft
                    val rectHeight = max(corner.y, oppositeCorner.y) - rectTop
                    // Readings at or below this threshold count as idle and show in grey.
                    val active = reading > 0.0001f
                    drawRect(Color(0xFF474F57), Offset(rectLeft, rectTop), Size(rectWidth, rectHeight))
                    val style = TextStyle(
                        color = if (active) Color(0xFFFF4938) else Color(0xFF9AA2AA),
                        fontSize = (7.5f / zoom).sp,
                        fontWeight = FontWeight.Bold,
                    )
                    val layout = textMeasurer.measure(
                        String.format(Locale.US, "%." + measurement.decimals + "f %s", reading, measurement.unit),
                        style,
                    )
                    drawText(
                        layout,
                        topLeft = Offset(
                            (rectWidth - layout.size.width) / 2f + rectLeft,
                            (rectHeight - layout.size.height) / 2f + rectTop,
                        ),
                    )
                }
            }

            // A missing energy value shows as 0.
            if (measurement != null && measurement.quantity == "energy" && displayRect != null) {
                val corner = instance.toWorld(Vec2(displayRect.left, displayRect.top))
                val oppositeCorner = instance.toWorld(Vec2(displayRect.right, displayRect.bottom))
                val rectLeft = min(corner.x, oppositeCorner.x)
                val rectTop = min(corner.y, oppositeCorner.y)
                val rectWidth = max(corner.x, oppositeCorner.x) - rectLeft
                val rectHeight = max(corner.y, oppositeCorner.y) - rectTop
                drawRoundRect(
                    Color(0xFFF7F8FA).copy(alpha = 0.96f),
                    Offset(rectLeft, rectTop),
                    Size(rectWidth, rectHeight),
                    CornerRadius(instance.scale * 12f, instance.scale * 12f),
                )
                val energy = energyByInstance[instance.id] ?: 0.0
                // Below 1000 the value is shown in the measurement's own unit and decimals. From
                // 1000 up it is divided by 1000 and shown with three decimals, e.g. 2500.0 becomes
                // "2.500 kWh".
                val energyText = if (energy < 1000.0) {
                    String.format(Locale.US, "%." + measurement.decimals + "f %s", energy, measurement.unit)
                } else {
                    String.format(Locale.US, "%.3f kWh", energy / 1000.0)
                }
                val layout = textMeasurer.measure(
                    energyText,
                    TextStyle(color = Color(0xFF1F2933), fontSize = (10f / zoom).sp, fontWeight = FontWeight.Bold),
                )
                drawText(
                    layout,
                    topLeft = Offset(
                        (rectWidth - layout.size.width) / 2f + rectLeft,
                        (rectHeight - layout.size.height) / 2f + rectTop,
                    ),
                )
                val auxDisplayRect = measurement.auxDisplayRect
                // The auxiliary line only shows current. It is centred horizontally in the aux
                // rectangle and vertically on its midline.
                if (auxDisplayRect != null && measurement.auxQuantity == "current") {
                    val auxCorner = instance.toWorld(Vec2(auxDisplayRect.left, auxDisplayRect.top))
                    val auxOppositeCorner = instance.toWorld(Vec2(auxDisplayRect.right, auxDisplayRect.bottom))
                    val auxLeft = min(auxCorner.x, auxOppositeCorner.x)
                    val auxCenterY = (min(auxCorner.y, auxOppositeCorner.y) + max(auxCorner.y, auxOppositeCorner.y)) / 2f
                    // A missing current shows 0 and is drawn grey.
                    val current = simulation.measuredCurrentByInstance[instance.id] ?: 0f
                    val currentText = "I=" + String.format(
                        locale,
                        "%." + measurement.auxDecimals + "f %s",
                        current,
                        measurement.auxUnit,
                    )
                    val auxLayout = textMeasurer.measure(
                        currentText,
                        TextStyle(
                            color = if (current > 0f) Color(0xFF1565C0) else Color(0xFF757575),
                            fontSize = (10f / zoom).sp,
                            fontWeight = FontWeight.Medium,
                        ),
                    )
                    drawText(
                        auxLayout,
                        topLeft = Offset(
                            (max(auxCorner.x, auxOppositeCorner.x) - auxLeft - auxLayout.size.width) / 2f + auxLeft,
                            auxCenterY - auxLayout.size.height / 2f,
                        ),
                    )
                }
            }

            if (planMode && selectedInstanceId == instance.id) {
                // Without visualBounds the outline covers the whole base size. abs() handles
                // corners swapped by rotation or mirroring.
                val bounds = def.visualBounds ?: RectD(0f, 0f, def.baseWidth, def.baseHeight)
                val corner = instance.toWorld(Vec2(bounds.left, bounds.top))
                val oppositeCorner = instance.toWorld(Vec2(bounds.right, bounds.bottom))
                drawRect(
                    SelectedColor,
                    Offset(min(corner.x, oppositeCorner.x), min(corner.y, oppositeCorner.y)),
                    Size(abs(oppositeCorner.x - corner.x), abs(oppositeCorner.y - corner.y)),
                    style = Stroke(width = 4f),
                )
            }
        }

        // Terminals are drawn in a second pass so they sit above every device image, not just
        // their own.
        for (instance in definition.instances.sortedBy { it.id }) {
            val def = definition.definitionOrNull(instance) ?: continue
            val visualState = simulation.instanceStates[instance.id] ?: instance.initialState
            for (terminal in def.terminals) {
                val position = instance.toWorld(terminal.position)
                val isPending = pendingTerminal == TerminalRef(instance.id, terminal.id)
                // Terminals never shrink below 12 world units, so small-scale devices stay
                // tappable targets.
                val radius = max(terminal.visualRadius * instance.scale, 12f)
                // A pressed momentary contact lights up the terminals of its closed poles
                if (def.interactionType == "momentary" &&
                    def.electrical.poles.any { pole ->
                        (pole.from == terminal.id || pole.to == terminal.id) &&
                            pole.closedStates.contains(visualState)
                    }
                ) {
                    drawCircle(WireLiveColor.copy(alpha = 0.3f), 1.52f * radius, Offset(position.x, position.y))
                }
                // Load-side and line-side roles share one colour code per conductor. Roles not
                // listed get no colour code.
                val sourceKind = when (terminal.role) {
                    "line_load" -> "live"
                    "phase_l1" -> "l1"
                    "phase_l2" -> "l2"
                    "phase_l3" -> "l3"
                    "load_n" -> "n"
                    "neutral_load" -> "n"
                    "line" -> "live"
                    "load_l1" -> "l1"
                    "load_l2" -> "l2"
                    "load_l3" -> "l3"
                    "protective_earth" -> "pe"
                    "neutral" -> "n"
                    else -> null
                }
                val terminalImage = terminal.image?.let { store.get(def.assetRoot, it) }
                // A terminal image takes precedence over the colour code. The source label below
                // is still drawn.
                if (terminalImage != null) {
                    if (isPending) {
                        drawCircle(SelectedColor.copy(alpha = 0.35f), 1.35f * radius, Offset(position.x, position.y))
                    }
                    val iconSize = radius * 2f
                    drawImage(
                        terminalImage,
                        IntOffset.Zero,
                        IntSize(terminalImage.width, terminalImage.height),
                        IntOffset((position.x - radius).roundToInt(), (position.y - radius).roundToInt()),
                        IntSize(iconSize.roundToInt(), iconSize.roundToInt()),
                        filterQuality = FilterQuality.Medium,
                    )
                } else if (sourceKind == null) {
                    // Plain terminals get only a ring. The continue skips the source label even on
                    // a source device.
                    val ringColor = if (isPending) SelectedColor else Color.White.copy(alpha = 0.55f)
                    drawCircle(
                        ringColor, radius, Offset(position.x, position.y),
                        style = Stroke(width = if (isPending) 4f else 1.5f),
                    )
                    if (isPending) {
                        drawCircle(SelectedColor.copy(alpha = 0.22f), radius * 1.55f, Offset(position.x, position.y))
                    }
                    continue
                } else {
                    if (isPending) {
                        drawCircle(SelectedColor.copy(alpha = 0.28f), 1.55f * radius, Offset(position.x, position.y))
                    }
                    when (sourceKind) {
                        "n" -> {
                            drawCircle(SourceNeutralColor, radius, Offset(position.x, position.y))
                            drawCircle(Color.Black, radius * 0.42f, Offset(position.x, position.y))
                        }
                        "pe" -> {
                            drawCircle(SourcePeYellow, radius, Offset(position.x, position.y))
                            drawCircle(SourcePeGreen, radius * 0.72f, Offset(position.x, position.y))
                            drawCircle(Color.Black, radius * 0.38f, Offset(position.x, position.y))
                        }
                        "live" -> {
                            drawCircle(SourceLiveColor, radius, Offset(position.x, position.y))
                            drawCircle(Color.Black, radius * 0.42f, Offset(position.x, position.y))
                        }
                        "l1" -> {
                            drawCircle(SourceL1Color, radius, Offset(position.x, position.y))
                            drawCircle(Color.Black, radius * 0.42f, Offset(position.x, position.y))
                        }
                        "l2" -> {
                            drawCircle(SourceL2Color, radius, Offset(position.x, position.y))
                            drawCircle(Color.Black, radius * 0.42f, Offset(position.x, position.y))
                        }
                        "l3" -> {
                            drawCircle(SourceL3Color, radius, Offset(position.x, position.y))
                            drawCircle(Color.Black, radius * 0.42f, Offset(position.x, position.y))
                        }
                        else -> {
                            drawCircle(SourceLiveColor, radius, Offset(position.x, position.y))
                            drawCircle(Color.Black, radius * 0.42f, Offset(position.x, position.y))
                        }
                    }
                }
                // Only source devices get text labels. They are placed 7 screen px above the
                // terminal circle.
                if (def.category == "source") {
                    val labelColor = when (terminal.role) {
                        "line_load" -> SourceL3Color
                        "phase_l1" -> Color(0xFFB58A00)
                        "phase_l2" -> SourceL2Color
                        "phase_l3" -> SourceL3Color
                        "load_n" -> SourceNeutralColor
                        "neutral_load" -> SourceNeutralColor
                        "line" -> SourceL3Color
                        "protective_earth" -> SourcePeGreen
                        "neutral" -> SourceNeutralColor
                        else -> SourceLiveColor
                    }
                    val style = TextStyle(color = labelColor, fontSize = (15f / zoom).sp, fontWeight = FontWeight.Bold)
                    val layout = textMeasurer.measure(terminal.label, style)
                    drawText(
                        layout,
                        topLeft = Offset(
                            position.x - layout.size.width / 2f,
                            position.y - radius - layout.size.height - 7f / zoom,
                        ),
                    )
                }
            }
        }

        // All wire sizes are divided by zoom, so wires keep a constant on-screen thickness, e.g.
        // 5.3 px.
        val shadowWidth = 8.3f / zoom
        val wireWidth = 5.3f / zoom
        val jointShadowRadius = 7.1f / zoom
        val jointRadius = 5.3f / zoom
        // Wires are drawn after terminals and cover their dots. A wire is skipped when either end
        // cannot be resolved.
        for (wire in wires) {
            val start = definition.terminalPositionOrNull(wire.from) ?: continue
            val end = definition.terminalPositionOrNull(wire.to) ?: continue
            // The route is edited on a copy, so wire.path itself is left unchanged.
            val route = wire.path.toMutableList()
            if (route.size >= 2) {
                // The end points are replaced with the current terminal positions, so wires follow
                // moved devices. The stored bends are kept.
                route[0] = start
                route[route.lastIndex] = end
            } else {
                // Fewer than two stored points become a straight segment between the terminals.
                route.clear()
                route.add(start)
                route.add(end)
            }
            val path = Path()
            path.moveTo(route.first().x, route.first().y)
            for (point in route.drop(1)) {
                path.lineTo(point.x, point.y)
            }
            // The selection halo is drawn first so the wire paints over it. It extends 5 screen px
            // beyond each side of the wire.
            if (planMode && selectedWireId == wire.id) {
                drawPath(
                    path,
                    SelectedColor.copy(alpha = 0.5f),
                    style = Stroke(width = 10f / zoom + wireWidth, cap = StrokeCap.Round, join = StrokeJoin.Round),
                )
            }
            val current = simulation.currentByWireA[wire.id] ?: 0f
            val energized = simulation.energizedWireIds.contains(wire.id)
            // Flowing current outranks mere potential, so a wire carrying current is never shown
            // in the potential colour.
            val color = if (current > 0f) {
                WireLiveColor
            } else if (energized) {
                WirePotentialColor
            } else {
                WireOffColor
            }
            // The shadow goes under the wire stroke and is 3 screen px wider than it.
            drawPath(
                path,
                WireShadowColor,
                style = Stroke(width = shadowWidth, cap = StrokeCap.Round, join = StrokeJoin.Round),
            )
            drawPath(
                path,
                color,
                style = Stroke(width = wireWidth, cap = StrokeCap.Round, join = StrokeJoin.Round),
            )
            // Joint dots mark only the two terminal ends, not the bends.
            for (point in listOf(start, end)) {
                drawCircle(WireShadowColor, jointShadowRadius, Offset(point.x, point.y))
                drawCircle(color, jointRadius, Offset(point.x, point.y))
            }
        }

        // Only the first two hint terminals get a connecting line, but every hint terminal gets a
        // halo. Hints are drawn last, so they sit on top of everything.
        if (hintTerminals.size >= 2) {
            val hintStart = definition.terminalPositionOrNull(hintTerminals[0])
            val hintEnd = definition.terminalPositionOrNull(hintTerminals[1])
            if (hintStart != null && hintEnd != null) {
                drawTeachingWireHint(hintStart, hintEnd, zoom, hintPulse, hintAlpha)
            }
        }
        for (ref in hintTerminals) {
            val position = definition.terminalPositionOrNull(ref) ?: continue
            drawTeachingTerminalHalo(position, zoom, hintPulse, hintAlpha)
        }
        for (instanceId in hintInstanceIds) {
            // Hint ids that match no instance or no definition are skipped.
            val instance = definition.instances.firstOrNull { it.id == instanceId } ?: continue
            val def = definition.definitionOrNull(instance) ?: continue
            val bounds = def.visualBounds ?: RectD(0f, 0f, def.baseWidth, def.baseHeight)
            drawTeachingInstanceRing(instance.transformedRect(bounds), zoom, hintPulse)
        }
    }
}
