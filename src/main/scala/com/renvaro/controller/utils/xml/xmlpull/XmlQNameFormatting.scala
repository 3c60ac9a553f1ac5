/*
 * Reads and writes a qualified name as the text of the element called name. Writing emits it in
 * prefixed form, and reading trims the text and resolves its prefix back to an ExpandedName.
 */
package com.renvaro.controller.utils.xml.xmlpull

import com.renvaro.controller.utils.xml.{ExpandedName}

class XmlQNameFormatting (val name: ExpandedName) 
    extends XmlFormatting[ExpandedName] 
{
    def write(serializer: XmlSerializer, qName : ExpandedName) : Unit = 
      serializer.inTag(name) {
        serializer.qName(qName)
      }

    def read(parser: XmlPullParser) : ExpandedName = {
        parser.require(StartTag, name)
        val text = parser.nextText()
        parser.require(EndTag,   name)
        parser.qNameToExpandedName(text.trim)
    }
}
