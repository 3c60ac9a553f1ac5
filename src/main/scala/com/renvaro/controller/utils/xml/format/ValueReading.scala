package com.renvaro.controller.utils.xml.format

import com.renvaro.controller.utils.xml.ExpandedName
import org.xmlpull.v1.XmlPullParserException
import scala.annotation.tailrec
import scala.collection.immutable.VectorBuilder
import com.renvaro.controller.utils.xml.xmlpull._

/**
 * Value reader for xsd-values, LocalElements in ComplexTypes or Extension values.
 */
class ValueReading[A](implicit xmlType: XmlSimpleSchemaTypes#XmlSchemaSimpleType[A]) extends XmlReading[A]{
  override def read(parser: XmlPullParser) = {
    val text = parser.nextText()
    xmlType
      .fromString(text)
    .getOrElse{
      // Text that cannot be converted fails the whole read instead of yielding a default value.
      throw new XmlPullParserException(s"Cant convert $text to ${xmlType.typeName}")
    }
  }
}

/**
 * ExpandedName reader.
 * Reads a qname from a element.
 */
class ExpandedNameReading extends XmlReading[ExpandedName]{
  override def read(parser: XmlPullParser) = {
    val text = parser.nextText()
    parser.qNameToExpandedName(text)
  }
}

/**
 * Value reader for array type.
 *
 * Reads an array from an xml-section that looks like this
 * <arrayTagName>
 *    <subelement></subelement>
 *    <subelement></subelement>
 * </arrayTagName>
 */
class ArrayValueReading[A](implicit xmlType: XmlArraySchemaTypes#XmlSchemaArrayType[A], elementReading: XmlReading[A]) extends XmlReading[Seq[A]]{
  override def read(parser: XmlPullParser) = {
    val builder = new VectorBuilder[A]
    @tailrec
    def readElements(): Unit = parser.nextEvent() match{
      // The array's own closing tag ends the loop, so an array with no children gives an empty
      // Vector.
      case EndTag => ()
      case StartTag => {
        // Every child must carry xmlType.elementName.
        parser.require(StartTag,xmlType.elementName)
        val value = elementReading.read(parser)
        // The element reader must stop on its own end tag, or this check throws.
        parser.require(EndTag,xmlType.elementName)
        builder += value
        readElements()
      }
      // Any other event between items is rejected.
      case _ => throw new XmlPullParserException("Bad XML reading an array value: Unexpected content")
    }
    readElements()
    builder.result()
  }
}

/**
 * Value reader of which Type is defined in Xml, using the xsi-type Attribute.
 *
 * Uses a [[com.renvaro.controller.utils.xml.format.TypedValueFactory]] to find the
 * schema type corresponding to the type name.
 */
class AnyValueReading(factory: TypedValueFactory) extends XmlReading[Any]{
  override def read(parser: XmlPullParser) = {
    // Without an xsi:type attribute the type is unknown, so the read fails below.
    val optionalTypeQName = Option(parser.getAttributeValue(XmlSimpleSchemaTypes.TypeAttributeName))
    val optionalXmlType = optionalTypeQName.map({ qName =>
      factory.typeByTypeName(parser.qNameToExpandedName(qName))
    })
    optionalXmlType match {
      case Some(xmlType) => xmlType.xmlReading.read(parser)
      case None => throw new XmlPullParserException("Malformed XML or unsupported xsd type")
    }
  }
}
