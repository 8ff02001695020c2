/*
 * Animates the pager one page forward, staying put on the last date.
 */
package com.veltevik.canteen.ui.screens

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.State

internal suspend fun scrollToNextPage(selIndex: Int, pagerState: PagerState, datesState: State<List<String>>) {
    val nextIndex = selIndex + 1
    // With 3 dates, selIndex 2 gives 3, which fails the check, so nothing scrolls.
    if (nextIndex < datesState.value.size) {
        pagerState.animateScrollToPage(nextIndex)
    }
}
