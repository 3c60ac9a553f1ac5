/*
 * Supplies a fallback implicit that builds a GenericXmlWriting from any type's ElementDeclaration.
 */
package com.renvaro.controller.utils.xml.xmlpull

import com.renvaro.controller.utils.xml.ElementDeclaration

trait LowPriorityXmlWritingImplicits {
  implicit def genericXmlWriting[A: ElementDeclaration] : GenericXmlWriting[A] =
    new GenericXmlWriting[A](implicitly[ElementDeclaration[A]])
}
