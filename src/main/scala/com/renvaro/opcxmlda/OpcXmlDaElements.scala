/*
 * Builds the expanded XML names for a GetStatus request: the element name lies in the OPC XML-DA
 * namespace, while LocaleID and ClientRequestHandle have none.
 */
package com.renvaro.opcxmlda

import com.renvaro.controller.utils.xml.ExpandedName

object OpcXmlDaElements
{
  private[this] def opcname ( localName : String ) =
    ExpandedName (
      uri = Some ( OpcXmlDaNamespaces.opcxmlda.uri ),
      localName = localName
    )

  object GetStatus
  {
    val `<>` = opcname ( "GetStatus" )
    /**
     * With no URI, these names match only when they are unqualified.
     */
    val localeID = ExpandedName ( uri = None, localName = "LocaleID" )
    val clientRequestHandle = ExpandedName ( uri = None, localName = "ClientRequestHandle" )
  }
}
