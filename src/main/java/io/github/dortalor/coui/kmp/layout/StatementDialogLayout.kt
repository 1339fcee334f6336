/*
 * Builds two statement-dialog body layouts on a shared button helper. UserStatementDialogContent
 * puts a scrolling upper area above two full-width buttons. That area holds the logo, title, app
 * name, then one of custom content, a list or a message, then the statement and protocol text
 * joined into one capped, separately scrolling box. IndividualStatementDialogContent shows a title
 * and a scroll area of statement text and checkable privacy items. Its confirm button stays
 * disabled until an item is checked, and it passes the checked items to onConfirm; checkedStates
 * runs index-parallel to privacyItems. Both read the window size from LocalWindowInfo on each
 * composition to pick paddings, heights and the button arrangement.
 */
package io.github.dortalor.coui.kmp.layout

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import io.github.dortalor.coui.kmp.basic.ButtonDefaults
import io.github.dortalor.coui.kmp.basic.Button
import io.github.dortalor.coui.kmp.basic.BasicComponent
import io.github.dortalor.coui.kmp.basic.CardListPosition
import io.github.dortalor.coui.kmp.basic.Checkbox
import io.github.dortalor.coui.kmp.basic.FullPageStatementDefaults
import io.github.dortalor.coui.kmp.basic.HorizontalDivider
import io.github.dortalor.coui.kmp.basic.Text
import io.github.dortalor.coui.kmp.basic.verticalFadingEdges
import io.github.dortalor.coui.kmp.theme.COUITheme

/**
 * The two end paddings below are added together for the content area, so its right edge sits 24dp
 * in, the same as the 24dp start.
 */
private val UserPanelStartPadding = 24.dp
private val UserPanelEndPadding = 6.dp
private val UserContentEndPadding = 18.dp

/**
 * Only one of these three logo top paddings is used: 40dp when custom content or list items exist,
 * otherwise 110dp on a narrow window and 80dp on a wide one.
 */
private val UserLogoPaddingTop = 40.dp
private val UserLogoPaddingTopCompact = 110.dp
private val UserLogoPaddingTopExpanded = 80.dp
private val UserLogoSize = 80.dp
private val UserLogoCornerRadius = 20.dp

private val UserTitlePaddingTop = 16.dp
private val UserAppNameMarginTop = 4.dp
private val UserAppNameFontSize = 28.sp
private val UserMessagePaddingTop = 8.dp
private val UserCustomPaddingTop = 16.dp

private val UserStatementFontSize = 10.sp
private val UserStatementLineHeight = 1.2.em
private val UserStatementMarginTop = 16.dp
private val UserStatementMarginBottom = 12.dp
/**
 * Cap for the statement box; the larger 150dp cap applies only to a narrow window showing a
 * message with no list or custom content.
 */
private val UserStatementMaxHeight = 80.dp
private val UserStatementMaxHeightMessageOnly = 150.dp

private val StatementButtonMarginHorizontal = 32.dp
private val StatementButtonMarginTop = 16.dp
private val StatementBottomMargin = 24.dp

private val ListItemMarginHorizontal = 16.dp
private val ListItemIconSize = 36.dp
private val ListItemTextMarginStart = 16.dp
private val ListItemTextPaddingVertical = 10.dp
private val ListItemSummaryMarginTop = 4.dp
private val ListItemTitleFontSize = 16.sp

private val IndividualTitleMarginTop = 18.dp
private val IndividualTitleMarginBottom = 12.dp
private val IndividualHorizontalPadding = 24.dp
private val IndividualScrollMaxHeight = 384.dp
private val IndividualPaddingTop = 12.dp
private val IndividualPaddingTopWithItems = 4.dp
private val IndividualPaddingBottom = 16.dp
private val IndividualPaddingBottomWithItems = 12.dp
private val PrivacyRowPaddingStart = 24.dp
private val PrivacyRowPaddingEnd = 20.dp
private val PrivacyRowPaddingVertical = 10.dp
/**
 * Confirm-button widths for the stacked layout of the individual dialog: the compact width when
 * the shorter window side is under 480dp.
 */
private val IndividualButtonWidthCompact = 220.dp
private val IndividualButtonWidth = 280.dp
private val IndividualButtonMarginVertical = 16.dp

private val SmallLandButtonPaddingHorizontal = 24.dp
private val SmallLandButtonSpacing = 8.dp

/**
 * The 480dp threshold is compared against the shorter window side in the individual dialog; the
 * 600dp threshold only against window width in the user dialog.
 */
private val StatementSmallScreenWidth = 480.dp
private val StatementCompactWidth = 600.dp

@Composable
public fun UserStatementDialogContent(
    onConfirm: () -> Unit,
    onExit: () -> Unit,
    logo: Painter?,
    title: String?,
    appName: String?,
    appMessage: String?,
    listItems: List<UserStatementListItem>,
    onListItemClick: ((Int) -> Unit)?,
    statement: AnnotatedString?,
    protocolText: AnnotatedString?,
    confirmText: String,
    exitText: String,
    customContent: (@Composable () -> Unit)?,
) {
                // Width only decides smallness here, so a 500dp-wide window is small even if it is
                // tall, and turning it to 900dp wide makes it expanded.
                val containerWidth = LocalWindowInfo.current.containerDpSize.width
                val isSmallScreen = containerWidth < StatementCompactWidth
                // This flag drives three choices below: the logo top padding, the top gap of the
                // middle box, and which statement height cap is used.
                val hasCustomContentOrListItems = customContent != null || listItems.isNotEmpty()
                // Two separate scroll states let the whole upper area and the statement box scroll
                // independently.
                val logoScrollState = rememberScrollState()
                val statementScrollState = rememberScrollState()
                // Recomputed only when either text changes. The parts are appended back to back
                // with no separator, keeping their own styles and annotations. It is null only
                // when both inputs are null; two empty inputs give an empty, non-null string,
                // which the isNotEmpty check further down skips.
                val combinedStatement = remember(statement, protocolText) {
                    if (statement == null && protocolText == null) {
                        null
                    } else {
                        buildAnnotatedString {
                            statement?.let(::append)
                            protocolText?.let(::append)
                        }
                    }
                }
                // Read once and shared by the app message and the statement text so both use the
                // secondary label color.
                val statementTextColor = COUITheme.colorScheme.labelSecondary
                // The weighted column takes all height left over after the two buttons, so the
                // buttons stay pinned at the bottom and only the upper area scrolls.
                Column(modifier = Modifier.fillMaxSize()) {
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxWidth()
                            .padding(
                                start = UserPanelStartPadding,
                                end = UserPanelEndPadding + UserContentEndPadding,
                            ),
                    ) {
                        // The top padding comes after verticalScroll, so it is part of the
                        // scrolled content and moves off screen as the user scrolls down.
                        Column(
                            modifier = Modifier
                                .weight(1f)
                                .fillMaxWidth()
                                .verticalFadingEdges(
                                    scrollState = logoScrollState,
                                    fadeLength = FullPageStatementDefaults.ScrollFadeLength,
                                )
                                .verticalScroll(logoScrollState)
                                .padding(
                                    top = when {
                                        // The branches are checked in order: any custom content or
                                        // list forces 40dp whatever the width; only without them
                                        // does width choose between 110dp and 80dp.
                                        hasCustomContentOrListItems -> UserLogoPaddingTop
                                        isSmallScreen -> UserLogoPaddingTopCompact
                                        else -> UserLogoPaddingTopExpanded
                                    },
                                ),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            // A non-null logo is still hidden whenever custom content is given.
                            if (logo != null && customContent == null) {
                                Image(
                                    painter = logo,
                                    contentDescription = null,
                                    modifier = Modifier
                                        .size(UserLogoSize)
                                        .clip(RoundedCornerShape(UserLogoCornerRadius)),
                                    contentScale = ContentScale.Crop,
                                )
                            }
                            // The title drops its 16dp top gap when custom content is present,
                            // because no logo is drawn above it in that case; it is clipped to one
                            // ellipsized line.
                            title?.let {
                                Text(
                                    text = it,
                                    modifier = Modifier.padding(
                                        top = if (customContent == null) UserTitlePaddingTop else 0.dp,
                                    ),
                                    color = COUITheme.colorScheme.labelPrimary,
                                    textAlign = TextAlign.Center,
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 1,
                                    style = COUITheme.textStyles.headlineXS,
                                )
                            }
                            // The app name is drawn centered with an explicit 28sp medium-weight
                            // size over the displayXS style.
                            appName?.let {
                                Text(
                                    text = it,
                                    modifier = Modifier.padding(top = UserAppNameMarginTop),
                                    color = COUITheme.colorScheme.labelPrimary,
                                    fontSize = UserAppNameFontSize,
                                    fontWeight = FontWeight.Medium,
                                    textAlign = TextAlign.Center,
                                    style = COUITheme.textStyles.displayXS,
                                )
                            }
                            // The gap above the middle block is 16dp with custom content or list
                            // items and 8dp for a plain message.
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(
                                        top = if (hasCustomContentOrListItems) UserCustomPaddingTop else UserMessagePaddingTop,
                                    ),
                            ) {
                                // Only one middle block is shown, with custom content first, then
                                // the list, then the message; appMessage is ignored whenever
                                // either of the others is present.
                                when {
                                    customContent != null -> customContent()
                                    listItems.isNotEmpty() -> {
                                        Column(modifier = Modifier.fillMaxWidth()) {
                                            // Each row gets a closure that reports its own index;
                                            // when onListItemClick is null every row gets a null
                                            // handler and is not clickable.
                                            listItems.forEachIndexed { index, item ->
                                                UserStatementListRow(
                                                    item = item,
                                                    onClick = onListItemClick?.let { onClick ->
                                                        { onClick(index) }
                                                    },
                                                )
                                            }
                                        }
                                    }

                                    // With no custom content, no list items and a null appMessage,
                                    // the box stays empty and only its top padding remains.
                                    appMessage != null -> {
                                        Text(
                                            text = appMessage,
                                            modifier = Modifier.fillMaxWidth(),
                                            color = statementTextColor,
                                            textAlign = TextAlign.Center,
                                            style = COUITheme.textStyles.bodyS,
                                        )
                                    }
                                }
                            }
                            // The statement box is skipped when there is no text at all, including
                            // the case of two empty inputs.
                            if (combinedStatement != null && combinedStatement.isNotEmpty()) {
                                Box(
                                    modifier = Modifier
                                        .padding(
                                            top = UserStatementMarginTop,
                                            bottom = UserStatementMarginBottom,
                                        )
                                        .fillMaxWidth()
                                        .heightIn(
                                            max = if (!hasCustomContentOrListItems && isSmallScreen) {
                                                UserStatementMaxHeightMessageOnly
                                            } else {
                                                UserStatementMaxHeight
                                            },
                                        )
                                        .verticalFadingEdges(
                                            scrollState = statementScrollState,
                                            fadeLength = FullPageStatementDefaults.ScrollFadeLength,
                                        )
                                        .verticalScroll(statementScrollState),
                                    contentAlignment = Alignment.TopStart,
                                ) {
                                    // The statement uses a fixed 10sp size with 1.2em line height
                                    // instead of a theme style.
                                    Text(
                                        text = combinedStatement,
                                        modifier = Modifier.fillMaxWidth(),
                                        color = statementTextColor,
                                        fontSize = UserStatementFontSize,
                                        lineHeight = UserStatementLineHeight,
                                    )
                                }
                            }
                        }

                    }
                    // Both buttons sit outside the weighted column, so they stay visible however
                    // long the content above is; confirm uses primary colors.
                    StatementDialogButton(
                        text = confirmText,
                        onClick = onConfirm,
                        primary = true,
                        modifier = Modifier
                            .padding(top = StatementButtonMarginTop)
                            .padding(horizontal = StatementButtonMarginHorizontal)
                            .fillMaxWidth(),
                    )
                    // Only the exit button carries the bottom margin, which closes off the
                    // layout's bottom edge.
                    StatementDialogButton(
                        text = exitText,
                        onClick = onExit,
                        primary = false,
                        modifier = Modifier
                            .padding(
                                top = StatementButtonMarginTop,
                                bottom = StatementBottomMargin,
                            )
                            .padding(horizontal = StatementButtonMarginHorizontal)
                            .fillMaxWidth(),
                    )
                }

}

/**
 * Renders one list entry as an optional icon followed by a title and optional summary.
 */
@Composable
private fun UserStatementListRow(
    item: UserStatementListItem,
    onClick: (() -> Unit)?,
) {
    // The clickable modifier is applied before the horizontal padding, so the touch and ripple
    // area spans the full row width including the padding.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(
                if (onClick != null) {
                    Modifier.clickable(role = Role.Button, onClick = onClick)
                } else {
                    Modifier
                },
            )
            .padding(horizontal = ListItemMarginHorizontal),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Without an icon the text column still keeps its 16dp start padding, so text in icon-less
        // rows is indented the same.
        item.icon?.let { icon ->
            Image(
                painter = icon,
                contentDescription = null,
                modifier = Modifier.size(ListItemIconSize),
            )
        }
        // weight(1f) gives the text column all width left after the icon, so long titles wrap
        // instead of pushing past the row.
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(start = ListItemTextMarginStart)
                .padding(vertical = ListItemTextPaddingVertical),
        ) {
            Text(
                text = item.title,
                color = COUITheme.colorScheme.labelPrimary,
                fontSize = ListItemTitleFontSize,
                fontWeight = FontWeight.Medium,
            )
            // An empty summary is treated like a missing one, so no empty text or gap is added
            // under the title.
            item.summary?.takeIf { it.isNotEmpty() }?.let { summary ->
                Text(
                    text = summary,
                    modifier = Modifier.padding(top = ListItemSummaryMarginTop),
                    color = COUITheme.colorScheme.labelSecondary,
                    style = COUITheme.textStyles.bodyM,
                )
            }
        }
    }
}

/**
 * Shows a title, then a scrolling statement and checkable privacy items, then confirm and exit
 * controls. checkedStates holds one Boolean per privacy item at the same index, and confirm
 * reports the checked items in list order. The layout measures the window's shorter side: under
 * 480dp counts as small, and small with width over height puts the two buttons side by side.
 */
@Composable
public fun IndividualStatementDialogContent(
    show: Boolean,
    onConfirm: (List<StatementPrivacyItem>) -> Unit,
    onExit: () -> Unit,
    title: String?,
    statement: AnnotatedString?,
    privacyItems: List<StatementPrivacyItem>,
    confirmText: String,
    exitText: String,
) {
                val containerDpSize = LocalWindowInfo.current.containerDpSize
                // The shorter side is used so orientation does not matter, e.g. 800x400 and
                // 400x800 both give 400dp, which is under 480dp and so small.
                val smallScreenDimension = if (containerDpSize.width < containerDpSize.height) containerDpSize.width else containerDpSize.height
                val isSmallScreen = smallScreenDimension < StatementSmallScreenWidth
                // An 800x400 window is small and landscape, so the buttons go side by side; a
                // 400x800 one is small but stacked.
                val isSmallLandScreen = isSmallScreen && containerDpSize.width > containerDpSize.height
                // A new privacyItems list replaces the state list with a new all-false one of the
                // same size. Reads elsewhere still guard against an index outside it.
                val checkedStates = remember(privacyItems) {
                    mutableStateListOf<Boolean>().also { states ->
                        repeat(privacyItems.size) { states.add(false) }
                    }
                }
                // Clear every checkbox whenever the dialog is shown again
                LaunchedEffect(show, privacyItems) {
                    // Only showing resets the checks; hiding leaves them as they are until the
                    // next show.
                    if (show) {
                        checkedStates.indices.forEach { checkedStates[it] = false }
                    }
                }
                // With no privacy items confirm is always enabled; otherwise at least one box must
                // be checked, e.g. three items all unchecked give false.
                val canConfirm = privacyItems.isEmpty() || checkedStates.any { it }
                val scrollState = rememberScrollState()
                Column(modifier = Modifier.fillMaxWidth()) {
                    title?.let {
                        Text(
                            text = it,
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(
                                    top = IndividualTitleMarginTop,
                                    bottom = IndividualTitleMarginBottom,
                                )
                                .padding(horizontal = IndividualHorizontalPadding),
                            color = COUITheme.colorScheme.labelPrimary,
                            textAlign = TextAlign.Center,
                            style = COUITheme.textStyles.headlineS,
                        )
                    }
                    // weight with fill = false lets this area shrink when the window is short but
                    // never stretch beyond its content or the 384dp cap, so the buttons below stay
                    // on screen.
                    Column(
                        modifier = Modifier
                            .weight(1f, fill = false)
                            .fillMaxWidth()
                            .heightIn(max = IndividualScrollMaxHeight)
                            .verticalFadingEdges(
                                scrollState = scrollState,
                                fadeLength = FullPageStatementDefaults.ScrollFadeLength,
                            )
                            .verticalScroll(scrollState)
                            .padding(
                                top = if (privacyItems.isEmpty()) IndividualPaddingTop else IndividualPaddingTopWithItems,
                            ),
                    ) {
                        // The statement text is drawn in the smaller bodyXS style when privacy
                        // items follow it and in bodyM when it stands alone; its bottom gap
                        // follows the same split.
                        statement?.let {
                            Text(
                                text = it,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = IndividualHorizontalPadding)
                                    .padding(
                                        bottom = if (privacyItems.isEmpty()) IndividualPaddingBottom else IndividualPaddingBottomWithItems,
                                    ),
                                color = COUITheme.colorScheme.labelSecondary,
                                style = when {
                                    privacyItems.isNotEmpty() -> COUITheme.textStyles.bodyXS
                                    else -> COUITheme.textStyles.bodyM
                                },
                            )
                        }
                        // getOrElse shows an index missing from checkedStates as unchecked.
                        privacyItems.forEachIndexed { index, item ->
                            val checked = checkedStates.getOrElse(index) { false }
                            // The checkbox gets no click handler of its own; toggling goes through
                            // this row's onClick, and the row carries the checkbox role.
                            BasicComponent(
                                title = item.title,
                                summary = item.summary,
                                startAction = {
                                    Checkbox(
                                        state = ToggleableState(checked),
                                        onClick = null,
                                    )
                                },
                                insideMargin = PaddingValues(
                                    start = PrivacyRowPaddingStart,
                                    top = PrivacyRowPaddingVertical,
                                    end = PrivacyRowPaddingEnd,
                                    bottom = PrivacyRowPaddingVertical,
                                ),
                                cardListPosition = CardListPosition.None,
                                role = Role.Checkbox,
                                onClick = {
                                    if (index < checkedStates.size) {
                                        // Writing into the snapshot list recomposes the row's
                                        // checkbox and recomputes canConfirm.
                                        checkedStates[index] = !checkedStates[index]
                                    }
                                },
                            )
                            // Dividers go only between rows, none after the last one.
                            if (index != privacyItems.lastIndex) {
                                HorizontalDivider(
                                    modifier = Modifier.padding(
                                        start = PrivacyRowPaddingStart,
                                        end = PrivacyRowPaddingEnd,
                                    ),
                                )
                            }
                        }
                    }
                    // In small landscape both buttons share one row with equal weight, exit on the
                    // start side and confirm on the end side.
                    if (isSmallLandScreen) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(bottom = StatementBottomMargin)
                                .padding(horizontal = SmallLandButtonPaddingHorizontal),
                            horizontalArrangement = Arrangement.spacedBy(SmallLandButtonSpacing),
                            verticalAlignment = Alignment.Top,
                        ) {
                            StatementDialogButton(
                                text = exitText,
                                onClick = onExit,
                                primary = false,
                                modifier = Modifier.weight(1f),
                            )
                            StatementDialogButton(
                                text = confirmText,
                                onClick = {
                                    onConfirm(privacyItems.filterIndexed { index, _ -> checkedStates.getOrElse(index) { false } })
                                },
                                primary = true,
                                modifier = Modifier.weight(1f),
                                enabled = canConfirm,
                            )
                        }
                    } else {
                        // In the stacked layout confirm keeps a fixed centered width of 220dp on
                        // small screens or 280dp otherwise.
                        StatementDialogButton(
                            text = confirmText,
                            onClick = {
                                onConfirm(privacyItems.filterIndexed { index, _ -> checkedStates.getOrElse(index) { false } })
                            },
                            primary = true,
                            modifier = Modifier
                                .align(Alignment.CenterHorizontally)
                                .padding(vertical = IndividualButtonMarginVertical)
                                .then(
                                    Modifier.width(
                                        if (isSmallScreen) IndividualButtonWidthCompact else IndividualButtonWidth,
                                    ),
                                ),
                            enabled = canConfirm,
                        )

                        // Exit is shown as tappable primary-colored text rather than a button.
                        // clickable comes after the bottom padding, so the 24dp margin is not part
                        // of the touch area.
                        Text(
                            text = exitText,
                            modifier = Modifier
                                .align(Alignment.CenterHorizontally)
                                .padding(bottom = StatementBottomMargin)
                                .clickable(role = Role.Button, onClick = onExit),
                            color = COUITheme.colorScheme.primary,
                            textAlign = TextAlign.Center,
                            style = COUITheme.textStyles.buttonL,
                        )
                    }
                }

}

/**
 * Shared by both dialogs: primary selects the primary color set, otherwise the default set. The
 * label is centered and allows two lines before ellipsizing.
 */
@Composable
private fun StatementDialogButton(
    text: String,
    onClick: () -> Unit,
    primary: Boolean,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    val colors = if (primary) {
        ButtonDefaults.buttonColorsPrimary()
    } else {
        ButtonDefaults.buttonColors()
    }
    Button(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        colors = colors,
    ) {
        Text(
            text = text,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
            style = COUITheme.textStyles.buttonL,
        )
    }
}
