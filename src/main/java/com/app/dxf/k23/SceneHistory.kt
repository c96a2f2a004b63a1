/*
 * Holds separate undo and redo lists of persisted scene states.
 */
package com.app.dxf.k23

data class SceneHistory(
    val undo: List<PersistedSceneState>,
    val redo: List<PersistedSceneState>,
)
