/*
 * Stores terminal connections as a symmetric adjacency map filled through addEdge and answers
 * connectivity queries with breadth-first searches over it. findPath records each node's
 * predecessor and the wire used to reach it, and reconstruct walks those records back from the
 * goal; connected and findWirePath both build on it. reachableNodes and reachableWireIds flood the
 * whole component of a start terminal. Queries see only the edges added so far.
 */
package com.app.dxf.k23

/** Undirected graph of conductive connections between terminal nodes. */
internal class ConductiveGraph {
    /**
     * A null wire id marks an edge that carries no wire; such hops are still traversed but add
     * nothing to wire paths.
     */
    data class Neighbor(val node: String, val wireId: String?)

    private val adjacency = mutableMapOf<String, MutableList<Neighbor>>()

    fun addEdge(a: String, b: String, wireId: String?) {
        /**
         * Each edge is stored in both directions so searches can cross it either way; adding the
         * same pair twice gives duplicate neighbors, which the visited sets absorb.
         */
        adjacency.getOrPut(a) { mutableListOf() }.add(Neighbor(b, wireId))
        adjacency.getOrPut(b) { mutableListOf() }.add(Neighbor(a, wireId))
    }

    fun connected(start: String, goal: String): Boolean = findPath(start, goal) != null

    /** Returns ordered wire ids on the shortest path, or null when unconnected. */
    fun findWirePath(start: String, goal: String): List<String>? =
        findPath(start, goal)?.mapNotNull { it.wireId }

    /** Returns the rails whose terminal is transitively reachable from a terminal. */
    fun reachableRails(start: String, rails: List<PowerRailDefinition>): List<PowerRailDefinition> {
        val reachable = reachableNodes(start)
        // A rail whose terminal key equals start is included even when start has no edges, because
        // start is always in the reachable set.
        return rails.filter { it.terminal.key in reachable }
    }

    /** Returns all wire ids transitively reachable from a terminal. */
    fun reachableWireIds(start: String): Set<String> {
        val visited = mutableSetOf(start)
        val wires = mutableSetOf<String>()
        val queue = ArrayDeque<String>().also { it.addLast(start) }

        while (queue.isNotEmpty()) {
            val current = queue.removeFirst()
            adjacency[current].orEmpty().forEach { neighbor ->
                neighbor.wireId?.let { wires += it }
                if (visited.add(neighbor.node)) queue.addLast(neighbor.node)
            }
        }
        return wires
    }

    private fun findPath(start: String, goal: String): List<Neighbor>? {
        // Identical endpoints count as connected with an empty wire path, even for a node absent
        // from the graph.
        if (start == goal) return emptyList()
        val visited = mutableSetOf(start)
        val parent = mutableMapOf<String, Neighbor>()
        val queue = ArrayDeque<String>().also { it.addLast(start) }

        while (queue.isNotEmpty()) {
            val current = queue.removeFirst()
            adjacency[current].orEmpty().forEach { neighbor ->
                if (visited.add(neighbor.node)) {
                    // For A-w1-B-w2-C this stores B to (A, w1) and C to (B, w2), so the reversed
                    // walk gives wires [w1, w2] in start-to-goal order.
                    parent[neighbor.node] = Neighbor(current, neighbor.wireId)
                    // In breadth-first order the first time goal is discovered is along a
                    // fewest-hop path, so returning here is correct.
                    if (neighbor.node == goal) return reconstruct(goal, parent)
                    queue.addLast(neighbor.node)
                }
            }
        }
        return null
    }

    private fun reachableNodes(start: String): Set<String> {
        val visited = mutableSetOf(start)
        val queue = ArrayDeque<String>().also { it.addLast(start) }
        while (queue.isNotEmpty()) {
            val current = queue.removeFirst()
            adjacency[current].orEmpty().forEach { neighbor ->
                if (visited.add(neighbor.node)) queue.addLast(neighbor.node)
            }
        }
        return visited
    }

    private fun reconstruct(goal: String, parent: Map<String, Neighbor>): List<Neighbor> {
        val path = mutableListOf<Neighbor>()
        var current = goal
        while (true) {
            // The walk stops at start, the only visited node without a parent entry.
            val previous = parent[current] ?: break
            path += previous
            current = previous.node
        }
        return path.reversed()
    }
}
