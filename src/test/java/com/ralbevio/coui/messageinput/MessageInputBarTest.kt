/*
 * Tests that MessageInputBar hands its typed text to onSubmit when the keyboard's action runs, and
 * to the primary action when "Send" is tapped. The TextFieldState is remembered inside the
 * composition, and both callbacks read it when they run, so each sees the text at that moment. The
 * test types by invoking SetText on the field node, fires the IME action, then taps the button,
 * and checks that both paths recorded the same text in that order.
 */
package com.ralbevio.coui.messageinput

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.text.input.rememberTextFieldState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.text.AnnotatedString
import com.ralbevio.coui.allNodes
import com.ralbevio.coui.backdrop.couiBackdropSourceOnly
import com.ralbevio.coui.backdrop.rememberCouiBackdrop
import com.ralbevio.coui.compose
import com.ralbevio.coui.idle
import com.ralbevio.coui.squareIcon
import com.ralbevio.coui.tap
import com.ralbevio.coui.theme.CouiTheme
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MessageInputBarTest {
    @Test
    fun typedTextReachesTheSendCallbackFromTheKeyboardAndTheSendAction() {
        // Both paths write here; the "button:" prefix tells the primary action's entries apart
        // from onSubmit's.
        val sent = mutableListOf<String>()
        val activity = compose {
            CouiTheme(false) {
                val backdrop = rememberCouiBackdrop()
                val state = rememberTextFieldState()
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
                    Box(Modifier.matchParentSize().couiBackdropSourceOnly(backdrop))
                    MessageInputBar(
                        state = state,
                        onSubmit = { sent += state.text.toString() },
                        backdrop = backdrop,
                        placeholder = "Message",
                        primaryAction = CouiMessageInputAction(rememberVectorPainter(squareIcon), "Send", {
                            sent += "button:" + state.text
                        }),
                    )
                }
            }
        }
        // The text field is the first node that supports SetText.
        val field = allNodes().map { it.second }.first { SemanticsActions.SetText in it.config }
        // Puts "Hello" in the field directly, with no key events.
        field.config[SemanticsActions.SetText].action!!(AnnotatedString("Hello"))
        idle()
        // The keyboard's Send action submits what was typed.
        allNodes().map { it.second }.first { SemanticsActions.OnImeAction in it.config }
            .config[SemanticsActions.OnImeAction].action!!()
        idle()
        activity.tap("Send")
        // "button:Hello" after "Hello" shows the keyboard submit ran first and the field still
        // held "Hello" when Send was tapped.
        assertEquals(listOf("Hello", "button:Hello"), sent)
        idle(1000)
    }
}
