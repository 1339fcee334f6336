/*
 * The four regions a scaffold places its content into.
 */
package com.ralbevio.coui.layout

internal enum class ScaffoldSlot { TopBar, BottomBar, Content, FloatingAction }
