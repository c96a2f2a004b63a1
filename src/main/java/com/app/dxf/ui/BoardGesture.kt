/*
 * Four gesture states, starting with Undecided.
 */
package com.app.dxf.ui

internal enum class BoardGesture {
    Undecided,
    Component,
    Pan,
    Transform
}
