package com.app.dxf.ui

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import com.app.dxf.k23.DeviceInstance
import com.app.dxf.k23.EnergyPreferences
import com.app.dxf.k23.PersistedSceneState
import com.app.dxf.k23.SceneStatePreferences
import com.app.dxf.k23.SubjectRepository
import com.app.dxf.k23.TeachingRepository
import com.app.dxf.k23.TerminalRef
import com.app.dxf.k23.Vec2
import com.app.dxf.k23.WireConnection
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

// Teaching mode, protection warnings and the energy meter; one class per job (each runs in a fresh
// JVM). Export and the status line: ExportAndStatusTest in K23LiveTest.kt.

private fun BoardHarness.tap(ref: TerminalRef) = tap(terminal(ref.instanceId, ref.terminalId))

private fun BoardHarness.states(vararg ids: String) = saved()!!.states.let { s -> ids.map { s[it] } }

/** Clicks [text] in the newest dialog, where the bar behind it may hold a button of that name. */
private fun BoardHarness.clickInDialog(text: String) {
    fun roots(v: View): List<ViewRootForTest> = (if (v is ViewRootForTest) listOf(v) else emptyList()) +
        ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { roots(g.getChildAt(it)) } } ?: emptyList())
    roots(ShadowDialog.getLatestDialog().window!!.decorView).single().semanticsOwner.getAllSemanticsNodes(true)
        .first { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true && SemanticsActions.OnClick in n.config }
        .config[SemanticsActions.OnClick].action!!.invoke()
    idle()
}

/** Leaves the screen: its composition and effects end, as when the user closes the subject. */
private fun BoardHarness.close() {
    activity.setContentView(View(activity))
    idle()
}

/**
 * Saves the subject's teaching wiring, less the "-A.1-B.2" and plus the "+A.1-B.2" [changes], as the
 * scene that [module] restores; a given [relay] stands in for FR.
 */
private fun scene(subject: String, module: String, relay: DeviceInstance?, vararg changes: String) {
    val context = RuntimeEnvironment.getApplication()
    val steps = TeachingRepository.load(context, subject)!!.wiringSteps.map { "${it.from.key}-${it.to.key}" }
    val wires = (steps.filterNot { "-$it" in changes } + changes.filter { it[0] == '+' }.map { it.drop(1) }).mapIndexed { i, w ->
        fun ref(k: String) = k.split('.').let { TerminalRef(if (it[0] == "FR" && relay != null) relay.id else it[0], it[1]) }
        WireConnection("wire_$i", ref(w.substringBefore('-')), ref(w.substringAfter('-')), listOf(Vec2(0f, 0f), Vec2(1f, 1f)))
    }
    SceneStatePreferences.save(context, module, PersistedSceneState(listOfNotNull(relay),
        setOfNotNull(relay?.let { "FR" }), emptyMap(), emptyMap(), wires, wires.size + 1))
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class TeachingStepsTest {
    @Test
    fun teachingWiringStepsTestStepsAndCompletion() {
        val board = BoardHarness("k23")
        val script = TeachingRepository.load(board.context, "k23")!!
        board.click("教学")
        assertNotNull(board.find("会清空当前画布"))
        board.click("开始")
        board.tap(script.wiringSteps[1].from)
        assertNotNull(board.find("请按照步骤来"))
        board.click("详情")
        assertNotNull(board.find(script.wiringSteps[0].detail))
        board.click("知道了")
        script.wiringSteps.forEachIndexed { i, step ->
            assertNotNull(board.find("教学接线 ${i + 1}/7"))
            board.tap(step.from)
            board.tap(step.to)
        }
        assertEquals(7, board.saved()!!.wires.size)
        board.click("开始测试")
        board.tap(board.device("SA"))
        assertEquals(listOf("off"), board.states("SA"))
        board.tap(board.device("QF"))
        board.idle(300)
        assertNotNull(board.find("教学测试 2/3"))
        board.tap(board.device("SA"))
        board.idle(300)
        assertNotNull(board.find("教学测试 3/3"))
        board.tap(board.device("SA"))
        board.idle(300)
        assertNotNull(board.find(script.completionMessage))
        board.click("完成")
        assertNull(board.find("下一步"))
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class TeachingMotorTest {
    @Test
    fun theMotorStepsOfK21Pass() {
        val board = BoardHarness("k21")
        board.click("教学")
        board.click("开始")
        TeachingRepository.load(board.context, "k21")!!.wiringSteps.forEach { board.tap(it.from); board.tap(it.to) }
        board.click("开始测试")
        board.tap(board.device("QF"))
        // Jog: the motor runs while SB3 is held and stops on release.
        board.press(board.device("SB3"))
        board.idle(1500)
        board.release(board.device("SB3"))
        // Start with SB2 (the contactor holds itself), stop with SB1.
        for (id in listOf("SB2", "SB1")) {
            board.idle(1500)
            board.tap(board.device(id))
        }
        board.idle(1500)
        assertNotNull(board.find("教学完成"))
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class TeachingExitTest {
    @Test
    fun exitingTeachingAsksFirst() {
        val board = BoardHarness("k23")
        board.click("教学")
        board.click("开始")
        board.click("退出")
        assertNotNull(board.find("确定退出教学吗"))
        board.click("取消")
        board.activity.onBackPressedDispatcher.onBackPressed()
        board.idle()
        board.clickInDialog("退出")
        assertNull(board.find("下一步"))
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class ThermalProtectionTest {
    @Test
    fun thermalRelayTripsReleasesTheContactorAndWarnsWhenItCannotCut() {
        // The subject's FR trips at 3.2 A and its motor draws about 2.7 A: the scene puts in FR2 rated 2 A.
        val fr = SubjectRepository.load(RuntimeEnvironment.getApplication(), "k21").instances.first { it.id == "FR" }
        val relay = fr.copy(id = "FR2", tripCurrentA = 2f)
        scene("k21", "trip", relay)
        val board = BoardHarness("k21", "trip")
        board.tap(board.device("QF"))
        board.tap(board.device("SB2"))
        assertEquals(listOf("closed", "normal"), board.states("KM", "FR2"))
        board.idle(fr.tripDelayMs + 500)
        assertEquals(listOf("open", "tripped"), board.states("KM", "FR2"))
        assertNotNull(board.find("热继电器过载动作"))
        board.close()
        // Wires across the contactor's main poles: the trip cannot cut the motor.
        scene("k21", "bypass", relay, "+KM.1-KM.2", "+KM.3-KM.4", "+KM.5-KM.6")
        val bypassed = BoardHarness("k21", "bypass")
        bypassed.tap(bypassed.device("QF"))
        bypassed.idle(fr.tripDelayMs + 1000)
        assertEquals(listOf("tripped", "on"), bypassed.states("FR2", "QF"))
        assertNotNull(bypassed.find("热继电器已动作，但电动机仍在运转"))
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class CtSecondaryTest {
    @Test
    fun anOpenCtSecondaryWarns() {
        scene("k24", "k24", null, "-TA.S1-PA.A1", "-PA.A2-TA.S2")
        val board = BoardHarness("k24")
        board.tap(board.device("QF"))
        board.tap(board.device("SB2"))
        assertNotNull(board.find("电流互感器二次开路（TA）"))
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class EnergyMeterTest {
    @Test
    fun energyMeterReadingGrowsAndIsKept() {
        val board = BoardHarness("k23", wired = true)
        board.tap(board.device("QF"))
        board.tap(board.device("SA"))
        board.idle(4000)
        board.tap(board.device("SA"))
        assertEquals(listOf("on", "off"), board.states("QF", "SA"))
        val kept = EnergyPreferences.load(board.context, "k23", "PJ", 0.0)
        assertTrue(kept > 0.05)
        board.close()
        val reopened = BoardHarness("k23")
        reopened.idle(600)
        assertEquals(kept, EnergyPreferences.load(board.context, "k23", "PJ", 0.0), 0.0)
        reopened.tap(reopened.device("SA"))
        reopened.idle(3000)
        assertTrue(EnergyPreferences.load(board.context, "k23", "PJ", 0.0) > kept)
    }
}
