package gal.tic.gapp.elementos

import org.threeten.bp.LocalDateTime

/**
 * As a data class, equality and hashCode cover all eight constructor fields.
 */
data class UserInfo(
    val userName: String,
    val userRealName: String,
    val userId: Int,
    val phone: String,
    val phone2: String,
    val mobilePhone: String,
    val picture: String,
    val lastLogin: LocalDateTime
)
