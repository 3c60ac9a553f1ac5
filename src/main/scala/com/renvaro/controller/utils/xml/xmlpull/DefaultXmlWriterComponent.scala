/*
 * Writes values as XML through the XmlWriting type class, either as a bare fragment or as a full
 * document wrapped in startDocument and endDocument. The output goes to a given serializer, an
 * output stream or a string.
 */
package com.renvaro.controller.utils.xml.xmlpull

import java.io._
import com.renvaro.controller.utils.l10n.Utf8

trait DefaultXmlWriterComponent extends XmlWriterComponent {
  self: XmlPullComponent =>

  lazy val xmlWriter: XmlWriter = new DefaultXmlWriter

  class DefaultXmlWriter extends XmlWriter {
    def write[A : XmlWriting](serializer: XmlSerializer, value: A) {
      implicitly[XmlWriting[A]].write(serializer, value)
    }

    /**
     * A null standalone is passed straight to startDocument, which in the XmlPull API leaves the
     * standalone declaration out.
     */
    def writeDocument[A : XmlWriting](serializer: XmlSerializer, value: A, encoding: String = Utf8, standalone: java.lang.Boolean = null) {
      serializer.startDocument(encoding, standalone)
      write(serializer, value)
      serializer.endDocument()
    }

    def writeDocumentToOutputStream[A : XmlWriting](stream: OutputStream, value: A, encoding: String = Utf8, standalone: java.lang.Boolean = null) {
      val serializer = xmlPullFactory.newSerializer()
      serializer.setOutput(stream, encoding)
      writeDocument(serializer, value, encoding, standalone)
    }

    /**
     * Writes a fragment with no XML declaration, into a StringWriter, so no encoding is applied.
     */
    def toString[A : XmlWriting](value: A): String = {
      val serializer = xmlPullFactory.newSerializer()
      val stringWriter = new StringWriter
      serializer.setOutput(stringWriter)
      write(serializer, value)
      stringWriter.flush()
      stringWriter.toString
    }

    def documentToString[A : XmlWriting](value: A, encoding: String = Utf8, standalone: java.lang.Boolean = null): String = {
      val bos = new ByteArrayOutputStream
      writeDocumentToOutputStream(bos, value, encoding, standalone)
      // Decodes the bytes with the same encoding the serializer wrote and declared, so the text
      // matches the declaration.
      bos.toString(encoding)
    }
  }

}
