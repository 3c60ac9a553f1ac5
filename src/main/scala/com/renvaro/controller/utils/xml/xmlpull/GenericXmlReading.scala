/*
 * Reads a value described by an ElementDeclaration. Attribute strings are stored into a fresh
 * buffer, each declared child reads itself into that buffer, and the buffer becomes the value at
 * the end. Missing mandatory attributes or children and a repeated non-repeatable child raise
 * XmlPullParserException. Undeclared attributes are ignored and undeclared elements are skipped
 * whole.
 */
package com.renvaro.controller.utils.xml.xmlpull

import com.renvaro.controller.utils.xml.{ElementDeclaration, ExpandedName}
import org.xmlpull.v1.{XmlPullParserException, XmlPullParser => JXmlPullParser}

/*
   Implementation of [[com.renvaro.controller.utils.xml.xmlpull.XmlReading]] based on an [[com.renvaro.controller.utils.xml.ElementDeclaration]].
 */
class GenericXmlReading[A](val declaration: ElementDeclaration[A]) extends GenericXmlReadingLike[A]

/**
 * Reads the element declared by `declaration`: the parser must stand on its start tag and is left on
 * its end tag. Attributes and children that are not declared are skipped.
 */
trait GenericXmlReadingLike[A] extends XmlReading[A] {
  def declaration: ElementDeclaration[A]

  def read(parser: XmlPullParser): A = {
    val decl = declaration
    parser.require(StartTag, decl.name)
    val buffer = decl.newBuffer()

    // Collects the names of every attribute present, declared or not, for the mandatory check
    // below.
    val attributeNames = (0 until parser.getAttributeCount()).map { i =>
      val name = ExpandedName(parser.getAttributeNamespaceOption(i), parser.getAttributeName(i))
      val value = parser.getAttributeValue(i)
      decl.attributeByExpandedName.get(name).foreach {
        case a: decl.AbstractAttributeDeclaration[_] => a.setStringInBuffer(buffer, value)
        case a: decl.MandatoryQNameAttributeDeclaration => a.setter(buffer, parser.qNameToExpandedName(value))
        case a: decl.OptionalQNameAttributeDeclaration => a.setter(buffer, Some(parser.qNameToExpandedName(value)))
      }
      name
    }.toSet
    (decl.mandatoryAttributes.map(_.name) ++ decl.mandatoryQNameAttributes.map(_.name)).find(!attributeNames(_)).foreach { missing =>
      throw new XmlPullParserException(s"Mandatory attribute $missing of ${decl.name} is missing", parser, null)
    }

    var seen = Set.empty[ExpandedName]
    // Each turn starts on a child's start tag, and the child's reader or skipElement must leave
    // the parser on that child's end tag. The next nextTag then reaches the following sibling or
    // the parent's end tag, which ends the loop.
    while (parser.nextTag() == JXmlPullParser.START_TAG) {
      val name = parser.getExpandedName()
      decl.childrenList.find(_.name == name) match {
        case Some(child) =>
          if (seen(name) && !child.isRepeated)
            throw new XmlPullParserException(s"Element $name may occur only once in ${decl.name}", parser, null)
          seen += name
          child.setInBuffer(buffer, parser)
        case None =>
          skipElement(parser)
      }
    }
    parser.require(EndTag, decl.name)
    decl.childrenList.find(child => !child.isOptional && !seen(child.name)).foreach { missing =>
      throw new XmlPullParserException(s"Mandatory element ${missing.name} of ${decl.name} is missing", parser, null)
    }
    decl.makeValueFromBuffer(buffer)
  }

  /** Moves from a start tag to its matching end tag. */
  private[this] def skipElement(parser: XmlPullParser): Unit = {
    // Example: entered at <x>, for <x><y/></x>, <y> raises depth to 2, </y> lowers it to 1 and
    // </x> to 0, stopping on the end tag.
    var depth = 1
    while (depth > 0) parser.next() match {
      case JXmlPullParser.START_TAG => depth += 1
      case JXmlPullParser.END_TAG => depth -= 1
      case _ =>
    }
  }
}
