/*
 * Login request body; deviceCode is optional and defaults to null.
 */
package com.jf.chaincall.data.net

data class LoginReq(val mobile: String, val password: String, val deviceCode: String? = null)
