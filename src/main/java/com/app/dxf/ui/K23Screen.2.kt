package com.app.dxf.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import com.app.dxf.k23.ComponentLibraryItem
import com.app.dxf.k23.ComponentLibraryRepository
import com.app.dxf.k23.DeviceDefinition
import com.app.dxf.k23.ScenarioDefinition
import com.app.dxf.k23.SubjectRepository
import com.app.dxf.k23.Vec2
import com.app.dxf.k23.withSupplyVoltage

@Composable
fun K23Screen(
    moduleId: String = "k23",
    subjectId: String = moduleId,
    supplyVoltage: Int? = null,
    onBack: (() -> Unit)? = null
) {
    val context = androidx.compose.ui.platform.LocalContext.current
    // A load failure is kept as a Result and shown below instead of breaking composition; loading
    // reruns only when subjectId changes.
    val scenarioResult = remember(subjectId) {
        runCatching { SubjectRepository.load(context, subjectId) }
    }
    // A broken component library degrades to an empty list rather than an error screen.
    val customComponents = remember(context) {
        runCatching { ComponentLibraryRepository.load(context) }.getOrDefault(emptyList())
    }

    val error = scenarioResult.exceptionOrNull()
    if (error != null) {
        Box(modifier = Modifier.fillMaxSize().background(BoardBackground), contentAlignment = Alignment.Center) {
            Text(
                "${subjectId.uppercase()} 数据加载失败：${error.message ?: "未知错误"}",
                color = ErrorColor
            )
        }
        return
    }

    val scenario = scenarioResult.getOrNull() ?: return
    // Only the custom subject is re-fitted to the supply voltage; others pass through unchanged.
    val adaptedScenario = remember(scenario, supplyVoltage, subjectId) {
        if (subjectId == "custom") {
            // associate keeps the last definition when two custom items share an id.
            val customLookup = customComponents.associate { it.definition.id to it.definition }
            withSupplyVoltage(scenario, supplyVoltage, customLookup)
        } else scenario
    }
    K23Workbench(adaptedScenario, context, moduleId, subjectId, customComponents, onBack)
}

private val BoardBackground = Color(0xFFFDFDFD)
private val ErrorColor = Color(0xFFD94841)

private fun loadPreviewImage(
    store: AssetImageStore,
    definition: DeviceDefinition
): androidx.compose.ui.graphics.ImageBitmap? {
    // Fallback order: explicit preview, then the default state's image, then any state; null when
    // none exist.
    val assetPath = definition.previewImage
        ?: definition.states[definition.defaultState]
        ?: definition.states.values.firstOrNull()
    return assetPath?.let { store.get(definition.assetRoot, it) }
}

/**
 * Example: x 300, origin 100, pan 50, scale 2 gives board x 75.
 */
private fun dropLibraryItem(
    onDrop: (ComponentLibraryItem, Vec2) -> Unit,
    boardOrigin: MutableState<Offset>,
    panOffset: MutableState<Offset>,
    scale: MutableFloatState,
    item: ComponentLibraryItem,
    position: Offset
) {
    // Converts the drop point from screen space into board coordinates.
    onDrop(
        item,
        Vec2(
            (position.x - boardOrigin.value.x - panOffset.value.x) / scale.floatValue,
            (position.y - boardOrigin.value.y - panOffset.value.y) / scale.floatValue
        )
    )
}
