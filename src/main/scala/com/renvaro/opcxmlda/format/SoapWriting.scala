/*
 * Writes a SOAP message after declaring prefixes for the envelope, schema, schema-instance and
 * vendor namespaces, then hands off to the implicit writing.
 */
package com.renvaro.opcxmlda.format

import com.renvaro.controller.utils.xml.xmlpull.{XmlWriting, XmlSerializer}
import com.renvaro.opcxmlda.messages.{Message, Soap}
import com.renvaro.opcxmlda.OpcXmlDaNamespaces._

class SoapWriting[A <: Message] (  implicit writing : XmlWriting[Soap[A]] ) extends XmlWriting[Soap[A]]
{
  def write ( serializer : XmlSerializer, value : Soap[A] ) =
  {
    serializer.setPrefix ( soapEnvelope )
    serializer.setPrefix ( xsd )
    serializer.setPrefix ( xsi )
    serializer.setPrefix ( renvaro )
    // OPC XML-DA is the default namespace
    serializer.setPrefix ( "", opcxmlda.uri )

    // The prefixes are set before delegating, so they are in place before any element is written.
    writing.write ( serializer, value )
  }
}
