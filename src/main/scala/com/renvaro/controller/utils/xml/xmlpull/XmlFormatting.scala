/*
 * Combines XmlReading and XmlWriting; the companion derives a GenericXmlFormatting from an
 * ElementDeclaration.
 */
package com.renvaro.controller.utils.xml.xmlpull

import com.renvaro.controller.utils.xml.ElementDeclaration

trait XmlFormatting [A] 
      extends XmlReading[A] 
      with XmlWriting[A]

object XmlFormatting {
  implicit def apply[A : ElementDeclaration] = 
    new GenericXmlFormatting[A]
}
