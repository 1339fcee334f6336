/*
 * Lays out a full-width, 64dp-high top app bar whose content can switch between a title and a
 * search field. When a theme tint is given, the toolbar style is rewritten with it and provided
 * through LocalCouiToolbarStyle to everything inside. One remembered FocusRequester is passed down
 * with focusPending and onFocused, so the content decides when to request focus and reports back.
 * Query, search, action and visibility values pass straight through to TopBarSearchContent.
 */
package com.ralbevio.coui.topappbar

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.ralbevio.coui.input.CouiSearchRelocationBoundary
import androidx.compose.animation.ExperimentalSharedTransitionApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.lookaheadScopeCoordinates
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.ralbevio.coui.search.CouiSearchBarDefaults
import com.ralbevio.coui.search.CouiSearchIcon
import com.ralbevio.coui.theme.CouiIcon
import androidx.compose.animation.animateBounds
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.LayerOutsets
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.sp
import com.ralbevio.coui.theme.CouiText
import com.ralbevio.coui.theme.LocalCouiContentColor
import com.ralbevio.coui.theme.LocalCouiTextStyle
import kotlin.math.roundToInt

@Composable
fun TopAppBarSearch(
    modifier: Modifier = Modifier,
    state: CouiTopAppBarSearchState,
    style: CouiToolbarStyle = CouiTopAppBarButtonDefaults.style(false, true),
    query: String,
    onQueryChange: (String) -> Unit,
    onSearch: () -> Unit,
    placeholder: String,
    focusPending: Boolean,
    onFocused: () -> Unit,
    enabled: Boolean = true,
    visible: Boolean = true,
    endPadding: Dp = 6.dp,
    trailingIcon: @Composable () -> Unit = {},
    action: (@Composable () -> Unit)? = null,
    onActionClick: (() -> Unit)? = null,
    themeTint: Color = Color.Unspecified,
    title: @Composable () -> Unit
) {
    // Applies the theme tint to the toolbar material only when one is given
    val localStyle = remember(style, themeTint) {
        if (themeTint != Color.Unspecified) {
            // The new material lambda still calls the original style.material(capsule), so
            // circle and capsule handling is kept and only themeTint is replaced.
            style.copy(
                material = { capsule ->
                    style.material(capsule).copy(
                        themeTint = themeTint
                    )
                }
            )
        } else {
            style
        }
    }

    CompositionLocalProvider(
        LocalCouiToolbarStyle provides localStyle
    ) {
        // Remembered so the same requester survives recomposition; a fresh one each pass would no
        // longer be attached to the field it should focus.
        val focusRequester = remember { FocusRequester() }
        // The relocation boundary modifier comes after the width and height modifiers in the
        // chain.
        BoxWithConstraints(
            modifier = modifier
                .fillMaxWidth()
                .height(64.dp)
                .then(CouiSearchRelocationBoundary),
            contentAlignment = Alignment.CenterStart
        ) {
            TopBarSearchContent(
                visible = visible,
                state = state,
                endPadding = endPadding,
                title = title,
                action = action,
                enabled = enabled,
                onActionClick = onActionClick,
                query = query,
                onQueryChange = onQueryChange,
                onSearch = onSearch,
                placeholder = placeholder,
                focusRequester = focusRequester,
                focusPending = focusPending,
                onFocused = onFocused,
                trailingIcon = trailingIcon,
            )
        }
    }
}

/*
 * Draws a top app bar search button by handing a style, retinted with the theme color when one is
 * given, to TopAppBarSearchButtonContent through LocalCouiToolbarStyle, along with its state,
 * click handler, description and enabled flag.
 */
@Suppress("ModifierParameter")
@Composable
fun TopAppBarSearchButton(
    modifier: Modifier = Modifier,
    state: CouiTopAppBarSearchState,
    style: CouiToolbarStyle = CouiTopAppBarButtonDefaults.style(search = true),
    onClick: () -> Unit,
    contentDescription: String,
    enabled: Boolean = true,
    themeTint: Color = Color.Unspecified,
) {
    // Only a specified theme tint replaces the tint of the style's floating material.
    val toolbarStyle = remember(style, themeTint) {
        // The packed color values are compared, and remember rebuilds the copied style only when
        // style or themeTint changes.
        when (themeTint.value) {
            Color.Unspecified.value -> style
            else -> style.copy(material = { style.material(it).copy(themeTint = themeTint) })
        }
    }
    // The style is passed through a composition local rather than as an argument.
    CompositionLocalProvider(
        LocalCouiToolbarStyle provides toolbarStyle,
    ) { TopAppBarSearchButtonContent(modifier, state, onClick, contentDescription, enabled) }
}


/*
 * Supplies the top app bar's search button and feeds the shared search state the point the
 * expansion animation starts from. While the motion is not expanded, each placement turns the
 * button's centre into lookahead-scope coordinates and stores it as the state's source centre. The
 * floating surface may replace that point with the centre it reports on click. Both branches end
 * in the same handler, so the motion state and the caller's close callback always change together.
 */
// Content of the search button: records the button's centre as the expansion
// source and draws either a plain clickable target while the search motion is
// present or the floating search surface.
@OptIn(ExperimentalSharedTransitionApi::class, ExperimentalComposeUiApi::class)
@Composable
private fun TopAppBarSearchButtonContent(
    modifier: Modifier,
    state: CouiTopAppBarSearchState,
    onClose: () -> Unit,
    contentDescription: String,
    enabled: Boolean,
) {
    // The overlay scope may be null here, but the placement callback passes it through
    // checkNotNull, so this button must sit inside that overlay provider or placement throws.
    val scope = LocalCouiToolbarOverlay.current
    TopAppBarSearchAction(
        modifier = modifier.onPlaced { coordinates ->
            if (!state.motion.expanded && coordinates.size.width > 0) {
                val sharedScope = checkNotNull(scope)
                // Example: a 48 by 48 button gives the local point (24, 24), which is then mapped
                // into the lookahead scope's space.
                val lookaheadCoordinates = sharedScope.lookaheadScopeCoordinates(coordinates)
                state.sourceCenter = lookaheadCoordinates.localPositionOf(
                    coordinates,
                    Offset(coordinates.size.width * 0.5f, coordinates.size.height * 0.5f),
                )
            }
        },
        state = state,
    ) {
        Box(
            modifier = Modifier.size(48.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The motion is collapsed before the caller is told the search closed.
            val onClick = {
                state.motion.finishCollapse()
                onClose()
            }
            // While the motion is present, an invisible 40dp target stands in for the surface,
            // with no ripple, and its clicks turn off once the motion is expanded.
            if (state.motion.present) {
                Box(
                    modifier = Modifier
                        .size(40.dp)
                        .semantics {
                            this.contentDescription = contentDescription
                        }
                        .clickable(
                            interactionSource = null,
                            indication = null,
                            enabled = enabled && !state.motion.expanded,
                            role = Role.Button,
                            onClick = onClick,
                        ),
                )
            } else {
                // checkNotNull means state.renderer must be set whenever the motion is absent, or
                // composition throws.
                SearchSurface(
                    Modifier.size(40.dp),
                    checkNotNull(state.renderer),
                    false,
                    enabled,
                    enabled,
                    enabled,
                    { center ->
                        state.sourceCenter = center
                        // The centre reported by the surface replaces the one stored at placement
                        // before the shared handler runs.
                        onClick()
                    },
                ) {
                    CouiIcon(
                        imageVector = CouiSearchIcon.imageVector,
                        contentDescription = contentDescription,
                        modifier = Modifier.size(CouiSearchBarDefaults.iconSize),
                    )
                }
            }
        }
    }
}


/*
 * Places a toolbar action inside the search top app bar's shared overlay scope. Actions kept while
 * searching animate their bounds through that scope. Other actions go through a custom measure
 * policy: it records where the action sat while collapsed and keeps drawing it there once
 * expanded, while the state's motion alpha and scale fade it out.
 */
// Lays out a toolbar action either with the toolbar-overlay bounds animation (when it stays
// visible while searching) or with a layout that keeps it at its resting position and fades it out.
@Composable
fun TopAppBarSearchAction(
    modifier: Modifier = Modifier,
    state: CouiTopAppBarSearchState,
    visibleWhileSearching: Boolean = false,
    content: @Composable () -> Unit,
) {
    if (visibleWhileSearching) {
        // checkNotNull throws IllegalStateException when no overlay scope is provided; the scope
        // is both the receiver for animateBounds and its lookahead scope.
        val animatedModifier = checkNotNull(LocalCouiToolbarOverlay.current).let { scope ->
            with(scope) {
                modifier.animateBounds(
                    lookaheadScope = scope,
                    boundsTransform = state.motion.actionBoundsTransform,
                )
            }
        }
        Box(
            modifier = animatedModifier,
            contentAlignment = Alignment.TopStart,
        ) {
            content()
        }
        // Returns early so actions that stay visible never use the compensated layout below.
        return
    }

    val density = LocalDensity.current.density
    // Outsets equal 120 pixels at any density, e.g. at density 3 they are 40.dp, which is 120 px.
    val outsets = remember(density) { LayerOutsets((120f / density).dp) }
    val sharedTransitionScope = checkNotNull(LocalCouiToolbarOverlay.current)
    // Null until the first collapsed placement; while it is null, an expanded action is drawn
    // without translation.
    val compensatedExpandedOffset = remember {
        mutableStateOf<Offset?>(null)
    }
    val resolvedModifier = if (state.motion.expanded) {
        // Clears semantics while expanded, so the fading action is not exposed to accessibility
        // services.
        modifier.clearAndSetSemantics { }
    } else {
        modifier
    }
    val compensatedMeasurePolicy = remember(state, sharedTransitionScope, outsets) {
        MeasurePolicy { measurables, constraints ->
            val placeable = measurables.single().measure(
                constraints.copy(minWidth = 0, minHeight = 0),
            )
            // Zero width while expanded, so the action frees its row space but is still drawn.
            val layoutWidth = if (state.motion.expanded) 0 else placeable.width
            layout(layoutWidth, placeable.height) {
                var visibleOffset = Offset.Zero
                // Positions are tracked only in the real pass, and only when coordinates are
                // available.
                if (!isLookingAhead) {
                    coordinates?.let { nodeCoordinates ->
                        val lookaheadCoordinates =
                            with(sharedTransitionScope) { lookaheadScopeCoordinates }
                        if (!state.motion.expanded) {
                            compensatedExpandedOffset.value =
                                lookaheadCoordinates.localPositionOf(nodeCoordinates, Offset.Zero)
                        } else {
                            // Maps the saved point back into the current coordinates, e.g. if the
                            // node has shifted 48 px left, x becomes +48 and drawing stays put.
                            compensatedExpandedOffset.value?.let { expandedOffset ->
                                visibleOffset = nodeCoordinates.localPositionOf(
                                    lookaheadCoordinates,
                                    expandedOffset,
                                )
                            }
                        }
                    }
                }
                // Nothing is placed at zero alpha.
                if (state.motion.toolbarAlpha > 0f) {
                    placeable.placeWithLayer(0, 0, 0f) {
                        translationX = visibleOffset.x
                        translationY = visibleOffset.y
                        alpha = state.motion.toolbarAlpha
                        scaleX = state.motion.toolbarScale
                        scaleY = state.motion.toolbarScale
                        this.outsets = outsets
                    }
                }
            }
        }
    }
    Layout(
        content = {
            Box(
                contentAlignment = Alignment.TopStart,
                propagateMinConstraints = true,
                content = { content() },
            )
        },
        modifier = resolvedModifier,
        measurePolicy = compensatedMeasurePolicy,
    )
}


/*
 * Draws the search field of a top app bar, whose look follows an external progress value and whose
 * layout direction is passed in as a flag. SearchInput takes focus when a caller marks focus as
 * pending, then reports back through onFocused. It always measures the field at fullWidth,
 * whatever width the parent offers, and pins it to one edge. The placeholder text and trailing
 * icon fade in with progress, while the search icon stays fully visible.
 */
@Composable
internal fun SearchInput(
    query: String,
    onQueryChange: (String) -> Unit,
    onSearch: () -> Unit,
    placeholder: String,
    requester: FocusRequester,
    enabled: Boolean,
    active: Boolean,
    progress: Float,
    fullWidth: Float,
    rtl: Boolean,
    focusPending: Boolean,
    onFocused: () -> Unit,
    trailingIcon: @Composable () -> Unit,
) {
    val keyboard = LocalSoftwareKeyboardController.current
    // Requests focus and shows the keyboard once the field is enabled and active.
    LaunchedEffect(focusPending, enabled, active) {
        // The effect restarts whenever any key changes, so focus is tried again once the field
        // turns both enabled and active while a request is still pending.
        if (focusPending && enabled && active) {
            // The keyboard is shown only when focus was actually granted.
            if (requester.requestFocus()) {
                keyboard?.show()
            }
            // onFocused runs even when the request fails, so the pending flag is cleared either
            // way and focus is not retried until a key changes again.
            onFocused()
        }
    }
    // Measures the field at the full width and anchors it to the start or end edge.
    val measurePolicy = remember(fullWidth, rtl) {
        // Height follows maxHeight, but width ignores the incoming constraints: fullWidth 312.4
        // gives a fixed 312 px child even inside a narrower box. measurables.single() relies on
        // the content below holding exactly one child.
        MeasurePolicy { measurables, constraints ->
            val placeable = measurables.single()
                .measure(Constraints.fixed(fullWidth.roundToInt(), constraints.maxHeight))
            layout(constraints.maxWidth, constraints.maxHeight) {
                // place() does not mirror for RTL, which is why the edge is chosen here. With
                // maxWidth 200 and width 312, RTL gives x = -112: the end edges line up and the
                // start side overhangs to the left.
                placeable.place(if (rtl) constraints.maxWidth - placeable.width else 0, 0)
            }
        }
    }
    Layout(
        content = {
            BasicTextField(
                value = query,
                onValueChange = onQueryChange,
                modifier = Modifier
                    .fillMaxSize()
                    .focusRequester(requester)
                    .semantics { contentDescription = placeholder }
                    .then(if (!active) Modifier.clearAndSetSemantics { } else Modifier),
                enabled = enabled && active,
                textStyle = LocalCouiTextStyle.current.copy(
                    color = LocalCouiContentColor.current,
                    fontSize = 15.sp,
                ),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { onSearch() }),
                singleLine = true,
                cursorBrush = SolidColor(LocalCouiToolbarStyle.current.cursorColor),
                decorationBox = { input ->
                    Row(
                        modifier = Modifier.fillMaxSize(),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // A fixed 36dp slot keeps the search icon in one place. The icon has no
                        // content description because the field already carries one.
                        Box(
                            modifier = Modifier.padding(start = 2.dp).size(36.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            CouiIcon(
                                modifier = Modifier.size(CouiSearchBarDefaults.iconSize),
                                imageVector = CouiSearchIcon.imageVector,
                                contentDescription = null,
                            )
                        }
                        // Progress is clamped so that values outside 0..1 from an animation still
                        // give a valid alpha.
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .graphicsLayer { alpha = progress.coerceIn(0f, 1f) },
                            contentAlignment = Alignment.CenterStart,
                        ) {
                            // The placeholder is drawn behind the input in the same box and only
                            // while the query is empty. It uses 60% of the current content alpha.
                            if (query.isEmpty()) {
                                CouiText(
                                    text = placeholder,
                                    color = LocalCouiContentColor.current.copy(
                                        alpha = LocalCouiContentColor.current.alpha * 0.6f,
                                    ),
                                    fontSize = 15.sp,
                                    overflow = TextOverflow.Ellipsis,
                                    softWrap = false,
                                    maxLines = 1,
                                )
                            }
                            // The decoration box must call input() once to render the editable
                            // text itself.
                            input()
                        }
                        Box(
                            modifier = Modifier.graphicsLayer { alpha = progress.coerceIn(0f, 1f) },
                        ) {
                            // The trailing icon shares the same fade as the placeholder.
                            trailingIcon()
                        }
                    }
                },
            )
        },
        measurePolicy = measurePolicy,
    )
}
