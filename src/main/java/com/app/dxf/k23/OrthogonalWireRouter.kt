/*
 * Finds axis-aligned wire paths between two points that go around the padded device outlines and
 * control hitboxes of a scenario. `route` answers from a bounded cache. On a miss it tries the
 * preferred clearance and then zero clearance, each time first with a fixed set of one- and
 * two-bend shapes and then with an A* search over a grid of blocked cells. If every attempt fails
 * it returns a plain L-shape. Obstacle data for each padding value is built once from the scenario
 * instances and kept, and `isBlocked` is the single obstacle test that every stage shares.
 */
package com.app.dxf.k23

import java.util.PriorityQueue
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * `cellSize` sets the base grid cell, the sampling step of candidate checks, the endpoint
 * clearance zone and the per-vertex penalty used to rank candidates.
 */
class OrthogonalWireRouter(
    private val scenario: ScenarioDefinition,
    private val cellSize: Float = 12f
) {
    /**
     * Keys compare floats exactly, so endpoints that differ by any amount are cached as separate
     * routes.
     */
    data class RouteKey(
        val start: Vec2,
        val end: Vec2
    )

    /**
     * `blocked` is indexed as `[row][column]`. For example, with origin 0 and cell size 12, cell 2
     * has its center at 2.5 × 12 = 30.
     */
    data class RouteGrid(
        val originX: Float,
        val originY: Float,
        val cellSize: Float,
        val columns: Int,
        val rows: Int,
        val blocked: Array<BooleanArray>
    ) {
        fun cellCenter(x: Int, y: Int): Vec2 {
            return Vec2(
                x = originX + ((x + 0.5f) * this.cellSize),
                y = originY + ((y + 0.5f) * this.cellSize)
            )
        }
    }

    /**
     * `state` packs cell and arrival direction as `((y * columns) + x) * 4 + direction`. `fScore`
     * is `gCost` plus the Manhattan cell distance to the goal.
     */
    data class QueueNode(
        val state: Int,
        val x: Int,
        val y: Int,
        val direction: Int,
        val gCost: Float,
        val fScore: Float
    )

    /**
     * One entry per scenario instance. `bounds` encloses the instance's expanded outlines and
     * control hitboxes and serves as a quick reject before the finer tests.
     */
    class Blockers(
        val polygons: List<Pair<List<Vec2>, List<RectD>>>,   // (expanded world points, passages)
        val controlRects: List<RectD>,                       // hard-impassable control rects
        val bounds: RectD
    )

    /**
     * Direction d steps by `(directionX[d], directionY[d])`: 0 is +x, 1 is +y, 2 is −x and 3 is
     * −y.
     */
    private val directionX = intArrayOf(1, 0, -1, 0)
    private val directionY = intArrayOf(0, 1, 0, -1)
    /**
     * Insertion-ordered route cache. `route` clears it completely once it holds more than 512
     * entries.
     */
    private val routeCache = linkedMapOf<RouteKey, List<Vec2>>()
    /**
     * Keyed by the exact padding value and never cleared here, so obstacle data reflects the
     * scenario as it was when that padding was first requested.
     */
    private val blockerCache = linkedMapOf<Float, List<Blockers>>()
    private var preferredExtraPadding: Float = 0f

    private fun blockers(extraPadding: Float): List<Blockers> {
        return blockerCache.getOrPut(extraPadding) { buildBlockers(extraPadding) }
    }

    /**
     * Instances without a definition are skipped. Each obstacle polygon is pushed out by its own
     * padding (`obstacle.padding * scale + extraPadding`) and paired with the same list of gate
     * passages of its instance.
     */
    private fun buildBlockers(extraPadding: Float): List<Blockers> {
        return scenario.instances.mapNotNull { instance ->
            val definition = scenario.definitionOrNull(instance) ?: return@mapNotNull null
            val paddings = definition.obstacles.map { obstacle ->
                (obstacle.padding * instance.scale) + extraPadding
            }
            // Gates extend outward by the largest padding, so a passage reaches past the widest
            // outline. For example, paddings 6 and 10 give passages 10 units long.
            val passageOutward = paddings.maxOrNull() ?: 0f
            val gates = definition.routeGates.map { gatePassage(instance, it, passageOutward) }
            val polygons = definition.obstacles.mapIndexed { index, obstacle ->
                val world = obstacle.points.map { instance.toWorld(it) }
                expandPolygon(world, paddings[index]) to gates
            }
            val allPoints = polygons.flatMap { it.first } +
                definition.controls.flatMap {
                    val bounds = instance.transformedRect(it.hitbox)
                    listOf(
                        Vec2(bounds.left, bounds.top),
                        Vec2(bounds.right, bounds.bottom)
                    )
                }
            val controlRects = definition.controls.map { instance.transformedRect(it.hitbox) }
            // The box is 4 units larger than the outlines and hitboxes on every side. With no
            // points at all it falls back to the box from −4 to 4 around the origin.
            val bounds = RectD(
                left = (allPoints.minOfOrNull { it.x } ?: 0f) - 4f,
                top = (allPoints.minOfOrNull { it.y } ?: 0f) - 4f,
                right = (allPoints.maxOfOrNull { it.x } ?: 0f) + 4f,
                bottom = (allPoints.maxOfOrNull { it.y } ?: 0f) + 4f
            )
            Blockers(polygons, controlRects, bounds)
        }
    }

    /**
     * Cache misses are computed, and the cache is emptied before the new entry is stored once its
     * size passes 512.
     */
    fun route(start: Vec2, end: Vec2): List<Vec2> {
        val key = RouteKey(start, end)
        routeCache[key]?.let { return it }
        val result = routeUncached(start, end)
        if (routeCache.size > 512) routeCache.clear()
        routeCache[key] = result
        return result
    }

    /**
     * Endpoints closer than 0.5 units get a straight two-point path. The direct shapes with zero
     * clearance are tried only after the grid search with the preferred clearance has failed.
     */
    private fun routeUncached(start: Vec2, end: Vec2): List<Vec2> {
        if (distance(start, end) < 0.5f) return listOf(start, end)
        // Try with the preferred clearance first, then with no extra clearance.
        for (extra in listOf(preferredExtraPadding, 0f)) {
            findDirectRoute(start, end, extra)?.let { return it }
            findGridRoute(start, end, extra)?.let { return it }
        }
        return directFallback(start, end)
    }

    /**
     * The candidates are two L-shapes, two Z-shapes through the midlines and sixteen detours
     * around the detour box. Each detour offset is `max(24, cellSize * multiplier * 2)`, which for
     * cell size 12 gives 24, 24, 48 and 72.
     */
    private fun findDirectRoute(start: Vec2, end: Vec2, extraPadding: Float): List<Vec2>? {
        val candidates = mutableListOf<List<Vec2>>()
        candidates += listOf(start, Vec2(end.x, start.y), end)
        candidates += listOf(start, Vec2(start.x, end.y), end)
        val midX = (start.x + end.x) / 2f
        val midY = (start.y + end.y) / 2f
        candidates += listOf(start, Vec2(midX, start.y), Vec2(midX, end.y), end)
        candidates += listOf(start, Vec2(start.x, midY), Vec2(end.x, midY), end)
        val box = detourBox(start, end, extraPadding)
        listOf(0.5f, 1f, 2f, 3f).forEach { multiplier ->
            val offset = max(24f, cellSize * multiplier * 2f)
            candidates += listOf(start, Vec2(box.left - offset, start.y), Vec2(box.left - offset, end.y), end)
            candidates += listOf(start, Vec2(box.right + offset, start.y), Vec2(box.right + offset, end.y), end)
            candidates += listOf(start, Vec2(start.x, box.top - offset), Vec2(end.x, box.top - offset), end)
            candidates += listOf(start, Vec2(start.x, box.bottom + offset), Vec2(end.x, box.bottom + offset), end)
        }
        // The score adds one `cellSize` per vertex to the length. With cell size 12, a 3-point L
        // of length 100 scores 136 and beats a 4-point Z of length 100, which scores 148.
        return candidates
            .map(::simplify)
            .filter { it.size >= 2 && isPathClear(it, extraPadding) }
            .minByOrNull { (it.size * cellSize) + pathLength(it) }
    }

    private fun findGridRoute(start: Vec2, end: Vec2, extraPadding: Float): List<Vec2>? {
        val span = max(abs(end.x - start.x), abs(end.y - start.y))
        // Grid cells scale with the span, between 4 units and the router's cell size;
        // the search widens its margin step by step until a time budget of 400 ms runs out.
        val routeCellSize = min(cellSize, max(4f, span / 14f))
        // The deadline is checked only before each attempt, so one slow grid build and search can
        // still run past it.
        val deadline = System.nanoTime() + 400_000_000L
        var step = 1
        while (step < 7 && System.nanoTime() <= deadline) {
            // Margins grow from 160 to 960 in steps of 160, six attempts at most.
            val grid = buildGrid(start, end, step * 160f, routeCellSize, extraPadding)
            if (grid != null) {
                findPath(grid, start, end, extraPadding)?.let { return it }
            }
            step++
        }
        return null
    }

    /**
     * Snaps the grid origin down to a multiple of the cell size and marks a cell blocked when its
     * center is blocked. That costs one `isBlocked` call per cell.
     */
    private fun buildGrid(
        start: Vec2,
        end: Vec2,
        margin: Float,
        baseCellSize: Float,
        extraPadding: Float
    ): RouteGrid? {
        val rawLeft = min(start.x, end.x) - margin
        val rawTop = min(start.y, end.y) - margin
        val rawRight = max(start.x, end.x) + margin
        val rawBottom = max(start.y, end.y) + margin
        val width = rawRight - rawLeft
        val height = rawBottom - rawTop
        val areaCap = 60_000f
        // When the cell count would exceed 60 000, the cell grows to hold about that many. For
        // example, a 2000 × 1500 area at base size 5 needs 120 000 cells, so the cell becomes √(3
        // 000 000 / 60 000) ≈ 7.07.
        val areaCellSize = if (width * height / (baseCellSize * baseCellSize) > areaCap) {
            sqrt((width * height) / areaCap)
        } else {
            baseCellSize
        }
        // Rejects a zero or non-finite size, such as one produced by NaN coordinates.
        if (areaCellSize <= 0f || !areaCellSize.isFinite()) return null

        val left = floor(rawLeft / areaCellSize) * areaCellSize
        val top = floor(rawTop / areaCellSize) * areaCellSize
        val columns = ceil((rawRight - left) / areaCellSize).toInt() + 1
        val rows = ceil((rawBottom - top) / areaCellSize).toInt() + 1
        // Grids larger than 400k cells are refused.
        if (columns <= 1 || rows <= 1 || columns.toLong() * rows > 400_000L) return null

        val blockedCells = Array(rows) { y ->
            BooleanArray(columns) { x ->
                val point = Vec2(
                    x = left + ((x + 0.5f) * areaCellSize),
                    y = top + ((y + 0.5f) * areaCellSize)
                )
                isBlocked(point, extraPadding)
            }
        }
        return RouteGrid(
            originX = left,
            originY = top,
            cellSize = areaCellSize,
            columns = columns,
            rows = rows,
            blocked = blockedCells
        )
    }

    /**
     * A* over (cell, arrival direction) states. Each step costs 1, and a change of direction adds
     * 0.38. Because every step costs at least 1, the Manhattan heuristic never overestimates.
     */
    private fun findPath(
        grid: RouteGrid,
        start: Vec2,
        end: Vec2,
        extraPadding: Float
    ): List<Vec2>? {
        val startCell = nearestFreeCell(grid, start) ?: return null
        val endCell = nearestFreeCell(grid, end) ?: return null
        val totalStates = grid.columns * grid.rows * 4
        val gCosts = FloatArray(totalStates) { Float.POSITIVE_INFINITY }
        val parents = IntArray(totalStates) { -1 }
        val queue = PriorityQueue(compareBy<QueueNode> { it.fScore })

        // All four directions of the start cell are seeded at cost 0, so the first move never pays
        // a turn cost.
        repeat(4) { direction ->
            val state = stateIndex(grid, startCell.first, startCell.second, direction)
            gCosts[state] = 0f
            queue.add(
                QueueNode(
                    state = state,
                    x = startCell.first,
                    y = startCell.second,
                    direction = direction,
                    gCost = 0f,
                    fScore = manhattanDistance(startCell, endCell)
                )
            )
        }

        var goalState = -1
        while (queue.isNotEmpty()) {
            val node = queue.poll() ?: break
            // The queue can hold several entries for the same state. Entries whose cost has since
            // been beaten are skipped here.
            if (node.gCost > gCosts[node.state] + 0.0001f) continue
            // The search ends at the first state, in any direction, that reaches the goal cell.
            if (node.x == endCell.first && node.y == endCell.second) {
                goalState = node.state
                break
            }

            repeat(4) { direction ->
                val nextX = node.x + directionX[direction]
                val nextY = node.y + directionY[direction]
                if (nextX !in 0 until grid.columns || nextY !in 0 until grid.rows) return@repeat
                if (grid.blocked[nextY][nextX]) return@repeat
                val fromCenter = grid.cellCenter(node.x, node.y)
                val toCenter = grid.cellCenter(nextX, nextY)
                val edgeMid = Vec2((fromCenter.x + toCenter.x) / 2f, (fromCenter.y + toCenter.y) / 2f)
                // Checking the edge midpoint catches thin obstacles that lie between two free cell
                // centers.
                if (isBlocked(edgeMid, extraPadding)) return@repeat

                // Ten straight steps cost 10, while ten steps with one bend cost 10.38. Fewer
                // bends therefore win among paths of equal length, but a single turn costs less
                // than one extra step.
                val turnCost = if (node.direction == direction) 0f else 0.38f
                val nextG = node.gCost + 1f + turnCost
                val nextState = stateIndex(grid, nextX, nextY, direction)
                if (nextG + 0.0001f >= gCosts[nextState]) return@repeat

                gCosts[nextState] = nextG
                parents[nextState] = node.state
                queue.add(
                    QueueNode(
                        state = nextState,
                        x = nextX,
                        y = nextY,
                        direction = direction,
                        gCost = nextG,
                        fScore = nextG + manhattanDistance(nextX to nextY, endCell)
                    )
                )
            }
        }

        if (goalState < 0) return null
        val cells = mutableListOf<Vec2>()
        var state = goalState
        // The start states keep parent −1, which ends the walk. `state / 4` drops the direction,
        // and the cell index modulo `columns` gives x.
        while (state >= 0) {
            val cellIndex = state / 4
            cells += grid.cellCenter(cellIndex % grid.columns, cellIndex / grid.columns)
            state = parents[state]
        }
        cells.reverse()
        return toWorldPath(start, end, cells)
    }

    private fun stateIndex(grid: RouteGrid, x: Int, y: Int, direction: Int): Int {
        return ((y * grid.columns) + x) * 4 + direction
    }

    private fun manhattanDistance(first: Pair<Int, Int>, second: Pair<Int, Int>): Float {
        return (abs(first.first - second.first) + abs(first.second - second.second)).toFloat()
    }

    /**
     * The seed cell is clamped into the grid. If it is blocked, square rings of radius 1 to 40 are
     * scanned row by row and the first free cell on the nearest ring wins, so ties go to lower y
     * and then lower x.
     */
    private fun nearestFreeCell(grid: RouteGrid, point: Vec2): Pair<Int, Int>? {
        val seedX = floor((point.x - grid.originX) / grid.cellSize).toInt().coerceIn(0, grid.columns - 1)
        val seedY = floor((point.y - grid.originY) / grid.cellSize).toInt().coerceIn(0, grid.rows - 1)
        if (!grid.blocked[seedY][seedX]) return seedX to seedY
        for (radius in 1..40) {
            for (y in (seedY - radius)..(seedY + radius)) {
                for (x in (seedX - radius)..(seedX + radius)) {
                    // Skips cells inside the ring, where neither coordinate is at the ring's
                    // radius.
                    if (abs(x - seedX) != radius && abs(y - seedY) != radius) continue
                    if (x !in 0 until grid.columns || y !in 0 until grid.rows) continue
                    if (!grid.blocked[y][x]) return x to y
                }
            }
        }
        return null
    }

    /**
     * Joins the start to the first cell center with a horizontal leg and then a vertical one, and
     * joins the last center to the end the same way. A y-difference of 0.5 or less is joined
     * directly.
     */
    private fun toWorldPath(start: Vec2, end: Vec2, cells: List<Vec2>): List<Vec2> {
        val path = mutableListOf(start)
        if (cells.isNotEmpty()) {
            val entry = cells.first()
            if (abs(entry.y - start.y) > 0.5f) path += Vec2(entry.x, start.y)
            path += entry
            path += cells.drop(1)
            val exit = cells.last()
            if (abs(end.x - exit.x) > 0.5f) path += Vec2(end.x, exit.y)
        }
        path += end
        return simplify(path)
    }

    /**
     * Grows the start–end box by each blocker whose bounds overlap it. This is a single pass in
     * list order, so growth can take in blockers that come later in the list but not earlier ones.
     */
    private fun detourBox(start: Vec2, end: Vec2, extraPadding: Float): RectD {
        var left = min(start.x, end.x)
        var top = min(start.y, end.y)
        var right = max(start.x, end.x)
        var bottom = max(start.y, end.y)
        blockers(extraPadding).forEach { item ->
            if (item.bounds.left < right &&
                item.bounds.right > left &&
                item.bounds.top < bottom &&
                item.bounds.bottom > top
            ) {
                left = min(left, item.bounds.left)
                top = min(top, item.bounds.top)
                right = max(right, item.bounds.right)
                bottom = max(bottom, item.bounds.bottom)
            }
        }
        return RectD(left = left, top = top, right = right, bottom = bottom)
    }

    /**
     * Used without any obstacle check. Both L-shapes measure |dx| + |dy|, so they tie and the
     * x-first shape is returned.
     */
    private fun directFallback(start: Vec2, end: Vec2): List<Vec2> {
        val first = listOf(start, Vec2(end.x, start.y), end)
        val second = listOf(start, Vec2(start.x, end.y), end)
        return simplify(if (pathLength(first) <= pathLength(second)) first else second)
    }

    /**
     * Drops points within 0.5 of the last kept one and removes middle points of runs lying on one
     * vertical or horizontal line. The removal repeats backward, so (0,0),(5,0),(10,0),(7,0)
     * collapses to (0,0),(7,0). Lists of two or fewer points are returned unchanged.
     */
    private fun simplify(points: List<Vec2>): List<Vec2> {
        if (points.size <= 2) return points
        val simplified = mutableListOf<Vec2>()
        points.forEach { point ->
            if (simplified.isNotEmpty() && distance(simplified.last(), point) < 0.5f) return@forEach
            simplified += point
            while (simplified.size >= 3) {
                val previous = simplified[simplified.size - 3]
                val pivot = simplified[simplified.size - 2]
                val next = simplified.last()
                val cross = abs(
                    ((pivot.x - previous.x) * (next.y - pivot.y)) -
                        ((pivot.y - previous.y) * (next.x - pivot.x))
                )
                if (cross < 0.01f && (previous.x == pivot.x && pivot.x == next.x || previous.y == pivot.y && pivot.y == next.y)) {
                    simplified.removeAt(simplified.size - 2)
                } else {
                    break
                }
            }
        }
        return simplified
    }

    /**
     * Control hitboxes block regardless of gates. A point inside an expanded outline is free only
     * when it also lies in one of that instance's gate passages.
     */
    private fun isBlocked(point: Vec2, extraPadding: Float): Boolean {
        return blockers(extraPadding).any { item ->
            if (!item.bounds.contains(point)) return@any false
            if (item.controlRects.any { it.contains(point) }) return@any true
            item.polygons.any { (polygon, openings) ->
                pointInPolygon(point, polygon) && openings.none { it.contains(point) }
            }
        }
    }

    /**
     * Narrows the gate across its facing direction and then extends it outward by `outward`. A
     * direction other than the four named keeps the transformed rect as it is.
     */
    private fun gatePassage(instance: DeviceInstance, gate: RouteGateDefinition, outward: Float): RectD {
        val rect = instance.transformedRect(gate.rect)
        val narrowed = when (gate.direction) {
            "east", "west" -> {
                // Each side is inset by the smaller of scale * 10 and a quarter of the height.
                // Example: height 20 at scale 1 gives an inset of 5, leaving a passage 10 tall.
                val inset = min(instance.scale * 10f, (rect.bottom - rect.top) * 0.25f)
                RectD(rect.left, rect.top + inset, rect.right, rect.bottom - inset)
            }
            "north", "south" -> {
                val inset = min(instance.scale * 10f, (rect.right - rect.left) * 0.25f)
                RectD(rect.left + inset, rect.top, rect.right - inset, rect.bottom)
            }
            else -> rect
        }
        // For example, an east gate with outward 10 keeps its left edge and moves its right edge
        // 10 units out.
        return when (gate.direction) {
            "east" -> RectD(narrowed.left, narrowed.top, narrowed.right + outward, narrowed.bottom)
            "west" -> RectD(narrowed.left - outward, narrowed.top, narrowed.right, narrowed.bottom)
            "north" -> RectD(narrowed.left, narrowed.top - outward, narrowed.right, narrowed.bottom)
            "south" -> RectD(narrowed.left, narrowed.top, narrowed.right, narrowed.bottom + outward)
            else -> narrowed
        }
    }

    /**
     * Samples every segment, both ends included, at a step of `max(3, cellSize * 0.4)`, which is
     * 4.8 for cell size 12. The path fails at the first blocked sample.
     */
    private fun isPathClear(path: List<Vec2>, extraPadding: Float): Boolean {
        val step = max(3f, cellSize * 0.4f)
        val firstPoint = path.first()
        val lastPoint = path.last()
        // With cell size 12 the skipped zone has radius 24, so a wire can leave and enter the
        // padded area around its own endpoints.
        val endpointClearance = cellSize * 2f
        repeat(path.size - 1) { index ->
            val a = path[index]
            val b = path[index + 1]
            val steps = max(ceil(distance(a, b) / step).toInt(), 1)
            repeat(steps + 1) { sample ->
                val t = sample / steps.toFloat()
                val point = Vec2(
                    x = a.x + ((b.x - a.x) * t),
                    y = a.y + ((b.y - a.y) * t)
                )
                // Samples close to either end of the path are not checked.
                if (distance(point, firstPoint) <= endpointClearance ||
                    distance(point, lastPoint) <= endpointClearance
                ) return@repeat
                if (isBlocked(point, extraPadding)) return false
            }
        }
        return true
    }

    /**
     * Sums Euclidean segment lengths. An empty or single-point path gives 0.
     */
    private fun pathLength(path: List<Vec2>): Float {
        return path.zipWithNext().fold(0f) { total, (a, b) -> total + distance(a, b) }
    }
}
