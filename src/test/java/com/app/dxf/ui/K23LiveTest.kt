package com.app.dxf.ui

import android.content.ClipboardManager
import com.app.dxf.k23.EnergyPreferences
import com.app.dxf.k23.TerminalRef
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import com.app.dxf.k23.RectD

// Lock mode, the live simulation and saving; one class per job (each runs in a fresh JVM).

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class OperateDevicesTest {
    @Test
    fun breakerButtonsContactorAndThermalRelay() {
        val board = BoardHarness("k21", wired = true)
        board.tap(board.device("QF"))
        assertEquals("on", board.saved()!!.states["QF"])
        // A long press forces the contactor while the finger stays: the motor runs. On release
        // the coil has no supply, so the contactor drops out.
        board.press(board.device("KM"))
        board.idle(800)
        assertNotNull(board.find("KM 强制吸合中"))
        assertEquals(true to false, board.badgeColours())
        board.release(board.device("KM"))
        assertNotNull(board.find("接触器已释放"))
        assertEquals("open", board.saved()!!.states["KM"])
        assertEquals(false to false, board.badgeColours())
        // The start button is pressed and released; the contactor pulls in and holds itself.
        board.tap(board.device("SB2"))
        board.idle(600)
        assertEquals("closed", board.saved()!!.states["KM"])
        // A tap trips the thermal relay while the motor runs, and the contactor drops out.
        board.tap(board.device("FR"))
        val tripped = board.saved()!!
        assertEquals("tripped", tripped.states["FR"])
        assertEquals("open", tripped.states["KM"])
        // While it is tripped, a long press may not force the contactor.
        board.longPress(board.device("KM"))
        assertNotNull(board.find("禁止强制吸合接触器"))
        board.click("知道了")
        board.tap(board.device("FR"))
        assertEquals("normal", board.saved()!!.states["FR"])
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class LiveSimulationTest {
    @Test
    fun theLampLightsAndTheEnergyMeterCounts() {
        val board = BoardHarness("k23", wired = true)
        board.tap(board.device("QF"))
        board.tap(board.device("SA"))
        board.idle(4000)
        val first = EnergyPreferences.load(board.context, "k23", "PJ", 0.0)
        assertTrue(first > 0.0)
        // Reopened, the lit lamp keeps counting from the stored reading.
        board.close()
        BoardHarness("k23").idle(2500)
        assertTrue(EnergyPreferences.load(board.context, "k23", "PJ", 0.0) > first)
    }
}

/** The badge's square at the top-right corner of the motor's visual bounds, as the board draws it. */
private fun BoardHarness.motorBadge(id: String = "M"): RectD {
    val motor = scenario.instances.first { it.id == id }
    val def = scenario.definitionFor(motor)
    val bounds = motor.transformedRect(def.visualBounds ?: RectD(0f, 0f, def.baseWidth, def.baseHeight))
    val side = 2 * maxOf(18f, 30f * motor.scale)
    return RectD(bounds.right - side, bounds.top, bounds.right, bounds.top + side)
}

private const val FORWARD = 0xFF19A974.toInt()
private const val REVERSE = 0xFF1565C0.toInt()

/** Whether the motor's badge is drawn in the forward colour and in the reverse colour. */
private fun BoardHarness.badgeColours() =
    picture().let { (pixels(it, motorBadge(), FORWARD) > 0) to (pixels(it, motorBadge(), REVERSE) > 0) }

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class MotorDirectionTest {
    @Test
    fun theRunningMotorShowsItsDirection() {
        val board = BoardHarness("k22", wired = true)
        board.tap(board.device("QF"))
        assertEquals(false to false, board.badgeColours())
        board.tap(board.device("SB2"))
        board.idle(600)
        assertEquals(true to false, board.badgeColours())
        board.tap(board.device("SB1"))
        board.tap(board.device("SB3"))
        board.idle(600)
        assertEquals(false to true, board.badgeColours())
    }
}

/** The meter's display window on the board. */
private fun BoardHarness.display(id: String): RectD {
    val meter = scenario.instances.first { it.id == id }
    return meter.transformedRect(scenario.definitionFor(meter).measurement!!.displayRect!!)
}

/** Whether the voltmeter and the ammeter show a live (non-zero) reading. */
private fun BoardHarness.readings() =
    picture().let { (pixels(it, display("PV"), ACTIVE_READING) > 0) to (pixels(it, display("PA"), ACTIVE_READING) > 0) }

private const val ACTIVE_READING = 0xFFFF4938.toInt()

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class MeterReadingTest {
    @Test
    fun theVoltmeterReadsWithTheBreakerOnAndTheAmmeterWithTheMotorRunning() {
        val board = BoardHarness("k24", wired = true)
        assertEquals(false to false, board.readings())
        board.tap(board.device("QF"))
        assertEquals(true to false, board.readings())
        board.tap(board.device("SB2"))
        board.idle(600)
        assertEquals(true to true, board.readings())
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class SaveRestoreTest {
    @Test
    fun sceneAndNewestHistoryComeBackOnReopen() {
        val board = BoardHarness("k23")
        board.click("编辑")
        board.tap(board.device("EL"))
        board.drag(board.device("EL"), board.device("EL") + androidx.compose.ui.geometry.Offset(0f, 200f))
        val moved = board.saved()!!.instancePositions["EL"]
        board.click("锁定")
        // Toggling SA and QF in turn makes the (SA, QF) states repeat every four edits.
        repeat(13) {
            board.tap(board.device("SA"))
            board.tap(board.device("QF"))
        }
        board.saved()
        val reopened = BoardHarness("k23")
        assertEquals(moved, reopened.saved()!!.instancePositions["EL"])
        reopened.click("后退")
        val undone = reopened.saved()!!
        assertEquals("on" to "off", undone.states["SA"] to undone.states["QF"])
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class ExportAndStatusTest {
    @Test
    fun theStatusLineTellsARefusalAndExportCopiesTheWiring() {
        val board = BoardHarness("k23", wired = true)
        board.click("编辑")
        board.wire("SRC.L", "SRC.N")
        board.click("知道了")
        assertNotNull(board.find("短路保护"))
        board.click("导出")
        assertNotNull(board.find("wiring_export"))
        board.click("复制")
        val clip = board.activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text
        assertTrue(clip.contains("wiring_export") && clip.contains("PJ"))
        assertNotNull(board.find("已复制当前接线参数到剪贴板"))
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class TeachingWiringTest {
    @Test
    fun startConfirmStepsRefusalAndDetail() {
        val board = BoardHarness("k23")
        board.click("教学")
        assertNotNull(board.find("开始教学会清空"))
        board.click("开始")
        assertNotNull(board.find("教学接线 1/7"))
        board.tap(board.terminal("EL", "N"))
        assertNotNull(board.find("请按照步骤来"))
        board.wire("SRC.L", "PJ.1")
        assertNotNull(board.find("教学接线 2/7"))
        board.click("详情")
        assertNotNull(board.find("第 2 步"))
        board.click("知道了")
        // System back asks before leaving teaching.
        board.activity.onBackPressedDispatcher.onBackPressed()
        board.idle()
        assertNotNull(board.find("确定退出教学吗"))
        board.click("退出")
        assertNull(board.find("教学接线 2/7"))
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class TeachingTestPhaseTest {
    @Test
    fun wiresDoneThenChecksPassToCompletion() {
        val board = BoardHarness("k23")
        board.click("教学")
        board.click("开始")
        for (step in listOf("SRC.L" to "PJ.1", "SRC.N" to "PJ.3", "PJ.2" to "QF.1", "PJ.4" to "QF.3", "QF.2" to "SA.L", "SA.L1" to "EL.L", "EL.N" to "QF.4")) {
            board.wire(step.first, step.second)
        }
        board.click("开始测试")
        assertNotNull(board.find("教学测试 1/3"))
        // Only the highlighted breaker responds.
        board.tap(board.device("SA"))
        assertEquals("off", board.saved()!!.states["SA"])
        board.tap(board.device("QF"))
        board.idle(1500)
        assertNotNull(board.find("教学测试 2/3"))
        // The lamp lights and the meter reads a current, so the step passes.
        board.tap(board.device("SA"))
        board.idle(1500)
        board.tap(board.device("SA"))
        board.idle(1500)
        assertNotNull(board.find("K23 接线与测试完成"))
        board.click("完成")
        assertNull(board.find("教学测试"))
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class ThermalAutoTripTest {
    @Test
    fun aRunningMotorAboveTheTripCurrentTripsTheRelay() {
        // The scene swaps FR for a copy, FR2, that trips at 2 A after 500 ms; the motor draws about 2.7 A.
        val board = BoardHarness("k21", wired = true, edit = { scene ->
            val fr = com.app.dxf.k23.SubjectRepository.load(RuntimeEnvironment.getApplication(), "k21").instances.first { it.id == "FR" }
            fun TerminalRef.swap() = if (instanceId == "FR") copy(instanceId = "FR2") else this
            scene.copy(
                removedInstanceIds = setOf("FR"),
                addedInstances = listOf(fr.copy(id = "FR2", tripCurrentA = 2f, tripDelayMs = 500)),
                wires = scene.wires.map { it.copy(from = it.from.swap(), to = it.to.swap()) },
            )
        })
        board.tap(board.device("QF"))
        board.tap(board.device("SB2"))
        board.idle(1500)
        val scene = board.saved()!!
        assertEquals("tripped", scene.states["FR2"])
        assertEquals("open", scene.states["KM"])
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class OpenSecondaryWarningTest {
    @Test
    fun anOpenCtSecondaryWithPrimaryCurrentWarns() {
        // The CT's secondary is left unwired.
        val board = BoardHarness("k24", wired = true, edit = { scene ->
            scene.copy(wires = scene.wires.filterNot { it.from.instanceId == "PA" || it.to.instanceId == "PA" })
        })
        board.tap(board.device("QF"))
        board.tap(board.device("SB2"))
        board.idle(600)
        assertNotNull(board.find("电流互感器二次开路"))
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class TrippedWhileRunningWarningTest {
    @Test
    fun aTripThatCannotStopTheMotorWarns() {
        // The main circuit runs from QF straight to FR, bypassing the contactor.
        val board = BoardHarness("k21", wired = true, edit = { scene ->
            scene.copy(wires = scene.wires.map {
                if (it.from.instanceId == "KM" && it.to.instanceId == "FR") it.copy(from = TerminalRef("QF", it.from.terminalId)) else it
            })
        })
        board.tap(board.device("QF"))
        board.tap(board.device("FR"))
        assertNotNull(board.find("热继电器已动作，但电动机仍在运转"))
    }
}
