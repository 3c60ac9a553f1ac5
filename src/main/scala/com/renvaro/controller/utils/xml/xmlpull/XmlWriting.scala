package com.renvaro.controller.utils.xml.xmlpull

import com.renvaro.controller.utils.xml.ElementDeclaration

/**
 * Serializes values of type A as XML.
 * 
 * Instances are usually derived implicitly from an element declaration
 * for the type through the companion object XmlWriting.
 */
trait XmlWriting [-A] {
  def write(serializer: XmlSerializer, value: A): Unit
}

object XmlWriting extends LowPriorityXmlWritingImplicits 
{
  /**
   * Always builds the generic writer from the declaration, even when a more specific implicit
   * XmlWriting[A] is in scope.
   */
  def apply[A : ElementDeclaration] : XmlWriting[A] = 
      genericXmlWriting
}
