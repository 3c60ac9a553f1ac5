/*
 * Patch variant of the status data serializer, version 1. Its tree pair gives the base class two
 * trees to compare.
 */
package com.renvaro.controller.cloud.serialization

import com.renvaro.controller.cloud.api._
import com.renvaro.controller.common.informationmodel.IMRegistry
import com.renvaro.controller.common.informationmodel.structure.ItemNode

private[cloud] final class StatusPatchMessageV1Serializer(vtRegistry: IMRegistry)
  extends StatusDataMessageSerializer[EAIStatusPatch](vtRegistry)(MessageType.StatusPatch) {

  val version = 1

  protected[this] def extractItemTrees(newMsg: EAIStatusPatch, oldMsg: EAIStatusPatch): (ItemNode, Option[ItemNode]) =
    // The new tree comes from the newer message and the base tree from the older message's
    // prevSnapshot.
    newMsg.newSnapshot -> Some(oldMsg.prevSnapshot)

  protected[this] def createSerializedMessage(data: Seq[Byte], messages: Seq[EAIStatusPatch]) =
    SerializedStatusPatchMessage(version, data, messages)
}
