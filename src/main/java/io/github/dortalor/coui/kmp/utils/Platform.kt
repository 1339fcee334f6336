/*
 * The platform the library runs on, for the few places whose layout differs per platform.
 */
package io.github.dortalor.coui.kmp.utils

enum class Platform { Android, IOS }

fun platform(): Platform = Platform.Android
