/*
 * Models a name as an optional namespace URI plus a local name, printed as "uri:localName" or just
 * the local name, and read back by the implicit Formatter.
 */
package com.renvaro.controller.utils.xml

import com.renvaro.controller.utils.formatter.Formatter

import scala.util.matching.Regex

case class ExpandedName(uri: Option[String], localName: String) {
  override lazy val toString: String =
    s"${uri.map(_ + ":").getOrElse("")}$localName"
}

object ExpandedName {
  def apply(uri: String, localName: String): ExpandedName = ExpandedName(Some(uri), localName)

  def apply(localName: String): ExpandedName = ExpandedName(None, localName)

  implicit case object Formatter extends Formatter[ExpandedName] {
    private val UriPattern: Regex = """^(.*):([^:]*)""".r

    def toString(expandedName: ExpandedName): String = expandedName.toString

    /**
     * Never returns None; a string with no colon becomes a name without a URI.
     */
    def fromString(s: String): Option[ExpandedName] = s match {
      case UriPattern(uri, local) => Some(ExpandedName(uri, local))
      case _ => Some(ExpandedName(None, s)) //todo: valid for all cases?
    }
  }
}
