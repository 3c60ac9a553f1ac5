/*
 * Wraps any value in a TypedValue by picking the first schema type in `all` whose isInstance
 * accepts it, else as a string value, and maps type names to schema types for reading back.
 */
package com.renvaro.controller.utils.xml.format

trait TypedValueFactory extends (Any => TypedValue[_]) {
  self: XmlSimpleSchemaTypes =>

  protected[this] def all: Seq[XmlSchemaType[_]]

  protected[this] def allUnique: Seq[XmlSchemaType[_]]

  lazy val typeByTypeName: Map[com.renvaro.controller.utils.xml.ExpandedName, XmlSchemaType[_]] =
    allUnique.map(t => (t.typeName, t)).toMap[com.renvaro.controller.utils.xml.ExpandedName, XmlSchemaType[_]]

  def typeFor(any: Any): Option[XmlSchemaType[_]] = {
    // The first match wins, so a more specific type must come before a broader one in `all`.
    all.find {
      _.isInstance(any)
    }
  }

  def apply(any: Any): TypedValue[_] = {
    typeFor(any).map(_.value(any)) getOrElse {
      //we default to a string representation for anything we do not know
      val stringType = StringSchemaType
      new stringType.Value(any.toString)
    }
  }

}
