/*
 * Reads values from XML through the XmlReading type class. A namespace-aware pull parser is
 * created from the component's factory and advanced to the root start tag before the reader for
 * the requested type takes over.
 */
package com.renvaro.controller.utils.xml.xmlpull

import java.io._

import com.renvaro.controller.utils.l10n.Utf8

trait DefaultXmlReaderComponent extends XmlReaderComponent {
  self: XmlPullComponent =>

  lazy val xmlReader: XmlReader = new DefaultXmlReader

  class DefaultXmlReader extends XmlReader {
    def read[A : XmlReading](parser: XmlPullParser): A = implicitly[XmlReading[A]].read(parser)

    def readDocumentFromInputStream[A : XmlReading](stream: InputStream, encoding: String = Utf8): A = {
      val parser = XmlPullParser(xmlPullFactory.newPullParser())
      parser.setFeature(org.xmlpull.v1.XmlPullParser.FEATURE_PROCESS_NAMESPACES, true)
      parser.setInput(new InputStreamReader(stream, encoding))
      // nextTag moves from the document start to the root element's start tag, which readers such
      // as GenericXmlReading require.
      parser.nextTag()
      read[A](parser)
    }

    def fromString[A : XmlReading](string: String): A = {
      val parser = XmlPullParser(xmlPullFactory.newPullParser())
      parser.setInput(new StringReader(string))
      parser.setFeature(org.xmlpull.v1.XmlPullParser.FEATURE_PROCESS_NAMESPACES, true)
      parser.nextTag()
      read[A](parser)
    }
  }

}
