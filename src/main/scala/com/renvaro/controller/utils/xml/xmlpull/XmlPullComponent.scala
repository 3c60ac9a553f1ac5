/*
 * Declares a component slot that supplies an XmlPullParserFactory to classes mixing it in.
 */
package com.renvaro.controller.utils.xml.xmlpull

import org.xmlpull.v1.XmlPullParserFactory

trait XmlPullComponent {
  def xmlPullFactory : XmlPullParserFactory
}
