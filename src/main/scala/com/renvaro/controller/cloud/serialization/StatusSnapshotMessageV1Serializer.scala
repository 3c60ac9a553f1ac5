/*
 * Snapshot variant of the status data serializer, version 1. It hands the base class a single tree
 * with no base tree to compare against, and wraps the resulting bytes in a snapshot message.
 */
package com.renvaro.controller.cloud.serialization

import com.renvaro.controller.cloud.api.{SerializedStatusSnapshotMessage, EAIStatusSnapshot, MessageType}
import com.renvaro.controller.common.informationmodel.IMRegistry
import com.renvaro.controller.common.informationmodel.structure.ItemNode

private[cloud] final class StatusSnapshotMessageV1Serializer(vtRegistry: IMRegistry)
  extends StatusDataMessageSerializer[EAIStatusSnapshot](vtRegistry)(MessageType.StatusSnapshot) {

  val version = 1

  protected[this] def extractItemTrees(newMsg: EAIStatusSnapshot, oldMsg: EAIStatusSnapshot): (ItemNode, Option[ItemNode]) =
    // oldMsg is ignored, and None signals that there is no previous tree.
    newMsg.snapshot -> None

  protected[this] def createSerializedMessage(data: Seq[Byte], messages: Seq[EAIStatusSnapshot]) =
    SerializedStatusSnapshotMessage(version, data, messages)
}
