/*
 * Names the two teaching phases: wiring and test.
 */
package com.app.dxf.ui

enum class TeachingPhase { Wiring, Test }
