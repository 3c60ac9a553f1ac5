package com.renvaro.controller.utils.xml.eventparser

import java.io.{InputStream, Reader}
import javax.xml.parsers.SAXParserFactory

import org.xml.sax.InputSource
import org.xml.sax.helpers.XMLReaderFactory

/** The general class for SAXParsing
  */
object EventParser {

  /**
    * Parse the content of the reader
    * Code is deliberately not purely functional, hence the unit result type.
    *
    * @param root The root element of the parsing tree.
    * @param reader The reader containing the xml to be parsed.
    */
  def parse(root: Root, reader: Reader): Unit = {

    // setFeature throws if the reader does not recognise a feature, so parsing fails before any
    // input is read.
    val xmlReader = {
      val r = XMLReaderFactory.createXMLReader
      r.setFeature("http://xml.org/sax/features/external-general-entities", false);
      r.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      // Any document with a DOCTYPE declaration is rejected with a SAXParseException.
      r.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      r
    }
    val contentHandler = new EventParserContentHandler(root)
    xmlReader.setContentHandler(contentHandler)
    // Nothing is returned; results exist only through what the handler does to root.
    xmlReader.parse(new InputSource(reader))
  }

  /**
    * Parse the content of the input stream
    * Code is deliberately not purely functional, hence the unit result type.
    *
    * @param root The root element of the parsing tree.
    * @param inputStream The input stream containing the xml to be parsed.
    */
  def parse(root: Root, inputStream: InputStream): Unit = {

    val factory = {
      val f = SAXParserFactory.newInstance()
      f.setFeature("http://xml.org/sax/features/external-general-entities", false);
      f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      // Makes the parser enforce its processing limits on top of the disabled entities above.
      f.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
      // Namespace processing is on, so local names are reported to the handler as with the reader overload.
      f.setNamespaceAware(true)
      f
    }
    val parser = factory.newSAXParser()
    val contentHandler = new EventParserContentHandler(root)
    parser.parse(new InputSource(inputStream), contentHandler)
  }

}
