/*
 * Clears the auto-saving flag held in Compose state by setting it to false.
 */
package com.app.dxf.ui

import androidx.compose.runtime.MutableState

private suspend fun resetAutoSaving(isAutoSaving: MutableState<Boolean>) {
    isAutoSaving.value = false
}
