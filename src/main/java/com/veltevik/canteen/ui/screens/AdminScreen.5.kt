package com.veltevik.canteen.ui.screens

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Restaurant
import androidx.compose.material.icons.filled.Upload
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.veltevik.canteen.data.model.Category
import com.veltevik.canteen.ui.viewmodels.MenuVM
import com.veltevik.canteen.util.DateUtils
import java.time.LocalDate

// Manual menu input card (with Excel import) and the takeout summary card.
@OptIn(ExperimentalFoundationApi::class, ExperimentalMaterial3Api::class)
private fun LazyListScope.adminPublishItems(
    menuVM: MenuVM,
    excelPicker: ManagedActivityResultLauncher<String, *>,
    uploading: Boolean,
    excelProgress: State<Float>,
    activeCategories: Collection<Category>,
    catState: MutableState<String>,
    mealState: MutableState<String>,
    weekDays: List<LocalDate>,
    selState: MutableState<Set<String>>,
    dishState: MutableState<String>,
    activeCount: Int,
    takeoutDate: State<String>,
) {

        // ── 手动输入菜单 ──────────────────────────────────
        item {
            AdminCard {
                // remember inside a LazyColumn item is dropped when the item scrolls out of
                // composition, so an open dialog and any half-typed category name are lost at that
                // point.
                val showAddCatState = remember { mutableStateOf(false) }
                val newCatNameState = remember { mutableStateOf("") }

                AdminCardHeader(Icons.Default.Restaurant, BrandGreen, BrandGreenLight, "手动输入菜单")
                Spacer(Modifier.height(14.dp))

                // 食堂分类选择行
                if (activeCategories.isNotEmpty()) {
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // toList copies the collection before sorting, and the higher sortOrder
                        // comes first. Categories with equal sortOrder keep the order they had in
                        // the collection.
                        items(activeCategories.toList().sortedByDescending { it.sortOrder }) { c ->
                            val sel = categoryOf(catState) == c.categoryName
                            // Only the selected chip takes its category colour. Every other chip
                            // uses the neutral DividerGray.
                            val bg = if (sel) cColor(c.colorIndex) else DividerGray
                            val tx = if (sel) Color.White else TextSecondary
                            // Tapping the selected chip sets the category to the empty string,
                            // which is what publishMenus receives when nothing is chosen. A long
                            // press calls deleteCategory straight away.
                            Box(
                                Modifier.clip(RoundedCornerShape(8.dp)).background(bg).combinedClickable(
                                    onClick = { setCategory(catState, if (sel) "" else c.categoryName) },
                                    onLongClick = { menuVM.deleteCategory(c.categoryId) },
                                ).padding(horizontal = 10.dp, vertical = 5.dp)
                            ) { Text(c.categoryName, color = tx, fontSize = 11.sp, fontFamily = FontFamily.SansSerif) }
                        }
                        // The add icon sits inside this row, so it is shown only while at least
                        // one category exists.
                        item {
                            Icon(
                                Icons.Default.Add, null, tint = Color(0xFF999999),
                                modifier = Modifier.clickable { setShowAddCat(showAddCatState, true) }.padding(8.dp)
                            )
                        }
                    }
                }

                // Confirm, cancel and outside dismissal all clear the typed name as well as the
                // flag, so the dialog always reopens empty. Confirm is enabled only for a
                // non-blank name, and that name is passed on without trimming.
                if (showAddCatState.value) AlertDialog(
                    onDismissRequest = { setShowAddCat(showAddCatState, false); setNewCatName(newCatNameState, "") },
                    title = { Text("新建分类", fontSize = 15.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.SansSerif) },
                    text = {
                        OutlinedTextField(
                            newCatNameState.value, { setNewCatName(newCatNameState, it) }, singleLine = true,
                            shape = MaterialTheme.shapes.medium,
                            textStyle = androidx.compose.ui.text.TextStyle(fontFamily = FontFamily.SansSerif, fontSize = 14.sp),
                        )
                    },
                    confirmButton = {
                        TextButton(onClick = { menuVM.addCategory(newCatNameState.value); setShowAddCat(showAddCatState, false); setNewCatName(newCatNameState, "") }, enabled = newCatNameState.value.isNotBlank()) {
                            Text("确定", fontWeight = FontWeight.Bold, fontFamily = FontFamily.SansSerif)
                        }
                    },
                    dismissButton = { TextButton(onClick = { setShowAddCat(showAddCatState, false); setNewCatName(newCatNameState, "") }) { Text("取消", fontFamily = FontFamily.SansSerif) } },
                    shape = RoundedCornerShape(12.dp), containerColor = Color.White,
                )

                // ── Excel 导入按钮 ────────────
                Button(
                    onClick = { excelPicker.launch("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet") },
                    enabled = !uploading,
                    modifier = Modifier.fillMaxWidth().height(54.dp),
                    shape = RoundedCornerShape(15.dp),
                    colors = ButtonDefaults.buttonColors(BrandGreen),
                    contentPadding = PaddingValues(horizontal = 0.dp),
                ) {
                    // The picker button is disabled while uploading, so a second import cannot
                    // start. Its label shows the fraction as a truncated percent, for example
                    // 0.456 becomes 45.6 and shows as 45%.
                    if (uploading) {
                        Text("同步中 ${(excelProgressOf(excelProgress) * 100f).toInt()}%", color = Color.White,
                            fontSize = 15.sp, fontFamily = FontFamily.SansSerif)
                    } else {
                        Icon(Icons.Default.Upload, "上传", Modifier.size(20.dp), tint = Color.White)
                        Spacer(Modifier.width(6.dp))
                        Text("上传Excel批量发布", color = Color.White, fontSize = 15.sp,
                            fontWeight = FontWeight.Bold, fontFamily = FontFamily.SansSerif)
                    }
                }
                // The bar reads the same fraction as the button label, so the two always agree.
                if (uploading) {
                    LinearProgressIndicator(
                        progress = { excelProgressOf(excelProgress) },
                        modifier = Modifier.fillMaxWidth(),
                        color = BrandGreen,
                        trackColor = LightGreenBg,
                    )
                }

                Spacer(Modifier.height(12.dp))

                // 早餐/午餐同天都能排：一次发布把当前所选日期按此餐别写入（同一天早、午餐可一起排）
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Text("发布餐别", fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                        color = TextSecondary, fontFamily = FontFamily.SansSerif)
                    // Meal values are the plain strings "breakfast" and "lunch". They are compared
                    // by equality here, on the second chip and in the publish label.
                    FilterChip(
                        selected = mealOf(mealState) == "breakfast",
                        onClick = { setMeal(mealState, "breakfast") },
                        label = { Text("🌅 早餐", fontFamily = FontFamily.SansSerif, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, color = if (mealOf(mealState) == "breakfast") BrandGreen else TextSecondary) },
                        colors = FilterChipDefaults.filterChipColors(
                            selectedContainerColor = OrangeAccentBg,
                            selectedLabelColor = BrandGreen,
                            containerColor = DividerGray,
                            labelColor = TextSecondary,
                        ),
                        shape = RoundedCornerShape(8.dp),
                    )
                    FilterChip(
                        selected = mealOf(mealState) == "lunch",
                        onClick = { setMeal(mealState, "lunch") },
                        label = { Text("🍚 午餐", fontFamily = FontFamily.SansSerif, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, color = if (mealOf(mealState) == "lunch") BrandGreen else TextSecondary) },
                        colors = FilterChipDefaults.filterChipColors(
                            selectedContainerColor = LightGreenBg,
                            selectedLabelColor = BrandGreen,
                            containerColor = DividerGray,
                            labelColor = TextSecondary,
                        ),
                        shape = RoundedCornerShape(8.dp),
                    )
                }

                Spacer(Modifier.height(4.dp))
                Text("左滑上/下拉也可排上一周/下一周菜单（整周不调价）",
                    fontSize = 11.sp, color = BrandGreen, fontFamily = FontFamily.SansSerif)
                Spacer(Modifier.height(6.dp))
                LazyRow(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Selections are stored as API date strings, so set membership compares
                    // strings rather than LocalDate values.
                    items(weekDays) { day ->
                        val d = DateUtils.toApiDate(day)
                        // Toggling assigns a new set built with plus or minus instead of changing
                        // the old one. The state write is what triggers recomposition of the chips
                        // and the publish label.
                        FilterChip(
                            selected = d in selectedDatesOf(selState),
                            onClick = {
                                setSelectedDates(
                                    selState,
                                    if (d in selectedDatesOf(selState)) selectedDatesOf(selState) - d
                                    else selectedDatesOf(selState) + d
                                )
                            },
                            label = { Text(DateUtils.toShortWeekday(d), fontSize = 12.sp, fontFamily = FontFamily.SansSerif) },
                        )
                    }
                }

                Spacer(Modifier.height(12.dp))
                // Each line is one dish. Blank lines and the spaces around a line are dropped when
                // the form is submitted.
                AppTextField(
                    "菜品名称（必填，多行逐行录入）", dishOf(dishState), { setDish(dishState, it) },
                    placeholder = "清炒油麦菜\n番茄炒蛋", minLines = 3,
                )
                Spacer(Modifier.height(14.dp))
                Button(
                    onClick = submit@{
                        // The checks run in order, so only one message shows at a time. A missing
                        // dish name is reported before missing dates.
                        if (dishOf(dishState).isBlank()) {
                            menuVM.showSnack("请输入菜品名称")
                            return@submit
                        }
                        if (selectedDatesOf(selState).isEmpty()) {
                            menuVM.showSnack("请至少选择一个日期")
                            return@submit
                        }
                        // one dish per non-blank line
                        val lines = dishOf(dishState).lines().map { it.trim() }.filter { it.isNotBlank() }
                        if (lines.isEmpty()) {
                            menuVM.showSnack("请输入菜品名称")
                            return@submit
                        }
                        // Meal and category stay set after a publish so the next batch reuses
                        // them. Only the dish text and the date selection are cleared.
                        menuVM.publishMenus(lines, mealOf(mealState), selectedDatesOf(selState), categoryOf(catState))
                        setDish(dishState, "")
                        setSelectedDates(selState, emptySet())
                        // The count is refreshed after every publish so the takeout card below
                        // reflects the new menus.
                        menuVM.refreshCount()
                    },
                    modifier = Modifier.fillMaxWidth().height(48.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(BrandGreen),
                ) {
                    // Any meal value other than "breakfast" is labelled as lunch. The day count is
                    // the size of the selection, so three chosen days read "发布午餐  ·  3天".
                    Text(
                        "发布${if (mealOf(mealState) == "breakfast") "早餐" else "午餐"}  ·  ${selectedDatesOf(selState).size}天",
                        color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.SansSerif,
                    )
                }
            }
        }

        // ── 订单数量汇总卡片 ────────────────────────────
        item {
            Card(
                Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(CR),
                colors = CardDefaults.cardColors(BrandGreen),
            ) {
                Row(
                    Modifier.fillMaxWidth().padding(start = 16.dp, top = 12.dp, end = 10.dp, bottom = 12.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Bottom,
                ) {
                    Column {
                        // takeoutDate holds a date string that is shown as a short weekday.
                        // activeCount is shown exactly as passed in.
                        Text("${DateUtils.toShortWeekday(takeoutDateOf(takeoutDate))} 外带",
                            color = Color.White.copy(alpha = 0.9f), fontSize = 13.sp, fontFamily = FontFamily.SansSerif)
                        Text("$activeCount 份", color = Color.White, fontSize = 40.sp,
                            fontWeight = FontWeight.Bold, fontFamily = FontFamily.SansSerif)
                    }
                }
            }
        }
}
