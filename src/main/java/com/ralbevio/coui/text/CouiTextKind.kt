/*
 * Lists the text roles, each with the point size, platform font-family name and numeric weight
 * that code within the module reads to style that role. The size unit is left to that reading
 * code.
 */
package com.ralbevio.coui.text

/**
 * The role a piece of text plays, with its size, font family and weight.
 */
public enum class CouiTextKind(
    internal val size: Float,
    internal val family: String,
    internal val weight: Int,
) {
    ItemTitle(16f, "sans-serif-medium", 500),
    ItemSummary(13f, "sans-serif", 400),
    TopBar(18f, "sans-serif-medium", 550),
    HomeTitle(40f, "sans-serif-semibold", 700),
    Search(15f, "sans-serif", 400),
    ItemValue(14f, "sans-serif", 400),
    GroupTitle(12f, "sans-serif-medium", 500),
    GroupFooter(12f, "sans-serif", 400),
    SheetTitle(18f, "sans-serif-medium", 550);
}
