/*
 * The rows that dialog bodies list: an item of a list or choice dialog (text, summary, icon, a
 * text colour of its own unless Unspecified, and whether it can be picked), an entry of a user
 * statement's list, and a privacy item that an individual statement asks the user to check.
 */
package io.github.dortalor.coui.kmp.layout

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.ImageVector

@Immutable
class ListDialogItem(
    val text: String,
    val summary: String? = null,
    val icon: ImageVector? = null,
    val enabled: Boolean = true,
    val textColor: Color = Color.Unspecified,
)

@Immutable
class UserStatementListItem(
    val title: String,
    val summary: String? = null,
    val icon: Painter? = null,
)

@Immutable
class StatementPrivacyItem(
    val title: String,
    val summary: String? = null,
)
