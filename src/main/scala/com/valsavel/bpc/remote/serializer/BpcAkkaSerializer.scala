/*
 * Adds wire formats for application-specific messages to a shared Akka serializer: remote
 * settings, process service messages, and process record requests and responses. Each message kind
 * gets its own manifest id, numbered in sequence after the base serializer's last id.
 * extendedSerializeTo writes that manifest followed by the message body, and extendedSerializeFrom
 * matches the manifest it is given and decodes the body with the same serializer. Remote settings
 * use a one-byte tag to pick a per-case serializer, while the other kinds use generic derivation
 * or serializers inherited from ProcessRecordsSerializer.
 */
package com.valsavel.bpc.remote.serializer

import java.nio.ByteBuffer

import akka.actor.ExtendedActorSystem
import com.renvaro.controller.common.export.api.ExportItem
import com.renvaro.controller.common.informationmodel.variables.{SymbolList, ValueType}
import com.renvaro.controller.remote.serializer.ShapelessAkkaSerializer
import com.renvaro.controller.remote.serializer.ShapelessAkkaSerializer.Manifest
import com.renvaro.controller.utils.serialization.Serializer
import com.renvaro.controller.utils.serialization.Serializer.Generic._
import com.valsavel.bpc.constants.BpcValues
import com.valsavel.bpc.process.api.ProcessServiceMessage
import com.valsavel.bpc.processrecords.api.messages.request._
import com.valsavel.bpc.processrecords.api.messages.response._
import com.valsavel.bpc.settings.RemoteSettings
import com.valsavel.bpc.settings.RemoteSettings._

final class BpcAkkaSerializer(system: ExtendedActorSystem)
  extends ShapelessAkkaSerializer(system)
    with ProcessRecordsSerializer {

  /**
   * Supplies every value type in the BpcValues registry as an indexed sequence, and symbolLists
   * below does the same for symbol lists.
   */
  override def valueTypes: IndexedSeq[ValueType[_]] = BpcValues.valueTypeRegistry.all.toIndexedSeq

  override def symbolLists: IndexedSeq[SymbolList] = BpcValues.symbolListRegistry.all.toIndexedSeq

  override val applicationSpecificExportItemSerializer: Serializer[ExportItem] =
    // The cast is unchecked at runtime because of type erasure, so this only encodes ExportItem
    // values of the kind processRecordExportItem was built for.
    processRecordExportItem.asInstanceOf[Serializer[ExportItem]]

  // BPC RemoteSettings ///////////////////////////////////////////////////////////////////////

  private implicit val remoteSettingsSerializer: Serializer[RemoteSettings] = {
    // Parameterless messages are case objects, and each of these serializers is handed the
    // singleton it stands for.
    val requestNtpServerNameSer: Serializer[RequestNtpServerName.type] = Serializer.provided(RequestNtpServerName)
    val requestNTPServerOnlineSer: Serializer[RequestNTPServerOnline.type] = Serializer.provided(RequestNTPServerOnline)
    val responseNTPServerOnlineSer: Serializer[ResponseNTPServerOnline] =
      // biMap wraps a decoded boolean in ResponseNTPServerOnline and extracts the online field
      // when encoding.
      Serializer.boolean.biMap(ResponseNTPServerOnline)(_.online)
    val requestAutoTimeSer: Serializer[RequestAutoTime.type] = Serializer.provided(RequestAutoTime)
    val ntpServerSer: Serializer[NtpServer] = Serializer.string.biMap(NtpServer)(_.ntpServerName)
    val autoTimeSer: Serializer[AutoTime] = Serializer.boolean.biMap(AutoTime)(_.autoTime)
    val manualTimeSer: Serializer[ManualTime] = Serializer.long.biMap(ManualTime)(_.time)
    val requestBasicNetworkStats: Serializer[RequestBasicNetworkStats.type] =
      Serializer.provided(RequestBasicNetworkStats)

    implicit val basicNetworkStats: Serializer[BasicNetworkStats] = Serializer.Generic.generic

    val dhcpSetting: Serializer[DhcpSetting] = Serializer.boolean.biMap(DhcpSetting)(_.enabled)
    val requestDhcpSetting: Serializer[RequestDhcpSetting.type] = Serializer.provided(RequestDhcpSetting)

    val extendedNetworkStats: Serializer[ExtendedNetworkStats] = Serializer.Generic.generic
    val requestExtendedNetworkStats: Serializer[RequestExtendedNetworkStats.type] =
      Serializer.provided(RequestExtendedNetworkStats)

    // A one-byte tag is written before each body, and on reading the tag selects the body
    // serializer. For example, ManualTime(t) maps to 5, so byte 5 is followed by the long t, and
    // reading 5 selects manualTimeSer. Both functions must give each case the same number, and
    // changing a number breaks compatibility with data written under the old one. An unknown tag
    // on reading, or an unlisted subtype on writing, raises a MatchError.
    Serializer.byte
      .asDiscriminatorFor[RemoteSettings](
        index =>
          locally {
            index match {
              case 1 => requestNtpServerNameSer
              case 2 => requestAutoTimeSer
              case 3 => ntpServerSer
              case 4 => autoTimeSer
              case 5 => manualTimeSer
              case 6 => requestBasicNetworkStats
              case 7 => basicNetworkStats
              case 8 => dhcpSetting
              case 9 => requestDhcpSetting
              case 10 => extendedNetworkStats
              case 11 => requestExtendedNetworkStats
              case 12 => requestNTPServerOnlineSer
              case 13 => responseNTPServerOnlineSer
            }
          })(
        {
          case RequestNtpServerName => 1
          case RequestAutoTime => 2
          case NtpServer(_) => 3
          case AutoTime(_) => 4
          case ManualTime(_) => 5
          case RequestBasicNetworkStats => 6
          case BasicNetworkStats(_, _) => 7
          case DhcpSetting(_) => 8
          case RequestDhcpSetting => 9
          case ExtendedNetworkStats(_, _, _, _, _, _) => 10
          case RequestExtendedNetworkStats => 11
          case RequestNTPServerOnline => 12
          case ResponseNTPServerOnline(_) => 13
        }
      )
  }

  /**
   * Ids continue directly after the base serializer's last id: remote settings take last plus one,
   * process service messages plus two, process record requests plus three and responses plus four.
   */
  private val FirstBPCManifestId = (ShapelessAkkaSerializer.LastCOPLAManifestID + 1).toShort
  private val RemoteSettingsId: Short = FirstBPCManifestId
  private val RemoteSettingsManifest = Manifest(RemoteSettingsId, 1)

  // BPC ProcessServiceMessages ///////////////////////////////////////////////////////////////////////

  // derived from the implicit settings serializers of ProcessRecordsSerializer
  private val processManagerMessageSerializer: Serializer[ProcessServiceMessage] = Serializer.Generic.generic

  /**
   * Each id is derived from the previous one, so inserting a new kind in the middle shifts every
   * later id.
   */
  private val ProcessManagerMessageId = (FirstBPCManifestId + 1).toShort
  private val ProcessManagerMessageManifest = Manifest(ProcessManagerMessageId, 1)

  // BPC ProcessRecordRequests/Response ///////////////////////////////////////////////////////////////////////


  private val ProcessRecordsRequestId = (ProcessManagerMessageId + 1).toShort
  private val ProcessRecordsRequestManifest = Manifest(ProcessRecordsRequestId, 1)
  private val ProcessRecordsResponseId = (ProcessRecordsRequestId + 1).toShort
  private val ProcessRecordsResponseManifest = Manifest(ProcessRecordsResponseId, 1)

  /**
   * Each case writes the manifest before the body, because the reading side needs the manifest to
   * choose the decoder. Cases are tried in order, so a value matching more than one type is
   * encoded by the first match.
   */
  override def extendedSerializeTo(byteBuffer: ByteBuffer): PartialFunction[Any, Unit] = {
    case m: RemoteSettings =>
      manifestSerializer.serializeTo(RemoteSettingsManifest, byteBuffer)
      remoteSettingsSerializer.serializeTo(m, byteBuffer)
    case m: ProcessServiceMessage =>
      manifestSerializer.serializeTo(ProcessManagerMessageManifest, byteBuffer)
      processManagerMessageSerializer.serializeTo(m, byteBuffer)

    // The Any type argument is erased, so this case matches a Request of any element type.
    case m: Request[Any] =>
      manifestSerializer.serializeTo(ProcessRecordsRequestManifest, byteBuffer)
      processRecordsRequestSerializer.serializeTo(m, byteBuffer)

    case m: Response =>
      manifestSerializer.serializeTo(ProcessRecordsResponseManifest, byteBuffer)
      processRecordsResponseSerializer.serializeTo(m, byteBuffer)
  }

  /**
   * Manifests are compared by equality with the values built above. A manifest not listed here
   * lies outside this partial function's domain.
   */
  override def extendedSerializeFrom(byteBuffer: ByteBuffer): PartialFunction[Manifest, AnyRef] = {
    case RemoteSettingsManifest =>
      remoteSettingsSerializer.deserializeFrom(byteBuffer)
    case ProcessManagerMessageManifest =>
      processManagerMessageSerializer.deserializeFrom(byteBuffer)

    case ProcessRecordsRequestManifest =>
      processRecordsRequestSerializer.deserializeFrom(byteBuffer)

    case ProcessRecordsResponseManifest =>
      processRecordsResponseSerializer.deserializeFrom(byteBuffer)
  }
}
