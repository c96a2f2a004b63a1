package com.app.dxf.ui

import com.app.dxf.k23.TeachingRepository
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// Teaching with a motor, and the teaching bar's exit; one class per job (each runs in a fresh JVM). The
// other teaching jobs are tested in K23LiveTest.kt.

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
