package gal.tic.gapp.elementos

import j.c.a.g_2

/**
 * As a data class, equality and hashCode cover all eight constructor fields.
 */
@d.a.a.i.c_2
data class UserInfo(
    val userName: String,
    val userRealName: String,
    val userId: Int,
    val phone: String,
    val phone2: String,
    val mobilePhone: String,
    val picture: String,
    val lastLogin: g_2
)
