/*
 * Readies a pull parser with namespace processing on, then checks the start-document event and
 * steps to the root start tag.
 */
package com.renvaro.controller.common.informationmodel.internalmodel

import com.renvaro.controller.utils.xml.xmlpull.{StartTag, StartDocument, XmlPullParser}

trait XmlSupport
{
  protected[internalmodel] def prepare(modelDefinitions: XmlPullParser, doNextBeforeStartDocument: Boolean)
  {
    modelDefinitions.setFeature("http://xmlpull.org/v1/doc/features.html#process-namespaces", true)
    // Pass true when the parser still sits before its start-document event.
    if (doNextBeforeStartDocument) modelDefinitions.next()
    modelDefinitions.require(StartDocument)
    modelDefinitions.next()
    modelDefinitions.require(StartTag)
  }
}
