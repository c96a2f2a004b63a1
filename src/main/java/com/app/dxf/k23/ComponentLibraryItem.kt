package com.app.dxf.k23

/**
 * An entry of the component library.
 *
 * @property definition the device definition of the component.
 * @property previewImagePath path of the preview image, or null when there is none.
 */
data class ComponentLibraryItem(
    val definition: DeviceDefinition,
    val previewImagePath: String?,
)
