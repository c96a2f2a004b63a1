package com.app.dxf.ui

import android.content.Context
import android.view.View
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.app.dxf.k23.CircuitSimulator
import com.app.dxf.k23.ComponentLibraryItem
import com.app.dxf.k23.DeviceInstance
import com.app.dxf.k23.EnergyPreferences
import com.app.dxf.k23.LayoutPreferences
import com.app.dxf.k23.OrthogonalWireRouter
import com.app.dxf.k23.ScenarioDefinition
import com.app.dxf.k23.SceneStatePreferences
import com.app.dxf.k23.SimulationResult
import com.app.dxf.k23.TeachingScript
import com.app.dxf.k23.TeachingTestStep
import com.app.dxf.k23.TeachingWiringStep
import com.app.dxf.k23.TerminalRef
import com.app.dxf.k23.Vec2
import com.app.dxf.k23.WireConnection
import com.app.dxf.k23.stateFor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Teaching-mode and workbench handlers: scenario reset, terminal wiring clicks,
// device state switching, and contactor and thermal relay interlocks.

private fun lambda255_254_208_207(
    definition: ScenarioDefinition,
    context: Context,
    s: String,
    state: MutableState<Set<String>>,
    map: Map<String, Vec2>,
    map1: SnapshotStateMap<String, String>,
    state1: MutableState<List<WireConnection>>,
    state2: MutableState<Any?>,
    state3: MutableState<Any?>,
    state4: MutableState<Map<String, Vec2>>,
    state5: MutableIntState,
    state6: MutableIntState,
    state7: MutableState<Any?>,
    state8: MutableState<Any?>,
    map2: SnapshotStateMap<String, Double>,
    state9: MutableState<Any?>,
    state10: MutableState<Any?>,
    state11: MutableState<Any?>,
    state12: MutableState<Any?>,
    state13: MutableState<Any?>,
    state14: MutableState<Any?>,
    state15: MutableIntState,
    state16: MutableState<Any?>,
    state17: MutableState<Any?>,
    state18: MutableState<Any?>,
    state19: MutableIntState,
    state20: MutableState<Any?>,
    state21: MutableState<Any?>,
    state22: MutableState<Any?>,
    state23: MutableState<Any?>
) {
    // Reset order: empty the set, reset wiring and device states through commit, restore energy
    // per instance, clear the stored scene, layout and energy for s, then begin teaching.
    lambda68(state, emptySet())
    val reset = { lambda255_254_208_207_205(map, map1, definition, state1, state2, state3, state4, state5, state6) }
    commit(
        state7, map1, state1, state2, state3, state4, state6, state8,
        reset
    )
    for (instance in definition.instances) {
        // Energy is restored only for instances in the definition. Other keys in map2 are left as
        // they are.
        map2.put(instance.id, instance.initialEnergyWh)
    }
    SceneStatePreferences.clear(context, s)
    LayoutPreferences.clear(context, s)
    EnergyPreferences.clearSubject(context, s)
    beginTeaching(
        state9, state10, state11, state12, state13, state14, state15, state16, state17,
        state18, state19, state20, state21, state22, state23
    )
}

/**
 * Clears wires and the other two states, puts positions back to map, and sets both counters to 1.
 */
private fun lambda255_254_208_207_205(
    map: Map<String, Vec2>,
    map1: SnapshotStateMap<String, String>,
    definition: ScenarioDefinition,
    state: MutableState<List<WireConnection>>,
    state1: MutableState<Any?>,
    state2: MutableState<Any?>,
    state3: MutableState<Map<String, Vec2>>,
    state4: MutableIntState,
    state5: MutableIntState
) {
    lambda65(state, emptyList())
    lambda31(state1, emptyList())
    lambda37(state2, emptySet())
    lambda28(state3, map)
    lambda34(state4, 1)
    lambda80(state5, 1)
    // Clearing before refilling drops ids that are not in definition.instances. Only the
    // scenario's own instances keep a state.
    map1.clear()
    for (instance in definition.instances) {
        map1.put(instance.id, instance.initialState)
    }
}

/**
 * Switches to the Test phase. Both counters go to 0 and the flag is cleared.
 */
private fun lambda255_254_210_209(
    state: MutableState<Any?>,
    state1: MutableState<Any?>,
    state2: MutableIntState,
    state3: MutableState<Any?>,
    state4: MutableState<Any?>,
    state5: MutableIntState,
    state6: MutableState<Any?>,
    state7: MutableState<String>
) {
    lambda140(state, null)
    lambda131(state1, TeachingPhase.Test)
    lambda134(state2, 0)
    lambda137(state3, null)
    lambda143(state4, null)
    lambda149(state5, 0)
    lambda152(state6, false)
    lambda74(
        state7,
        "\u6559\u5b66\u6d4b\u8bd5\uff1a\u6309\u8003\u8bd5\u6d41\u7a0b\u9010\u9879\u64cd\u4f5c"
    )
}

private fun lambda255_254_212_211(
    state: MutableState<Any?>,
    state1: MutableState<Any?>,
    state2: MutableState<Any?>,
    state3: MutableState<Any?>,
    state4: MutableIntState,
    state5: MutableState<Any?>,
    state6: MutableState<Any?>,
    state7: MutableState<Any?>
) {
    exitTeaching(state, state1, state2, state3, state4, state5, state6, state7)
}

private fun lambda255_254_214_213(
    state: MutableState<Any?>,
    state1: MutableState<Any?>,
    state2: MutableState<Any?>,
    state3: MutableState<Any?>,
    state4: MutableIntState,
    state5: MutableState<Any?>,
    state6: MutableState<Any?>,
    state7: MutableState<Any?>
) {
    exitTeaching(state, state1, state2, state3, state4, state5, state6, state7)
}

private fun lambda255_254_216_215(
    context: Context,
    state: MutableState<Any?>,
    state1: MutableState<String>,
    s: String
) {
    copyToClipboard(context, s)
    // The state is cleared after the copy, and the status message is then set.
    lambda140(state, null)
    lambda74(state1, "\u5df2\u590d\u5236\u5f53\u524d\u63a5\u7ebf\u53c2\u6570\u5230\u526a\u8d34\u677f")
}

private fun lambda255_254_218_217(state: MutableState<Boolean>, z: Boolean) {
    lambda47(state, z)
}

private fun lambda255_254_220_219(
    context: Context,
    view: View,
    definition: ScenarioDefinition,
    state: MutableState<Any?>,
    state1: MutableIntState,
    map: SnapshotStateMap<String, String>,
    state2: MutableState<Any?>,
    state3: MutableState<Any?>,
    state4: MutableState<Any?>,
    state5: MutableState<Any?>,
    state6: MutableState<Any?>,
    state7: MutableIntState,
    state8: MutableState<Any?>,
    state9: MutableState<Any?>,
    state10: MutableState<Any?>,
    item: ComponentLibraryItem,
    vec: Vec2
) {
    addLibraryComponent(
        definition, state, state1, map, state2, state3, state4, state5, state6, state7,
        state8, state9, item, vec
    )
    // The library id is pushed to the recent list only after the component has been added.
    lambda59(state10, RecentComponentPreferences.push(context, item.definition.id))
    hapticConfirm(view)
}

/**
 * The two selections exclude each other. Choosing one clears the other, while a null choice leaves
 * the other as it is.
 */
private fun lambda255_254_222_221(
    view: View,
    state: MutableState<String?>,
    state1: MutableState<String?>,
    s: String?
) {
    lambda53(state, s)
    if (s != null) {
        lambda56(state1, null)
        hapticTick(view)
    }
}

private fun lambda255_254_224_223(
    view: View,
    state: MutableState<String?>,
    state1: MutableState<String?>,
    s: String?
) {
    lambda56(state, s)
    if (s != null) {
        lambda53(state1, null)
        hapticTick(view)
    }
}

/**
 * Map plus Pair builds a new map in which the entry for s is replaced, so the state receives a
 * fresh value.
 */
private fun lambda255_254_226_225(state: MutableState<Map<String, Vec2>>, s: String, vec: Vec2) {
    lambda28(state, lambda27(state) + Pair(s, vec))
}

private fun lambda255_254_228_227(
    view: View,
    state: MutableState<Any?>,
    map: SnapshotStateMap<String, String>,
    state1: MutableState<Any?>,
    state2: MutableState<Any?>,
    state3: MutableState<Any?>,
    state4: MutableState<Any?>,
    state5: MutableIntState,
    state6: MutableState<Any?>
) {
    pushHistory(state, map, state1, state2, state3, state4, state5, state6)
    hapticTick(view)
}

private fun lambda255_254_230_229(
    state: MutableState<Any?>,
    definition: ScenarioDefinition,
    map: Map<String, String>,
    state1: MutableState<Any?>,
    state2: MutableState<Any?>,
    state3: MutableState<Any?>,
    s: String
) {
    refreshWiresFor(state, definition, map, state1, state2, state3, s)
}

/**
 * This always drops the pending terminal. Both selections are cleared only while the flag is true.
 */
private fun lambda255_254_232_231(
    state: MutableState<TerminalRef?>,
    state1: MutableState<Boolean>,
    state2: MutableState<String?>,
    state3: MutableState<String?>
) {
    lambda71(state, null)
    if (lambda43(state1)) {
        lambda53(state2, null)
        lambda56(state3, null)
    }
}

/**
 * Teaching mode sends every terminal click to the teaching handler and does not check state18.
 */
private fun lambda255_254_234_233(
    teaching: Boolean,
    view: View,
    step: TeachingWiringStep,
    state: MutableState<Any?>,
    state1: MutableState<Any?>,
    definition: ScenarioDefinition,
    router: OrthogonalWireRouter,
    map: Map<String, Vec2>,
    state2: MutableState<Any?>,
    state3: MutableState<String>,
    state4: MutableState<Any?>,
    state5: MutableIntState,
    state6: MutableState<Any?>,
    state7: MutableState<Any?>,
    map1: SnapshotStateMap<String, String>,
    state8: MutableState<Any?>,
    state9: MutableState<Any?>,
    state10: MutableState<Any?>,
    state11: MutableState<Any?>,
    script: TeachingScript,
    state12: MutableState<Any?>,
    state13: MutableState<Any?>,
    state14: MutableState<Any?>,
    state15: MutableIntState,
    state16: MutableIntState,
    state17: MutableState<Any?>,
    state18: MutableState<Boolean>,
    state19: MutableState<TerminalRef?>,
    ref: TerminalRef
) {
    if (teaching) {
        onTeachingTerminalClick(
            step, view, state, state1, definition, router, map, state2, state3,
            state4, state5, state6, state7, map1, state8, state9, state10, state11, script, state12, state13,
            state14, state15, state16, state17, ref
        )
    } else if (lambda43(state18)) {
        val pending = lambda70(state19)
        // The first terminal is held as pending. Tapping it again cancels, and tapping a different
        // one tries addWire.
        if (pending == null) {
            lambda71(state19, ref)
            hapticTick(view)
            lambda74(
                state3,
                "\u5df2\u9009\u62e9 " + ref.key + "\uff0c\u8bf7\u70b9\u51fb\u76ee\u6807\u7aef\u5b50"
            )
        } else if (pending == ref) {
            lambda71(state19, null)
            hapticTick(view)
            lambda74(state3, "\u5df2\u53d6\u6d88\u7aef\u5b50\u9009\u62e9")
        } else {
            if (addWire(
                    definition, router, map, state2, state3, state4, state5, state6, state7, map1,
                    state8, state9, state10, state11, pending, ref
                )
            ) {
                hapticConfirm(view)
            } else {
                hapticReject(view)
            }
            // Pending is cleared whether or not addWire succeeded, so a rejected wire needs two
            // new taps.
            lambda71(state19, null)
        }
    }
}

private fun lambda255_254_240_239(
    teaching: Boolean,
    definition: ScenarioDefinition,
    map: SnapshotStateMap<String, String>,
    view: View,
    result: SimulationResult,
    scope: CoroutineScope,
    map1: Map<String, String>,
    state: MutableState<Boolean>,
    step: TeachingTestStep,
    state1: MutableState<Any?>,
    state2: MutableIntState,
    state3: MutableState<String?>,
    state4: MutableState<String>,
    state5: MutableState<Any?>,
    state6: MutableState<List<WireConnection>>,
    state7: MutableState<Any?>,
    state8: MutableState<Any?>,
    state9: MutableState<Any?>,
    state10: MutableIntState,
    state11: MutableState<Any?>,
    state12: MutableState<Set<String>>,
    definition1: ScenarioDefinition,
    map2: Map<String, String>,
    instance: DeviceInstance
) {
    // A tap is ignored while the state flag is true, or in teaching mode when the current step
    // does not accept this device.
    if (lambda43(state) || (teaching && !teachingAcceptsDevice(step, view, state1, state2, instance))) {
        return
    }
    val definition2 = definition.definitionFor(instance)
    val current: String = map[instance.id] ?: instance.initialState
    // Controlled devices never change on a tap. Only a message and a reject haptic result.
    if (definition2.interactionType == "controlled") {
        lambda77(
            state3,
            "\u63a5\u89e6\u5668\u4e0d\u80fd\u624b\u52a8\u5438\u5408\u3002\u5fc5\u987b\u8ba9 A1-A2 \u7ebf\u5708\u5f97\u7535\uff1b\u957f\u6309 KM \u53ef\u8fdb\u5165\u5f3a\u5236\u6d4b\u8bd5\u5438\u5408\u3002"
        )
        val message = lambda76(state3)!!
        lambda74(state4, message)
        hapticReject(view)
        return
    }
    // A thermal relay never cycles through stateOrder. A tap resets it when tripped, trips it only
    // while result.motorRunning is true, and otherwise only shows a hint.
    if (definition2.electrical.model == "thermal_overload_relay") {
        val normal = stateFor(definition2, "normal", "normal")
        val tripped = stateFor(definition2, "tripped", "tripped")
        when {
            // The tripped check comes first, so tapping a tripped relay always resets it, even
            // while the motor is reported running.
            current == tripped -> {
                commit(
                    state5, map, state6, state7, state8, state9, state10, state11,
                    { lambda255_254_240_239_235(map, instance, normal) }
                )
                lambda74(
                    state4,
                    "\u70ed\u7ee7\u7535\u5668\u5df2\u590d\u4f4d\uff0c95-96 \u6062\u590d\u95ed\u5408"
                )
                hapticConfirm(view)
            }
            result.motorRunning -> {
                // The id set that is passed as the last argument to CircuitSimulator.evaluate
                // below is emptied before the trip is committed.
                lambda68(state12, emptySet())
                commit(
                    state5, map, state6, state7, state8, state9, state10, state11,
                    { lambda255_254_240_239_236(map, instance, tripped) }
                )
                lambda74(
                    state4,
                    "\u70ed\u7ee7\u7535\u5668\u8fc7\u8f7d\u52a8\u4f5c\uff1a95-96 \u65ad\u5f00\uff0c\u63a5\u89e6\u5668\u91ca\u653e"
                )
                hapticConfirm(view)
            }
            else -> {
                lambda74(
                    state4,
                    "\u70ed\u7ee7\u7535\u5668\u6b63\u5e38\uff1b\u7535\u52a8\u673a\u8fc7\u8f7d\u540e\u4f1a\u52a8\u4f5c"
                )
                hapticTick(view)
            }
        }
        return
    }
    // A momentary device is set to pressed directly, and the launched momentaryEffect is handed
    // the released state. A tap while it is already pressed does nothing but return, so repeated
    // taps don't stack effects.
    if (definition2.interactionType == "momentary" && definition2.stateOrder.size >= 2) {
        val released = definition2.stateOrder.first()
        val pressed = definition2.stateOrder.getOrElse(1) { released }
        if (current != pressed) {
            hapticTick(view)
            map.put(instance.id, pressed)
            lambda74(state4, definition2.displayName + "\u89e6\u70b9\u5df2\u52a8\u4f5c")
            scope.launch {
                momentaryEffect(
                    definition2, map, instance, pressed, released, definition, definition1, map2,
                    state7, state8, state9, state6, state5, state10, state11
                )
            }
        }
        return
    }
    // Devices with fewer than two states cannot be toggled. The tap is ignored with no message or
    // haptic.
    if (definition2.stateOrder.size < 2) {
        return
    }
    val index = definition2.stateOrder.indexOf(current)
    // An unknown current state (index -1) counts as index 0, so the first tap moves to
    // stateOrder[1]. For example, with order [off, on]: current "on" gives (1+1)%2 = 0, so "off";
    // an unknown state gives "on".
    val next = definition2.stateOrder[((if (index >= 0) index else 0) + 1) % definition2.stateOrder.size]
    // The next state is tried on a copy of map1 first. If the simulator reports a short circuit,
    // the live map is left untouched and the switch is refused.
    val nextStates = LinkedHashMap<String, String>(map1)
    nextStates.put(instance.id, next)
    if (CircuitSimulator.evaluate(
            definition,
            lambda64(state6),
            nextStates,
            lambda67(state12)
        ).shortCircuit
    ) {
        lambda77(
            state3,
            "\u64cd\u4f5c\u88ab\u963b\u6b62\uff1a\u5f53\u524d\u63a5\u7ebf\u5b58\u5728\u77ed\u8def\uff0c\u4e0d\u80fd\u5408\u95f8"
        )
        val message = lambda76(state3)!!
        lambda74(state4, message)
        hapticReject(view)
    } else {
        // State changes go through commit as a closure, not a direct put. The momentary press
        // above is the exception.
        commit(
            state5, map, state6, state7, state8, state9, state10, state11,
            { lambda255_254_240_239_238(map, instance, next) }
        )
        lambda74(state4, definition2.displayName + "\u72b6\u6001\u5df2\u5207\u6362")
        hapticTick(view)
    }
}

private fun lambda255_254_240_239_235(map: SnapshotStateMap<String, String>, instance: DeviceInstance, s: String) {
    map.put(instance.id, s)
}

private fun lambda255_254_240_239_236(map: SnapshotStateMap<String, String>, instance: DeviceInstance, s: String) {
    map.put(instance.id, s)
}

private fun lambda255_254_240_239_238(map: SnapshotStateMap<String, String>, instance: DeviceInstance, s: String) {
    map.put(instance.id, s)
}

private fun lambda255_254_245_244(
    teaching: Boolean,
    definition: ScenarioDefinition,
    view: View,
    map: SnapshotStateMap<String, String>,
    state: MutableState<Boolean>,
    state1: MutableState<String?>,
    state2: MutableState<String>,
    definition1: ScenarioDefinition,
    map1: Map<String, String>,
    state3: MutableState<Any?>,
    state4: MutableState<Any?>,
    state5: MutableState<Any?>,
    state6: MutableState<List<WireConnection>>,
    state7: MutableState<Set<String>>,
    instance: DeviceInstance
) {
    // The long-press force applies only to contactors, outside teaching mode, and only while the
    // state flag is false.
    if (!lambda43(state) && !teaching && definition.definitionFor(instance).electrical.model == "contactor") {
        val instances = definition.instances
        // A tripped thermal relay forbids forcing any contactor closed.
        for (other in instances) {
            val definition2 = definition.definitionFor(other)
            if (definition2.electrical.model == "thermal_overload_relay" &&
                map[other.id] == stateFor(
                    definition2,
                    "tripped",
                    "tripped"
                )
            ) {
                lambda77(
                    state1,
                    "\u70ed\u7ee7\u7535\u5668\u5df2\u52a8\u4f5c\uff0c\u7981\u6b62\u5f3a\u5236\u5438\u5408\u63a5\u89e6\u5668\uff0c\u5fc5\u987b\u5148\u6392\u9664\u8fc7\u8f7d\u5e76\u590d\u4f4d"
                )
                val message = lambda76(state1)!!
                lambda74(state2, message)
                hapticReject(view)
                return
            }
        }
        val instances1 = definition.instances
        // This collects every contactor whose state equals its "energized" state, with "closed" as
        // the fallback name. These count as closed in the check below.
        val energized = ArrayList<DeviceInstance>()
        for (element in instances1) {
            val definition2 = definition.definitionOrNull(element)
            if (definition2?.electrical?.model == "contactor" && map[element.id] == stateFor(
                    definition.definitionFor(element),
                    "energized",
                    "closed"
                )
            ) {
                energized.add(element)
            }
        }
        val energizedIds = ArrayList<String>(energized.size)
        val size = energized.size
        var i = 0
        while (i < size) {
            val element2 = energized[i]
            i++
            energizedIds.add(element2.id)
        }
        // The check uses the scenario built from definition1, not definition. It treats the closed
        // contactors and this instance as part of the id set, so a clash with another closed
        // contactor shows up before anything changes.
        val evaluation = CircuitSimulator.evaluate(
            buildScenario(definition1, map1, state3, state4, state5),
            lambda64(state6),
            map.toMap(),
            lambda67(state7) + energizedIds + instance.id
        )
        if (evaluation.shortCircuit) {
            lambda77(
                state1,
                "\u5df2\u963b\u6b62\uff1a\u5f3a\u5236\u6309\u4e0b\u8fd9\u4e2a\u63a5\u89e6\u5668\u4f1a\u9020\u6210\u76f8\u95f4\u77ed\u8def\uff08\u53e6\u4e00\u4e2a\u63a5\u89e6\u5668\u8fd8\u5728\u5438\u5408\uff09\u3002\u8bf7\u5148\u6309\u505c\u6b62\u6309\u94ae\u8ba9\u7ebf\u8def\u505c\u4e0b\u6765\u3002"
            )
            val message = lambda76(state1)!!
            lambda74(state2, message)
            hapticReject(view)
            return
        }
        // The instance joins the set only after both the relay check and the short-circuit check
        // pass. Either rejection returns with the set unchanged.
        lambda68(state7, lambda67(state7) + instance.id)
        hapticConfirm(view)
        lambda74(
            state2,
            "KM \u5f3a\u5236\u5438\u5408\u4e2d\uff08\u624b\u6309\u8854\u94c1\uff09\uff1a\u677e\u5f00\u624b\u6307\u5373\u4ea4\u7ed9\u7ebf\u5708\u51b3\u5b9a\u662f\u5426\u4fdd\u6301"
        )
    }
}
