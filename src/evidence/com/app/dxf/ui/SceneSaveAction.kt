/*
 * Hands one scene state, its undo and redo lists and the subject id to SceneStatePreferences.save
 * unchanged, with no work of its own before or after.
 */
package com.app.dxf.ui

import android.content.Context
import com.app.dxf.k23.PersistedSceneState
import com.app.dxf.k23.SceneStatePreferences

private suspend fun saveSceneState(
    context: Context,
    subjectId: String,
    payload: PersistedSceneState,
    undoPayload: List<PersistedSceneState>,
    redoPayload: List<PersistedSceneState>,
) {
    SceneStatePreferences.save(
        context,
        subjectId,
        payload,
        undoPayload,
        redoPayload,
    )
}
