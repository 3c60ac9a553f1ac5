package com.renvaro.controller.common.export.service.writer.excel.xlsx.histories

import com.renvaro.controller.common.export.service.writer.excel.xlsx.{Sheet, Xlsx}
import com.renvaro.controller.common.informationmodel.structure.CanonicalPath

/**
  * Some boilerplate code for the writers for parts of an histories sheet.
  */
object HistoriesSheetBoilerplate {

  private [histories] val FormatProperties = new Sheet.FormatProperties(10,15,0.25f)

  private [histories] def dimension(cols: Int, rows: Int): Sheet.Dimension = {
    new Sheet.Dimension("A1:" + Xlsx.colRef(cols) + rows)
  }

  private [histories] val CellSelection: Sheet.CellSelection = new Sheet.CellSelection("A1", "A1")

  private [histories] val SheetView: Sheet.SheetView = new Sheet.SheetView(1, 0, CellSelection)

  private [histories] val SheetViews: Sheet.SheetViews = new Sheet.SheetViews(Seq(SheetView))

  /**
    * Column that displays the combined timestamps
    */
  private [histories] val A: Sheet.Column = new Sheet.Column(1, 1, Some(25d), Some(1), Some(1), Some(1))

  /**
    * Track columns all have the same width.
    *
    * @param columnCount The number of required columns
    * @return Track column def
    */
  private [histories] def sheetColumns(columnCount: Int): Sheet.SheetColumns = {
    // A single column entry covers columns 1 to columnCount, so the definition stays one element
    // however many tracks there are.
    val cols = Seq(
      new Sheet.Column(1, columnCount, Some(20d), Some(1), Some(1))
    )

    new Sheet.SheetColumns(cols)
  }

  /**
    * Track header row has a column with the label "Timestamp (UTC)" and then each track name
    *
    * @param sortedTrackPaths Given assignment of paths to columns.
    * @return Row that contains column headers
    */
  private [service] def historyHeaders(sortedTrackPaths: IndexedSeq[CanonicalPath]): Sheet.Row = {
    // Header cells follow the order of sortedTrackPaths, so that order decides which column each
    // track lands in.
    val trackHeaders = sortedTrackPaths.zipWithIndex.map {
      case (path, index) =>
        val colRef = Xlsx.colRef(index + 1)   // +1 because of the first column occupied by the combined timestamp.
        new Sheet.StringCell(s"${colRef}1", Some(path.toString), Some(1))
    }

    // The spans range covers the timestamp column plus one column per track. For example, 3 tracks
    // give "1:4". The A1 cell is prepended so it always comes first in the row.
    new Sheet.Row("1", s"1:${sortedTrackPaths.size + 1}", new Sheet.StringCell("A1", Some("Timestamp (UTC)"), Some(1)) +: trackHeaders)
  }
}
