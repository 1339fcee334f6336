/*
 * Sizes run from 10 for Counter to 18 for Title, and each pairs a platform font family name with a
 * numeric weight.
 */
package com.ralbevio.coui.dialog

/** Dialog text levels: font size, family and weight. */
enum class DialogTextKind(internal val size: Float, internal val family: String, internal val weight: Int) {
    Title(18f, "sans-serif-semibold", 550),
    Message(13f, "sans-serif", 400),
    Loading(14f, "sans-serif", 400),
    Button(16f, "sans-serif-medium", 500),
    Input(15f, "sans-serif", 400),
    Counter(10f, "sans-serif", 400),
}
