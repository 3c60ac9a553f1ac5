/*
 * Writes a value described by an ElementDeclaration as one element. Getters from the declaration
 * turn the value into attribute strings and QNames, and each child declaration writes its own part
 * of the value.
 */
package com.renvaro.controller.utils.xml.xmlpull

import com.renvaro.controller.utils.xml.ElementDeclaration

/*
   Implementation of [[com.renvaro.controller.utils.xml.xmlpull.XmlWriting]] based on an [[com.renvaro.controller.utils.xml.ElementDeclaration]].
 */
class GenericXmlWriting[A](val declaration: ElementDeclaration[A]) extends GenericXmlWritingLike[A]

/**
 * Writes the element declared by `declaration`: its attributes in declared order, then its children.
 */
trait GenericXmlWritingLike[A] extends XmlWriting[A] {
  def declaration: ElementDeclaration[A]

  def write(serializer: XmlSerializer, value: A): Unit = {
    val decl = declaration
    serializer.startTag(decl.name)
    // All attributes must be written before any child, because a pull serializer accepts
    // attributes only directly after startTag. Optional attributes holding None are left out, and
    // QName values are turned into prefixed names by the serializer.
    decl.attributes.foreach {
      case a: decl.MandatoryAttributeDeclaration[_] => serializer.attribute(a.name, a.stringOf(value))
      case a: decl.OptionalOrDefaultedAttributeDeclaration[_] => a.stringOptionOf(value).foreach(serializer.attribute(a.name, _))
      case a: decl.MandatoryQNameAttributeDeclaration => serializer.attribute(a.name, serializer.toQName(a.getter(value)))
      case a: decl.OptionalQNameAttributeDeclaration => a.getter(value).foreach(q => serializer.attribute(a.name, serializer.toQName(q)))
    }
    decl.children.foreach(_.write(value, serializer))
    serializer.endTag(decl.name)
  }
}
