/*
 * Fixed composable lambdas, built once as vals of a singleton object, so callers reuse the same
 * instances as a splash body, a title, tab-style labels and button contents. No lambda takes
 * parameters or reads state; each only draws text, spacers or a progress indicator in fixed
 * styles. The button contents use a RowScope receiver so they fit slots typed like a material3
 * Button's content.
 */
package com.veltevik.canteen.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * File-private accent colour shared by the splash title and indicator, the session title and the
 * relogin text, so changing it recolours all of them together.
 */
private val Orange = Color(0xFFFF9800)

// Static composable contents shared by the main navigation screens.
internal object ComposableSingletons {
    // Full-screen splash shown while the login is in progress.
    internal val loggingInScreen: @Composable () -> Unit = {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // The Box centres this column on screen while the column centres each child
            // horizontally, stacking title, gap, spinner, gap and status text.
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(
                    "\u804c\u5de5\u98df\u5802",
                    color = Orange,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.SansSerif
                )
                Spacer(Modifier.height(12.dp))
                // Without a progress value the indicator is indeterminate and keeps spinning until
                // this content leaves composition.
                CircularProgressIndicator(
                    modifier = Modifier.size(32.dp),
                    color = Orange,
                    strokeWidth = 3.dp
                )
                Spacer(Modifier.height(12.dp))
                Text(
                    "\u6b63\u5728\u767b\u5f55...",
                    color = Color.Gray,
                    fontSize = 14.sp,
                    fontFamily = FontFamily.SansSerif
                )
            }
        }
    }

    internal val sessionExpiredTitle: @Composable () -> Unit = {
        Text(
            "\u767b\u5f55\u5df2\u5931\u6548",
            color = Orange,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.SansSerif
        )
    }

    // The 11 sp labels set no colour, so Text falls back to the caller's LocalContentColor, for
    // example a selected or unselected tint.
    internal val todayMenuLabel: @Composable () -> Unit = {
        Text("\u4eca\u65e5\u98df\u8c31", fontSize = 11.sp)
    }

    // The text is white, so it is readable only on a filled, coloured button background.
    internal val updateNowButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            "\u7acb\u5373\u66f4\u65b0",
            color = Color.White,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.SansSerif
        )
    }

    internal val canteenNewsLabel: @Composable () -> Unit = {
        Text("\u98df\u5802\u52a8\u6001", fontSize = 11.sp)
    }

    internal val reloginButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            "\u91cd\u65b0\u767b\u5f55",
            color = Orange,
            fontSize = 16.sp,
            fontFamily = FontFamily.SansSerif
        )
    }

    internal val adminLabel: @Composable () -> Unit = {
        Text("\u7ba1\u7406\u540e\u53f0", fontSize = 11.sp)
    }

    // No colour is given, so the text takes the surrounding button's content colour.
    internal val remindLaterButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            "\u7a0d\u540e\u63d0\u9192",
            fontSize = 16.sp,
            fontFamily = FontFamily.SansSerif
        )
    }
}
