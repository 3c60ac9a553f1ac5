/*
 * Converts the controller's remote messages to and from byte arrays for Akka, writing each as a
 * 4-byte manifest (message id in the upper bits, version in the low bits) followed by a body.
 * toBinary hands a reused ByteBuffer to AnyMessageSerializer, which matches the message to a
 * manifest, writes it through manifestSerializer and then passes the body to the serializer
 * registered for that manifest. fromBinary reads the manifest first and uses the same table to
 * choose the body reader. Messages or manifests with no entry go to the extendedSerializeTo/From
 * hooks, which fail by default with NotSerializableException. toBinary and fromBinary rethrow
 * every non-fatal failure wrapped in UnableToSerializeException or UnableToDeSerializeException.
 */
package com.renvaro.controller.remote.serializer

import java.io.NotSerializableException
import java.nio.ByteBuffer

import akka.actor.ExtendedActorSystem
import akka.serialization.Serializer
import com.renvaro.controller.cloud.api.messages.CloudMasterActorApi
import com.renvaro.controller.cloud.api.prerequisites.CloudPrerequisitesCheckResult
import com.renvaro.controller.cloud.api.services.AuthenticationServiceInterfaceBase
import com.renvaro.controller.common.{export, histories}
import com.renvaro.controller.common.informationmodel.events._
import com.renvaro.controller.common.informationmodel.messages._
import com.renvaro.controller.common.informationmodel.variables.{SymbolList, ValueType}
import com.renvaro.controller.utils.akka.{ActorSystemComponent, AkkaLoggingComponent}
import com.renvaro.controller.utils.logging.DefaultLogging
import com.renvaro.controller.utils.serialization.{UnableToDeSerializeException, Serializer => LocalSerializer, UnableToSerializeException}
import com.renvaro.controller.utils.threading
import scala.util.control.NonFatal

/**
 * The manifest ids of the messages, and the Manifest each is written as.
 */
object ShapelessAkkaSerializer {
  /**
   * Wraps the packed id-and-version int; as a value class it usually costs no allocation. Its
   * integer is what manifestSerializer puts in the byte stream.
   */
  final case class Manifest(messageIdAndVersion: Int) extends AnyVal {
    /**
     * Boolean extractor over a raw int, so `case SomeManifest() =>` matches an int only when it
     * equals this manifest's packed value.
     */
    def unapply(manifest: Int) = manifest == messageIdAndVersion
    /**
     * Shows the id taken from the bits above 16 and the version from the low byte, for error
     * messages such as the unknown-manifest exception in deserializeFrom.
     */
    override def toString: String = s"Manifest((${messageIdAndVersion >> 16} & 0xFF), ${messageIdAndVersion & 0xFF})"
  }

  /**
   * Worked example: Manifest(AddressedSubscribeId = 5, 1) gives 5 << 16 | 1 = 0x00050001 = 327681.
   * Only the low 8 bits of the id survive the mask, so ids 0 and 256 would pack to the same value.
   */
  object Manifest {
    // message id in the bits above 16, version in the lower bits
    def apply(messageId: Short, messageVersion: Short): Manifest = Manifest((messageId & 0xFF) << 16 | messageVersion)
  }

  /**
   * Config path read by allocBB; its integer is the capacity of the serialization buffer in bytes,
   * so it caps the size of any message toBinary can write.
   */
  val BufferSizeConfigKey = "com.renvaro.controller.remote.serialization.bufferSize"

  /**
   * These ids are written to the wire inside each manifest, so changing one stops this side from
   * reading bytes produced with the old value. Each id must also stay distinct after the 8-bit
   * mask in Manifest.apply.
   */
  private val AddressedReadId: Short = 0
  private val AddressedWriteId: Short = 1
  private val AddressedBrowseId: Short = 2
  private val AddressedDestroyId: Short = 3
  private val AddressedRestoreId: Short = 4
  private val AddressedSubscribeId: Short = 5
  private val AddressedUnsubscribeId: Short = 6

  private val WriteMultipleId: Short = 9
  private val WriteMultipleResultId: Short = 10
  private val SubscribeMultipleId: Short = 11
  private val UnsubscribeMultipleId: Short = 12
  private val ChangedMultipleId: Short = 13
  private val PathNotFoundId: Short = 14
  private val ReadResponseId: Short = 15
  private val ItemHasNoValueId: Short = 16
  private val ItemHasNoHistoryId: Short = 17
  private val WriteResponseId: Short = 18
  private val BrowseResponseId: Short = 19
  private val DestroySuccessId: Short = 20
  private val ChangedId: Short = 21
  private val CreateSuccessId: Short = 22
  private val CreateDuplicationId: Short = 23
  private val ChildrenImmutableId: Short = 24



  private val LoadEventId: Short = 25
  private val EventQueryId: Short = 26
  private val EventQueryResultId: Short = 27
  private val EventSubscriptionMessageId: Short = 28
  private val EventSubscriptionUpdateId: Short = 29
  private val AdjacentEventsMessageId: Short = 30
  private val BatchedAcknowledgementByQueryId: Short = 31
  private val BatchedAcknowledgementByQueryCompleteId: Short = 32
  private val AcknowledgementEventId: Short = 33
  private val EventId: Short = 34
  private val AddEventId: Short = 35
  private val EventAddedId: Short = 36

  private val ExportRequestId: Short = 37
  private val ExportResponseId: Short = 38

  private val HistoryRequestId: Short = 39
  private val HistoryResponseId: Short = 40
  
  private val CloudCredentialsId: Short = 41
  private val CloudAuthResultId: Short = 42

  private val CheckPrerequisitesId: Short = 43
  private val CloudPrerequisitesCheckResultId: Short = 44

  /**
   * Public and equal to the highest id assigned in this object (44).
   */
  val LastCOPLAManifestID = CloudPrerequisitesCheckResultId



  /**
   * Every built-in message is at version 1. Each value here must appear both in manifestOf and as
   * a key of bodySerializers, or serialization of that message breaks.
   */
  private val AddressedReadVOneManifest = Manifest(AddressedReadId, 1)
  private val AddressedWriteVOneManifest = Manifest(AddressedWriteId, 1)
  private val AddressedBrowseVOneManifest = Manifest(AddressedBrowseId, 1)
  private val AddressedDestroyVOneManifest = Manifest(AddressedDestroyId, 1)
  private val AddressedRestoreVOneManifest = Manifest(AddressedRestoreId, 1)
  private val AddressedSubscribeVOneManifest = Manifest(AddressedSubscribeId, 1)
  private val AddressedUnsubscribeVOneManifest = Manifest(AddressedUnsubscribeId, 1)
  private val WriteMultipleVOneManifest = Manifest(WriteMultipleId, 1)
  private val WriteMultipleResultVOneManifest = Manifest(WriteMultipleResultId, 1)
  private val SubscribeMultipleVOneManifest = Manifest(SubscribeMultipleId, 1)
  private val UnsubscribeMultipleVOneManifest = Manifest(UnsubscribeMultipleId, 1)
  private val ChangedMultipleVOneManifest = Manifest(ChangedMultipleId, 1)
  private val PathNotFoundVOneManifest = Manifest(PathNotFoundId, 1)
  private val ReadResponseVOneManifest = Manifest(ReadResponseId, 1)
  private val ItemHasNoValueVOneManifest = Manifest(ItemHasNoValueId, 1)
  private val ItemHasNoHistoryVOneManifest = Manifest(ItemHasNoHistoryId, 1)
  private val WriteResponseVOneManifest = Manifest(WriteResponseId, 1)
  private val BrowseResponseVOneManifest = Manifest(BrowseResponseId, 1)
  private val DestroySuccessVOneManifest = Manifest(DestroySuccessId, 1)
  private val ChangedVOneManifest = Manifest(ChangedId, 1)
  private val CreateSuccessVOneManifest = Manifest(CreateSuccessId, 1)
  private val CreateDuplicationOneManifest = Manifest(CreateDuplicationId, 1)
  private val ChildrenImmutableVOneManifest = Manifest(ChildrenImmutableId, 1)
  private val LoadEventManifest = Manifest(LoadEventId, 1)
  private val EventQueryManifest = Manifest(EventQueryId, 1)
  private val EventQueryResultManifest = Manifest(EventQueryResultId, 1)
  private val EventSubscriptionMessageManifest = Manifest(EventSubscriptionMessageId, 1)
  private val EventSubscriptionUpdateManifest = Manifest(EventSubscriptionUpdateId, 1)
  private val AdjacentEventsMessageManifest = Manifest(AdjacentEventsMessageId, 1)
  private val BatchedAckByQueryManifest = Manifest(BatchedAcknowledgementByQueryId, 1)
  private val BatchedAckByQueryCompleteManifest = Manifest(BatchedAcknowledgementByQueryCompleteId, 1)
  private val AcknowledgementEventManifest = Manifest(AcknowledgementEventId, 1)
  private val EventManifest = Manifest(EventId, 1)
  private val AddEventManifest = Manifest(AddEventId, 1)
  private val EventAddedManifest = Manifest(EventAddedId, 1)
  private val ExportRequestManifest = Manifest(ExportRequestId, 1)
  private val ExportResponseManifest = Manifest(ExportResponseId, 1)

  private val HistoriesApiHistoryRequestManifest = Manifest(HistoryRequestId, 1)
  private val HistoriesApiHistoryResponseManifest = Manifest(HistoryResponseId, 1)
  
  private val CloudCredentialsManifest = Manifest(CloudCredentialsId, 1)
  private val CloudAuthResultManifest = Manifest(CloudAuthResultId, 1)

  private val CheckPrerequisitesManifest = Manifest(CheckPrerequisitesId, 1)
  private val CloudPrerequisitesCheckResultManifest = Manifest(CloudPrerequisitesCheckResultId, 1)

  /**
   * Writes the manifest of a message and then its body, and reads them back in that order. A
   * message class without a manifest here goes to the owner's extendedSerializeTo/From.
   */
  private[serializer] class AnyMessageSerializer(owner: ShapelessAkkaSerializer) extends LocalSerializer[AnyRef] {
    import owner._

    /**
     * First matching case wins, so a message fitting two patterns gets the earlier one.
     * AddressedV2 messages are told apart only by their third field, the operation: object
     * operations match by identity, Write and Subscribe by type. An addressed message with any
     * other operation falls through to the later cases. No match gives None, which sends
     * serializeTo to the extension hook.
     */
    private[this] def manifestOf(message: AnyRef): Option[Manifest] = PartialFunction.condOpt(message) {
      case AddressedV2(_, _, Read) => AddressedReadVOneManifest
      case AddressedV2(_, _, _: Write[_]) => AddressedWriteVOneManifest
      case AddressedV2(_, _, Browse) => AddressedBrowseVOneManifest
      case AddressedV2(_, _, Destroy) => AddressedDestroyVOneManifest
      case AddressedV2(_, _, RestoreDefault) => AddressedRestoreVOneManifest
      case AddressedV2(_, _, _: Subscribe) => AddressedSubscribeVOneManifest
      case AddressedV2(_, _, Unsubscribe) => AddressedUnsubscribeVOneManifest
      case _: WriteMultiple => WriteMultipleVOneManifest
      case _: WriteMultipleResult => WriteMultipleResultVOneManifest
      case _: SubscribeMultiple => SubscribeMultipleVOneManifest
      case _: UnsubscribeMultiple => UnsubscribeMultipleVOneManifest
      case _: ChangedMultiple => ChangedMultipleVOneManifest
      case _: PathNotFound => PathNotFoundVOneManifest
      case _: ReadResponse[_] => ReadResponseVOneManifest
      case _: ItemHasNoValue => ItemHasNoValueVOneManifest
      case _: ItemHasNoHistory => ItemHasNoHistoryVOneManifest
      case _: WriteResponse[_] => WriteResponseVOneManifest
      case _: BrowseResponse => BrowseResponseVOneManifest
      case _: DestroySuccess => DestroySuccessVOneManifest
      case _: Changed[_] => ChangedVOneManifest
      case _: CreateSuccess => CreateSuccessVOneManifest
      case _: CreateDuplication => CreateDuplicationOneManifest
      case _: ChildrenImmutable => ChildrenImmutableVOneManifest
      case _: LoadEvent => LoadEventManifest
      case _: EventQuery => EventQueryManifest
      case _: EventQueryResult => EventQueryResultManifest
      case _: subscription.Message => EventSubscriptionMessageManifest
      case _: subscription.Update => EventSubscriptionUpdateManifest
      case _: AdjacentEventsMessage => AdjacentEventsMessageManifest
      case _: BatchedAcknowledgementByQuery => BatchedAckByQueryManifest
      case BatchedAcknowledgementByQueryComplete => BatchedAckByQueryCompleteManifest
      case _: AcknowledgementEvent => AcknowledgementEventManifest
      case _: Event => EventManifest
      case _: AddEvent => AddEventManifest
      case _: EventAdded => EventAddedManifest
      case _: export.api.messages.request.Request => ExportRequestManifest
      case _: export.api.messages.response.Response => ExportResponseManifest
      case _: histories.api.request.Request => HistoriesApiHistoryRequestManifest
      case _: histories.api.response.Response => HistoriesApiHistoryResponseManifest
      case _: AuthenticationServiceInterfaceBase.Credentials => CloudCredentialsManifest
      case _: AuthenticationServiceInterfaceBase.AuthenticationResult => CloudAuthResultManifest
      case CloudMasterActorApi.CheckPrerequisites => CheckPrerequisitesManifest
      case _: CloudPrerequisitesCheckResult => CloudPrerequisitesCheckResultManifest
    }

    /**
     * Lazy, so the owner's serializers it reads are looked up on first serialize or deserialize,
     * not while the owner is still constructing this instance. Keys must cover every manifest
     * manifestOf can return: serializeTo looks up with apply and would throw
     * NoSuchElementException on a gap. CheckPrerequisites is a singleton, so its body serializer
     * is built from that one value.
     */
    private[this] lazy val bodySerializers: Map[Manifest, LocalSerializer[_]] = Map(
      AddressedReadVOneManifest -> addressedRead,
      AddressedWriteVOneManifest -> addressedWrite,
      AddressedBrowseVOneManifest -> addressedBrowse,
      AddressedDestroyVOneManifest -> addressedDestroy,
      AddressedRestoreVOneManifest -> addressedRestore,
      AddressedSubscribeVOneManifest -> addressedSubscribe,
      AddressedUnsubscribeVOneManifest -> addressedUnsubscribe,
      WriteMultipleVOneManifest -> writeMultipleSer,
      WriteMultipleResultVOneManifest -> writeMultipleResultSer,
      SubscribeMultipleVOneManifest -> subscribeMultipleSer,
      UnsubscribeMultipleVOneManifest -> unsubscribeMultipleSer,
      ChangedMultipleVOneManifest -> changeMultipleSer,
      PathNotFoundVOneManifest -> pathNotFound,
      ReadResponseVOneManifest -> anyReadResponse,
      ItemHasNoValueVOneManifest -> itemHasNoValue,
      ItemHasNoHistoryVOneManifest -> itemHasNoHistory,
      WriteResponseVOneManifest -> anyWriteResponse,
      BrowseResponseVOneManifest -> browseResponse,
      DestroySuccessVOneManifest -> destroySuccess,
      ChangedVOneManifest -> anyChange,
      CreateSuccessVOneManifest -> createSuccess,
      CreateDuplicationOneManifest -> createDuplication,
      ChildrenImmutableVOneManifest -> childrenImmutableSer,
      LoadEventManifest -> loadEventSerializer,
      EventQueryManifest -> eventQuerySerializer,
      EventQueryResultManifest -> eventQueryResultSerializer,
      EventSubscriptionMessageManifest -> subscriptionMessageSerializer,
      EventSubscriptionUpdateManifest -> subscriptionUpdateSerializer,
      AdjacentEventsMessageManifest -> adjacentEventsMessageSerializer,
      BatchedAckByQueryManifest -> batchedAckByQuerySerializer,
      BatchedAckByQueryCompleteManifest -> batchedAckByQueryCompleteSerializer,
      AcknowledgementEventManifest -> acknowledgementEventSerializer,
      EventManifest -> eventSerializer,
      AddEventManifest -> addEventSerializer,
      EventAddedManifest -> eventAddedSerializer,
      ExportRequestManifest -> exportRequestSerializer,
      ExportResponseManifest -> exportResponseSerializer,
      HistoriesApiHistoryRequestManifest -> apiHistoriesRequestSerializer,
      HistoriesApiHistoryResponseManifest -> apiHistoriesResponseSerializer,
      CloudCredentialsManifest -> cloudCredentialsSerializer,
      CloudAuthResultManifest -> cloudAuthResultSerializer,
      CheckPrerequisitesManifest -> LocalSerializer.provided(CloudMasterActorApi.CheckPrerequisites),
      CloudPrerequisitesCheckResultManifest -> prereqCheckResultSerializer
    )

    /**
     * Output layout is the 4-byte manifest followed by the body, in the buffer's current byte
     * order. For a known message both parts are written here, starting at the buffer's position.
     */
    override def serializeTo(value: AnyRef, byteBuffer: ByteBuffer): Unit = manifestOf(value) match {
      case Some(manifest) =>
        manifestSerializer.serializeTo(manifest, byteBuffer)
        // The map holds serializers of differing types, so the cast is needed to pass an AnyRef.
        // It holds because manifestOf picked this manifest from the value's own type.
        bodySerializers(manifest).asInstanceOf[LocalSerializer[AnyRef]].serializeTo(value, byteBuffer)
      case None =>
        // the extension writes the manifest itself
        extendedSerializeTo(byteBuffer).applyOrElse(value, (other: AnyRef) =>
          throw new NotSerializableException(s"No manifest for ${other.getClass.getName}"))
    }

    /**
     * Reads exactly 4 bytes for the manifest, leaving the buffer positioned at the body for
     * whichever reader is chosen next.
     */
    override def deserializeFrom(byteBuffer: ByteBuffer): AnyRef = {
      val manifest = manifestSerializer.deserializeFrom(byteBuffer)
      bodySerializers.get(manifest) match {
        case Some(serializer) => serializer.deserializeFrom(byteBuffer).asInstanceOf[AnyRef]
        // The extension sees only the manifest; the buffer is already past it. With the default
        // empty hook every unknown id ends in NotSerializableException, which fromBinary then
        // wraps.
        case None => extendedSerializeFrom(byteBuffer).applyOrElse(manifest, (unknown: Manifest) =>
          throw new NotSerializableException(s"Unknown $unknown"))
      }
    }
  }
}

/**
 * Subclasses must supply valueTypes and symbolLists and may override the two extension hooks to
 * handle messages without a built-in manifest.
 */
abstract class ShapelessAkkaSerializer(val actorSystem: ExtendedActorSystem)
  extends Serializer
  with InformationModelMessageSerializers
  with EventRelatedSerializers
  with ExportRelatedSerializers
  with CloudSerializer
  with HistoryApiSerializers
  with ActorSystemComponent
  with AkkaLoggingComponent
  with DefaultLogging {

  /**
   * Raw lists from the subclass; sortedValueTypes and sortedSymbolLists are the ordered copies.
   */
  def valueTypes: IndexedSeq[ValueType[_]]
  def symbolLists: IndexedSeq[SymbolList]
  /**
   * An empty Map is a PartialFunction defined nowhere, so by default every unmatched message falls
   * to the NotSerializableException in serializeTo.
   */
  def extendedSerializeTo(byteBuffer: ByteBuffer): PartialFunction[AnyRef, Unit] = Map.empty
  def extendedSerializeFrom(byteBuffer: ByteBuffer): PartialFunction[ShapelessAkkaSerializer.Manifest, AnyRef] = Map.empty

  /**
   * Reused by toBinary rather than allocated per message; toBinary resets its position and limit
   * before each use and copies the result out.
   */
  private val byteBufferThreadLocal = new threading.ThreadLocal[ByteBuffer](allocBB())

  /**
   * Akka picks a serializer by this number on the receiving side, so it must be the same on every
   * node and not clash with other serializers. String.hashCode is fixed by the Java spec, so a
   * constant string gives the same value on each JVM.
   */
  override implicit val identifier: Int = "ShapelessAkkaSerializer".hashCode

  /**
   * Writes the packed manifest as one int with putInt. For 0x00050001 in a buffer of the default
   * big-endian order, the bytes are 00 05 00 01.
   */
  implicit val manifestSerializer: LocalSerializer[ShapelessAkkaSerializer.Manifest] = new LocalSerializer[ShapelessAkkaSerializer.Manifest] {
    override def serializeTo(value: ShapelessAkkaSerializer.Manifest, byteBuffer: ByteBuffer): Unit = byteBuffer.putInt(value.messageIdAndVersion)

    override def deserializeFrom(byteBuffer: ByteBuffer): ShapelessAkkaSerializer.Manifest = ShapelessAkkaSerializer.Manifest(byteBuffer.getInt())
  }

  /**
   * Built while this class is constructed; its body-serializer table is built later, on first use.
   */
  val anyMessage: LocalSerializer[AnyRef] = new ShapelessAkkaSerializer.AnyMessageSerializer(this)

  /**
   * Akka passes no class manifest, so fromBinary ignores its manifest argument and relies on the
   * manifest written in the bytes.
   */
  override val includeManifest: Boolean = false

  /**
   * Computed on first use, so a subclass's overrides are in place by then. Sorting by name gives
   * an order independent of how the subclass lists the entries, for distinct names.
   */
  lazy val sortedValueTypes = valueTypes.sortBy(_.name)
  lazy val sortedSymbolLists = symbolLists.sortBy(_.uniqueName)

  /**
   * Any failure, including BufferOverflowException when a message outgrows the configured
   * capacity, is rethrown as UnableToSerializeException carrying the object.
   */
  override def toBinary(obj: AnyRef): Array[Byte] = {
    try {
      val bb = byteBufferThreadLocal()
      // rewind moves the position to 0 and setting the limit to capacity undoes the flip from the
      // previous call, so the whole buffer is writable again.
      bb.rewind()
      bb.limit(bb.capacity())
      anyMessage.serializeTo(obj, bb)
      // flip sets the limit to the bytes written and the position to 0. Example: a 4-byte manifest
      // plus a 12-byte body leaves position 16, so the copy is a 16-byte array. Copying out keeps
      // the returned array valid after the buffer is reused.
      bb.flip()
      val result = Array.ofDim[Byte](bb.limit())
      bb.get(result)
      result
    } catch {
      case NonFatal(e) => throw new UnableToSerializeException(obj, e)
    }
  }

  /**
   * Wraps the bytes without copying and reads from offset 0. Any failure, including an unknown
   * manifest or a short buffer, is rethrown as UnableToDeSerializeException carrying the bytes.
   */
  override def fromBinary(bytes: Array[Byte], manifest: Option[Class[_]]): AnyRef = {
    try {
      val bb = ByteBuffer.wrap(bytes)
      val a = anyMessage.deserializeFrom(bb)
      a
    } catch {
      case NonFatal(e) => throw new UnableToDeSerializeException(bytes, e)
    }
  }

  /**
   * Heap buffer sized in bytes by the config key; a missing key makes the config getInt throw
   * instead of returning a buffer.
   */
  private def allocBB() = ByteBuffer.allocate(actorSystem.settings.config.getInt(ShapelessAkkaSerializer.BufferSizeConfigKey))
}
