/*
 * Profile update request carrying only a required, non-null nickname.
 */
package com.jf.chaincall.data.net

data class ProfileUpdateReq(val nickname: String)
