package com.app.dxf.ui

/** A "current project": a subject and its resolved scenario folder. */
internal data class ActiveProject(val subjectId: String, val scenarioRoot: String,
                                  val supplyVoltageV: Int?)
