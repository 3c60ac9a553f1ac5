/*
 * Serializes a non-empty batch of status-data messages into gzipped JSON holding the newest
 * message's sequence number and incarnation id, plus either a full snapshot of an item tree or a
 * JSON patch from an older tree. Subclasses pick the trees through extractItemTrees and wrap the
 * bytes through createSerializedMessage. Each rendered new tree is cached with its hash, so a
 * later call whose old tree hashes the same reuses that JSON.
 */
package com.renvaro.controller.cloud.serialization

import java.util.concurrent.atomic.AtomicReference

import com.renvaro.controller.cloud.api.{EAIStatusData, MessageType, SerializedMessage}
import com.renvaro.controller.cloud.api.serialization.MessageSerializer
import com.renvaro.controller.common.informationmodel.IMRegistry
import com.renvaro.controller.common.informationmodel.structure.ItemNode
import com.renvaro.controller.common.informationmodel.variables.{SymbolListRegistry, SymbolListRegistryComponent, ValueTypeRegistry, ValueTypeRegistryComponent}
import com.renvaro.controller.servicebinding.spray.json.{AnyValueTypeJsonProtocolComponent, ItemNodeJsonProtocolComponent}
import com.renvaro.controller.utils.io.ZipUtils
import gnieh.diffson.sprayJson.DiffsonProtocol
import spray.json._

import scala.collection.immutable.ListMap

/**
  * Base helper class for messages sending status data.
  */
private[cloud] abstract class StatusDataMessageSerializer[T <: EAIStatusData : MessageType](vtRegistry: IMRegistry) extends MessageSerializer[T]
  with DiffsonProtocol
  with AnyValueTypeJsonProtocolComponent
  with ItemNodeJsonProtocolComponent
  with ValueTypeRegistryComponent
  with SymbolListRegistryComponent {

  override val valueTypeRegistry: ValueTypeRegistry = vtRegistry.valueTypeRegistry
  override val symbolListRegistry: SymbolListRegistry = vtRegistry.symbolListRegistry

  private[this] case class CachedTree(hash: Int, jsValue: JsValue)

  /**
   * Shared across calls; only the patch branch reads or replaces it.
   */
  private[this] val lastItemNode = new AtomicReference[Option[CachedTree]](Option.empty)

  override def serialize(messages: Seq[T]): SerializedMessage[T] = {
    require(messages.nonEmpty, "'messages' must not be empty")
    // Sorts descending by id: ids 3, 7, 5 become 7, 5, 3, so head is the newest and last the
    // oldest; with one message both are the same.
    val sortedMsg = messages.sortWith(_.id - _.id > 0)
    val (newItems, oldItems) = extractItemTrees(sortedMsg.head, sortedMsg.last)
    // The header uses the newest message, while createSerializedMessage receives the batch in its
    // original order.
    createSerializedMessage(ZipUtils.gzipString(serializeToJson(sortedMsg.head.id, sortedMsg.head.incarnationId, newItems, oldItems)), messages)
  }

  protected[this] def extractItemTrees(newMsg: T, oldMsg: T): (ItemNode, Option[ItemNode])

  protected[this] def createSerializedMessage(data: Seq[Byte], messages: Seq[T]): SerializedMessage[T]

  import ItemNodeJsonProtocol.ItemNodeJsonWriter

  // The JSON of the last rendered tree is reused as the old state when its hash matches.
  private[this] def serializeToJson(id: Int, incarnationId: String, itemsNew: ItemNode, itemsOld: Option[ItemNode]) = {
    JsObject(ListMap(
      "sequenceNumber" -> JsNumber(id),
      "incarnationId" -> JsString(incarnationId),
      itemsOld match {
        case Some(prev) =>
          val newJson = itemsNew.toJson(ItemNodeJsonWriter)
          // getAndSet caches the new tree before the comparison, so the next call can reuse it;
          // the cached JSON serves as the old state only when its stored hash code equals prev's.
          val oldJson = lastItemNode.getAndSet(Some(CachedTree(itemsNew.hashCode(), newJson))) match {
            case Some(CachedTree(hash, jsValue)) if hash == prev.hashCode() => jsValue
            case _ => prev.toJson(ItemNodeJsonWriter)
          }
          // With remember set to false, the diff does not keep old values in the patch operations.
          val result = gnieh.diffson.sprayJson.provider.marshall(gnieh.diffson.sprayJson.JsonDiff.diff(oldJson, newJson, remember = false))
          "patch" -> result
        // Without an old tree the full new tree is sent and the cache is left as it was.
        case None =>
          "snapshot" -> itemsNew.toJson(ItemNodeJsonWriter)
      }
    )).compactPrint
  }
}
