/*
 * Child references naming the update-related elements: the list of pending updates, aggregate
 * progress and state, and each entry's progress and component path.
 */
package com.valsavel.bpc.constants

import com.renvaro.controller.common.informationmodel.structure.ChildReference

object UpdateElements {

  val PendingUpdatesElement: ChildReference = ChildReference("PendingUpdates")
  val AggregateProgressElement: ChildReference = ChildReference("AggregateProgress")
  val AggregateStateElement: ChildReference = ChildReference("AggregateState")

  val ProgressElement: ChildReference = ChildReference("Progress")
  val ComponentPathElement: ChildReference = ChildReference("ComponentPath")
}
