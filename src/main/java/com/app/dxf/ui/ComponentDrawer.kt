/*
 * Renders a bottom drawer that sorts component library items into categories, shown as a sidebar
 * of chips beside a four-column card grid, and lets the user long-press a card and drag a floating
 * preview to a drop point reported to the caller. ComponentDrawer derives ordered groups from each
 * item's definition category, resolves the active category and filters the grid to it. Every card
 * records its root position, so a drag can start at the card's absolute location plus the touch
 * offset. Drag state lives in the drawer's remembered state. The floating preview is drawn in the
 * outer Box, outside the animated drawer. CategoryChip and LibraryCard hold no state and only draw
 * what they are given.
 */
package com.app.dxf.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.app.dxf.k23.DeviceDefinition
import com.app.dxf.k23.ComponentLibraryItem
import com.app.dxf.ui.theme.AccentContainer
import com.app.dxf.ui.theme.DividerColor
import com.app.dxf.ui.theme.NeutralSurface
import com.app.dxf.ui.theme.OnAccentContainer
import com.app.dxf.ui.theme.SurfaceDark
import com.app.dxf.ui.theme.TextPrimary
import com.app.dxf.ui.theme.TextSecondary
import kotlin.math.roundToInt

/**
 * Applied to the grid through testTag, so the grid can be found in the semantics tree by this tag.
 */
const val COMPONENT_GRID_TAG = "component-grid"

/**
 * Ranks categories by their index in this list. Keys not listed rank after all listed ones and
 * keep their first-seen order, because sortedWith is stable.
 */
private val categoryOrder = listOf(
    "load", "contactor", "protective_device", "manual_switch", "source", "terminal_block", "meter",
)

private val categoryLabels = mapOf(
    "load" to "电动机灯具",
    "contactor" to "接触器继电器",
    "protective_device" to "保护电器",
    "manual_switch" to "按钮开关",
    "source" to "电源端子",
    "terminal_block" to "端子排",
    "meter" to "电气仪表",
)

/**
 * Keys with no entry share this fallback label but still form separate groups, because groups are
 * keyed by the raw category key.
 */
private fun labelFor(category: String): String = categoryLabels[category] ?: "其他"

/**
 * Shows the drawer only while both expanded and available are true. loadPreview is called during
 * composition for items with a previewImagePath and is not cached here. onDrop receives the item
 * and the pointer position in root coordinates.
 */
@Composable
fun ComponentDrawer(
    items: List<ComponentLibraryItem>,
    recentComponentIds: List<String>,
    expanded: Boolean,
    available: Boolean,
    loadPreview: (DeviceDefinition) -> ImageBitmap?,
    onExpandedChange: (Boolean) -> Unit,
    onDrop: (ComponentLibraryItem, Offset) -> Unit,
    modifier: Modifier = Modifier,
) {
    // A non-null value means a drag is in progress and the floating preview is shown.
    var dragging by remember { mutableStateOf<ComponentLibraryItem?>(null) }
    var dragPosition by remember { mutableStateOf(Offset.Zero) }
    // Root position of this drawer's Box. It is subtracted from the root-coordinate drag position
    // to place the preview locally.
    var rootOffset by remember { mutableStateOf(Offset.Zero) }
    // Updated on every placement of a card and never cleared, so cards that scroll out of view
    // keep their last recorded position.
    val cardPositions = remember { mutableStateMapOf<ComponentLibraryItem, Offset>() }
    // Stays null until a chip is tapped, so the first group is shown by default.
    var selectedCategory by remember { mutableStateOf<String?>(null) }
    // The pointerInput coroutine restarts only when its item changes, so it reads onDrop through
    // this state to call the latest lambda.
    val currentOnDrop by rememberUpdatedState(onDrop)

    // Recomputed only when items changes. Example: categories meter, load, xyz, load become
    // distinct meter, load, xyz, then sort to load, meter, xyz.
    val groups = remember(items) {
        items.map { it.definition.category }
            .distinct()
            .sortedWith(compareBy { categoryOrder.indexOf(it).takeIf { index -> index >= 0 } ?: Int.MAX_VALUE })
            .map { ComponentGroup(it, labelFor(it)) }
    }
    // If the chosen category no longer exists in groups, this falls back to the first group, or to
    // null when items is empty. selectedCategory itself is kept, so it becomes active again if
    // that category returns.
    val activeCategory = selectedCategory?.takeIf { category -> groups.any { it.key == category } }
        ?: groups.firstOrNull()?.key
    // An empty item list gives a null category and an empty grid.
    val visibleItems = remember(items, activeCategory) {
        if (activeCategory == null) emptyList()
        else items.filter { it.definition.category == activeCategory }
    }

    Box(
        modifier = modifier
            .fillMaxWidth()
            .onGloballyPositioned { rootOffset = it.positionInRoot() },
    ) {
        // The slide uses the drawer's full height as its offset, so the drawer enters and leaves
        // from fully below its resting position.
        AnimatedVisibility(
            visible = expanded && available,
            modifier = Modifier.align(Alignment.BottomCenter),
            enter = slideInVertically(initialOffsetY = { it }) + fadeIn(),
            exit = slideOutVertically(targetOffsetY = { it }) + fadeOut(),
        ) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp),
                color = SurfaceDark,
            ) {
                Column(modifier = Modifier.padding(top = 10.dp, bottom = 8.dp)) {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text("元件添加栏", fontSize = 17.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.weight(1f))
                        // Only asks the caller to collapse. Visibility changes once the expanded
                        // parameter comes back false.
                        OutlinedButton(onClick = { onExpandedChange(false) }) {
                            Text("关闭")
                        }
                    }
                    // A fixed 300dp band: the sidebar is 104dp wide and the grid takes the
                    // remaining width.
                    Row(modifier = Modifier.fillMaxWidth().height(300.dp)) {
                        LazyColumn(
                            modifier = Modifier.width(104.dp).fillMaxHeight().padding(horizontal = 6.dp),
                            contentPadding = PaddingValues(vertical = 6.dp),
                            verticalArrangement = Arrangement.spacedBy(4.dp),
                        ) {
                            items(
                                items = groups,
                                key = { it.key }
                            ) { group ->
                                CategoryChip(
                                    label = group.label,
                                    selected = group.key == activeCategory,
                                    onClick = { selectedCategory = group.key },
                                )
                            }
                        }
                        LazyVerticalGrid(
                            columns = GridCells.Fixed(4),
                            modifier = Modifier.weight(1f).fillMaxHeight().testTag(COMPONENT_GRID_TAG),
                            contentPadding = PaddingValues(6.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            // Keyed by definition id. Lazy layouts reject duplicate keys, so ids
                            // must be unique within a category.
                            items(
                                items = visibleItems,
                                key = { it.definition.id }
                            ) { item ->
                                LibraryCard(
                                    item = item,
                                    bitmap = if (item.previewImagePath != null) loadPreview(item.definition) else null,
                                    modifier = Modifier
                                        .onGloballyPositioned { cardPositions[item] = it.positionInRoot() }
                                        .pointerInput(item) {
                                            // Example: a card at root (200, 900) touched at local
                                            // (30, 20) starts the drag at (230, 920). Deltas then
                                            // accumulate, and consuming each change keeps other
                                            // handlers, such as the grid's scroll, from acting on
                                            // it. On drag end, onDrop is called before the preview
                                            // is cleared. On cancel, the preview is cleared
                                            // without calling onDrop.
                                            detectDragGesturesAfterLongPress(
                                                onDragStart = { offset ->
                                                    dragging = item
                                                    dragPosition = (cardPositions[item] ?: Offset.Zero) + offset
                                                },
                                                onDrag = { change, dragAmount ->
                                                    dragPosition += dragAmount
                                                    change.consume()
                                                },
                                                onDragEnd = {
                                                    currentOnDrop(item, dragPosition)
                                                    dragging = null
                                                },
                                                onDragCancel = { dragging = null },
                                            )
                                        },
                                )
                            }
                        }
                    }
                }
            }
        }
        // Copies the delegated state into a local val so the null check smart-casts.
        val draggedItem = dragging
        if (draggedItem != null) {
            val bitmap = if (draggedItem.previewImagePath != null) loadPreview(draggedItem.definition) else null
            // Drawn after the drawer inside the same Box, so it appears above the drawer.
            Surface(
                modifier = Modifier
                    .size(92.dp)
                    // Centers the 92dp preview on the pointer position in root coordinates.
                    .offset {
                        // Example: drag at (230, 920) and rootOffset (0, 600) at density 2, where
                        // 46dp is 92px, gives an offset of (138, 228) from the Box's top-left.
                        IntOffset(
                            (dragPosition.x - rootOffset.x - 46.dp.toPx()).roundToInt(),
                            (dragPosition.y - rootOffset.y - 46.dp.toPx()).roundToInt(),
                        )
                    },
                shape = RoundedCornerShape(14.dp),
                color = SurfaceDark,
                shadowElevation = 10.dp,
            ) {
                Box(contentAlignment = Alignment.Center) {
                    // Without a preview bitmap, the definition's display name is shown instead.
                    if (bitmap != null) {
                        Image(
                            bitmap = bitmap,
                            contentDescription = draggedItem.definition.displayName,
                            modifier = Modifier.size(72.dp),
                            filterQuality = FilterQuality.Medium,
                        )
                    } else {
                        Text(
                            text = draggedItem.definition.displayName,
                            fontSize = 11.sp,
                            textAlign = TextAlign.Center,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Clipping before clickable keeps the touch ripple within the rounded shape. Selection is shown
 * through colour and font weight, and labels wrap to at most two lines.
 */
@Composable
private fun CategoryChip(label: String, selected: Boolean, onClick: () -> Unit) {
    Surface(
        shape = RoundedCornerShape(14.dp),
        color = if (selected) AccentContainer else Color.Transparent,
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).clickable(onClick = onClick),
    ) {
        Text(
            text = label,
            fontSize = 12.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            color = if (selected) OnAccentContainer else TextSecondary,
            textAlign = TextAlign.Center,
            maxLines = 2,
            modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp, horizontal = 4.dp),
        )
    }
}

/**
 * The caller's modifier goes on the outer Column, so position tracking and drag detection cover
 * both the image tile and the name below it.
 */
@Composable
private fun LibraryCard(
    item: ComponentLibraryItem,
    bitmap: ImageBitmap?,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Surface(
            shape = RoundedCornerShape(16.dp),
            color = NeutralSurface,
            border = BorderStroke(1.dp, DividerColor),
            modifier = Modifier.fillMaxWidth().aspectRatio(2.25f),
        ) {
            Box(contentAlignment = Alignment.Center) {
                if (bitmap != null) {
                    // The bitmap fills 78% of the tile in each dimension, leaving a margin inside
                    // the border.
                    Image(
                        bitmap = bitmap,
                        contentDescription = item.definition.displayName,
                        modifier = Modifier.fillMaxSize(0.78f),
                        filterQuality = FilterQuality.Medium,
                    )
                } else {
                    // A fixed text is used when there is no bitmap, whatever the item's category.
                    Text("端子", fontSize = 15.sp, fontWeight = FontWeight.Bold, color = TextSecondary)
                }
            }
        }
        Spacer(Modifier.height(4.dp))
        Text(
            text = item.definition.displayName,
            fontSize = 11.sp,
            lineHeight = 13.sp,
            maxLines = 2,
            color = TextPrimary,
            textAlign = TextAlign.Center,
        )
    }
}
