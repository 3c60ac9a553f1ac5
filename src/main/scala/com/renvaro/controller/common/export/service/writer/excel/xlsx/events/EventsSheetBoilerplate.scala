/*
 * Fixed layout values for an events worksheet in an xlsx export: style numbers, sheet extent, view
 * and selection, fifteen column definitions A to O, two table references and the header row. All
 * are immutable vals of one object, built once from the Sheet model types, so every caller shares
 * the same instances.
 */
package com.renvaro.controller.common.export.service.writer.excel.xlsx.events

import com.renvaro.controller.common.export.service.writer.excel.xlsx.Sheet

object EventsSheetBoilerplate {
  val defaultStyle  = 1
  val dateTimeStyle = 2

  val FormatProperties = Sheet.FormatProperties(10,15,0.25f)
  /**
   * The range spans columns A to O, matching the fifteen column definitions, and 1048576 rows,
   * which is the row limit of an xlsx sheet.
   */
  val Dimension = new Sheet.Dimension("A1:O1048576")
  val CellSelection = Sheet.CellSelection("A1","A1:A1")
  val SheetView = Sheet.SheetView(1,0,CellSelection)
  val SheetViews = new Sheet.SheetViews(Seq(SheetView))
  val A = Sheet.Column(1,1,Some(10.0),Some(1),Some(1))
  /**
   * B and N are the only columns given a sixth argument, 2, which is the same number as
   * dateTimeStyle.
   */
  val B = Sheet.Column(2,2,Some(23.42578125),Some(1),Some(1),Some(2))
  val C = Sheet.Column(3,3,Some(9.85546875),Some(1),Some(1))
  val D = Sheet.Column(4,4,Some(81.140625),Some(1),Some(1))
  val E = Sheet.Column(5,5,Some(52.140625),Some(1),Some(1))
  val F = Sheet.Column(6,6,Some(20.7109375),Some(1),Some(1))
  val G = Sheet.Column(7,7,Some(11.85546875),Some(1),Some(1))
  val H = Sheet.Column(8,8,Some(14.0),Some(1),Some(1))
  val I = Sheet.Column(9,9,Some(7.140625),Some(1),Some(1))
  val J = Sheet.Column(10,10,Some(14.28515625),Some(1),Some(1))
  val K = Sheet.Column(11,11,Some(10.85546875),Some(1),Some(1))
  val L = Sheet.Column(12,12,Some(19.0),Some(1),Some(1))
  val M = Sheet.Column(13,13,Some(5.0),Some(1),Some(1))
  val N = Sheet.Column(14,14,Some(28.0),Some(1),Some(1),Some(2))
  val O = Sheet.Column(15,15,Some(25.0),Some(1),Some(1))

  /**
   * The columns are listed in order, one entry for each column number from 1 to 15.
   */
  val SheetColumns = new Sheet.SheetColumns(List (
    A,
    B,
    C,
    D,
    E,
    F,
    G,
    H,
    I,
    J,
    K,
    L,
    M,
    N,
    O))

  /**
   * rId1 and rId2 are OOXML relationship ids, so the sheet's relationships part must define both
   * of them.
   */
  val EventTables = new Sheet.TableParts(Seq (
    Sheet.TablePart("rId1"),
    Sheet.TablePart("rId2")
  ))

  // header row: every cell refers to a shared string, column M has no value
  val EventLogHeaders = Sheet.Row("1","1:15", Seq(
    Sheet.AnyCell("A1",Some(0),t = Some("s")),
    Sheet.AnyCell("B1",Some(1),t = Some("s")),
    Sheet.AnyCell("C1",Some(2),t = Some("s")),
    Sheet.AnyCell("D1",Some(3),t = Some("s")),
    Sheet.AnyCell("E1",Some(4),t = Some("s")),
    Sheet.AnyCell("F1",Some(5),t = Some("s")),
    Sheet.AnyCell("G1",Some(6),t = Some("s")),
    Sheet.AnyCell("H1",Some(7),t = Some("s")),
    Sheet.AnyCell("I1",Some(8),t = Some("s")),
    Sheet.AnyCell("J1",Some(9),t = Some("s")),
    Sheet.AnyCell("K1",Some(10),t = Some("s")),
    Sheet.AnyCell("L1",Some(11),t = Some("s")),
    Sheet.AnyCell("M1",t = Some("s")),
    Sheet.AnyCell("N1",Some(12),t = Some("s")),
    Sheet.AnyCell("O1",Some(13),t = Some("s"))
  ))
}
