/*
 * Wraps an optional WorkbenchTask that defaults to null, so readers must handle a missing task.
 */
package com.jf.chaincall.data.net

data class CurrentTaskResp(
    val task: WorkbenchTask? = null
)
