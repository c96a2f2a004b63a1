/*
 * Describes one device type as data with no behaviour of its own: base size and bounds, named
 * states, terminals, obstacles, route gates, controls, electrical data and optional extras.
 */
package com.app.dxf.k23

/**
 * As a data class, instances compare by every property and can be varied with copy. Nothing here
 * checks that defaultState is a key of states or that stateOrder lists those keys. Unset extras
 * default to null, while breakBeforeMake and libraryHidden default to false.
 */
data class DeviceDefinition(
    val id: String,
    val assetRoot: String,
    val displayName: String,
    val category: String,
    val baseWidth: Float,
    val baseHeight: Float,
    val visualBounds: RectD?,
    val states: Map<String, String>,
    val defaultState: String,
    val terminals: List<TerminalDefinition>,
    val obstacles: List<ObstacleDefinition>,
    val routeGates: List<RouteGateDefinition>,
    val controls: List<ControlDefinition>,
    val interactionType: String,
    val stateOrder: List<String>,
    val pressDurationMs: Long,
    val breakBeforeMake: Boolean = false,
    val electrical: ElectricalDefinition,
    val fanAnimation: FanAnimationDefinition? = null,
    val measurement: MeasurementDefinition? = null,
    val previewImage: String? = null,
    val defaultScale: Float? = null,
    val libraryHidden: Boolean = false,
    val powerSource: PowerSourceSpec? = null,
)
