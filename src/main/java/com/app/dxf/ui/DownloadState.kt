/*
 * The four phases a download moves through, including failure.
 */
package com.app.dxf.ui

internal enum class DownloadState { Idle, Downloading, Done, Error }
