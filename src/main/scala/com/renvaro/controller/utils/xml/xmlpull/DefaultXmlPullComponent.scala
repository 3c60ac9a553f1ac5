/*
 * Supplies the parser and serializer factory that the reader and writer components use.
 */
package com.renvaro.controller.utils.xml.xmlpull

import org.xmlpull.v1.XmlPullParserFactory

trait DefaultXmlPullComponent extends XmlPullComponent {
  val xmlPullFactory = XmlPullParserFactory.newInstance()
}
