package com.renvaro.controller.common.export.service.writer.excel.xlsx

import com.renvaro.controller.common.export.service.writer.excel.ColumnReference

import scala.annotation.tailrec

object Xlsx {

  private[this] val colRefMin   = 'A'
  private[this] val colRefMax   = 'Z'
  private[this] val colRefRange = colRefMax - colRefMin + 1

  // Builds the letter-based column reference (0 -> A, 25 -> Z, 26 -> AA, ...)
  @tailrec
  private[writer] def colRef(index: Int, suffix: String = ""): ColumnReference = index / colRefRange match {
    // Fewer than 26 left means one letter. The d - 1 makes the leading letters 1-based, so 26
    // gives AA, not BA.
    case d if d < 1 => reference(index, suffix)
    // For example, 27: 27 / 26 = 1 with remainder 1, giving B, then 0 gives A, so AB. The last
    // column, 16383, gives XFD.
    case d          => colRef(d - 1, reference(index % colRefRange, suffix))
  }

  private def reference(offset: Int, suffix: String): String = s"${(colRefMin + offset).toChar}$suffix"

  // EXCEL LIMITS

  /** The maximum number of rows on a worksheet. */
  private[export] val MaxRows = 1048576

  /** The maximum number of columns on a worksheet. */
  private[export] val MaxColumns = 16384

  // Sheet files should be stored under xl/worksheets folder as sheet#.xml. # stands for the sheet number/order in the workbook.
  // Starting from the first sheet we add sheets to workbook incrementally.
  //
  // Example:
  // For first 3 sheets following files should be under the zip:
  // xl/worksheets/
  //  |
  //  |- sheet1.xml
  //  |- sheet2.xml
  //  |- sheet3.xml
  private[export] val Sheet1Path = "xl/worksheets/sheet1.xml"
  private[export] val Sheet2Path = "xl/worksheets/sheet2.xml"
  private[export] val Table1Path = "xl/tables/table1.xml"
  private[export] val Table2Path = "xl/tables/table2.xml"
  private[export] val Chart1Path = "xl/charts/chart1.xml"
}
