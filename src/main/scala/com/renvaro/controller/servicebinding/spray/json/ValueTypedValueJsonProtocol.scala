/*
 * Spray-json formats for values the default protocol does not cover: UTC ISO timestamps, durations
 * through a shared formatter, doubles and floats with non-finite values made finite, unsigned
 * integers, attachments as two-field objects, and paths as plain strings. Each format pairs a read
 * with a write, and every read rejects unexpected JSON through deserializationError. Only the
 * canonical path format is implicit, so callers must pass or import the others explicitly.
 */
package com.renvaro.controller.servicebinding.spray.json

import spray.json._
import spray.json.DefaultJsonProtocol._

import org.joda.time.{DateTime, Duration}
import org.joda.time.format.ISODateTimeFormat
import com.renvaro.controller.common.informationmodel.structure.Path
import com.renvaro.controller.common.informationmodel.structure.CanonicalPath
import com.renvaro.controller.common.informationmodel.structure.Attachment
import com.renvaro.controller.servicebinding.spray.utils._
import com.renvaro.controller.utils.unsigned._

object ValueTypedValueJsonProtocol {

  object DateTimeJsonFormat extends JsonFormat[DateTime] {
    /**
     * The full ISO pattern carries milliseconds and an offset; withZoneUTC makes write always
     * print in UTC and makes read return a UTC DateTime whatever offset the input had.
     */
    private[this] val DateTimeFormat = ISODateTimeFormat.dateTime.withZoneUTC

    def read(json: JsValue): DateTime = json match {
      case JsString(string) =>
        DateTimeFormat.parseDateTime(string)
      case value =>
        deserializationError(s"Expecting a timestamp string but got: $value")
    }

    def write(obj: DateTime): JsValue = JsString(DateTimeFormat.print(obj))
  }

  object DurationJsonFormat extends JsonFormat[Duration] {
    import com.renvaro.controller.utils.formatter.Formatter.DurationFormatter

    def read(json: JsValue): Duration = {
      val durationOption = json match {
        case JsString(string) =>
          DurationFormatter.fromString(string)
        case _ => None
      }
      // A non-string value and a string the formatter rejects (None) both end in the same error.
      durationOption.getOrElse(deserializationError(s"Expected a duration string but got $json"))
    }

    def write(obj: Duration): JsValue = {
      JsString(DurationFormatter.toString(obj))
    }
  }

  object EAIDoubleJsonFormat extends JsonFormat[Double] {

    def read(json: JsValue): Double = {
      DoubleJsonFormat.read(json)
    }

    /**
     * JSON cannot hold infinities or NaN, so they are mapped to finite values: positive infinity
     * becomes Double.MaxValue, negative infinity Double.MinValue, and NaN 0.0. Reading these back
     * yields the finite numbers, not the originals.
     */
    def write(obj: Double): JsValue = {
      val usualDouble = if(obj.isPosInfinity) {
        Double.MaxValue
      } else if(obj.isNegInfinity) {
        Double.MinValue
      } else if(obj.isNaN) {
        0.0 //TODO: Better value?
      } else {
        obj
      }
      JsNumber(usualDouble)
    }
  }

  object EAIFloatJsonFormat extends JsonFormat[Float] {

    def read(json: JsValue): Float = {
      FloatJsonFormat.read(json)
    }

    /**
     * Same mapping as the double format, using the Float limits.
     */
    def write(obj: Float): JsValue = {
      val usualFloat = if(obj.isPosInfinity) {
        Float.MaxValue
      } else if(obj.isNegInfinity) {
        Float.MinValue
      } else if(obj.isNaN) {
        0.0f //TODO: Better value?
      } else {
        obj
      }
      JsNumber(usualFloat)
    }
  }

  object UByteJsonFormat extends JsonFormat[UByte] {
    def read(json: JsValue): UByte = json match {
      // BigDecimal.toByte drops any fraction and keeps the low 8 bits, so 200 becomes the byte -56
      // and larger values wrap instead of failing.
      case JsNumber(x) => UByte(x.toByte)
      case x => deserializationError(s"Expected an UByte as JsNumber but got $x")
    }

    def write(obj: UByte): JsValue = JsNumber(obj.intValue)
  }

  object UShortJsonFormat extends JsonFormat[UShort] {
    def read(json: JsValue): UShort = json match {
      case JsNumber(x) => UShort(x.toShort)
      case x => deserializationError(s"Expected an UShort as JsNumber but got $x")
    }

    def write(obj: UShort): JsValue = JsNumber(obj.intValue)
  }

  object UIntJsonFormat extends JsonFormat[UInt] {
    def read(json: JsValue): UInt = json match {
      case JsNumber(x) => UInt(x.toInt)
      case x => deserializationError(s"Expected an UInt as JsNumber but got $x")
    }

    def write(obj: UInt): JsValue = JsNumber(obj.longValue)
  }

  object ULongJsonFormat extends JsonFormat[ULong] {
    def read(json: JsValue): ULong = json match {
      case JsNumber(x) => ULong(x.toLong)
      case x => deserializationError(s"Expected an ULong as JsNumber but got $x")
    }

    def write(obj: ULong): JsValue = JsNumber(obj.toBigInt)
  }

  object AttachmentJsonFormat extends JsonFormat[Attachment] {
    private[this] val MimeTypeName = "MimeType"
    private[this] val UrlName = "Url"

    def read(json: JsValue): Attachment = json match {
      case jsObject: JsObject =>
        Attachment(
          mimeType  = jsObject[String](MimeTypeName),
          urlString = jsObject[String](UrlName)
        )
      case x => deserializationError(s"Expected an Attachment as JsObject but got $x")
    }

    /**
     * Writes exactly the two keys that read expects, so written attachments read back unchanged.
     */
    def write(obj: Attachment): JsValue = JsObject(
      MimeTypeName -> obj.mimeType.toJson,
      UrlName      -> obj.urlString.toJson
    )
  }

  /**
   * Reads by parsing the string into a Path and writes with toString; it is not implicit, unlike
   * the canonical format below.
   */
  val pathJsonFormat: JsonFormat[Path] = MappedJsonFormat.Any[Path, String](string => Path(string))(_.toString)
  /**
   * The string is parsed as a Path and then canonicalized, so read returns a canonical path even
   * when the input was not canonical.
   */
  implicit val canonicalPathJsonFormat: JsonFormat[CanonicalPath] = MappedJsonFormat.Any[CanonicalPath, String](string => Path(string).canonicalized)(_.toString)

}
