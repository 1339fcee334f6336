/*
 * A text field: the caller's text in the given style, at least minHeight tall, the label shown in
 * its place while the text is empty (and, unless it is only a placeholder, as a caption above the
 * text once there is some), optional leading and trailing icons, a clear button while there is text
 * to clear, an eye that shows or hides a password, and a counter when a maximum length is given.
 * Mode None draws no container (its parent draws one); Line draws an underline that turns the error
 * colour on error.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.theme.COUITheme

/**
 * Only Line changes the drawing, through the underline modifier below; None leaves the container
 * to the parent.
 */
enum class TextFieldMode { None, Line }

/**
 * The text colour swaps to disabledTextColor when disabled. While isError, errorColor replaces the
 * label, caption, counter, underline and cursor colours. iconColor tints only the built-in clear
 * and eye buttons, not the caller's icon slots.
 */
@Immutable
class TextFieldColors(
    val textColor: Color,
    val disabledTextColor: Color,
    val labelColor: Color,
    val cursorColor: Color,
    val errorColor: Color,
    val iconColor: Color,
    val lineColor: Color,
)

object TextFieldDefaults {
    /**
     * The label colour can be overridden on its own; the rest comes from the theme's colour
     * scheme.
     */
    @Composable
    fun textFieldColors(labelColor: Color = COUITheme.colorScheme.labelTertiary): TextFieldColors {
        val scheme = COUITheme.colorScheme
        // Keyed on the scheme and the label colour, so recompositions get the same instance until
        // either changes.
        return remember(scheme, labelColor) {
            TextFieldColors(
                textColor = scheme.labelPrimary,
                disabledTextColor = scheme.disabledNeutral,
                labelColor = labelColor,
                cursorColor = scheme.primary,
                errorColor = scheme.error,
                iconColor = scheme.labelSecondary,
                lineColor = scheme.divider,
            )
        }
    }
}

private val IconSize = 24.dp
/**
 * The gap after the leading icon and before each trailing piece: clear button, eye, trailing slot
 * and counter.
 */
private val IconSpacing = 8.dp

/**
 * The caller owns the text: value comes in and every edit goes back through onValueChange. The
 * only state kept here is whether the password is shown, held in rememberSaveable so it outlives
 * recreation.
 */
@Composable
fun TextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    mode: TextFieldMode = TextFieldMode.None,
    containerSize: DpSize = DpSize(0.dp, 0.dp),
    minHeight: Dp = 0.dp,
    colors: TextFieldColors = TextFieldDefaults.textFieldColors(),
    label: String = "",
    useLabelAsPlaceholder: Boolean = true,
    enabled: Boolean = true,
    readOnly: Boolean = false,
    isError: Boolean = false,
    maxLength: Int? = null,
    showClearButton: Boolean = false,
    showPasswordToggle: Boolean = false,
    showLeadingIcon: Boolean = true,
    textStyle: TextStyle = COUITheme.textStyles.bodyL,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    leadingIcon: (@Composable () -> Unit)? = null,
    trailingIcon: (@Composable () -> Unit)? = null,
    singleLine: Boolean = true,
    maxLines: Int = if (singleLine) 1 else Int.MAX_VALUE,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    interactionSource: MutableInteractionSource? = null,
) {
    // The password toggle starts hidden and overrides the caller's transformation while shown.
    var passwordShown by rememberSaveable { mutableStateOf(false) }
    // With the toggle on, masking follows passwordShown (masked at first, plain after a tap) and
    // the caller's visualTransformation is ignored. With the toggle off, the caller's
    // transformation is used as given.
    val transformation = when {
        showPasswordToggle && !passwordShown -> PasswordVisualTransformation()
        showPasswordToggle -> VisualTransformation.None
        else -> visualTransformation
    }
    // Applied through textStyle.copy, so it replaces any colour the caller's style carries.
    val textColor = if (enabled) colors.textColor else colors.disabledTextColor
    val lineModifier = if (mode == TextFieldMode.Line) {
        val lineColor = if (isError) colors.errorColor else colors.lineColor
        Modifier.drawBehind {
            // Moves the line up by half its stroke so the stroke ends on the bottom edge. At
            // density 2 the stroke is 2 px wide and centred 1 px above the bottom, covering the
            // last 2 px.
            val y = size.height - 1.dp.toPx() / 2f
            drawLine(lineColor, Offset(0f, y), Offset(size.width, y), 1.dp.toPx())
        }
    } else {
        Modifier
    }
    // The caller's modifier gets the containerSize minimum, then minHeight, then the underline, in
    // that order. Edits longer than maxLength are cut, not refused: with maxLength 5, pasting
    // "abcdefg" into an empty field sends "abcde".
    BasicTextField(
        value = value,
        onValueChange = { if (maxLength == null || it.length <= maxLength) onValueChange(it) else onValueChange(it.take(maxLength)) },
        modifier = modifier.defaultMinSize(containerSize.width, containerSize.height).heightIn(min = minHeight).then(lineModifier),
        enabled = enabled,
        readOnly = readOnly,
        textStyle = textStyle.copy(color = textColor),
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        singleLine = singleLine,
        maxLines = maxLines,
        visualTransformation = transformation,
        interactionSource = interactionSource,
        cursorBrush = SolidColor(if (isError) colors.errorColor else colors.cursorColor),
        decorationBox = { innerTextField ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A leading icon needs both the flag and a slot; if either is missing there is no
                // icon and no gap.
                if (showLeadingIcon && leadingIcon != null) {
                    Box(Modifier.padding(end = IconSpacing)) { leadingIcon() }
                }
                // The text column takes all the width the icons and counter leave; they keep their
                // own width.
                Column(Modifier.weight(1f)) {
                    // The caption above the text appears only when the label is not a placeholder,
                    // there is text, and the label is not empty. It uses the counter's smaller
                    // font size.
                    if (!useLabelAsPlaceholder && value.isNotEmpty() && label.isNotEmpty()) {
                        Text(text = label, color = if (isError) colors.errorColor else colors.labelColor, style = textStyle.copy(fontSize = InputViewDefaults.CountFontSize))
                    }
                    Box(contentAlignment = Alignment.CenterStart) {
                        // The label is drawn first in the same Box, so the text and its cursor sit
                        // on top of it; it shows only while value is empty.
                        if (value.isEmpty() && label.isNotEmpty()) {
                            Text(text = label, color = if (isError) colors.errorColor else colors.labelColor, style = textStyle, maxLines = maxLines)
                        }
                        innerTextField()
                    }
                }
                // Hidden when the field can't be edited. Clearing calls onValueChange with an
                // empty string directly, outside the maxLength wrapper.
                if (showClearButton && value.isNotEmpty() && enabled && !readOnly) {
                    FieldIcon(ClearIcon, "Clear", colors.iconColor) { onValueChange("") }
                }
                if (showPasswordToggle) {
                    // Shows the open eye while the password is visible. A tap flips passwordShown,
                    // which changes the transformation chosen above on the next recomposition.
                    FieldIcon(if (passwordShown) EyeOpenIcon else EyeClosedIcon, "Show password", colors.iconColor) { passwordShown = !passwordShown }
                }
                if (trailingIcon != null) {
                    Box(Modifier.padding(start = IconSpacing)) { trailingIcon() }
                }
                // Counts the caller's value as given, so three characters with maxLength 10 read
                // "3/10".
                if (maxLength != null) {
                    Text(
                        text = "${value.length}/$maxLength",
                        modifier = Modifier.padding(start = IconSpacing),
                        color = if (isError) colors.errorColor else colors.labelColor,
                        style = textStyle.copy(fontSize = InputViewDefaults.CountFontSize),
                    )
                }
            }
        },
    )
}

@Composable
private fun FieldIcon(icon: ImageVector, description: String, tint: Color, onClick: () -> Unit) {
    // Padding comes before size and clickable, so the 8 dp gap stays outside the 24 dp touch
    // target.
    Icon(
        imageVector = icon,
        contentDescription = description,
        modifier = Modifier
            .padding(start = IconSpacing)
            .size(IconSize)
            .clickable(role = Role.Button, onClick = onClick),
        tint = tint,
    )
}

/**
 * Builds a 24 dp icon whose path coordinates span a 24 by 24 viewport, filled solid black.
 */
private fun fieldIcon(name: String, pathData: String): ImageVector =
    ImageVector.Builder(name = name, defaultWidth = 24.dp, defaultHeight = 24.dp, viewportWidth = 24f, viewportHeight = 24f)
        .addPath(pathData = addPathNodes(pathData), fill = SolidColor(Color.Black))
        .build()

/** A filled circle with a cross cut out. */
private val ClearIcon: ImageVector by lazy {
    // The lazy delegate builds each icon on first read, and every field shares it after that.
    fieldIcon("Clear", "M12,2A10,10 0,1 1,12 22A10,10 0,1 1,12 2ZM8.5,7.1L7.1,8.5L10.6,12L7.1,15.5L8.5,16.9L12,13.4L15.5,16.9L16.9,15.5L13.4,12L16.9,8.5L15.5,7.1L12,10.6Z")
}

/** An eye: an almond with a pupil. */
private val EyeOpenIcon: ImageVector by lazy {
    fieldIcon("EyeOpen", "M12,5C6.5,5 2.7,9.2 1.5,12C2.7,14.8 6.5,19 12,19C17.5,19 21.3,14.8 22.5,12C21.3,9.2 17.5,5 12,5ZM12,9A3,3 0,1 1,12 15A3,3 0,1 1,12 9Z")
}

/** The eye struck through. */
private val EyeClosedIcon: ImageVector by lazy {
    fieldIcon("EyeClosed", "M12,5C6.5,5 2.7,9.2 1.5,12C2.7,14.8 6.5,19 12,19C17.5,19 21.3,14.8 22.5,12C21.3,9.2 17.5,5 12,5ZM3.3,4.7L4.7,3.3L20.7,19.3L19.3,20.7Z")
}
