package com.mimetor.mimetor

/** One finger contact patch, in keyboard space. */
data class ContactPatch(
    /** Patch center x. */
    val x: Float,
    /** Patch center y. */
    val y: Float,
    /** Half-width along the patch's local axis. */
    val radiusX: Float,
    /** Half-height along the patch's local axis. */
    val radiusY: Float,
    /** Orientation of the patch's long axis. */
    val orientation: Float,
)
