package com.app.dxf.ui

import android.content.Context

// Placeholder until the home screen's projectDisplayTitle (ui/HomeScreen.kt) is merged; delete this file then.
internal fun projectDisplayTitle(context: Context, subjectId: String): String = subjectId
