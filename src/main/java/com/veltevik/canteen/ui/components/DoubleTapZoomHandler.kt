/*
 * Turns a double tap into an animated jump between 1× and a zoomed view centred on the tapped
 * point. It shares the same scale, offset and job state as PinchZoomHandler, which cancels animJob
 * once a pinch starts, so the two gestures never drive the state at once.
 */
package com.veltevik.canteen.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.IntSize
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Double-tap pointer pipeline: toggles between 1× and [doubleTapScale].
 * The snap animates over 200ms via `Animatable`; any running snap is
 * cancelled before a new one starts. A single tap calls [onTap].
 */

internal class DoubleTapZoomHandler(
    private val doubleTapScale: Float,
    private val scope: CoroutineScope,
    private val animJob: MutableState<Job?>,
    private val scale: MutableFloatState,
    private val offset: MutableState<Offset>,
    private val maxScale: Float,
    private val onZoomedChange: (Boolean) -> Unit,
    private val containerSize: MutableState<IntSize>,
    private val imageSize: MutableState<Size>,
    private val lastLoggedScale: MutableFloatState,
    private val onTap: () -> Unit
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Any scale above 1.02 counts as zoomed, so a double tap there zooms out; slightly larger
        // scales still zoom in.
        detectTapGestures(
            onDoubleTap = { tapOffset ->
                animJob.value?.cancel()
                val startScale = scale.floatValue
                val targetScale = if (startScale > 1.02f) 1f else doubleTapScale
                val centerLocal = tapOffset - Offset(size.width / 2f, size.height / 2f)
                val stepZoom = targetScale / startScale
                val targetOffset = if (targetScale == 1f) {
                    // Returning to 1× always recentres the image instead of keeping the old pan.
                    Offset.Zero
                } else {
                    // Keeps the tapped point fixed on screen: from scale 1 to 2.5 with zero
                    // offset, a tap 100px right of centre gives x = 100 × (1 − 2.5) = −150.
                    centerLocal * (1f - stepZoom) + offset.value * stepZoom
                }
                val startOffset = offset.value
                animJob.value = scope.launch {
                    // Animates a 0..1 fraction rather than the scale itself, so scale and offset
                    // move together along straight lines.
                    val anim = Animatable(0f)
                    anim.animateTo(1f, tween(200)) {
                        val f = value
                        // Each frame goes through applyZoom, the same path the pinch gesture uses.
                        applyZoom(
                            maxScale,
                            onZoomedChange,
                            scale,
                            offset,
                            containerSize,
                            imageSize,
                            lastLoggedScale,
                            startScale + (targetScale - startScale) * f,
                            startOffset + (targetOffset - startOffset) * f
                        )
                    }
                }
            },
            onTap = { onTap() }
        )
    }
}
