/*
 * Immutable bundle of a user's name, id, phone numbers, picture and last login time, with
 * data-class equality and copy.
 */
package gal.tic.gapp.elementos

import org.threeten.bp.LocalDateTime

data class UserInfo(
    val userNameValue: String,
    val userRealNameValue: String,
    val userIdValue: Int,
    val phoneValue: String,
    val phone2Value: String,
    val mobilePhoneValue: String,
    val pictureValue: String,
    val lastLoginValue: LocalDateTime
)
