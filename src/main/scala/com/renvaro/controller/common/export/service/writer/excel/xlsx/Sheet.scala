/*
 * Plain value types model the parts of an xlsx worksheet: format properties, dimension, views,
 * column ranges, table parts and rows of cells. Every cell shares the Cell interface of ref,
 * style, type tag and optional value, and a Row holds cells of mixed value types. StringCell keeps
 * its text raw and exposes it through InlineString, which XML-encodes it whenever it is read.
 */
package com.renvaro.controller.common.export.service.writer.excel.xlsx

import com.renvaro.controller.utils.xml.XmlUtils._
import org.joda.time.DateTime

// WARNING: XML is sensitive to item orders, that's why some vals are not sorted alphabetically

private[writer] object Sheet {
  final case class FormatProperties(
    val baseColWidth:    Int,
    val defaultRowHeight: Int,
    val dyDescent:        Float
  )
  final class Dimension(val ref: String) extends AnyVal
  final case class CellSelection(
    val activeCell: String,
    val sqref: String
  )
  final case class SheetView(
    val tabSelected:    Int,
    val workbookViewId: Int,
    val selection: CellSelection
  )
  final class SheetViews(val views: Seq[SheetView]) extends AnyVal
  /**
   * min and max are the bounds of the column range that width, bestFit, customWidth and style
   * apply to.
   */
  final case class Column(
    val min:         Int,
    val max:         Int,
    val width:       Option[Double] = None,
    val bestFit:     Option[Int]    = None,
    val customWidth: Option[Int]    = None,
    val style:       Option[Int]    = None
  )
  final class SheetColumns(val cols: Seq[Column]) extends AnyVal

  // XML-encodes the wrapped text when read
  final class InlineString(private val underlying: String) extends AnyVal {
    def get: String = encode(underlying)
    override def toString: String = get
  }

  trait Cell[A] {
    def ref:      String
    def styleRef: Option[Int]
    def t:        Option[String]
    def value:    Option[A]
  }
  final case class AnyCell(
    val ref:      String,
    val value:    Option[Any]    = None,
    val styleRef: Option[Int]    = None,
    val t:        Option[String] = None
  ) extends Cell[Any]
  final class StringCell(val ref: String, string: Option[String] = None, val styleRef: Option[Int] = None) extends Cell[Sheet.InlineString] {
    /**
     * Each call builds a fresh InlineString, so encoding happens on every read rather than once.
     */
    override def value: Option[Sheet.InlineString] = string.map(x => new Sheet.InlineString(x))
    /**
     * The type tag is Some("inlineStr") only when text is present, so an empty StringCell carries
     * no tag.
     */
    override def t: Option[String]                 = value.map(_ => "inlineStr")
  }
  final class DateCell(val ref: String, val value: Option[DateTime] = None, val styleRef: Option[Int] = None) extends Cell[DateTime] {
    /**
     * Dates never carry a type tag.
     */
    override def t: Option[String] = None
  }
  final case class TablePart(val relationShipId: String) extends AnyVal
  final class TableParts(val tables: Seq[TablePart]) extends AnyVal

  /**
   * Cell[_] lets string, date and any-value cells share one row.
   */
  case class Row(val ref: String, val spans: String, val cells: Seq[Cell[_]])
}
