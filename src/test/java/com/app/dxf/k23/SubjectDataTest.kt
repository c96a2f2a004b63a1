/*
 * Loads each shipped subject root and the custom root through the app's repositories and checks
 * them with CircuitSimulator. The reference wiring must pass every test step of its own script,
 * deliberate extra wires must show up as a short or a PE fault, the library must list exactly the
 * non-source definitions, and every image must decode. The custom scenario must also derive a
 * supply of the requested voltage. DirectChildAssets makes asset folder listing behave as on a
 * device.
 */
package com.app.dxf.k23

import android.graphics.BitmapFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import com.app.dxf.DirectChildAssets

/** The shipped subject assets, read through the app's own loaders and simulator. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DirectChildAssets::class])
class SubjectDataTest {
    private val context = RuntimeEnvironment.getApplication()
    private val roots = listOf("k21", "k22", "k23", "k24")

    /**
     * Each teaching wiring step becomes a wire with no bend points, which gives the reference
     * wiring.
     */
    private fun wiresOf(root: String) = TeachingRepository.load(context, root)!!.wiringSteps
        .map { WireConnection(it.id, it.from, it.to, emptyList()) }

    /**
     * Finds the definition behind the instance with this id; first() throws when no such instance
     * exists.
     */
    private fun ScenarioDefinition.def(id: String) = definitionFor(instances.first { it.id == id })

    /** Evaluates as the workbench does: [released] contacts open first, then the settled states are fed back. */
    private fun settle(scenario: ScenarioDefinition, wires: List<WireConnection>, states: MutableMap<String, String>, released: Set<String> = emptySet()): SimulationResult {
        // The first pass opens the released contacts and merges its states; the second pass
        // evaluates normally from those states, and its states are merged too.
        states += CircuitSimulator.evaluate(scenario, wires, states, openContactInstanceIds = released).instanceStates
        return CircuitSimulator.evaluate(scenario, wires, states).also { states += it.instanceStates }
    }

    @Test
    fun teachingWiringPassesEachSubjectsOwnTestSteps() {
        for (root in roots) {
            val scenario = SubjectRepository.load(context, root)
            val script = TeachingRepository.load(context, root)!!
            // The script may reference no id that the scenario lacks; root serves as the assertion
            // message.
            assertEquals(root, emptyList<String>(), script.resolveMissing(scenario))
            val wires = wiresOf(root)
            val states = scenario.instances.associate { it.id to it.initialState }.toMutableMap()
            for (step in script.testSteps) {
                // Each highlighted device is operated once: a toggle moves on, a momentary button is pressed.
                step.highlight.forEach { id ->
                    val order = scenario.def(id).stateOrder
                    // With stateOrder [off, on], "off" at index 0 moves to (0+1)%2 = 1, "on", and
                    // "on" wraps back to "off"; a state missing from the list gives index -1 and
                    // so moves to the first entry.
                    states[id] = order[(order.indexOf(states[id]) + 1) % order.size]
                }
                val result = settle(scenario, wires, states)
                assertFalse(root, result.shortCircuit || result.protectiveFault)
                step.checks.forEach { assertTrue("$root ${step.id} $it", it.isSatisfied(result)) }
                // After the checks, momentary buttons go back to their first state and the circuit
                // is settled again, with the break-before-make ones passed as released.
                val pressed = step.highlight.filter { scenario.def(it).interactionType == "momentary" }.toSet()
                pressed.forEach { states[it] = scenario.def(it).stateOrder.first() }
                if (pressed.isNotEmpty()) settle(scenario, wires, states, pressed.filter { scenario.def(it).breakBeforeMake }.toSet())
            }
        }
    }

    @Test
    fun shortCircuitAndPeFaultAreReported() {
        val scenario = SubjectRepository.load(context, "k21")
        // The breaker QF is forced on for every case that does not override it.
        val states = scenario.instances.associate { it.id to it.initialState } + ("QF" to "on")
        // extra adds one wire "x" from a QF terminal to a "device.terminal" target, which is split
        // at its first dot.
        fun extra(a: String, b: String) = wiresOf("k21") + WireConnection("x", TerminalRef("QF", a), TerminalRef(b.substringBefore('.'), b.substringAfter('.')), emptyList())
        // The same QF 2–4 wire is a short only while QF is on.
        assertTrue(CircuitSimulator.evaluate(scenario, extra("2", "QF.4"), states).shortCircuit)
        assertFalse(CircuitSimulator.evaluate(scenario, extra("2", "QF.4"), states + ("QF" to "off")).shortCircuit)
        // A wire from QF terminal 2 to the motor's PE terminal must be reported as a protective
        // fault.
        assertTrue(CircuitSimulator.evaluate(scenario, extra("2", "M.PE"), states).protectiveFault)
    }

    @Test
    fun libraryListsTheNonSourceDevicesOfAllRoots() {
        // Expected: the id of every definition without a power source across the four roots, with
        // duplicates merged by the set.
        val expected = roots.flatMap { SubjectRepository.load(context, it).definitions.values }
            .filter { it.powerSource == null }.map { it.id }.toSet()
        val library = ComponentLibraryRepository.load(context, includePowerSources = false)
        assertEquals(expected, library.map { it.definition.id }.toSet())
    }

    @Test
    fun everyRootLoadsAndEveryImageDecodes() {
        // The custom root is loaded and its images are checked, but it is not expected to have a
        // question set.
        for (root in roots + "custom") {
            val scenario = SubjectRepository.load(context, root)
            if (root != "custom") assertNotNull(root, QuestionRepository.load(context, root))
            for (def in scenario.definitions.values) {
                val fan = def.fanAnimation
                // Images come from the state images, the terminal images and any fan animation
                // frames that are present.
                val images = def.states.values + def.terminals.mapNotNull { it.image } +
                    listOfNotNull(fan?.stoppedImage, fan?.baseImage, fan?.fanImage, fan?.hubImage)
                images.forEach { path ->
                    assertNotNull("${def.assetRoot}/$path", context.assets.open("${def.assetRoot}/$path").use { BitmapFactory.decodeStream(it) })
                }
            }
        }
        val custom = SubjectRepository.load(context, "custom")
        assertEquals(220f, custom.withSupplyVoltage(220).powerSource.lineVoltageV)
        assertEquals(380f, custom.withSupplyVoltage(380).powerSource.lineVoltageV)
        // A source that only the available definitions hold is still derived and resolvable.
        val only380 = custom.copy(definitions = custom.definitions - "source_1p220")
        val picked = only380.withSupplyVoltage(220, custom.definitions)
        assertEquals(220f, picked.powerSource.lineVoltageV)
        assertEquals("source_1p220", picked.definitionFor(picked.instances.single()).id)
    }
}
