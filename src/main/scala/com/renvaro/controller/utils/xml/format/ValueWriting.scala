package com.renvaro.controller.utils.xml.format

import com.renvaro.controller.utils.xml.ExpandedName
import com.renvaro.controller.utils.xml.xmlpull.{XmlWriting, XmlSerializer}

/**
 * Writes all types for which an implicit [[com.renvaro.controller.utils.xml.format.XmlSimpleSchemaTypes#XmlSchemaSimpleType]] is available.
 *
 * Handles all xsd basic types and arrays of them described in [[com.renvaro.controller.utils.xml.format.XmlSimpleSchemaTypes]] automagically.
 * New simple types can be added by extending XmlSimpleSchemaTypes
 * and arrays of them can be added by extending [[com.renvaro.controller.utils.xml.format.XmlArraySchemaTypes]] and instantiating
 * [[com.renvaro.controller.utils.xml.format.XmlArraySchemaTypes#XmlSchemaArrayType]] with the corresponding values like it is done for
 * all predefined array types.
 */
class ValueWriting[A](implicit xmlType: XmlSimpleSchemaTypes#XmlSchemaSimpleType[A]) extends XmlWriting[A] {

  def write(serializer: XmlSerializer, value: A) {
    // The type attribute is written before the text because an XmlPull serializer accepts
    // attributes only before any content of the open tag. A reader uses it to pick the matching
    // schema type.
    serializer.attribute(XmlSimpleSchemaTypes.TypeAttributeName, serializer.toQName(xmlType.typeName))
    serializer.text(xmlType.toString(value))
  }
}

/**
 * For items inside an array element, whose enclosing element already carries the array's type
 * attribute.
 */
class ValueIntoArrayWriting[A](implicit xmlType: XmlSimpleSchemaTypes#XmlSchemaSimpleType[A]) extends ValueWriting[A] {

  // override per argument as no type attribute should be written
  override def write(serializer: XmlSerializer, value: A) {
    serializer.text(xmlType.toString(value));
  }
}

class ExpandedNameWriting extends XmlWriting[ExpandedName] {
  def write(serializer: XmlSerializer, value: ExpandedName) {
    // The type is always xsd QName. The text is the prefixed form from toQName, so reading it back
    // needs that prefix to resolve at the same element.
    serializer.attribute(XmlSimpleSchemaTypes.TypeAttributeName, serializer.toQName(XmlSimpleSchemaTypes.xsd *:* "QName"))
    serializer.text(serializer.toQName(value))
  }
}

/**
 * Writes all types for which an implicit [[com.renvaro.controller.utils.xml.format.XmlArraySchemaTypes#XmlSchemaArrayType]] is available.
 *
 * @tparam A type of the elements in the array (dt of Seq[A])
 */
class ArrayValueWriting[A](implicit xmlType: XmlArraySchemaTypes#XmlSchemaArrayType[A], elementWriting: XmlWriting[A]) extends XmlWriting[Seq[A]] {

  def write(serializer: XmlSerializer, value: Seq[A]) {
    serializer.attribute(XmlSimpleSchemaTypes.TypeAttributeName, serializer.toQName(xmlType.typeName))
    // An empty Seq writes only the type attribute and no child elements. The element writing
    // decides whether each item gets its own type attribute.
    for (element <- value) {
      serializer.inTag(xmlType.elementName) {
        elementWriting.write(serializer, element)
      }
    }
  }
}

/**
 * Writing a typed value for a Any. Values of a runtime type the factory does not know
 * are written as their string representation.
 * @param factory TypedValueFactory
 */
class AnyValueWriting(factory: TypedValueFactory) extends XmlWriting[Any] {

  /**
   * Runtime types the factory has no schema type for are written as their toString value, typed as
   * a string.
   */
  def write(serializer: XmlSerializer, value: Any) {
    factory(value).write(serializer)
  }
}
