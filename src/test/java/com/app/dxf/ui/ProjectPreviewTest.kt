/*
 * Saves a custom project's scene and loads its card preview at 220. The scene holds one added
 * switch and one wire from the source's L to the switch's L. The test then checks how many
 * devices, terminals, connected terminals and wires the preview counts.
 */
package com.app.dxf.ui

import com.app.dxf.DirectChildAssets
import com.app.dxf.k23.DeviceInstance
import com.app.dxf.k23.PersistedSceneState
import com.app.dxf.k23.SceneStatePreferences
import com.app.dxf.k23.TerminalRef
import com.app.dxf.k23.Vec2
import com.app.dxf.k23.WireConnection
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** A custom project's card, loaded as ProjectCard loads it. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DirectChildAssets::class])
class ProjectPreviewTest {
    @Test
    fun a220VProjectCountsTheSinglePhaseSourceAndItsWire() {
        val context = RuntimeEnvironment.getApplication()
        val switch = DeviceInstance("switch_1", "switch_1way", Vec2(400f, 300f), 0.5f, 0f, "off", "开关", 1)
        val wire = WireConnection("wire_1", TerminalRef("SRC", "L"), TerminalRef("switch_1", "L"), emptyList())
        // The last argument follows the harness's pattern of wire count plus one.
        SceneStatePreferences.save(context, "p1", PersistedSceneState(listOf(switch), emptySet(), emptyMap(), emptyMap(), listOf(wire), 2))
        val preview = ProjectPreviewRepository.load(context, "p1", "custom", 220)!!
        // The added switch plus the single-phase source, which the preview counts without it being
        // saved.
        assertEquals(2, preview.instanceCount)
        // L, N and PE of the single-phase source, L and L1 of the switch.
        assertEquals(5, preview.totalTerminals)
        // The two ends of the one wire, SRC.L and switch_1.L.
        assertEquals(2, preview.connectedTerminals)
        assertEquals(1, preview.wires.size)
    }
}
