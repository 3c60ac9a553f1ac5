package com.renvaro.controller.utils.version

import com.renvaro.controller.utils.performance.Maybe
import com.renvaro.controller.utils.unsigned.UByte
import com.renvaro.controller.utils.unsigned.UnsignedStringEnrichment

object ShortVersion {
  val RangePattern = """(?:0|[1-9]\d?|1\d{2}|2[0-4]\d|25[0-5])"""
  private[this] val VersionPattern = (s"""^($RangePattern)""" + """\.""" + s"""(${RangePattern})$$""").r

  def apply(versionString:String):ShortVersion = FromString.unapply(versionString).getOrElse(throw new IllegalArgumentException("Not a legal version string: " + versionString + "."))

  implicit val versionOrdering: Ordering[ShortVersion] = Ordering.by((t: ShortVersion) => (t.major, t.minor))

  object FromString {
    def unapply(versionString:String):Maybe[ShortVersion] =
      versionString match {
        case VersionPattern(major, minor) => Maybe(ShortVersion(major.toUByte, minor.toUByte))
        case _ => Maybe.Nothing
      }
  }
}

case class ShortVersion(major:UByte, minor:UByte) {
  def asVersionString = s"$major.$minor"

  override def toString() = s"ShortVersion($asVersionString)"
}
