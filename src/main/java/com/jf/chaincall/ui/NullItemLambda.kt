/*
 * A content-type function that returns null for every item given.
 */
package com.jf.chaincall.ui

object NullItemLambda : Function1<Any?, Any?> {
    override fun invoke(item: Any?) = null
}
