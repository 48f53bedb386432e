package com.jf.chaincall.ui.main

import androidx.compose.ui.graphics.vector.ImageVector

/** 底部导航的一项。 */
internal data class TabItem(val route: String, val label: String, val icon: ImageVector)
