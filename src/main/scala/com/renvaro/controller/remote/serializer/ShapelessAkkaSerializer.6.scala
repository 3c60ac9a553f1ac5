package com.renvaro.controller.remote.serializer

import java.nio.ByteBuffer

import akka.actor.ExtendedActorSystem
import akka.serialization.Serializer
import com.renvaro.controller.common.informationmodel.variables.{SymbolList, ValueType}
import com.renvaro.controller.utils.akka.{ActorSystemComponent, AkkaLoggingComponent}
import com.renvaro.controller.utils.logging.DefaultLogging
import com.renvaro.controller.utils.serialization.{UnableToDeSerializeException, Serializer => LocalSerializer, UnableToSerializeException}
import com.renvaro.controller.utils.threading
import scala.util.control.NonFatal

object ShapelessAkkaSerializer {
  final case class Manifest(messageIdAndVersion: Int) extends AnyVal {
    def unapply(manifest: Int) = manifest == messageIdAndVersion
    override def toString: String = s"Manifest((${messageIdAndVersion >> 16} & 0xFF), ${messageIdAndVersion & 0xFF})"
  }

  object Manifest {
    // message id in the bits above 16, version in the lower bits
    def apply(messageId: Short, messageVersion: Short): Int = (messageId & 0xFF) << 16 | messageVersion
  }
}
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

  def valueTypes: IndexedSeq[ValueType[_]]
  def symbolLists: IndexedSeq[SymbolList]
  def extendedSerializeTo(byteBuffer: ByteBuffer): PartialFunction[AnyRef, Unit] = Map.empty
  def extendedSerializeFrom(byteBuffer: ByteBuffer): PartialFunction[ShapelessAkkaSerializer.Manifest, AnyRef] = Map.empty

  /**
   * One buffer per thread keeps concurrent toBinary calls apart. A message larger than the
   * configured size fails and surfaces as UnableToSerializeException.
   */
  private val byteBufferThreadLocal = new threading.ThreadLocal[ByteBuffer](allocBB())

  /**
   * Akka picks the serializer by this number on both sides, so changing the string breaks reading
   * existing data.
   */
  override implicit val identifier: Int = "ShapelessAkkaSerializer".hashCode

  implicit val manifestSerializer: LocalSerializer[ShapelessAkkaSerializer.Manifest] = new LocalSerializer[ShapelessAkkaSerializer.Manifest] {
    override def serializeTo(value: ShapelessAkkaSerializer.Manifest, byteBuffer: ByteBuffer): Unit = byteBuffer.putInt(value.messageIdAndVersion)

    override def deserializeFrom(byteBuffer: ByteBuffer): ShapelessAkkaSerializer.Manifest = ShapelessAkkaSerializer.Manifest(byteBuffer.getInt())
  }

  val anyMessage: LocalSerializer[AnyRef] = new AnyMessageSerializer(this)

  override val includeManifest: Boolean = false

  /**
   * Lazy, so abstract members a subclass defines are read only after it is initialized.
   */
  lazy val sortedValueTypes = valueTypes.sortBy(_.name)
  lazy val sortedSymbolLists = symbolLists.sortBy(_.uniqueName)

  override def toBinary(obj: AnyRef): Array[Byte] = {
    try {
      val bb = byteBufferThreadLocal()
      // The buffer is reused per thread and the last flip left its limit at the previous message's
      // length. Rewinding and resetting the limit stops a longer message from overflowing early.
      bb.rewind()
      bb.limit(bb.capacity())
      anyMessage.serializeTo(obj, bb)
      bb.flip()
      // Copy out the written bytes, because the next call on this thread overwrites the buffer.
      val result = Array.ofDim[Byte](bb.limit())
      bb.get(result)
      result
    } catch {
      case NonFatal(e) => throw new UnableToSerializeException(obj, e)
    }
  }

  override def fromBinary(bytes: Array[Byte], manifest: Option[Class[_]]): AnyRef = {
    try {
      val bb = ByteBuffer.wrap(bytes)
      val a = anyMessage.deserializeFrom(bb)
      a
    } catch {
      case NonFatal(e) => throw new UnableToDeSerializeException(bytes, e)
    }
  }

  private def allocBB() = ByteBuffer.allocate(actorSystem.settings.config.getInt(ShapelessAkkaSerializer.BufferSizeConfigKey))
}
