/*
 * Top-level Compose Color constants, each a packed 0xAARRGGBB literal, so every screen that
 * imports one draws the same shade.
 */
package com.veltevik.canteen.ui.screens

import androidx.compose.ui.graphics.Color

// Colours shared by the menu and admin screens.
val BreakfastHeaderYellow = Color(0xFFFFE082)
val LunchHeaderOrange = Color(0xFFFF9800)
val BrandGreen = Color(0xFF13A36A)
val BrandGreenLight = Color(0xFFD8F3E6)
val LightGreenBg = Color(0xFFE8F5E9)
val OrangeAccentBg = Color(0xFFFFF3E0)
val DividerGray = Color(0xFFEEEEEE)
val TextSecondary = Color(0xFF757575)
