/* Marks API of this library that may still change; callers opt in to use it. */
package io.github.dortalor.coui.kmp.basic

@RequiresOptIn(level = RequiresOptIn.Level.WARNING)
@Retention(AnnotationRetention.BINARY)
annotation class ExperimentalCOUIKmpApi
