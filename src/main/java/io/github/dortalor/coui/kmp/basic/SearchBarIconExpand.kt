/*
 * What a search bar in icon mode shares with its surroundings: how far it has expanded from its
 * icon (0 to 1), and the size of the capsule it expands into.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Immutable

@Immutable
class SearchBarIconExpand(val progress: Float)

@Immutable
class SearchBarCapsuleInfo(val height: Float, val fullWidth: Float)
