package com.app.dxf.ui

import android.view.View
import com.app.dxf.k23.EnergyPreferences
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

// Teaching with a motor, the teaching bar's exit, the warning of a trip that cannot cut the motor, and
// energy kept across reopening; one class per job (each runs in a fresh JVM). The other issue-5 jobs
// are tested in K23LiveTest.kt.

private fun BoardHarness.states(vararg ids: String) = saved()!!.states.let { s -> ids.map { s[it] } }

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class TeachingMotorTest {
    @Test
    fun theMotorStepsOfK21Pass() {
        val board = BoardHarness("k21")
        board.click("教学")
        board.click("开始")
        TeachingRepository.load(board.context, "k21")!!.wiringSteps.forEach {
            board.tap(board.terminal(it.from.instanceId, it.from.terminalId))
            board.tap(board.terminal(it.to.instanceId, it.to.terminalId))
        }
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
class TeachingBarExitTest {
    @Test
    fun theBarsExitAsksFirst() {
        val board = BoardHarness("k23")
        board.click("教学")
        board.click("开始")
        board.click("退出")
        assertNotNull(board.find("确定退出教学吗"))
        board.click("退出")
        assertNull(board.find("下一步"))
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class TripWithoutCutWarningTest {
    @Test
    fun aTripThatLeavesTheMotorRunningWarns() {
        // FR2 (2 A) stands in for FR (3.2 A; the motor draws about 2.7 A), and wires across the
        // contactor's main poles keep the motor supplied after the trip.
        val fr = SubjectRepository.load(RuntimeEnvironment.getApplication(), "k21").instances.first { it.id == "FR" }
        val board = BoardHarness("k21", wired = true, edit = { scene ->
            fun TerminalRef.swap() = if (instanceId == "FR") copy(instanceId = "FR2") else this
            val bypass = listOf("1" to "2", "3" to "4", "5" to "6").map { (a, b) ->
                WireConnection("bypass_$a", TerminalRef("KM", a), TerminalRef("KM", b), listOf(Vec2(0f, 0f), Vec2(1f, 1f)))
            }
            scene.copy(
                removedInstanceIds = setOf("FR"),
                addedInstances = listOf(fr.copy(id = "FR2", tripCurrentA = 2f)),
                wires = scene.wires.map { it.copy(from = it.from.swap(), to = it.to.swap()) } + bypass,
            )
        })
        board.tap(board.device("QF"))
        assertEquals(listOf("normal"), board.states("FR2"))
        board.idle(fr.tripDelayMs + 500)
        assertEquals(listOf("tripped"), board.states("FR2"))
        assertNotNull(board.find("热继电器已动作，但电动机仍在运转"))
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class EnergyKeptTest {
    @Test
    fun theReadingGrowsAndIsKeptAcrossReopening() {
        val board = BoardHarness("k23", wired = true)
        board.tap(board.device("QF"))
        board.tap(board.device("SA"))
        board.idle(4000)
        board.tap(board.device("SA"))
        assertEquals(listOf("on", "off"), board.states("QF", "SA"))
        val kept = EnergyPreferences.load(board.context, "k23", "PJ", 0.0)
        assertTrue(kept > 0.05)
        // Leaving the screen ends its composition and effects, as closing the subject does.
        board.activity.setContentView(View(board.activity))
        val reopened = BoardHarness("k23")
        reopened.idle(600)
        assertEquals(kept, EnergyPreferences.load(board.context, "k23", "PJ", 0.0), 0.0)
        // Lit again for less time than before: the reading only passes `kept` if it went on from it.
        reopened.tap(reopened.device("SA"))
        reopened.idle(3000)
        assertTrue(EnergyPreferences.load(board.context, "k23", "PJ", 0.0) > kept)
    }
}
