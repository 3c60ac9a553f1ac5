/*
 * Declares a source of XmlFormatting instances bound to a given element name.
 */
package com.renvaro.controller.utils.xml.xmlpull

import com.renvaro.controller.utils.xml.ExpandedName

trait XmlFormattingFactory [A] {
  def newXmlFormatting (name: ExpandedName) : XmlFormatting[A]
}
