/*
 * Robolectric tests of the workbench screen in edit and lock modes. Each test builds a
 * BoardHarness over an asset subject and drives it with toolbar clicks by label and with taps and
 * drags at board points. The harness maps those points to the screen through the fitted camera.
 * Each result is read back from the auto-saved scene through saved(), which idles first so that
 * the save has landed. The wire helper joins two terminals by tapping one and then the other.
 */
package com.app.dxf.ui

import androidx.compose.ui.geometry.Offset
import com.app.dxf.DirectChildAssets
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// One class per job: each test class runs in a fresh JVM (see pom.xml).

/** Taps the two terminals of a wire, "instance.terminal" each. */
internal fun BoardHarness.wire(a: String, b: String) {
    // Destructuring needs at least two parts, so "QF.2" gives "QF" and "2"; a string with no dot
    // throws, and anything after a second dot is dropped.
    val (ai, at) = a.split('.')
    val (bi, bt) = b.split('.')
    // Each tap presses and releases with idling in between, so the second tap meets the first
    // terminal already selected.
    tap(terminal(ai, at))
    tap(terminal(bi, bt))
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class OpenSubjectTest {
    @Test
    fun openFitsTheInitialViewAndShowsALoadError() {
        val board = BoardHarness("k23")
        // Tapping where the fitted camera puts the switch toggles it.
        board.tap(board.device("SA"))
        // The switch starts "off" here, so "on" shows that the tap hit the device and toggled it
        // in lock mode.
        assertEquals("on", board.saved()!!.states["SA"])
        // A root with no data still opens a screen; its error text carries the root upper-cased,
        // "missing" giving "MISSING".
        assertNotNull(BoardHarness("missing").find("MISSING 数据加载失败"))
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class EditLockTest {
    @Test
    fun editAndLockModes() {
        val board = BoardHarness("k23")
        board.click("编辑")
        board.tap(board.device("SA"))
        // In edit mode a tap on SA only selects it, so the state stays "off"; the same tap after
        // locking toggles it.
        assertEquals("off", board.saved()!!.states["SA"])
        board.click("锁定")
        // Once locked, the bar offers the 编辑 button again.
        assertNotNull(board.find("编辑"))
        board.tap(board.device("SA"))
        assertEquals("on", board.saved()!!.states["SA"])
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi", shadows = [DirectChildAssets::class])
class LibraryDropTest {
    @Test
    fun libraryDropAddsADeviceAndRefusesAPowerSource() {
        val board = BoardHarness("k23")
        board.click("编辑")
        board.click("元件")
        // The 700 ms hold makes the library card start a drag; the drop point is the world point
        // (450, 80) mapped through the fitted camera.
        board.drag(board.bounds("白炽灯 60W").center, board.screen(com.app.dxf.k23.Vec2(450f, 80f)), holdMs = 700)
        assertEquals(listOf("lamp"), board.saved()!!.addedInstances.map { it.definitionId })
        board.click("电源端子")
        // The source's category is opened first, so that the card named 单相电源 220V is on screen to
        // drag.
        board.drag(board.bounds("单相电源 220V").center, board.screen(com.app.dxf.k23.Vec2(450f, 80f)), holdMs = 700)
        assertNotNull(board.find("电源是固定元件"))
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class MoveDeviceTest {
    @Test
    fun movingASelectedDeviceReroutesItsWires() {
        val board = BoardHarness("k23")
        board.click("编辑")
        board.wire("QF.2", "SA.L")
        board.tap(board.device("SA"))
        // SA is selected by the tap before, and only then does dragging it move the device.
        board.drag(board.device("SA"), board.device("SA") + Offset(0f, 200f))
        val scene = board.saved()!!
        assertTrue(scene.instancePositions["SA"]!!.y > 240f)
        val moved = board.scenario.instances.first { it.id == "SA" }.copy(position = scene.instancePositions["SA"]!!)
        // The end of L is recomputed from the saved position; wire QF.2 to SA.L ends at SA, so it
        // must equal the last path point.
        val end = moved.toWorld(board.scenario.definitionFor(moved).terminals.first { it.id == "L" }.position)
        assertEquals(end, scene.wires.single().path.last())
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class DrawWireTest {
    @Test
    fun wireRefusalsTellTheUserWhy() {
        val board = BoardHarness("k23")
        board.click("编辑")
        board.wire("QF.2", "SA.L")
        assertEquals(1, board.saved()!!.wires.size)
        // A second tap on the same terminal cancels instead of wiring it to itself.
        board.wire("QF.2", "QF.2")
        assertNotNull(board.find("已取消端子选择"))
        // Each refusal opens a message that 知道了 closes before the next pair is tapped.
        for ((pair, reason) in listOf(
            ("QF.2" to "SA.L") to "已经连接",
            ("SRC.PE" to "SRC.L") to "保护故障",
            ("SRC.L" to "SRC.N") to "短路保护",
        )) {
            board.wire(pair.first, pair.second)
            assertNotNull(reason, board.find(reason))
            board.click("知道了")
        }
        board.wire("QF.2", "EL.L")
        board.wire("QF.2", "EL.N")
        assertNotNull(board.find("最多只能接"))
        // Two saved wires mean only one of the two new wires to QF.2 was added; the other was
        // refused with the limit message.
        assertEquals(2, board.saved()!!.wires.size)
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class DeleteTest {
    @Test
    fun deleteTheSelectedWireOrDeviceButNotTheSource() {
        val board = BoardHarness("k23")
        board.click("编辑")
        board.wire("QF.2", "SA.L")
        board.wire("SA.L1", "EL.L")
        val path = board.saved()!!.wires.first().path
        // Tapping the middle of the first wire's first segment selects that wire, not a device.
        board.tap(board.screen(com.app.dxf.k23.Vec2((path[0].x + path[1].x) / 2, (path[0].y + path[1].y) / 2)))
        board.click("删除")
        assertEquals(listOf("SA.L1"), board.saved()!!.wires.map { it.from.key })
        board.tap(board.device("SA"))
        board.click("删除")
        val scene = board.saved()!!
        // Deleting SA also drops the SA.L1 wire attached to it.
        assertEquals(setOf("SA"), scene.removedInstanceIds)
        assertTrue(scene.wires.isEmpty())
        board.tap(board.device("SRC"))
        // The source cannot be deleted, so its selection leaves 删除 disabled.
        assertFalse(board.enabled("删除"))
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class UndoRedoTest {
    @Test
    fun undoAndRedo() {
        val board = BoardHarness("k23")
        board.click("编辑")
        board.wire("QF.2", "SA.L")
        // 后退 undoes the wire and 前进 restores it.
        board.click("后退")
        assertTrue(board.saved()!!.wires.isEmpty())
        board.click("前进")
        assertEquals(1, board.saved()!!.wires.size)
    }
}
