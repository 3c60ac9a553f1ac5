/*
 * Reads and writes a TypedValue inside one named child element. Reading takes the schema type from
 * the element's type attribute and lets that type parse the content. Writing lets the value write
 * its own type attribute and content. The factory class builds one such formatting per element
 * name, all sharing one TypedValueFactory.
 */
package com.renvaro.controller.utils.xml.format

import com.renvaro.controller.utils.xml.ExpandedName
import com.renvaro.controller.utils.xml.xmlpull._

class ValueFormatting(childName: ExpandedName, factory: TypedValueFactory) extends XmlFormatting[TypedValue[_]] {

  def read(parser: XmlPullParser): TypedValue[_] = {
    parser.require(StartTag, childName)
    val typeQName = parser.getAttributeValue(XmlSimpleSchemaTypes.TypeAttributeName)
    val typeName = parser.qNameToExpandedName(typeQName)

    // an unknown type name fails here
    val xmlType = factory.typeByTypeName(typeName)

    val value = xmlType.xmlReading.read(parser)
    parser.require(EndTag, childName)
    xmlType.value(value)
  }

  def write(serializer: XmlSerializer, value: TypedValue[_]) {
    serializer.inTag(childName) {
      value.write(serializer)
    }
  }

}

class ValueFormattingFactory(factory: TypedValueFactory) extends XmlFormattingFactory[TypedValue[_]] {
  def newXmlFormatting(name: ExpandedName) = new ValueFormatting(name, factory)
}
