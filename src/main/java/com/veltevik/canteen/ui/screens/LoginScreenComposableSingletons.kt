package com.veltevik.canteen.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp

// Shared content lambdas of the login screen: button labels and text field labels.
object LoginScreenComposableSingletons {
    /**
     * Built once and shared by every composition. The block captures nothing, so one instance
     * serves all callers.
     */
    internal val cancelButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "取消",
            fontSize = 18.sp,
            fontFamily = FontFamily.SansSerif
        )
    }

    /**
     * Only this label sets Color.White; the cancel label takes the surrounding content color.
     */
    internal val confirmRegisterButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "确认注册",
            color = Color.White,
            fontSize = 18.sp,
            fontFamily = FontFamily.SansSerif
        )
    }

    /**
     * Field label slots take no RowScope receiver.
     */
    internal val nameFieldLabel: @Composable () -> Unit = {
        Text(
            text = "姓名",
            fontFamily = FontFamily.SansSerif
        )
    }

    internal val phoneFieldLabel: @Composable () -> Unit = {
        Text(
            text = "电话号码",
            fontFamily = FontFamily.SansSerif
        )
    }
}
