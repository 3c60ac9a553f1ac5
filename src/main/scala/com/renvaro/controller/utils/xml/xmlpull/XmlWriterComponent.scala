/*
 * Declares the writer side of a component: a provided XmlWriter serializes any value with an
 * XmlWriting instance, as a fragment on a serializer or as a whole document on a serializer,
 * stream or string.
 */
package com.renvaro.controller.utils.xml.xmlpull

import com.renvaro.controller.utils.l10n.Utf8 

import java.io.OutputStream

trait XmlWriterComponent {

  def xmlWriter : XmlWriter

  trait XmlWriter {
    def write [A : XmlWriting] (serializer: XmlSerializer, value : A): Unit


    /**
     * Encoding defaults to Utf8; standalone defaults to null, matching the optional Boolean of
     * XmlSerializer.startDocument.
     */
    def writeDocument[A : XmlWriting] (serializer : XmlSerializer, value: A, encoding: String = Utf8, standalone: java.lang.Boolean = null ): Unit
    
    def writeDocumentToOutputStream [A : XmlWriting] 
        (stream: OutputStream, value: A, encoding : String = Utf8, standalone: java.lang.Boolean = null): Unit


    def toString [A : XmlWriting] (value: A): String
    
    def documentToString [A : XmlWriting] (value : A, encoding: String = Utf8, standalone: java.lang.Boolean = null): String
  }
}
