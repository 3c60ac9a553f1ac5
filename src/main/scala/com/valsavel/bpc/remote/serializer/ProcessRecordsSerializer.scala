/*
 * Defines the binary serializers for the process-records messages and the settings they carry, as
 * a trait that is only mixed in alongside BasicIMSerializers and LabelledGenericSerializers.
 * Symbol, UUID and File serializers are built first, and generically derived serializers for the
 * message and settings classes find them as implicits. The three sealed families (requests, puzzle
 * piece settings and responses) are encoded as a leading byte tag followed by the chosen subtype's
 * own encoding. Implicit vals in a trait are initialised top to bottom, so a serializer that
 * others capture while initialising must be declared above them, or they would see null.
 */
package com.valsavel.bpc.remote.serializer

import java.io.File
import java.util.UUID

import com.renvaro.controller.remote.serializer.{BasicIMSerializers, LabelledGenericSerializers}
import com.renvaro.controller.utils.serialization.Serializer
import com.valsavel.bpc.processrecords.api.ProcessRecord
import com.valsavel.bpc.process.api._
import com.valsavel.bpc.export.ProcessRecordExportItem
import com.valsavel.bpc.fbs.instance._
import com.valsavel.bpc.processrecords.api.messages.request._
import com.valsavel.bpc.processrecords.api.messages.response._
import com.valsavel.bpc.fbs.api.PuzzlePieceSettings
import com.valsavel.bpc.symbollists.{MotorType, ProcessState, ProcessType, TemplateType}

trait ProcessRecordsSerializer { this: BasicIMSerializers with LabelledGenericSerializers ⇒

  // the symbols of the BPC symbol lists the records and settings carry
  implicit val processTypeSer: Serializer[ProcessType.Symbol] = symbolSerializerTyped(ProcessType)
  implicit val processStateSer: Serializer[ProcessState.Symbol] = symbolSerializerTyped(ProcessState)
  implicit val templateTypeSer: Serializer[TemplateType.Symbol] = symbolSerializerTyped(TemplateType)
  implicit val motorTypeSer: Serializer[MotorType.Symbol] = symbolSerializerTyped(MotorType)

  /**
   * UUID.fromString throws IllegalArgumentException on a malformed string, so a corrupt value
   * fails while reading rather than producing a UUID.
   */
  implicit val uuid: Serializer[UUID] = Serializer.string.biMap(UUID.fromString)(_.toString)

  /**
   * Writing uses the absolute path, so a relative file such as "data/run.csv" reads back as a File
   * of its absolute path, not the relative one.
   */
  implicit val file: Serializer[File] = Serializer.string.biMap(x ⇒ new File(x))(_.getAbsolutePath)

  /**
   * Derived field by field from the case class, using whichever implicit serializers are in scope
   * for its field types, such as uuid or file above.
   */
  implicit val processId: Serializer[ProcessId] = Serializer.Generic.generic

  implicit val processMetadata: Serializer[ProcessMetadata] = Serializer.Generic.generic

  implicit val processRecordExportItem: Serializer[ProcessRecordExportItem] = Serializer.Generic.generic

  implicit val loadRecordSerializer: Serializer[LoadRecord] = Serializer.Generic.generic

  implicit val deleteRecordSerializer: Serializer[DeleteRecord] = Serializer.Generic.generic

  implicit val exportRecordSerializer: Serializer[ExportRecord] = Serializer.Generic.generic

  implicit val updateProgressSerializer: Serializer[UpdateProgress] = Serializer.Generic.generic

  implicit val cancelExportSerializer: Serializer[CancelExport] = Serializer.Generic.generic

  /**
   * Singleton requests have no fields to decode, so reading hands back this same object, which is
   * why the tag block below matches them by identity.
   */
  implicit val loadRecent: Serializer[LoadRecentRecords.type] = Serializer.provided(LoadRecentRecords)

  implicit val loadMetadata: Serializer[LoadRecentMetadata.type] = Serializer.provided(LoadRecentMetadata)

  // Each request type is tagged with a byte discriminator
  implicit val processRecordsRequestSerializer: Serializer[Request[_]] = Serializer.byte.asDiscriminatorFor[Request[_]] { index ⇒
    locally {
      index match {
        case 0 ⇒ loadRecordSerializer
        case 1 ⇒ loadRecent
        case 2 ⇒ exportRecordSerializer
        case 3 ⇒ updateProgressSerializer
        case 4 ⇒ cancelExportSerializer
        case 5 ⇒ deleteRecordSerializer
        case 6 ⇒ loadMetadata
      }
    }
  } {
    // These numbers must stay paired with the indices above and must not be renumbered, or data
    // already encoded would decode as the wrong type; a new subtype needs an unused number in both
    // blocks.
    case _: LoadRecord ⇒ 0
    case LoadRecentRecords ⇒ 1
    case _: ExportRecord ⇒ 2
    case _: UpdateProgress ⇒ 3
    case _: CancelExport ⇒ 4
    case _: DeleteRecord ⇒ 5
    case LoadRecentMetadata ⇒ 6
  }

  /**
   * Defined as a def with a context bound so one derivation serves any value type V that has a
   * serializer, and a new instance is built at each use.
   */
  implicit def pidSettings[V: Serializer]: Serializer[PID.Settings[V]] = Serializer.Generic.generic

  implicit def cascade2Settings[V: Serializer]: Serializer[Cascade2.Settings[V]] = Serializer.Generic.generic

  implicit def cascade3Settings[V: Serializer]: Serializer[Cascade3.Settings[V]] = Serializer.Generic.generic

  implicit val doCellCultureSettings: Serializer[DOCellCulture.Settings] = Serializer.Generic.generic

  implicit val doMicrobialSettings: Serializer[DOMicrobial.Settings] = Serializer.Generic.generic

  implicit val phCellCultureSettings: Serializer[PHCellculture.Settings] = Serializer.Generic.generic

  implicit val phMicrobialSettings: Serializer[PHMicrobial.Settings] = Serializer.Generic.generic

  implicit val temperatureSettings: Serializer[Temperature.Settings] = Serializer.Generic.generic

  implicit val egcSettings: Serializer[EGC.Settings] = Serializer.Generic.generic

  implicit val antifoamSettings: Serializer[Antifoam.Settings] = Serializer.Generic.generic

  implicit val agitationSettings: Serializer[Agitation.Settings] = Serializer.Generic.generic

  implicit val feedSettings: Serializer[Feed.Settings] = Serializer.Generic.generic

  // Each puzzle piece settings type is tagged with a byte discriminator
  implicit val puzzlePieceSettings: Serializer[PuzzlePieceSettings] = Serializer.byte.asDiscriminatorFor[PuzzlePieceSettings] { index ⇒
    locally {
      index match {
        case 0 ⇒ doCellCultureSettings
        case 1 ⇒ doMicrobialSettings
        case 2 ⇒ phCellCultureSettings
        case 3 ⇒ phMicrobialSettings
        case 4 ⇒ temperatureSettings
        case 5 ⇒ egcSettings
        case 6 ⇒ antifoamSettings
        case 7 ⇒ agitationSettings
        case 8 ⇒ feedSettings
      }
    }
  } {
    case _:DOCellCulture.Settings ⇒ 0
    case _:DOMicrobial.Settings ⇒ 1
    case _:PHCellculture.Settings ⇒ 2
    case _:PHMicrobial.Settings ⇒ 3
    case _:Temperature.Settings ⇒ 4
    case _:EGC.Settings ⇒ 5
    case _:Antifoam.Settings ⇒ 6
    case _:Agitation.Settings ⇒ 7
    case _:Feed.Settings ⇒ 8
  }

  implicit val processSettingsSerializer: Serializer[ProcessSettings] = Serializer.Generic.generic

  implicit val processRecordSerializer: Serializer[ProcessRecord] = Serializer.Generic.generic

  implicit val recordSerializer: Serializer[Record] = Serializer.Generic.generic

  implicit val deletedSerializer: Serializer[Deleted] = Serializer.Generic.generic

  implicit val startedRecordExportSerializer: Serializer[StartedRecordExport] = Serializer.Generic.generic

  implicit val recentRecordsSerializer: Serializer[RecentRecords] = Serializer.Generic.generic

  implicit val recentMetadataSerializer: Serializer[RecentMetadata] = Serializer.Generic.generic

  implicit val progressUpdateSerializer: Serializer[ProgressUpdate] = Serializer.Generic.generic

  implicit val exportCanceledSerializer: Serializer[ExportCanceled] = Serializer.Generic.generic

  implicit val recordNotFoundSerializer: Serializer[RecordNotFound] = Serializer.Generic.generic

  implicit val unableToLoadRecordSerializer: Serializer[UnableToLoadRecord] = Serializer.Generic.generic

  // Each response type is tagged with a byte discriminator
  implicit val processRecordsResponseSerializer: Serializer[Response] = Serializer.byte.asDiscriminatorFor[Response] { index ⇒
    locally {
      index match {
        case 0 ⇒ recordSerializer
        case 1 ⇒ recentRecordsSerializer
        case 2 ⇒ startedRecordExportSerializer
        case 3 ⇒ progressUpdateSerializer
        case 4 ⇒ recordNotFoundSerializer
        case 5 ⇒ unableToLoadRecordSerializer
        case 6 ⇒ exportCanceledSerializer
        case 7 ⇒ deletedSerializer
        case 8 ⇒ recentMetadataSerializer
      }
    }
  } {
    case _: Record ⇒ 0
    case _: RecentRecords ⇒ 1
    case _: StartedRecordExport ⇒ 2
    case _: ProgressUpdate ⇒ 3
    case _: RecordNotFound ⇒ 4
    case _: UnableToLoadRecord ⇒ 5
    case _: ExportCanceled ⇒ 6
    case _: Deleted ⇒ 7
    case _: RecentMetadata ⇒ 8
  }
}
