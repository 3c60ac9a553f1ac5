/*
 * Writes one value with an XmlWriting instance as a complete XML document to the given Writer,
 * using a fresh pull serializer each call.
 */
package com.renvaro.controller.utils.xml

import com.renvaro.controller.utils.xml.xmlpull._

import java.io.Writer

class StreamingXmlWriter[A: XmlWriting](value:A) extends DefaultXmlWriterComponent with
  DefaultXmlPullComponent {
  def write(writer:Writer):Unit = {
    val serializer = xmlPullFactory.newSerializer()
    serializer.setOutput(writer)
    xmlWriter.writeDocument(XmlSerializer(serializer), value)
  }
}
