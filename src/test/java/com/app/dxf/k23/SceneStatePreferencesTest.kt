/*
 * Saves a scene with undo and redo stacks through SceneStatePreferences under "k23", reads both
 * back, then clears the key and checks that load gives null and the history reads back as two
 * empty lists.
 */
package com.app.dxf.k23

import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SceneStatePreferencesTest {

    /**
     * Scenes differ only in wire count (wires w1..wN, nextWireId N+1), so each stack entry is
     * distinct and a mixed-up order fails equality.
     */
    private fun scene(wireCount: Int) = PersistedSceneState(
        addedInstances = listOf(DeviceInstance("lamp_2", "lamp", Vec2(10f, 20f), 1f, 90f, "off", "灯", 1)),
        removedInstanceIds = setOf("switch_1"),
        instancePositions = mapOf("lamp_1" to Vec2(5f, 6f)),
        states = mapOf("breaker_1" to "on"),
        wires = (1..wireCount).map {
            WireConnection("w$it", TerminalRef("a", "t$it"), TerminalRef("b", "t$it"), listOf(Vec2(0f, 0f), Vec2(1f, 2f)))
        },
        nextWireId = wireCount + 1
    )

    @Test
    fun saveAndLoadRoundTripWithUndoAndRedo() {
        val context = RuntimeEnvironment.getApplication()
        // A fresh application has nothing saved for this key.
        assertNull(SceneStatePreferences.load(context, "k23"))
        SceneStatePreferences.save(context, "k23", scene(2), listOf(scene(0), scene(1)), listOf(scene(3)))
        assertEquals(scene(2), SceneStatePreferences.load(context, "k23"))
        assertEquals(SceneHistory(listOf(scene(0), scene(1)), listOf(scene(3))), SceneStatePreferences.loadHistory(context, "k23"))
        SceneStatePreferences.clear(context, "k23")
        assertNull(SceneStatePreferences.load(context, "k23"))
        assertEquals(SceneHistory(emptyList(), emptyList()), SceneStatePreferences.loadHistory(context, "k23"))
    }
}
