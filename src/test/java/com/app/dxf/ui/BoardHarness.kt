package com.app.dxf.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import android.view.InputDevice
import android.view.MotionEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.app.dxf.ComposeWindows
import com.app.dxf.ComposeWindows.nodes
import com.app.dxf.ComposeWindows.texts
import com.app.dxf.k23.PersistedSceneState
import com.app.dxf.k23.RectD
import com.app.dxf.k23.SceneStatePreferences
import com.app.dxf.k23.SubjectRepository
import com.app.dxf.k23.TeachingRepository
import com.app.dxf.k23.TerminalRef
import com.app.dxf.k23.WireConnection
import com.app.dxf.k23.Vec2
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import java.util.concurrent.TimeUnit
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLooper

/** Hosts K23Screen in a plain ComponentActivity and drives it through semantics and touch events. */
class BoardHarness(
    val assetRoot: String,
    val subjectId: String = assetRoot,
    wired: Boolean = false,
    edit: (PersistedSceneState) -> PersistedSceneState = { it },
) {
    val context: Context = RuntimeEnvironment.getApplication()
    private val controller: ActivityController<ComponentActivity>
    val activity: ComponentActivity

    init {
        if (wired) saveTeachingWiring(edit)
        // Frames wait for the clock, so the board's endless animations do not spin the looper.
        ShadowChoreographer.setPaused(true)
        controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        activity = controller.get()
        activity.setContent { K23Screen(subjectId, assetRoot) }
        idle(200)
    }

    /** Lets ms pass on both clocks: coroutine delays off the main looper run in real time. */
    fun idle(ms: Long = 100) {
        repeat((ms / 16).toInt() + 1) {
            Thread.sleep(16)
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
            // Robolectric draws no frames, and Compose lays out new content while drawing.
            ComposeWindows.roots().forEach { if (it.hasPendingMeasureOrLayout) it.measureAndLayoutForTest() }
        }
    }

    fun bounds(text: String) = find(text)!!.boundsInRoot

    fun find(text: String): SemanticsNode? = nodes().firstOrNull { n -> n.texts().any { it.contains(text) } }

    /** The button labelled [text]; a dialog's button wins over a bar's button with the same label. */
    private fun button(text: String) = nodes().last { n -> n.texts().contains(text) && SemanticsActions.OnClick in n.config }

    fun enabled(text: String) = button(text).config.getOrNull(SemanticsProperties.Disabled) == null

    fun click(text: String) {
        button(text).config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    private val composeView get() = ComposeWindows.composeRoot(activity.window.decorView)!!.view
    private val boardNode get() = nodes().first { it.config.getOrNull(SemanticsProperties.TestTag) == BOARD_TAG }
    val scenario get() = SubjectRepository.load(context, assetRoot)

    /** Where a board point lands on the screen once the camera has fitted the initial view. */
    fun screen(p: Vec2): Offset {
        val bounds = boardNode.boundsInRoot
        val scale = mutableFloatStateOf(1f)
        val offset = mutableStateOf(Offset.Zero)
        fitCameraToInitialView(bounds.width, bounds.height, scenario, scale, offset)
        return bounds.topLeft + offset.value + Offset(p.x * scale.floatValue, p.y * scale.floatValue)
    }

    fun terminal(instanceId: String, terminalId: String) =
        screen(scenario.terminalPosition(TerminalRef(instanceId, terminalId)))

    fun device(instanceId: String): Offset {
        val s = scenario
        val instance = s.instances.first { it.id == instanceId }
        return screen(instance.visualCenter(s.definitionFor(instance)))
    }

    /** The board as drawn; needs native graphics. */
    fun picture(): Bitmap =
        Bitmap.createBitmap(composeView.width, composeView.height, Bitmap.Config.ARGB_8888).also { composeView.draw(Canvas(it)) }

    /** How many pixels of [bitmap] inside the world rectangle [rect] have the colour [argb]. */
    fun pixels(bitmap: Bitmap, rect: RectD, argb: Int): Int {
        val a = screen(Vec2(rect.left, rect.top))
        val b = screen(Vec2(rect.right, rect.bottom))
        return (a.x.toInt() until b.x.toInt()).sumOf { x -> (a.y.toInt() until b.y.toInt()).count { y -> bitmap.getPixel(x, y) == argb } }
    }

    private var downTime = 0L
    private fun touch(action: Int, at: Offset) {
        val e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, at.x, at.y, 0)
        e.source = InputDevice.SOURCE_TOUCHSCREEN
        composeView.dispatchTouchEvent(e)
        e.recycle()
    }

    fun press(at: Offset) {
        downTime = SystemClock.uptimeMillis()
        touch(MotionEvent.ACTION_DOWN, at)
        idle(32)
    }

    fun release(at: Offset) {
        touch(MotionEvent.ACTION_UP, at)
        idle()
    }

    fun tap(at: Offset) {
        press(at)
        release(at)
    }

    fun longPress(at: Offset) {
        press(at)
        idle(800)
        release(at)
    }

    /** A drag in small steps; after a long press first when the source needs one. */
    fun drag(from: Offset, to: Offset, holdMs: Long = 0) {
        press(from)
        if (holdMs > 0) idle(holdMs)
        for (i in 1..10) {
            touch(MotionEvent.ACTION_MOVE, from + (to - from) * (i / 10f))
            idle(16)
        }
        release(to)
    }

    /** Closes the screen as leaving the subject does. */
    fun close() {
        controller.pause().stop().destroy()
        idle()
    }

    /** Saves the subject's teaching wiring as the scene the workbench restores. */
    private fun saveTeachingWiring(edit: (PersistedSceneState) -> PersistedSceneState) {
        val s = scenario
        val wires = TeachingRepository.load(context, assetRoot)!!.wiringSteps.mapIndexed { i, step ->
            WireConnection("wire_$i", step.from, step.to, listOf(s.terminalPosition(step.from), s.terminalPosition(step.to)))
        }
        val states = s.instances.associate { it.id to it.initialState }
        SceneStatePreferences.save(context, subjectId, edit(PersistedSceneState(emptyList(), emptySet(), emptyMap(), states, wires, wires.size + 1)))
    }

    /** The scene as the workbench auto-saved it. */
    fun saved(): PersistedSceneState? {
        idle(600)
        return SceneStatePreferences.load(context, subjectId)
    }
}

