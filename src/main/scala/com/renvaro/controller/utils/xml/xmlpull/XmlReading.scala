package com.renvaro.controller.utils.xml.xmlpull

import com.renvaro.controller.utils.xml.ElementDeclaration

/**
 * Reading of xml into instances of type A.
 */
trait XmlReading[+A] {
  /**
   * Instantiate an element of type A from the xml connected to this object tree element.
   * Is used to fill an nested sub tree element of type A.
   *
   * @param parser the parser connected to the xml
   * @return the parsed instance of type A
   */
  def read(parser: XmlPullParser): A
}

/**
 * Implicits inherited from this trait rank below those defined in object XmlReading, so both can
 * apply to the same A without an ambiguity error.
 */
trait LowPriorityXmlReadingImplicits {
  implicit def genericXmlReading[A : ElementDeclaration]: XmlReading[A] = new GenericXmlReading[A](implicitly[ElementDeclaration[A]])
}

object XmlReading extends LowPriorityXmlReadingImplicits {
  /**
   * This is found wherever an ElementDeclaration[A] is in implicit scope, and it also lets
   * XmlReading[A] be called directly as a factory.
   */
  implicit def apply[A : ElementDeclaration]: XmlReading[A] = genericXmlReading[A]
}
