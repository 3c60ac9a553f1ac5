/*
 * Supplies implicit SOAP envelope formats for GetStatus and GetStatusResponse. Each one pairs the
 * OPC XML-DA element name with an XmlFormatting built from the given declarations.
 */
package com.renvaro.opcxmlda.format

import com.renvaro.controller.utils.xml.xmlpull.XmlFormatting
import com.renvaro.opcxmlda.messages._

class Formats ( val declarations : Declarations )
{
  import declarations._
  import com.renvaro.opcxmlda.OpcXmlDaNamespaces._

  implicit val getStatus = SoapEnvelopeDeclaration[GetStatus] ( opcxmlda *:* "GetStatus" ) ( XmlFormatting ( GetStatusDeclaration ) )
  implicit val getStatusResponse = SoapEnvelopeDeclaration[GetStatusResponse] ( opcxmlda *:* "GetStatusResponse" ) ( XmlFormatting ( GetStatusResponseDeclaration ) )
}
