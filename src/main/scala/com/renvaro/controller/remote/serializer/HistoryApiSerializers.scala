/*
 * Binary serializers for the histories API requests and responses, mixed into a
 * ShapelessAkkaSerializer whose members (valueType, attachSer, canonicalPath, path, limitSer,
 * subjectID, symbolSerializerTyped) it relies on. Requests are derived generically, while a
 * response is written as a one-byte tag followed by that case's body. Variable values and tracks
 * write their value type before their values, so the reader can choose the matching value
 * serializer from the type it has just read. Writer and reader share one ByteBuffer and must keep
 * the same field order.
 */
package com.renvaro.controller.remote.serializer

import java.nio.ByteBuffer

import com.renvaro.controller.common.histories.api.request._
import com.renvaro.controller.common.histories.api.response._
import com.renvaro.controller.common.histories.api.{SampleOfTrack, _}
import com.renvaro.controller.common.informationmodel.structure.{Attachment, CanonicalPath}
import com.renvaro.controller.common.informationmodel.symbollists.Quality
import com.renvaro.controller.common.informationmodel.variables.SymbolList.Symbol
import com.renvaro.controller.common.informationmodel.variables.ValueType._
import com.renvaro.controller.common.informationmodel.variables._
import com.renvaro.controller.utils.serialization.Serializer

trait HistoryApiSerializers {
  // The self-type makes the mixed-in serializer members used below available here.
  this: ShapelessAkkaSerializer =>

  private implicit val qualitySerializer: Serializer[Quality.Symbol] = symbolSerializerTyped(Quality)

  /**
   * The cast lets tracks and variable values whose element type is unknown (`_` or Any) write and
   * read their value type.
   */
  private implicit val valueTypeSerializerAny: Serializer[ValueType[Any]] =
    valueType.asInstanceOf[Serializer[ValueType[Any]]]

  private implicit val attachmentSerializer: Serializer[Attachment] = Serializer[Attachment](attachSer)

  private implicit val exportConfigurationSerializer: Serializer[ExportConfiguration] = {
    val commonExportConfigurationSerializer: Serializer[CommonExportConfiguration] = Serializer.Generic.generic

    // A boolean tag picks the branch: true means the generic CommonExportConfiguration body
    // follows, and false hands over to applicationSpecificExportConfigurationSerializer.
    Serializer.boolean.asDiscriminatorFor[ExportConfiguration] {
      isCommon =>
        if (isCommon)
          commonExportConfigurationSerializer
        else
          applicationSpecificExportConfigurationSerializer
    } {
      case c: CommonExportConfiguration => true
      case _ => false
    }
  }

  /**
   * As shown, this returns Serializer.fail. Since it is a def, a mixin may override it to supply a
   * serializer for configurations that are not common.
   */
  def applicationSpecificExportConfigurationSerializer: Serializer[ExportConfiguration] = Serializer.fail[ExportConfiguration]

  implicit val apiHistoriesRequestSerializer: Serializer[Request] = Serializer.Generic.generic

  // Any HistoricalData is written as a DefaultHistoricalData carrying the same tracks
  private implicit val apiHistoricalDataSerializer: Serializer[HistoricalData] = {
    // Layout of a track: its value type, then its samples as a collection. Reading always rebuilds
    // a DefaultTrack, whatever class was written.
    def trackSerializer: Serializer[Track[_]] =
      new Serializer[Track[_]] {
        override def serializeTo(track: Track[_], byteBuffer: ByteBuffer): Unit = {
          valueTypeSerializerAny.serializeTo(track.valueType.asInstanceOf[ValueType[Any]], byteBuffer)
          // This implicit lets sampleOfTrackSerializer[Any] find the track's value type. The
          // samples themselves carry no type of their own.
          implicit val vt = track.valueType.asInstanceOf[ValueType[Any]]
          val sot = sampleOfTrackSerializer[Any]
          Serializer.collection[SampleOfTrack[Any], IndexedSeq](sot)
            .serializeTo(track.samples.toIndexedSeq, byteBuffer)
        }

        override def deserializeFrom(byteBuffer: ByteBuffer): Track[_] = {
          val vt = valueTypeSerializerAny.deserializeFrom(byteBuffer)
          implicit val st = vt
          val sot = sampleOfTrackSerializer[Any]
          val samples = Serializer.collection[SampleOfTrack[Any],
            IndexedSeq](sot)
            .deserializeFrom(byteBuffer)
          DefaultTrack(vt, samples.toIndexedSeq)
        }
      }

    // Historical data goes out as a map from canonical path to track, and biMap wraps it into
    // DefaultHistoricalData or unwraps it.
    implicit val defaultHistoricalDataSerializer: Serializer[DefaultHistoricalData] =
    Serializer.map(canonicalPath, trackSerializer)
      .biMap(new DefaultHistoricalData(_))(_.tracks)

    defaultHistoricalDataSerializer.widen[HistoricalData](hd => new DefaultHistoricalData(hd.tracks))
  }

  private implicit val apiHistoryErrorSerializer: Serializer[HistoryError] = Serializer.Generic.generic

  private implicit val apiSampleCountSerializer: Serializer[SampleCount] = Serializer.Generic.generic

  private implicit val apiDefaultSampleValuesSerializer: Serializer[DefaultSampleValues] = {
    // Generic derivation of DefaultSampleValues picks up this local implicit for its values map.
    implicit val valuesSerializer: Serializer[Map[CanonicalPath, VariableValue[_]]] =
      Serializer.map(canonicalPath, variableValueSerializerAny.asInstanceOf[Serializer[VariableValue[_]]])
    Serializer.Generic.generic
  }

  private implicit val apiSampleValuesSerializer: Serializer[SampleValues] =
    // On write, any SampleValues is copied into a DefaultSampleValues with the same timestamp and
    // values. On read, the decoded DefaultSampleValues is returned as it is.
    apiDefaultSampleValuesSerializer.biMap[SampleValues](identity) {
      sv => DefaultSampleValues(sv.timestamp, sv.values)
    }

  private implicit val apiSamplesByTimestampSerializer: Serializer[SamplesByTimestamp] =
    Serializer.Generic.generic

  private implicit val apiDeceasedSerializer: Serializer[Stopped.type] = Serializer.Generic.generic

  implicit val apiHistoriesResponseSerializer: Serializer[Response] =
    // The tag byte selects the body serializer. For example, a SampleCount writes byte 3 and then
    // its generic body. A tag outside 1–5 matches no case and throws a MatchError.
    Serializer.byte.asDiscriminatorFor[Response] {
      index =>
        locally {
          index match {
            case 1 => apiHistoricalDataSerializer
            case 2 => apiHistoryErrorSerializer
            case 3 => apiSampleCountSerializer
            case 4 => apiSamplesByTimestampSerializer
            case 5 => apiDeceasedSerializer
          }
        }
    } {
      // These numbers must stay paired with the cases in the reader block above.
      case _: HistoricalData => 1
      case _: HistoryError => 2
      case _: SampleCount => 3
      case _: SamplesByTimestamp => 4
      case Stopped => 5
    }

  /**
   * Maps a value type to the serializer for its values. A SeqValueType(svt) becomes a Seq
   * collection of svt's simple serializer, and the casts cover the type parameter that the match
   * cannot check.
   */
  private implicit def valueSerializerByValueType[T](implicit valueType: ValueType[T]): Serializer[T] = {
    implicit def simpleValueSerializerBySVT[T](implicit simpleValueType: SimpleValueType[T]): Serializer[T] = {
      simpleValueType match {
        case n: NumericValueType[T] =>
          n match {
            case ByteValueType => Serializer.byte
            case UByteValueType => Serializer.ubyte
            case DecimalValueType => Serializer.bigDecimal
            case DoubleValueType => Serializer.double
            case DurationValueType => Serializer.duration
            case FloatValueType => Serializer.float
            case IntValueType => Serializer.int
            case UIntValueType => Serializer.uint
            case LongValueType => Serializer.long
            case ULongValueType => Serializer.ulong
            case ShortValueType => Serializer.short
            case UShortValueType => Serializer.ushort
          }
        case b: BasicSimpleValueType[T] =>
          b match {
            case AttachmentValueType => attachmentSerializer
            case BooleanValueType => Serializer.boolean
            case DateTimeValueType => Serializer.dateTime
            case PathValueType => path
            case StringValueType => Serializer.string
          }

        // A symbol list's serializer is built from the list carried by this particular value type.
        case t: SymbolListValueType[_] =>
          symbolSerializerTyped(t.list).asInstanceOf[Serializer[T]]

      }
    }

    valueType match {
      case svt: SimpleValueType[T] =>
        simpleValueSerializerBySVT[T](svt)

      case SeqValueType(svt) =>
        Serializer.collection[Any, Seq](simpleValueSerializerBySVT(svt).asInstanceOf[Serializer[Any]]).asInstanceOf[Serializer[T]]

    }
  }

  private[serializer] def variableValueSerializerAny: Serializer[VariableValue[Any]] =
    new Serializer[VariableValue[Any]] {
      // Layout: value type, value, timestamp, quality, limit, subject id. deserializeFrom below
      // reads them back in exactly this order.
      override def serializeTo(vv: VariableValue[Any], byteBuffer: ByteBuffer): Unit = {
        valueTypeSerializerAny.serializeTo(vv.valueType, byteBuffer)
        valueSerializerByValueType(vv.valueType).asInstanceOf[Serializer[Any]]
          .serializeTo(vv.value, byteBuffer)
        Serializer.dateTime.serializeTo(vv.timestamp, byteBuffer)
        qualitySerializer.serializeTo(vv.quality, byteBuffer)
        limitSer.serializeTo(vv.limit, byteBuffer)
        subjectID.serializeTo(vv.subjectId, byteBuffer)
      }

      override def deserializeFrom(byteBuffer: ByteBuffer): VariableValue[Any] = {
        // The type is read first so the value serializer can be chosen from it. For example,
        // IntValueType selects Serializer.int for the next field.
        implicit val vt = valueTypeSerializerAny.deserializeFrom(byteBuffer)
        val value = valueSerializerByValueType(vt).deserializeFrom(byteBuffer)
        val timestamp = Serializer.dateTime.deserializeFrom(byteBuffer)
        val quality = qualitySerializer.deserializeFrom(byteBuffer)
        val limit = limitSer.deserializeFrom(byteBuffer)
        val subject = subjectID.deserializeFrom(byteBuffer)
        VariableValue(vt, value, timestamp, quality, limit, subject)
      }
    }

  /**
   * Layout of a sample: timestamp, quality, preceding-qualities-good flag, value. The value type
   * is not written here, so both sides must take it from the enclosing track.
   */
  private implicit def sampleOfTrackSerializer[T](implicit valueType: ValueType[T]): Serializer[SampleOfTrack[T]] =
    new Serializer[SampleOfTrack[T]] {
      override def serializeTo(sot: SampleOfTrack[T], byteBuffer: ByteBuffer): Unit = {
        Serializer.dateTime.serializeTo(sot.timestamp, byteBuffer)
        qualitySerializer.serializeTo(sot.quality, byteBuffer)
        Serializer.boolean.serializeTo(sot.precedingQualitiesGood, byteBuffer)
        valueSerializerByValueType(valueType).serializeTo(sot.value, byteBuffer)
      }

      override def deserializeFrom(byteBuffer: ByteBuffer): SampleOfTrack[T] = {
        val timestamp = Serializer.dateTime.deserializeFrom(byteBuffer)
        val quality = qualitySerializer.deserializeFrom(byteBuffer)
        val precedingQualitiesGood = Serializer.boolean.deserializeFrom(byteBuffer)
        val value = valueSerializerByValueType(valueType).deserializeFrom(byteBuffer)
        // Rebuilt through the three-argument VariableValue with the value, timestamp and quality
        // read above, which is then wrapped together with the flag.
        DefaultSampleOfTrack(VariableValue(value, timestamp, quality), precedingQualitiesGood)
      }
    }
}
