/*
 * Holds the old and new password for a change; both are required.
 */
package com.jf.chaincall.data.net

data class ChangePasswordReq(
    val oldPassword: String,
    val newPassword: String
)
