package com.veltevik.canteen.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.veltevik.canteen.ui.viewmodels.MenuVM

// Meal and category selectors of the admin screen: the category dropdown with its
// add-category flow, and their small state helpers.
private fun breakfastClick(mealState: MutableState<String>) {
    // This key must match the "breakfast" check in breakfastLabel, or the label never turns white.
    setMeal(mealState, "breakfast")
}
@Composable
private fun breakfastLabel(mealState: MutableState<String>) {
    // The selected meal is drawn white and the other gray.
    Text("早餐", color = if (getMeal(mealState) == "breakfast") Color.White else Color.Gray, fontSize = 16.sp, fontFamily = FontFamily.SansSerif)
}
private fun lunchClick(mealState: MutableState<String>) {
    setMeal(mealState, "lunch")
}
@Composable
private fun lunchLabel(mealState: MutableState<String>) {
    Text("午餐", color = if (getMeal(mealState) == "lunch") Color.White else Color.Gray, fontSize = 16.sp, fontFamily = FontFamily.SansSerif)
}
private fun dishChanged(dishState: MutableState<String>, value: String) {
    setDish(dishState, value)
}
private fun isCatExpanded(catExpandedState: MutableState<Boolean>): Boolean {
    return catExpandedState.value
}
private fun setCatExpanded(catExpandedState: MutableState<Boolean>, value: Boolean) {
    catExpandedState.value = value
}
private fun isShowAddCat(showAddCatState: MutableState<Boolean>): Boolean {
    return showAddCatState.value
}
private fun setShowAddCat(showAddCatState: MutableState<Boolean>, value: Boolean) {
    showAddCatState.value = value
}
private fun getNewCatName(newCatNameState: MutableState<String>): String {
    return newCatNameState.value
}
private fun setNewCatName(newCatNameState: MutableState<String>, value: String) {
    newCatNameState.value = value
}
private fun onCatExpandedChange(catExpandedState: MutableState<Boolean>, value: Boolean) {
    setCatExpanded(catExpandedState, value)
}
@Composable
private fun ExposedDropdownMenuBoxScope.AdminScreenCategoryDropdown(catState: MutableState<String>, catExpandedState: MutableState<Boolean>, categoriesState: State<List<String>>) {
    // Read-only field; the category is picked from the dropdown below
    OutlinedTextField(
        value = getCat(catState),
        onValueChange = {},
        readOnly = true,
        modifier = Modifier.fillMaxWidth().menuAnchor().height(58.dp),
        label = { Text("类别") },
        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = isCatExpanded(catExpandedState)) },
        singleLine = true,
        textStyle = LocalTextStyle.current.copy(color = MaterialTheme.colorScheme.outline, fontSize = 13.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.SansSerif)
    )
    // The remembered lambda is built once, so it keeps the catExpandedState from the first
    // composition.
    ExposedDropdownMenu(expanded = isCatExpanded(catExpandedState), onDismissRequest = remember { { setCatExpanded(catExpandedState, false) } }) {
        getCategories(categoriesState).forEach { c ->
            DropdownMenuItem(text = { Text(c, fontSize = 15.sp, fontFamily = FontFamily.SansSerif) }, onClick = remember(c) { {
                setCat(catState, c)
                // Picking an item also closes the menu.
                setCatExpanded(catExpandedState, false)
            } })
        }
    }
}
private fun openAddCategory(showAddCatState: MutableState<Boolean>) {
    setShowAddCat(showAddCatState, true)
}
private fun newCatNameChanged(newCatNameState: MutableState<String>, value: String) {
    setNewCatName(newCatNameState, value)
}
private fun submitNewCategory(menuVM: MenuVM, newCatNameState: MutableState<String>, catState: MutableState<String>, showAddCatState: MutableState<Boolean>) {
    // Surrounding spaces are dropped, so "  汤 " is stored as "汤"; input that trims to nothing does
    // nothing, with no snackbar.
    val n = getNewCatName(newCatNameState).trim()
    // isNotEmpty is checked first, so addCategory is never called with a blank name.
    if (n.isNotEmpty() && menuVM.addCategory(n)) {
        // Only on success is the new category selected, the input cleared and the dialog closed.
        setCat(catState, n)
        setNewCatName(newCatNameState, "")
        setShowAddCat(showAddCatState, false)
        menuVM.showSnack("已添加类别：$n")
    } else if (n.isNotEmpty()) {
        menuVM.showSnack("类别已存在或名称为空")
    }
}
