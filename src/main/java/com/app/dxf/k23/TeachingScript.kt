/*
 * Holds one subject's teaching script: wiring steps that each join two terminals, test steps with
 * checks, and a closing message. resolveMissing checks the script against a scenario.
 */
package com.app.dxf.k23

data class TeachingScript(
    val subjectId: String,
    val wiringSteps: List<TeachingWiringStep>,
    val testSteps: List<TeachingTestStep>,
    val completionMessage: String
) {
    // Lists the instance ids and "instance.terminal" keys referenced by the script that the scenario lacks.
    fun resolveMissing(scenario: ScenarioDefinition): List<String> {
        return buildList {
            wiringSteps.forEach { step ->
                listOf(step.from, step.to).forEach { ref ->
                    val instance = scenario.instances.firstOrNull { it.id == ref.instanceId }
                    // An unknown instance adds only its id, and its terminal is not checked.
                    if (instance == null) add(ref.instanceId) else {
                        val definition = scenario.definitionOrNull(instance)
                        // A missing definition counts as a missing terminal, so "lamp.a" is added
                        // when lamp exists but has no terminal a.
                        if (definition?.terminals?.any { it.id == ref.terminalId } != true) add("${ref.instanceId}.${ref.terminalId}")
                    }
                }
            }
            // Highlight entries are matched only as instance ids. distinct() drops repeats shared
            // by several steps.
            testSteps.forEach { it.highlight.filterNot { id -> scenario.instances.any { instance -> instance.id == id } }.forEach { add(it) } }
        }.distinct()
    }
}
