package com.veltevik.canteen.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.veltevik.canteen.ui.viewmodels.MenuVM
import com.veltevik.canteen.util.DateUtils

/**
 * Marks the selected meal, the selected days, the add button and the progress bar alike.
 */
private val Orange = Color(0xFFFF9800)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ColumnScope.adminScreenCardContent(
    meal: MutableState<String>,
    dish: MutableState<String>,
    cat: MutableState<String>,
    categories: State<List<String>>,
    wd: State<List<String>>,
    sel: MutableState<Set<String>>,
    menuVM: MenuVM,
    excelProgress: State<Float>,
    excelPicker: ManagedActivityResultLauncher<Array<String>, Uri?>
) {
    // 发布菜谱主卡片
    Column(
        Modifier
            .padding(14.dp), Arrangement.Top, Alignment.Start
    ) {
        Text("发布菜谱", fontSize = 18.sp, fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.SansSerif)
        Spacer(Modifier.height(8.dp))

        Row(Arrangement.spacedBy(10.dp), Alignment.Top) {
            // meal holds the key passed to publish. The button colours only mirror it, so a value
            // other than these two leaves both buttons grey.
            Button(
                onClick = { meal.value = "breakfast" },
                modifier = Modifier.height(40.dp),
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (meal.value == "breakfast") Orange else Color(0xFFE0E0E0)
                )
            ) {
                Text(
                    "早餐",
                    fontSize = 16.sp,
                    fontFamily = FontFamily.SansSerif,
                    textAlign = TextAlign.Center,
                    color = if (meal.value == "breakfast") Color.White else Color.DarkGray
                )
            }

            Button(
                onClick = { meal.value = "lunch" },
                modifier = Modifier.height(40.dp),
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (meal.value == "lunch") Orange else Color(0xFFE0E0E0)
                )
            ) {
                Text(
                    "午餐",
                    fontSize = 16.sp,
                    fontFamily = FontFamily.SansSerif,
                    textAlign = TextAlign.Center,
                    color = if (meal.value == "lunch") Color.White else Color.DarkGray
                )
            }
        }

        Spacer(Modifier.height(8.dp))

        OutlinedTextField(
            value = dish.value,
            onValueChange = { dish.value = it },
            label = { Text("菜名") },
            modifier = Modifier.fillMaxWidth(),
            textStyle = LocalTextStyle.current.copy(fontSize = 16.sp, fontFamily = FontFamily.SansSerif),
            maxLines = 8,
            minLines = 1
        )

        Spacer(Modifier.height(10.dp))

        // 菜品类别下拉
        val catMenuExpanded = remember { mutableStateOf(false) }
        // These are remembered only in this composable. Leaving composition closes the search row
        // and drops any typed text.
        val searchOpen = remember { mutableStateOf(false) }
        val searchText = remember { mutableStateOf("") }

        Text("菜品类别：", color = Color.Gray, fontSize = 14.sp, fontFamily = FontFamily.SansSerif)
        Spacer(Modifier.height(4.dp))

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            ExposedDropdownMenuBox(
                expanded = catMenuExpanded.value,
                onExpandedChange = { catMenuExpanded.value = it },
                modifier = Modifier.weight(1f)
            ) {
                // Read-only with a no-op change handler. cat changes only through a menu item, a
                // saved new category or the reset after publishing.
                TextField(
                    value = cat.value,
                    onValueChange = {},
                    label = { Text("选择或添加类别") },
                    trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = catMenuExpanded.value) },
                    readOnly = true,
                    modifier = Modifier.menuAnchor().fillMaxWidth(),
                    textStyle = TextStyle(fontSize = 14.sp, fontFamily = FontFamily.SansSerif)
                )

                ExposedDropdownMenu(
                    expanded = catMenuExpanded.value,
                    onDismissRequest = { catMenuExpanded.value = false }
                ) {
                    // An empty list opens an empty menu. New categories can then only come from
                    // the search row.
                    categories.value.forEach { c ->
                        DropdownMenuItem(
                            text = { Text(c, fontSize = 14.sp, fontFamily = FontFamily.SansSerif) },
                            onClick = {
                                cat.value = c
                                catMenuExpanded.value = false
                            }
                        )
                    }
                }
            }

            // The search icon only toggles the add row. It does not filter the dropdown list.
            IconButton(
                onClick = { searchOpen.value = !searchOpen.value },
                modifier = Modifier.size(60.dp)
            ) {
                Icon(
                    imageVector = Icons.Default.Search,
                    contentDescription = "搜索/添加类别",
                    modifier = Modifier.size(40.dp)
                )
            }
        }

        if (searchOpen.value) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                OutlinedTextField(
                    value = searchText.value,
                    onValueChange = { searchText.value = it },
                    label = { Text("新类别") },
                    modifier = Modifier.weight(1f).height(64.dp),
                    textStyle = LocalTextStyle.current.copy(fontSize = 14.sp, fontFamily = FontFamily.SansSerif),
                    singleLine = true
                )
                Button(
                    onClick = {
                        val c = searchText.value.trim()
                        if (c.isNotEmpty()) {
                            menuVM.saveCategory(c,
                                onSuccess = {
                                    cat.value = c
                                    searchText.value = ""
                                    searchOpen.value = false
                                },
                                onFail = { ToastHelper.showToast("添加类别失败") }
                            )
                        } else ToastHelper.showToast("请输入类别")
                    },
                    modifier = Modifier.height(40.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Orange)
                ) {
                    Icon(Icons.Default.Add, null)
                }
                IconButton(
                    onClick = {
                        searchOpen.value = false
                        searchText.value = ""
                    },
                    modifier = Modifier.size(36.dp)
                ) {
                    Icon(Icons.Default.Close, null)
                }
            }
        }

        Spacer(Modifier.height(10.dp))

        // A negative progress means no import is running
        val isImporting = excelProgress.value >= 0f
        // Disabled while parsing so a second file cannot be picked until the current import
        // finishes.
        Button(
            onClick = {
                excelPicker.launch(
                    arrayOf(
                        "application/vnd.ms-excel",
                        "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
                    )
                )
            },
            modifier = Modifier.fillMaxWidth().height(44.dp),
            enabled = !isImporting,
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF217346))
        ) {
            Text(
                if (isImporting) "解析中… ${(excelProgress.value * 100).toInt()}%" else "导入 Excel 菜谱",
                fontSize = 16.sp,
                fontFamily = FontFamily.SansSerif,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth()
            )
        }
        if (isImporting) {
            Spacer(Modifier.height(6.dp))
            // The lambda form reads progress at draw time, so the bar updates without rebuilding
            // the whole card.
            LinearProgressIndicator(
                progress = { excelProgress.value },
                modifier = Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(3.dp)),
                color = Orange,
                trackColor = Color(0xFFE0E0E0)
            )
        }

        Spacer(Modifier.height(12.dp))
        HorizontalDivider()
        Spacer(Modifier.height(8.dp))

        Text("选择发布日期（可多选）：", color = Color.Gray, fontSize = 14.sp,
            fontFamily = FontFamily.SansSerif)
        Spacer(Modifier.height(4.dp))

        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            Arrangement.spacedBy(4.dp), Alignment.Top
        ) {
            // Dates are compared as strings, so past days drop out only while wd and
            // DateUtils.today() share one zero-padded year-month-day form. Otherwise lexicographic
            // order differs from date order. Already-selected days that fall behind today stay in
            // sel and are still published.
            wd.value
                .filter { it >= DateUtils.today() }
                .forEach { d ->
                    FilterChip(
                        selected = sel.value.contains(d),
                        onClick = {
                            sel.value = sel.value.toMutableSet().apply { if (!add(d)) remove(d) }
                        },
                        modifier = Modifier.height(30.dp),
                        label = {
                            Text(
                                if (d == DateUtils.today()) "今天"
                                else DateUtils.isoToChinese(d).substringAfter("周"),
                                fontSize = 11.sp,
                                lineHeight = 18.sp,
                                textAlign = TextAlign.Center,
                                fontFamily = FontFamily.SansSerif
                            )
                        },
                        colors = FilterChipDefaults.filterChipColors(
                            selectedContainerColor = Orange,
                            selectedLabelColor = Color.White
                        )
                    )
                }
        }

        Spacer(Modifier.height(14.dp))

        // 发布按钮
        Button(
            onClick = {
                if (dish.value.isBlank() || sel.value.isEmpty()) {
                    ToastHelper.showToast("请填菜名并至少选一天")
                    return@Button
                }
                if (cat.value.isBlank()) {
                    ToastHelper.showToast("请选择或添加类别")
                    return@Button
                }
                menuVM.publish(meal.value, sel.value.toList(), dish.value.trim(), cat.value.trim(),
                    onSuccess = {
                        dish.value = ""
                        cat.value = "其他"
                        sel.value = emptySet()
                        ToastHelper.showToast("发布成功")
                    },
                    onFail = { ToastHelper.showToast("发布失败") }
                )
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(44.dp)
                .shadow(
                    elevation = 8.dp,
                    shape = RoundedCornerShape(16.dp),
                    ambientColor = Color(0xFF13A36A).copy(alpha = 0.25f),
                    spotColor     = Color(0xFF13A36A).copy(alpha = 0.35f)
                ),
            shape = RoundedCornerShape(16.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF13A36A))
        ) {
            Text(
                "立即发布${if (meal.value == "breakfast") "早餐" else "午餐"}（${sel.value.size}天）",
                fontSize = 16.sp,
                fontFamily = FontFamily.SansSerif,
                textAlign = TextAlign.Center,
                color = Color.White,
                modifier = Modifier.fillMaxWidth()
            )
        }
    }
}
