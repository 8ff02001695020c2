/*
 * Animates the pager one page back, staying put on the first page.
 */
package com.veltevik.canteen.ui.screens

import androidx.compose.foundation.pager.PagerState

internal suspend fun scrollToPreviousPage(selIndex: Int, pagerState: PagerState) {
    val prevIndex = selIndex - 1
    // selIndex 0 gives -1, so nothing scrolls.
    if (prevIndex >= 0) {
        pagerState.animateScrollToPage(prevIndex)
    }
}
