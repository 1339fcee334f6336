/*
 * Sizes single-choice list rows; horizontal padding reuses the dialog's content padding, so list
 * rows shift with it.
 */
package com.ralbevio.coui.dialog

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.unit.dp

internal object SingleChoiceListDefaults {
    val rowHeight = 60.dp
    val indicatorSpacing = 16.dp
    val horizontalPadding = CouiDialogDefaults.contentPadding
    val rowContentPadding = PaddingValues(horizontal = horizontalPadding, vertical = 8.dp)
}
