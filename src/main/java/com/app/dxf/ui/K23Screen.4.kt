package com.app.dxf.ui

import android.content.Context
import android.view.View
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.app.dxf.R
import com.app.dxf.k23.ScenarioDefinition
import com.app.dxf.k23.TeachingScript
import com.app.dxf.k23.TeachingTestStep
import com.app.dxf.k23.TeachingWiringStep
import com.app.dxf.k23.WireEditorSnapshot
import com.app.dxf.ui.theme.DividerColor
import com.app.dxf.ui.theme.TextPrimary

@Composable
private fun WorkbenchHeaderRow(
    onBack: (() -> Unit)?,
    scenarioName: String,
    teachingScript: TeachingScript?,
    hasWork: Boolean,
    teachingDialog: MutableState<TeachingDialog>,
    scenario: ScenarioDefinition,
    wires: Map<String, WireDraft>
) {
    // statusBarsPadding keeps the header below the status bar when content is drawn edge to edge.
    Row(
        modifier = Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The back button appears only when a back handler is supplied, so the title shifts left
        // when it is null.
        if (onBack != null) {
            // Clipping before clickable keeps the ripple inside the rounded shape. A 999.dp radius
            // on a 42.dp box always gives a full circle.
            Surface(
                modifier = Modifier.clip(RoundedCornerShape(999.dp)).clickable { onBack() },
                shape = RoundedCornerShape(999.dp),
                color = Color(0xFFFFFFFF),
                shadowElevation = 1.dp,
                border = BorderStroke(0.5.dp, Color(0xFFE3E6EA))
            ) {
                Box(modifier = Modifier.size(42.dp), contentAlignment = Alignment.Center) {
                    Text(text = "\u2190", color = TextPrimary)
                }
            }
        }
        // weight(1f) gives the title all leftover width, so the right-hand buttons stay pinned.
        // Long names are cut to one line with an ellipsis.
        Text(
            text = scenarioName,
            modifier = Modifier.weight(1f).padding(start = 8.dp, end = 8.dp),
            color = TextPrimary,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Start,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // With no teaching script there is no entry button, and the right-hand row stays
            // empty.
            if (teachingScript != null) {
                // While teaching runs, the entry button asks to exit instead of starting again.
                TeachingEntryButton(
                    teaching = hasWork,
                    onClick = {
                        if (hasWork) {
                            teachingDialog.value = TeachingDialog.ExitConfirm
                        } else {
                            startTeaching(teachingScript, scenario, wires, teachingDialog)
                        }
                    }
                )
            }
        }
    }
}

@Composable
private fun WorkbenchToolbarSurface(
    teaching: Boolean,
    currentStep: TeachingWiringStep?,
    currentTestStep: TeachingTestStep?,
    teachingDialog: MutableState<TeachingDialog>,
    teachingStepIndex: MutableIntState,
    teachingPhase: MutableState<TeachingPhase>,
    teachingScript: TeachingScript?,
    teachingAdvanceState: MutableState<Boolean>,
    teachingStatus: MutableState<String>,
    teachingStepCompleted: MutableState<Boolean>,
    teachingTestStepIndex: MutableIntState,
    addHintVisible: MutableState<Boolean>,
    undoStack: MutableState<List<WireEditorSnapshot>>,
    redoStack: MutableState<List<WireEditorSnapshot>>,
    undoWireId: MutableState<String>,
    wires: SnapshotStateMap<String, WireDraft>,
    undoPreviousWire: MutableState<String>,
    activeTestStepId: MutableState<String>,
    componentsVisible: MutableState<Boolean>,
    selectedTool: MutableIntState,
    testPanelVisible: MutableState<Boolean>,
    editorSelection: MutableState<String?>,
    selectedTestStep: MutableState<String?>,
    selectedComponent: MutableState<String?>,
    view: View,
    scenario: ScenarioDefinition,
    deleteStatus: MutableState<String?>,
    editMode: MutableState<Boolean>,
    context: Context,
    scenarioId: String
) {
    val panelBackground = Color(0xFFFFFFFF)
    Surface(
        shape = RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp),
        color = panelBackground,
        shadowElevation = 2.dp,
        border = BorderStroke(1.dp, DividerColor)
    ) {
        Column {
            // While teaching runs, the teaching bar replaces the whole edit toolbar, so undo,
            // redo, delete and lock cannot be reached until teaching ends.
            if (teaching) {
                val phase = teachingPhase.value
                val stepIndex = teachingStepIndex.intValue
                // The total depends on the phase, so the count shown changes when teaching moves
                // from wiring to testing.
                val totalSteps = teachingStepsTotal(teachingScript, teachingPhase)
                // A wiring step's instruction wins over a test step's. With neither, the bar shows
                // an empty instruction rather than failing.
                val instruction = currentStep?.instruction ?: currentTestStep?.instruction ?: ""
                // onDetail is null when there is no current wiring step, so no detail action is
                // offered during test steps.
                TeachingBar(
                    phase = phase,
                    stepIndex = stepIndex,
                    totalSteps = totalSteps,
                    instruction = instruction,
                    status = teachingStatus.value,
                    stepCompleted = teachingStepCompleted.value,
                    onExit = { teachingDialog.value = TeachingDialog.ExitConfirm },
                    onDetail = currentStep?.let {
                        {
                            // The index is read when the click happens, not taken from stepIndex
                            // above. Adding 1 makes it 1-based for display, so index 0 shows as
                            // step 1.
                            teachingDialog.value = TeachingDialog.Detail(teachingStepIndex.intValue + 1, it)
                        }
                    },
                    onNext = {
                        advanceTeaching(
                            teachingScript, teachingPhase, teachingAdvanceState, teachingStatus,
                            teachingStepCompleted, teachingTestStepIndex, teachingStepIndex, teachingDialog
                        )
                    }
                )
            } else {
                // navigationBarsPadding keeps the tool buttons above the system navigation bar.
                Row(
                    modifier = Modifier.fillMaxWidth().navigationBarsPadding().padding(horizontal = 6.dp, vertical = 7.dp),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Adding a component is allowed only in edit mode, and this button only shows
                    // the add hint.
                    CompactToolButton("+", "元件", enabled = editMode.value, selected = false, iconRes = R.drawable.ic_add_component) { addHintVisible.value = true }
                    // Undo and redo are enabled only while their stacks hold snapshots, so the
                    // buttons refresh on every stack change.
                    val undoAvailable = undoStack.value.isNotEmpty()
                    CompactToolButton("↶", "后退", enabled = undoAvailable, selected = false, iconRes = R.drawable.ic_undo) {
                        undo(
                            undoStack, redoStack, wires, undoWireId, undoPreviousWire,
                            activeTestStepId, componentsVisible, selectedTool, testPanelVisible, editorSelection
                        )
                    }
                    val redoAvailable = redoStack.value.isNotEmpty()
                    CompactToolButton("↷", "前进", enabled = redoAvailable, selected = false, iconRes = R.drawable.ic_redo) {
                        redo(
                            redoStack, undoStack, wires, undoWireId, undoPreviousWire,
                            activeTestStepId, componentsVisible, selectedTool, testPanelVisible, editorSelection
                        )
                    }
                    // Delete needs edit mode and a selected component or test step. Either
                    // selection alone is enough.
                    val deletable = editMode.value && (selectedComponent.value != null || selectedTestStep.value != null)
                    CompactToolButton("_", "删除", enabled = deletable, selected = false, iconRes = R.drawable.ic_delete_component) {
                        deleteSelection(
                            view, scenario, selectedTestStep, selectedComponent, undoWireId, undoStack, wires,
                            undoPreviousWire, activeTestStepId, componentsVisible, selectedTool, redoStack,
                            editorSelection, deleteStatus, testPanelVisible
                        )
                    }
                    // This toggle is always enabled. Its symbol, label, icon and selected state
                    // all follow editMode, so in edit mode it offers locking and otherwise
                    // editing.
                    CompactToolButton(
                        symbol = if (editMode.value) "▣" else "✎",
                        label = if (editMode.value) "锁定" else "编辑",
                        enabled = true,
                        selected = editMode.value,
                        iconRes = if (editMode.value) R.drawable.ic_lock_done else R.drawable.ic_edit_mode
                    ) {
                        toggleLock(
                            context, scenarioId, editMode, addHintVisible, testPanelVisible,
                            selectedComponent, selectedTestStep, componentsVisible
                        )
                    }
                }
            }
        }
    }
}
