/*
 * Lists the dialogs the teaching flow can show, some carrying the data they display.
 */
package com.app.dxf.ui

import com.app.dxf.k23.TeachingWiringStep

sealed interface TeachingDialog {
    data object StartConfirm : TeachingDialog
    data object ExitConfirm : TeachingDialog
    data object WiresDone : TeachingDialog
    data class Export(val json: String) : TeachingDialog
    data object Completed : TeachingDialog
    /**
     * Carries the step's number separately from the step itself.
     */
    data class Detail(val stepNumber: Int, val step: TeachingWiringStep) : TeachingDialog
    data class Missing(val items: List<String>) : TeachingDialog
}
