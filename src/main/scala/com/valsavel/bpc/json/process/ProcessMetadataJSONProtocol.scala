/*
 * Defines spray-json formats that turn ProcessMetadata and its component types into JSON and back.
 * Each component format (timestamps, UUIDs, process id, type and state symbols, subject, unit
 * path, template reference) is an implicit, so the toJson and convertTo calls inside the
 * ProcessMetadata format resolve to these definitions. Every read goes through parseOrThrow, which
 * turns a JSON value of the wrong shape into a spray deserialization error naming the expected
 * type.
 */
package com.valsavel.bpc.json.process

import java.util.UUID
import com.renvaro.controller.common.informationmodel.auth.{SystemSubjectId, SubjectId}
import com.renvaro.controller.common.informationmodel.constants.BaseElements
import com.renvaro.controller.common.informationmodel.structure.{CanonicalPath, ChildReference, PathElement}
import com.valsavel.bpc.process.api.template.TemplateReference
import com.valsavel.bpc.process.api.{ProcessId, ProcessMetadata}
import com.valsavel.bpc.symbollists.{ProcessState, ProcessType}
import org.joda.time.DateTime
import org.joda.time.format.ISODateTimeFormat
import spray.json.DefaultJsonProtocol._
import spray.json.{JsObject, JsString, JsValue, JsonFormat, deserializationError, enrichAny}

object ProcessMetadataJSONProtocol {
  /**
   * JSON keys used by both write and read, so changing one changes the wire format in both
   * directions.
   */
  object FieldName {
    val Name = "name"
    val ID = "id"
    val Owner = "owner"
    val ProcessType = "processType"
    val ProcessState = "processState"
    val BasedOnTemplate = "basedOnTemplate"
    val UnitPath = "unit"
    val VesselVariantOrderNumber = "vesselVariantOrderNumber"
    val StartTime = "startTime"
    val InoculationTime = "inoculationTime"
    val StopTime = "stopTime"
    val UUID = "uuid"
  }

  implicit val dateTimeFormat: JsonFormat[DateTime] = new JsonFormat[org.joda.time.DateTime] {
    // Times are always printed in UTC with millisecond precision, whatever zone the DateTime
    // carried, and parsed values come back in UTC.
    val DateTimeFormat = ISODateTimeFormat.dateTime() withZoneUTC()

    def read(json: JsValue): DateTime = json match {
      // A malformed timestamp string makes Joda throw IllegalArgumentException rather than a
      // deserialization error.
      case JsString(time) => DateTimeFormat.parseDateTime(time)
      case _              => deserializationError(s"Expecting a timestamp string but got: $json")
    }

    def write(obj: DateTime): JsValue =
      new JsString(DateTimeFormat.print(obj))
  }
  implicit val uuidFormat = new JsonFormat[java.util.UUID] {
    def write(obj: UUID): JsValue = obj.toString.toJson
    // UUID.fromString throws IllegalArgumentException on malformed text; only non-string JSON
    // reaches the fallback error.
    def read(json: JsValue): UUID = parseOrThrow(json, "UUID") {
      case JsString(str) => UUID.fromString(str)
    }
  }
  implicit val processIDFormat = new JsonFormat[ProcessId] {
    // A process id is written as an object holding its UUID under "uuid", not as a bare string.
    def write(obj: ProcessId): JsValue = JsObject(FieldName.UUID -> obj.uuid.toJson)
    def read(json: JsValue): ProcessId = parseOrThrow(json, "ProcessId") {
      // A missing "uuid" key throws NoSuchElementException from the map lookup, not a
      // deserialization error.
      case JsObject(fields) => ProcessId(fields(FieldName.UUID).convertTo[UUID])
    }
  }
  implicit val processTypeFormat = new JsonFormat[ProcessType.Symbol] {
    def write(obj: ProcessType.Symbol): JsValue = obj.name.toJson
    def read(json: JsValue): ProcessType.Symbol = parseOrThrow(json, "ProcessType") {
      case JsString(name) => ProcessType(name)
    }
  }
  implicit val processStateFormat = new JsonFormat[ProcessState.Symbol] {
    def write(obj: ProcessState.Symbol): JsValue = obj.name.toJson
    def read(json: JsValue): ProcessState.Symbol = parseOrThrow(json, "ProcessState") {
      case JsString(name) => ProcessState(name)
    }
  }
  implicit val subjectIDFormat = new JsonFormat[SubjectId] {
    def write(obj: SubjectId): JsValue =
      SubjectId.Formatter.toString(obj).toJson
    def read(json: JsValue): SubjectId = parseOrThrow(json, "SubjectId") {
      // An unparseable subject string falls back to SystemSubjectId.default instead of failing, so
      // a string never fails here and a bad owner is silently replaced.
      case JsString(str) => SubjectId.Formatter.fromString(str).getOrElse(SystemSubjectId.default)
    }
  }
  implicit val unitPathFormat = new JsonFormat[CanonicalPath] {
    // Only the last path element is written; read rebuilds the path under the units element, so a
    // path survives a round trip only if it is one child directly under units.
    def write(obj: CanonicalPath): JsValue = obj.last.toString().toJson
    def read(json: JsValue): CanonicalPath = parseOrThrow(json, "UnitPath") {
      case JsString(str) => (PathElement.elementToPath(BaseElements.UnitsElement) / ChildReference(str)).canonicalized
    }
  }
  implicit val templateReferenceFormat = new JsonFormat[TemplateReference] {
    def write(obj: TemplateReference): JsValue = JsString(TemplateReference.Formatter.toString(obj))
    def read(json: JsValue): TemplateReference = parseOrThrow(json, "TemplateReference") {
      case JsString(str) => {
        // Unlike the subject format, an unparseable template reference is a hard error.
        val tref: Option[TemplateReference] = TemplateReference.Formatter.fromString(str)
        tref match {
          case Some(tr) => tr
          case None => deserializationError(s"Unable to parse template reference string: $str")
        }
      }
    }
  }
  implicit val processMetadataFormat = new JsonFormat[ProcessMetadata] {
    // Stop and inoculation times are appended only when defined, so absent values are omitted
    // rather than written as null.
    def write(obj: ProcessMetadata): JsValue = JsObject(
      Map(FieldName.Name -> obj.name.toJson,
        FieldName.ID -> obj.id.toJson,
        FieldName.Owner -> obj.owner.toJson,
        FieldName.ProcessType -> obj.processType.toJson,
        FieldName.ProcessState -> obj.processState.toJson,
        FieldName.BasedOnTemplate -> obj.basedOnTemplate.toJson,
        FieldName.UnitPath -> obj.unitPath.toJson,
        FieldName.VesselVariantOrderNumber -> obj.vesselVariantOrderNumber.toJson,
        FieldName.StartTime -> obj.startTime.toJson)
          ++ obj.stopTimeOpt.map(x => FieldName.StopTime -> x.toJson)
          ++ obj.inoculationTimeOpt.map(x => FieldName.InoculationTime -> x.toJson))

    // Required fields are looked up with fields(key), so a missing one throws
    // NoSuchElementException; only inoculation and stop times use get and may be absent.
    def read(json: JsValue): ProcessMetadata = parseOrThrow(json, "ProcessMetadata") {
      case JsObject(fields) => {
        ProcessMetadata (
          name=fields(FieldName.Name).convertTo[String],
          id=fields(FieldName.ID).convertTo[ProcessId],
          owner=fields(FieldName.Owner).convertTo[SubjectId],
          processType=fields(FieldName.ProcessType).convertTo[ProcessType.Symbol],
          processState=fields(FieldName.ProcessState).convertTo[ProcessState.Symbol],
          basedOnTemplate=fields(FieldName.BasedOnTemplate).convertTo[TemplateReference],
          unitPath=fields(FieldName.UnitPath).convertTo[CanonicalPath],
          vesselVariantOrderNumber=fields(FieldName.VesselVariantOrderNumber).convertTo[String],
          startTime=fields(FieldName.StartTime).convertTo[DateTime],
          inoculationTimeOpt=fields.get(FieldName.InoculationTime).map(_.convertTo[DateTime]),
          stopTimeOpt=fields.get(FieldName.StopTime).map(_.convertTo[DateTime]))
      }
    }
  }

  /**
   * The happy path is tried first and the fallback matches anything, so a value it does not cover
   * fails with a named error, for example JsNumber(5) read as a UUID gives "Unable to parse 5 as
   * UUID."
   */
  private[this] def parseOrThrow[T](value: JsValue, expected: String)(happyPath: PartialFunction[JsValue,T]): T = {
    // fallback for every value the happy path does not accept
    def throwDeserializationError: PartialFunction[JsValue, T] = {
      case x => deserializationError(s"Unable to parse ${x} as ${expected}.")
    }
    happyPath.orElse(throwDeserializationError).apply(value)
  }

}
