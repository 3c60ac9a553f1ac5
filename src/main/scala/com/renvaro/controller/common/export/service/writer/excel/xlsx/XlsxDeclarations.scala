/*
 * Maps the worksheet model to SpreadsheetML XML for writing only: format properties, dimension,
 * views, columns, rows, cells and table parts. Each implicit object names one element and lists
 * its attributes and children as accessor functions over the model value. Every reader slot is
 * deSerializationNotSupported, so none of these can parse XML back. Container declarations such as
 * rows and table parts list their children by accessor, and the matching implicit declaration for
 * each child type handles that child. The two abstract classes build cells from an (item, row
 * number) pair, with the column letter and style fixed per instance.
 */
package com.renvaro.controller.common.export.service.writer.excel.xlsx

import com.renvaro.controller.common.export.service.writer.excel.xlsx.Sheet._
import com.renvaro.controller.utils.formatter.Formatter._
import com.renvaro.controller.common.export.service.writer.excel.xlsx.XlsxFormatters._
import org.joda.time.DateTime

 trait XlsxDeclarations {
   import com.renvaro.controller.utils.xml._

   /**
    * Element and most attribute names use main; r is used only for the tablePart id and x14ac only
    * for dyDescent.
    */
   private[export] val main = XmlNamespace("http://schemas.openxmlformats.org/spreadsheetml/2006/main", "main")
   private[export] val r = XmlNamespace("http://schemas.openxmlformats.org/officeDocument/2006/relationships", "r")
   private[export] val mc = XmlNamespace("http://schemas.openxmlformats.org/markup-compatibility/2006", "mc")
   private[export] val x14ac = XmlNamespace("http://schemas.microsoft.com/office/spreadsheetml/2009/9/ac", "x14ac")

   /**
    * In these lists, @! entries always write their attribute, while @? entries take an Option and
    * write the attribute only when it holds a value.
    */
   implicit object SheetFormatPresetDeclaration extends ElementDeclaration[FormatProperties](main *:* "sheetFormatPr") with XmlSerializationOnly[FormatProperties] {
     def attributes: Seq[AttributeDeclaration] = List(
       @!(main *:* "baseColWidth")(_.baseColWidth)(deSerializationNotSupported),
       @!(main *:* "defaultRowHeight")(_.defaultRowHeight)(deSerializationNotSupported),
       @!(x14ac *:* "dyDescent")(_.dyDescent)(deSerializationNotSupported)
     )

     def children: List[ChildDeclaration] = List()
   }

   implicit object DimensionDeclaration extends ElementDeclaration[Dimension](main *:* "dimension") with XmlSerializationOnly[Dimension] {
     def attributes: Seq[AttributeDeclaration] = List(
       @!(main *:* "ref")(_.ref)(deSerializationNotSupported)
     )

     def children: List[ChildDeclaration] = List()
   }

   implicit object CellSelectionDeclaration extends ElementDeclaration[CellSelection](main *:* "selection") with XmlSerializationOnly[CellSelection] {
     def attributes: Seq[AttributeDeclaration] = List(
       @!(main *:* "activeCell")(_.activeCell)(deSerializationNotSupported),
       @!(main *:* "sqref")(_.sqref)(deSerializationNotSupported)
     )

     def children: List[ChildDeclaration] = List()
   }

   /**
    * A sheet view always has exactly one selection child, written through the selection
    * declaration.
    */
   implicit object SheetViewDeclaration extends ElementDeclaration[SheetView](main *:* "sheetView") with XmlSerializationOnly[SheetView] {
     def attributes: Seq[AttributeDeclaration] = List(
       @!(main *:* "tabSelected")(_.tabSelected)(deSerializationNotSupported),
       @!(main *:* "workbookViewId")(_.workbookViewId)(deSerializationNotSupported)
     )

     def children: List[ChildDeclaration] = List(
       /-!(main *:* "selection")(_.selection)(deSerializationNotSupported)
     )
   }

   implicit object SheetViewsDeclaration extends ElementDeclaration[SheetViews](main *:* "sheetViews") with XmlSerializationOnly[SheetViews] {
     def attributes: Seq[AttributeDeclaration] = List()

     def children: List[ChildDeclaration] = List(
       /-*(main *:* "sheetView")(_.views)(deSerializationNotSupported)
     )
   }

   implicit object SheetColumnDeclaration extends ElementDeclaration[Column](main *:* "col") with XmlSerializationOnly[Column] {
     def attributes: Seq[AttributeDeclaration] = List(
       @!(main *:* "min")(_.min)(deSerializationNotSupported),
       @!(main *:* "max")(_.max)(deSerializationNotSupported),
       @?(main *:* "width")(_.width)(deSerializationNotSupported),
       @?(main *:* "bestFit")(_.bestFit)(deSerializationNotSupported),
       @?(main *:* "customWidth")(_.customWidth)(deSerializationNotSupported),
       @?(main *:* "style")(_.style)(deSerializationNotSupported)
     )

     def children: List[ChildDeclaration] = List()
   }

   implicit object SheetColumnsDeclaration extends ElementDeclaration[SheetColumns](main *:* "cols") with XmlSerializationOnly[SheetColumns] {
     def attributes: Seq[AttributeDeclaration] = List()

     def children: List[ChildDeclaration] = List(
       /-*(main *:* "col")(_.cols)(deSerializationNotSupported)
     )
   }

   /**
    * The inline string's text goes into a single t child taken from get.
    */
   implicit object InlineStringDeclaration extends ElementDeclaration[InlineString](main *:* "is") with XmlSerializationOnly[InlineString] {
     def attributes: Seq[AttributeDeclaration] = List()

     def children: List[ChildDeclaration] = List(
       text_!(main *:* "t")(_.get)(deSerializationNotSupported)
     )
   }

   /**
    * The value's runtime type picks the output: dates and plain values become v text, and inline
    * strings become an is element.
    */
   implicit object CellDeclaration extends ElementDeclaration[Cell[_ <: Any]](main *:* "c") with XmlSerializationOnly[Cell[_ <: Any]] {
     def attributes: Seq[AttributeDeclaration] = List(
       @!(main *:* "r")(_.ref)(deSerializationNotSupported),
       @?(main *:* "t")(_.t)(deSerializationNotSupported),
       @?(main *:* "s")(_.styleRef)(deSerializationNotSupported)
     )

     /**
      * InlineString and DateTime values return None here so that the other two helpers emit them
      * instead; Some(42) gives "42", and an empty value gives None.
      */
     def stringValue(cell: Cell[_ <: Any]) : Option[String] = {
       cell.value match {
         case Some(s: InlineString) => None
         case Some(date: DateTime) => None
         case _ => cell.value.map(_.toString())
       }
     }

     def inlineStringValue(cell: Cell[_ <: Any]) : Option[InlineString] = {
       cell.value match {
         case Some(is: InlineString) => Some(is)
         case _ => None
       }
     }

     /**
      * Dates are written as text produced by XlsxTimestampFormatter rather than by toString.
      */
     def dateValue(cell: Cell[_ <: Any]) : Option[String] = {
       cell.value match {
         case Some(time: DateTime) => Some(XlsxTimestampFormatter.toString(time))
         case _ => None
       }
     }

     /**
      * At most one of the three helpers returns Some for any value, so each cell gets at most one
      * v or is child. An empty cell gets neither.
      */
     def children: List[ChildDeclaration] = List(
       text_?(main *:* "v")(dateValue _)(deSerializationNotSupported),
       /-?(main *:* "is")(inlineStringValue _)(deSerializationNotSupported),
       text_?(main *:* "v")(stringValue _)(deSerializationNotSupported)
     )
   }

   implicit object RowDeclaration extends ElementDeclaration[Row](main *:* "row") with XmlSerializationOnly[Row] {
     def attributes: Seq[AttributeDeclaration] = List(
       @!(main *:* "r")(_.ref)(deSerializationNotSupported),
       @!(main *:* "spans")(_.spans)(deSerializationNotSupported)
     )

     def children: List[ChildDeclaration] = List(
       /-*(main *:* "c")(_.cells)(deSerializationNotSupported)
     )
   }

   /**
    * The cell reference joins the column letter to the row number: colRef "B" with row 7 gives
    * "B7". Every cell from one instance gets the same style index.
    */
   abstract class IndexedCellDeclaration[A](colRef: String, cellStyle: Int) extends ElementDeclaration[(A, Int)](main *:* "c") with XmlSerializationOnly[(A, Int)] {

     /**
      * The row number travels as the second element of the tuple.
      */
     final protected def rowNum(item: (A, Int )): Int = item._2

     def attributes: Seq[AttributeDeclaration] = List(
       @!(main *:* "r")((item: (A, Int)) => colRef + rowNum(item))(deSerializationNotSupported),
       @!(main *:* "s")((item: (A, Int)) => cellStyle)(deSerializationNotSupported)
     )
   }

   /**
    * Subclasses supply inlineStringOpt. When it returns None, the cell gets only r and s, with no
    * t attribute and no is child.
    */
   abstract class InlineStringCellDeclaration[A](colRef: String, cellStyle: Int) extends IndexedCellDeclaration[A](colRef, cellStyle) {

     def inlineStringOpt(item: (A, Int)) : Option[InlineString]

     // cells holding an inline string carry the type marker "inlineStr"
     override def attributes: Seq[AttributeDeclaration] = {
       // The type attribute is prepended, so it comes before the inherited r and s attributes.
       @?(main *:* "t")((item: (A, Int)) => inlineStringOpt(item).map(_ => "inlineStr"))(deSerializationNotSupported) +: super.attributes
     }

     def children: List[ChildDeclaration] = List(
       /-?(main *:* "is")((item: (A, Int)) => inlineStringOpt(item))(deSerializationNotSupported)
     )
   }

   implicit object TablePartDeclaration extends ElementDeclaration[TablePart](main *:* "tablePart") with XmlSerializationOnly[TablePart] {
     def attributes: Seq[AttributeDeclaration] = List(
       @!(r *:* "id")(_.relationShipId)(deSerializationNotSupported)
     )

     def children: List[ChildDeclaration] = List()
   }

   /**
    * count is taken from tables.size, so it always matches the number of tablePart children
    * written.
    */
   implicit object TablePartsDeclaration extends ElementDeclaration[TableParts](main *:* "tableParts") with XmlSerializationOnly[TableParts] {
     def attributes: Seq[AttributeDeclaration] = List(
       @!(main *:* "count")(_.tables.size)(deSerializationNotSupported)
     )

     /**
      * No element name is given here; each child is written under the name in
      * TablePartDeclaration.
      */
     def children: List[ChildDeclaration] = List(
       /-*((_: TableParts).tables)(deSerializationNotSupported)
     )
   }
 }
