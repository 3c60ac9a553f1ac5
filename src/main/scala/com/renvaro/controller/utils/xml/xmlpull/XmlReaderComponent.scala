/*
 * Declares the reader side of a component: a provided XmlReader decodes any type with an
 * XmlReading instance from a parser, stream or string.
 */
package com.renvaro.controller.utils.xml.xmlpull

import com.renvaro.controller.utils.l10n.Utf8 

import java.io.InputStream

trait XmlReaderComponent {

  def xmlReader : XmlReader
  trait XmlReader {
    def read [A : XmlReading] (parser: XmlPullParser): A

    def readDocumentFromInputStream [A : XmlReading] 
        (stream: InputStream, encoding : String = Utf8): A
    
    def fromString [A : XmlReading] (string: String): A
  }

}
