package com.veltevik.canteen.ui.components

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.positionChanged
import androidx.compose.ui.unit.IntSize
import kotlinx.coroutines.Job

/**
 * Pinch-zoom pointer pipeline:
 *  - Cancel any in-progress double-tap animation once the gesture makes a
 *    real change (more than one pointer, a zoom, or a pan past touchSlop).
 *  - React to a pinch if we're already zoomed (let the user scale out smoothly)
 *    OR the gesture has ≥2 pointers OR the zoom factor is non-trivial. Once
 *    handled, the rest of the gesture keeps being handled.
 *  - Scale and pan are applied together around the pointer centroid.
 */

internal class PinchZoomHandler(
    private val maxScale: Float,
    private val animJob: MutableState<Job?>,
    private val scale: MutableFloatState,
    private val offset: MutableState<Offset>,
    private val onZoomedChange: (Boolean) -> Unit,
    private val containerSize: MutableState<IntSize>,
    private val imageSize: MutableState<Size>,
    private val lastLoggedScale: MutableFloatState
) : PointerInputEventHandler {
    /**
     * Each gesture runs from first down until no pointer is pressed; zoom state lives in the
     * delegates, not here.
     */
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            // Also accept a first down that has already been consumed.
            awaitFirstDown(requireUnconsumed = false)
            // Track cumulative pan so several small drag steps, each below
            // touchSlop, still count once they add up.
            var accumulatedPan = 0f
            // Once true, later events keep being handled even with one pointer at 1×, so lifting
            // one finger mid-pinch still pans.
            var thisGestureHandledZoom = false
            do {
                val event = awaitPointerEvent()
                val down = event.changes.count { it.pressed }
                val zoomDelta = event.calculateZoom()
                val pan = event.calculatePan()
                accumulatedPan += pan.getDistance()
                val hasMeaningfulDelta =
                    down > 1 || zoomDelta != 1f || accumulatedPan > viewConfiguration.touchSlop

                // If the user is interacting at all with a real change, kill
                // any in-flight double-tap snap so we don't fight the coroutine.
                if (hasMeaningfulDelta) {
                    // Only an active job is cancelled; clearing the reference lets later events
                    // skip this check.
                    animJob.value?.takeIf { it.isActive }?.let {
                        it.cancel()
                        animJob.value = null
                    }
                }
                // down > 0 skips the final release event. The 1.001f margin keeps float drift just
                // above 1× from counting as zoomed.
                if (down > 0 && (
                        thisGestureHandledZoom || scale.floatValue > 1.001f || down > 1 ||
                            zoomDelta != 1f
                        )
                ) {
                    val prev = scale.floatValue
                    // Clamping changes the real zoom step: prev 3, zoomDelta 1.5, maxScale 4 gives
                    // newScale 4, so actualZoom is 4/3, not 1.5.
                    var newScale = (prev * zoomDelta).coerceIn(1f, maxScale)
                    // Convert the scale change into a pan around the user's
                    // current centroid so the point under their fingers stays
                    // put.
                    val actualZoom = if (prev <= 0f) 1f else newScale / prev
                    val centroid = event.calculateCentroid(useCurrent = true)
                    if (sane(centroid.x) && sane(centroid.y)) {
                        // Offsets are measured from the centre, not the top-left: size 1000×800
                        // and centroid (700, 400) give centerLocal (200, 0).
                        val centerLocal = centroid - Offset(size.width / 2f, size.height / 2f)
                        // Keeps the content point under the centroid fixed: centerLocal (200, 0),
                        // actualZoom 2, offset zero and no pan give (-200, 0).
                        val newOffset =
                            centerLocal * (1f - actualZoom) + offset.value * actualZoom + pan
                        applyZoom(
                            maxScale, onZoomedChange, scale, offset,
                            containerSize, imageSize, lastLoggedScale,
                            newScale, newOffset
                        )
                        // Only moved changes are consumed, so other pointer handlers see the pinch
                        // as used.
                        event.changes.forEach { if (it.positionChanged()) it.consume() }
                    }
                    // Set even when the centroid check fails and nothing was applied.
                    thisGestureHandledZoom = true
                }
            } while (event.changes.any { it.pressed })
        }
    }
}
