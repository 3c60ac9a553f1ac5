/*
 * Reads and writes a plain string as the text of the element called name. Reading requires the
 * parser to start on that start tag and finish on its end tag.
 */
package com.renvaro.controller.utils.xml.xmlpull

import com.renvaro.controller.utils.xml.{ExpandedName}

class XmlStringFormatting (val name: ExpandedName) 
    extends XmlFormatting[String] 
{
    def write(serializer: XmlSerializer, string : String) : Unit = 
      serializer.inTag(name) {
        serializer.text(string)
      }

    def read(parser: XmlPullParser) : String = {
      parser.require(StartTag, name)
      val result = parser.nextText()
      parser.require(EndTag,   name)
      result
    }
}
