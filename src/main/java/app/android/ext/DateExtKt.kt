package app.android.ext

import j.c.a.f_2
import j.c.a.g_2

/**
 * Compares against a fresh f_2.B0() on every call.
 */
fun f_2.isToday(): Boolean = this.K(f_2.B0())

/**
 * Converts via R() so it shares the f_2 check.
 */
fun g_2.isToday(): Boolean = this.R().K(f_2.B0())
