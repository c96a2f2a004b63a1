package com.app.dxf.ui

import android.content.ClipboardManager
import com.app.dxf.k23.EnergyPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// Lock mode, the live simulation and saving; one class per job (each runs in a fresh JVM).

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class OperateDevicesTest {
    @Test
    fun breakerButtonsContactorAndThermalRelay() {
        val board = BoardHarness("k21", wired = true)
        board.tap(board.device("QF"))
        assertEquals("on", board.saved()!!.states["QF"])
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
        board.idle(3000)
        assertTrue(EnergyPreferences.load(board.context, "k23", "PJ", 0.0) > 0.0)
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
