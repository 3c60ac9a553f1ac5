/*
 * Represents status data tagged with an id and an incarnation id, either as a full snapshot or as
 * a patch pairing new and previous snapshots.
 */
package com.renvaro.controller.cloud.api

import com.renvaro.controller.common.informationmodel.structure.ItemNode

sealed trait EAIStatusData {
	def id : Int
	def incarnationId : String
}

final case class EAIStatusSnapshot(id : Int, incarnationId : String, snapshot : ItemNode) extends EAIStatusData

final case class EAIStatusPatch(id : Int, incarnationId : String, newSnapshot : ItemNode, prevSnapshot : ItemNode) extends EAIStatusData
