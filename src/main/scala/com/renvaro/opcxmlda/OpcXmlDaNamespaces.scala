/*
 * Holds the shared XML namespaces, each a URI with a preferred prefix, for the SOAP envelope and
 * encoding, XML Schema, schema instance, OPC XML-DA and vendor-specific names.
 */
package com.renvaro.opcxmlda

import com.renvaro.controller.utils.xml.XmlNamespace

object OpcXmlDaNamespaces
{
  val soapEnvelope = XmlNamespace ( "http://schemas.xmlsoap.org/soap/envelope/", "SOAP-ENV" )
  val soapEncoding = XmlNamespace ( "http://schemas.xmlsoap.org/soap/encoding/", "SOAP-ENC")
  val xsd = XmlNamespace ( "http://www.w3.org/2001/XMLSchema", "xsd" )
  val xsi = XmlNamespace ( "http://www.w3.org/2001/XMLSchema-instance", "xsi" )

  /**
   * SoapWriting binds this URI to the default namespace instead of "o".
   */
  val opcxmlda = XmlNamespace ( "http://opcfoundation.org/webservices/XMLDA/1.0/", "o" )

  val renvaro = XmlNamespace ( "http://vendor.example/xml/opcxmlda", "renvaro" )
}
