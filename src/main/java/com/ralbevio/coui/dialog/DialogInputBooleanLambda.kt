package com.ralbevio.coui.dialog

/** Suspending pass-through that returns the given flag unchanged. */
internal val dialogInputBooleanLambda: suspend (Boolean) -> Boolean = { flag -> flag }
