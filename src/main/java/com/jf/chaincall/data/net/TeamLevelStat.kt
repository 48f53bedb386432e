/*
 * Holds a level number with its member count; both default to zero.
 */
package com.jf.chaincall.data.net

data class TeamLevelStat(val level: Int = 0, val memberCnt: Long = 0)
