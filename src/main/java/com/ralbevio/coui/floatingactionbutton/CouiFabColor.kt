/*
 * Preset choices that containerColor maps to day or night colors.
 */
package com.ralbevio.coui.floatingactionbutton

enum class CouiFabColor {
    Notes,
    Phone,
    InfraredRemote,
    Recorder,
}
