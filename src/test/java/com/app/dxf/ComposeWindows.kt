package com.app.dxf

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.time.Duration
import java.util.concurrent.TimeUnit
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers

/**
 * Test helper: reads and drives Compose UI under Robolectric through the semantics trees of every
 * window (the activity, dialogs and popup menus).
 */
object ComposeWindows {
    private fun windowViews(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        return ReflectionHelpers.getField<List<View>>(global, "mViews").toList()
    }

    /** The first Compose root in [view]'s tree. */
    fun composeRoot(view: View): ViewRootForTest? = when (view) {
        is ViewRootForTest -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { composeRoot(view.getChildAt(it)) }
        else -> null
    }

    /** The Compose root of every window, the activity's first. */
    fun roots(): List<ViewRootForTest> = windowViews().mapNotNull { composeRoot(it) }

    fun nodes(): List<SemanticsNode> = roots().flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true) }

    fun SemanticsNode.texts(): List<String> =
        (config.getOrNull(SemanticsProperties.Text).orEmpty() +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText))).map(AnnotatedString::text) +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    /** Every text shown, in tree order. */
    fun texts(): List<String> = nodes().flatMap { it.texts() }

    fun has(text: String): Boolean = texts().any { text in it }

    /** Clicks the [nth] clickable node whose texts contain [text] (default: the last one, innermost). */
    fun click(text: String, nth: Int = -1) {
        val found = nodes().filter { n -> n.config.getOrNull(SemanticsActions.OnClick) != null && n.texts().any { text in it } }
        val node = (if (nth < 0) found.lastOrNull() else found.getOrNull(nth)) ?: error("no clickable \"$text\" in ${texts()}")
        node.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    fun isEnabled(text: String): Boolean =
        nodes().last { n -> n.config.getOrNull(SemanticsActions.OnClick) != null && n.texts().any { text in it } }
            .config.getOrNull(SemanticsProperties.Disabled) == null

    fun clickTag(tag: String) {
        nodes().first { it.config.getOrNull(SemanticsProperties.TestTag) == tag }
            .config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** Types into the first text field on screen. */
    fun type(text: String) {
        nodes().first { it.config.getOrNull(SemanticsActions.SetText) != null }
            .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        idle()
    }

    /**
     * Lets the main looper and the IO loads behind it settle. Frames are posted 16 ms apart (not
     * run at once), so an endless animation (the board's) costs one frame per round.
     */
    fun idle(rounds: Int = 6) = repeat(rounds) {
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
        Thread.sleep(10)
    }

    /** Waits up to about 15 s (clock time); false when [condition] never held. */
    fun waitFor(condition: () -> Boolean): Boolean {
        val end = System.nanoTime() + 15_000_000_000L
        while (System.nanoTime() < end) { if (condition()) return true; idle(1) }
        return condition()
    }
}
