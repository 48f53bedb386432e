/*
 * Describes one settled income entry; every field has a default, so partial data still builds.
 */
package com.jf.chaincall.data.net

data class IncomeDetail(
    val id: Long? = null,
    val scene: String? = null,
    val sceneLabel: String? = null,
    val bizTypeName: String? = null,
    val amount: Double = 0.0,
    val settledTime: String? = null,
)
