/*
 * Pairs a namespace URI with a prefix; *:* builds names in that URI.
 */
package com.renvaro.controller.utils.xml

case class XmlNamespace(uri: String, defaultPrefix: String) {
  def *:*(localName: String): ExpandedName = ExpandedName(uri, localName)
}
