/*
 * Reads one incoming SOAP message from a pull parser. It requires the Envelope start tag and then
 * the Body start tag, both in the SOAP envelope namespace, and then chooses a reading by the next
 * element's expanded name. An unknown name, an end tag or the end of the document raises
 * XmlPullParserException, which lists the expected names.
 */
package com.renvaro.opcxmlda.format

import com.renvaro.controller.utils.xml.ExpandedName
import org.xmlpull.v1.XmlPullParserException
import com.renvaro.controller.utils.xml.xmlpull.{EndDocument, StartDocument, EndTag, StartTag, Text, XmlReading, XmlPullParser}
import com.renvaro.opcxmlda.messages.Message
import com.renvaro.opcxmlda.OpcXmlDaNamespaces

class SoapReading ( messageReadings : Map[ExpandedName, XmlReading[_ <: Message]] )
{
  def read( parser : XmlPullParser ) : Message =
  {
    import SoapReading._

    parser.require ( StartTag, envelope )
    // nextTag skips the whitespace between the tags, so Body's start tag can be required directly.
    parser.nextTag()
    parser.require( StartTag, body )

    readMessage ( parser )
  }

  /**
   * Expects the parser to sit just before the message element, such as on Body's start tag, and
   * advances it once with nextTag.
   */
  def readMessage ( parser : XmlPullParser ) : Message =
  {
    parser.nextTag()

    parser.getEvent() match {
      case StartTag =>
        val actualTagName = parser.getExpandedName
        messageReadings.get ( actualTagName ).map (_.read ( parser ) ).getOrElse {
          throw new XmlPullParserException ( s"Bad XML: expected ${messageReadings.keys.mkString(" or ")} but got $actualTagName" )
        }

      case EndDocument =>
        throw new XmlPullParserException ( s"Bad XML: expected ${messageReadings.keys.mkString(" or ")} but got end of document" )

      case EndTag =>
        throw new XmlPullParserException ( s"Bad XML: expected ${messageReadings.keys.mkString(" or ")} but got end tag" )

      case StartDocument | Text =>
        sys.error ( "Can't happen after nextTag" )
    }
  }
}

object SoapReading
{
  private val envelope = OpcXmlDaNamespaces.soapEnvelope *:* "Envelope"
  private val body = OpcXmlDaNamespaces.soapEnvelope *:* "Body"
}
