/*
 * Two shared empty column-content lambdas that dialog composables can pass as stable no-op slots
 * instead of creating new lambdas.
 */
package com.ralbevio.coui.dialog

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

/** Empty column slots shared by the dialog composables. */
internal object ComposableSingletonsDialog {

  internal val emptyColumnContentFirst: @Composable ColumnScope.() -> Unit =
      {
      }

  internal val emptyColumnContentSecond: @Composable ColumnScope.() -> Unit =
      {
      }
}
