/*
 * Reads the first sheet of an xlsx file into ExcelRow items, one for each non-empty dish cell.
 * Columns stand for dates and rows stand for meal and stall. It first searches the top six rows
 * for a row holding a date, then maps each column from C onward to a normalized yyyy-MM-dd string.
 * It then walks the rows below that row. The meal label from column A and the category from column
 * B carry down to later rows that leave those cells blank. An unopenable stream or a sheet with no
 * date row yields an empty list.
 */
package com.veltevik.canteen.ui.viewmodels

import android.content.Context
import android.net.Uri
import com.veltevik.canteen.util.AppLog
import org.apache.poi.ss.usermodel.DataFormatter
import org.apache.poi.xssf.usermodel.XSSFWorkbook

/** Excel 周菜单解析：列=日期，行=餐别/档口。 */
internal class ReadExcelRows(private val context: Context, private val uri: Uri) {

    fun run(): List<MenuVM.ExcelRow> {
        val inputStream = context.contentResolver.openInputStream(uri) ?: return emptyList()
        // The workbook reads the whole stream into memory, so the stream is closed at once, even
        // when the file is not an xlsx workbook
        val workbook = inputStream.use { XSSFWorkbook(it) }
        val sheet = workbook.getSheetAt(0)
        val formatter = DataFormatter()
        val results = mutableListOf<MenuVM.ExcelRow>()

        val lastRow = sheet.lastRowNum.coerceAtLeast(0)

        // 1. Scan first 6 rows to find row containing dates
        var dateRowIndex = -1
        // Only rows 0 to 5 are checked, column C before column A. The first row that matches wins.
        for (r in 0..5) {
            val row = sheet.getRow(r) ?: continue
            // Check C(2) and A(0) for dates
            val cVal = formatter.formatCellValue(row.getCell(2)).trim()
            if (tryParseDate(cVal) != null) { dateRowIndex = r; break }
            val aVal = formatter.formatCellValue(row.getCell(0)).trim()
            if (tryParseDate(aVal) != null) { dateRowIndex = r; break }
        }
        if (dateRowIndex < 0) {
            workbook.close()
            return emptyList()
        }

        // 2. Build column → date mapping from date row (start col C = 2)
        val dateRow = sheet.getRow(dateRowIndex)
        val colDateMap = mutableMapOf<Int, String>()
        val startCol = 2 // column C
        // lastCellNum is one past the last cell index, so the final pass reads a null cell, which
        // formats as an empty string.
        for (col in startCol..dateRow.lastCellNum) {
            val cellVal = formatter.formatCellValue(dateRow.getCell(col)).trim()
            val dateStr = tryParseDate(cellVal)
            if (dateStr != null) colDateMap[col] = dateStr
        }
        AppLog.i("Excel", "Found ${colDateMap.size} date columns: ${colDateMap.values}")

        // 3. Parse dish rows below date row
        var currentMealLabel = ""
        var currentMealType = ""
        var currentCategory = ""

        for (rowIndex in (dateRowIndex + 1)..lastRow) {
            val row = sheet.getRow(rowIndex) ?: continue
            val colA = formatter.formatCellValue(row.getCell(0)).trim()
            val colB = formatter.formatCellValue(row.getCell(1)).trim()
            val allText = (0..row.lastCellNum).joinToString("") { formatter.formatCellValue(row.getCell(it)).trim() }
            // A row is skipped if any cell holds an ASCII or full-width colon anywhere, for
            // example a time such as 11:30.
            if (allText.contains(":") || allText.contains("：")) continue

            // Blank A or B cells keep the previous row's values, which handles vertically merged
            // labels.
            if (colA.isNotEmpty()) currentMealLabel = colA
            if (colB.isNotEmpty()) currentCategory = colB
            // A label containing 早 maps to breakfast. A label containing 午 or 中 maps to lunch. Any
            // other label, or no label yet, skips the whole row through continue.
            currentMealType = when {
                currentMealLabel.contains("早") -> "breakfast"
                currentMealLabel.contains("午") || currentMealLabel.contains("中") -> "lunch"
                else -> continue
            }

            // Extract dishes from all date columns
            for ((col, dateStr) in colDateMap) {
                val dishText = formatter.formatCellValue(row.getCell(col)).trim()
                if (dishText.isNotEmpty() && !dishText.contains(":") && !dishText.contains("：")) {
                    results.add(MenuVM.ExcelRow(dateStr, currentMealType, currentCategory, dishText))
                }
            }
        }
        workbook.close()
        return results
    }
    private fun tryParseDate(s: String): String? {
        val normalized = s.replace(".", "-").replace("/", "-")
        // Dots and slashes become hyphens before splitting, so "2024.3.5" gives year 2024, month 3
        // and day 5, and returns "2024-03-05".
        val parts = normalized.split("-")
        if (parts.size == 3) {
            val y = parts[0].trim().toIntOrNull() ?: return null; val m = parts[1].trim().toIntOrNull() ?: return null; val d = parts[2].trim().toIntOrNull() ?: return null
            // The year must come first and fall within 2020 to 2030, so "5/3/2024" is rejected.
            // The day is not checked against the length of its month.
            if (y in 2020..2030 && m in 1..12 && d in 1..31) return "${y}-${m.toString().padStart(2,'0')}-${d.toString().padStart(2,'0')}"
        }
        return null
    }
}
