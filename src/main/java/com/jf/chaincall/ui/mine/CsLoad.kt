/*
 * Either a ready CsSession to load, or a message saying why none exists.
 */
package com.jf.chaincall.ui.mine

internal sealed interface CsLoad {
    data class Ready(val session: CsSession) : CsLoad
    data class Missing(val message: String) : CsLoad
}
