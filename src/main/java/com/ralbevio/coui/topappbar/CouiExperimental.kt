package com.ralbevio.coui.topappbar

/** Marks a top app bar part whose shape and parameters may still change. */
@Retention(AnnotationRetention.BINARY)
internal annotation class CouiExperimental
