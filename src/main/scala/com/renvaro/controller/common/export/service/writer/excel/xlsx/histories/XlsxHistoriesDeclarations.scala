package com.renvaro.controller.common.export.service.writer.excel.xlsx.histories

/**
  * XML ElemenDeclarations for Histories SpreadsheetML
  */

import com.renvaro.controller.common.export.service.writer.excel.ColumnReference
import com.renvaro.controller.common.export.service.writer.excel.xlsx.Sheet.{InlineString, Row}
import com.renvaro.controller.common.export.service.writer.excel.xlsx.XlsxFormatters.XlsxTimestampFormatter
import com.renvaro.controller.common.export.service.writer.excel.xlsx.{XlsxDeclarations, Xlsx}
import com.renvaro.controller.common.histories.api.SampleValues
import com.renvaro.controller.common.informationmodel.structure.CanonicalPath
import com.renvaro.controller.common.informationmodel.variables.ValueType._
import com.renvaro.controller.common.informationmodel.variables.{NumericValueType, SymbolListValueType, VariableValue}
import com.renvaro.controller.utils.formatter.Formatter._
import com.renvaro.controller.utils.xml.{ElementDeclaration, ExpandedName, XmlSerializationOnly}
import com.renvaro.controller.utils.xml.xmlpull.{GenericXmlWriting, XmlFormatting, XmlSerializer}
import org.joda.time.DateTime

trait XlsxHistoriesDeclarations extends XlsxDeclarations {

	/**
	  * Since the data come from a stream we have to access the columns in random order.
	  * This method must give the path from the column reference (so from 'A' to the corresponding path of the column).
	  * @return the path corresponding to the column reference
	  */
	protected[this] def pathByColumnRef(ref:ColumnReference):CanonicalPath

	/**
	  * The contrary of pathByColumnRef
	  */
	protected[this] def colRefByPath(path:CanonicalPath):ColumnReference

	protected[this] def headers:Row

	/** Simple cell (the Timestamp column) */
	private[histories] class TimestampCell(rowNum:Int,value:DateTime) {
		@inline final def cellRef = "A" + rowNum

		@inline final def styleRef = (if (rowNum % 2 == 0 ) 2 else 3).toString

		@inline final def string = XlsxTimestampFormatter.toString(value)
	}

	implicit object DateTimeCellDeclaration extends ElementDeclaration[TimestampCell](main *:* "c") with XmlSerializationOnly[TimestampCell] {
		override def attributes: Seq[AttributeDeclaration] = Seq(
			@!(main *:* "ref")(_.cellRef)(deSerializationNotSupported),
			@!(main *:* "s")(_.styleRef)(deSerializationNotSupported)
		)

		override def children: List[ChildDeclaration] = List(
			text_!(main *:* "v")(_.string)(deSerializationNotSupported)
		)
	}

	/** Complex cell (any single variable value column) */
	private[histories] class SampleCell(value:VariableValue[_],column:ColumnReference,rowNum:Int) {
		@inline final def cellRef = "" + column + rowNum

		/**
		 * Numeric and date values go into "v"; all other types go into "is" through stringValue,
		 * so at most one of the two is set.
		 */
		@inline final def anyValue:Option[String] = value.valueType match {
			case DateTimeValueType =>
				// Throws a MatchError if the value does not match the DateTimeValueType extractor.
				val DateTimeValueType(date) = value.value
				Some(XlsxTimestampFormatter.toString(date))
			case n:NumericValueType[_] => Some(value.value.toString)
			case _ => None
		}

		/**
		 * A symbol that the list cannot unapply gives None here, and anyValue is also None, so the
		 * cell has type inlineStr with no content.
		 */
		@inline final def stringValue:Option[InlineString] = value.valueType match {
			case DateTimeValueType => None
			case n:NumericValueType[_] => None
			case v:SymbolListValueType[_] =>
				v.list.unapply(value.value).map(symbol => new InlineString(symbol.name))
			case _ => Some(new InlineString(value.value.toString))
		}

		/** For strings we use inlineStr type */
		@inline final def typeRef:Option[String] = value.valueType match {
			case _:NumericValueType[_] => None
			case DateTimeValueType => None
			case _ => Some("inlineStr")
		}

		/**
		 * Each value kind uses a pair of styles that alternates between even and odd rows; dates
		 * share 2 and 3 with the timestamp column.
		 */
		@inline final def styleRef = (value.valueType match {
			case DateTimeValueType => if (rowNum % 2 == 0 ) 2 else 3
			case _:NumericValueType[_] => if (rowNum % 2 == 0 ) 4 else 5
			case _ => if (rowNum % 2 == 0 ) 6 else 7
		}).toString
	}

	implicit object VariableValueCellDeclaration extends ElementDeclaration[SampleCell](main *:* "c") with XmlSerializationOnly[SampleCell] {
		override def attributes: Seq[AttributeDeclaration] = Seq(
			@!(main *:* "ref")(_.cellRef)(deSerializationNotSupported),
			@!(main *:* "s")(_.styleRef)(deSerializationNotSupported),
			@?(main *:* "t")(_.typeRef)(deSerializationNotSupported)
		)

		override def children: List[ChildDeclaration] = List(
			/-?(main *:* "is")(_.stringValue)(deSerializationNotSupported)(XmlFormatting(InlineStringDeclaration)),
			text_?(main *:* "v")(_.anyValue)(deSerializationNotSupported)
		)
	}

	implicit object SampleValuesDeclaration extends ElementDeclaration[(SampleValues,Int)](main *:* "row") with XmlSerializationOnly[(SampleValues,Int)] {
		/**
		 * Row 1 holds the headers and zipWithIndex starts at 0, so the sample with index 0 goes to
		 * row 2 and index 5 to row 7.
		 */
		@inline private[this] def rowNum(item:(SampleValues,Int)):Int = 2 + item._2

		override def attributes: Seq[AttributeDeclaration] = Seq(
			// the r attribute holds the actual row number; the first row holds the headers
			@!(main *:* "r")(rowNum(_))(deSerializationNotSupported),
			@!(main *:* "spans")(item => "1:" + (item._1.values.size+1))(deSerializationNotSupported)
		)

		override def children: List[ChildDeclaration] = List(
			// deserialization of sample values is not supported
			/-!(item => new TimestampCell(rowNum(item), item._1.timestamp))(deSerializationNotSupported),
			/-* { item =>
				val rowIndex = rowNum(item)
				(1 to item._1.values.size).map{ index =>
					// the value of a column is looked up through pathByColumnRef, independent of the order of the values map
					val colRef = Xlsx.colRef(index)
					new SampleCell(item._1.values(pathByColumnRef(colRef)), colRef, rowIndex)
				}
			}(deSerializationNotSupported)
		)
	}

	implicit object SheetDataDeclaration extends ElementDeclaration[()=>Iterator[(SampleValues,Int)]](main *:* "sheetData") with XmlSerializationOnly[()=>Iterator[(SampleValues,Int)]] {
		override def attributes: Seq[AttributeDeclaration] = Seq()

		override def children: List[ChildDeclaration] = List(
			/-!(_ => headers)(deSerializationNotSupported)(RowDeclaration),
			/-*#(main *:* "row")(_())(deSerializationNotSupported)
		)
	}

	implicit object HistoriesDeclaration extends ElementDeclaration[() => Iterator[SampleValues]](main *:* "worksheet") with XmlSerializationOnly[() => Iterator[SampleValues]] {

		override def attributes: Seq[AttributeDeclaration] = {
			// The mc:Ignorable attribute lets readers that do not know x14ac ignore it.
			Seq(
				@?(ExpandedName("xmlns"))(_ => Some(main.uri))(deSerializationNotSupported),
				@?(mc *:* "Ignorable")(_ => Some("x14ac"))(deSerializationNotSupported)
			)
		}

		override def children: List[ChildDeclaration] = List(
			/-!(samples => HistoriesSheetBoilerplate.dimension(headers.cells.size, Xlsx.MaxRows))(deSerializationNotSupported)(DimensionDeclaration),
			/-!(_ => HistoriesSheetBoilerplate.SheetViews)(deSerializationNotSupported)(SheetViewsDeclaration),
			/-!(_ => HistoriesSheetBoilerplate.FormatProperties)(deSerializationNotSupported)(SheetFormatPresetDeclaration),
			/-!(_ => HistoriesSheetBoilerplate.sheetColumns(headers.cells.size))(deSerializationNotSupported)(SheetColumnsDeclaration),
			/**
			  * a function which will return a zipped iterator for the sample values along with its index.
			  * It's a way to keep track of the index in order to create the correct row number.
			  */
			/-!(samples => { () => samples().zipWithIndex})(deSerializationNotSupported)
		)
	}

	/** Registers the namespaces before writing the worksheet */
	implicit object HistoriesWriting extends GenericXmlWriting[() => Iterator[SampleValues]](HistoriesDeclaration) {
		override def write(serializer: XmlSerializer, value: () => Iterator[SampleValues]): Unit = {
			// The namespaces must be registered before super.write, so that they are declared on
			// the root worksheet element.
			serializer.defaultNamespace = main.uri
			serializer.omitDefaultNamespacePrefix = true
			serializer.setPrefix(main.defaultPrefix, main.uri)
			serializer.setPrefix(mc.defaultPrefix, mc.uri)
			serializer.setPrefix(r.defaultPrefix, r.uri)
			serializer.setPrefix(x14ac.defaultPrefix, x14ac.uri)
			super.write(serializer, value)
		}
	}

}
