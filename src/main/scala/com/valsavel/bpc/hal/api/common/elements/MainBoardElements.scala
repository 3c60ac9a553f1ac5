/*
 * Child references for the main-board nodes, with the partition reference derived per position
 * from a shared suffix.
 */
package com.valsavel.bpc.hal.api.common.elements

import com.renvaro.controller.common.informationmodel.structure.ChildReference
import com.valsavel.bpc.realm.Position

object MainBoardElements {

  val BayElement = ChildReference("Bay")

  val StirrerControlElement = ChildReference("StirrerControl")
  val TemperatureControlElement = ChildReference("TemperatureControl")
  val TemperatureMeasurementElement = ChildReference("TemperatureMeasurement")

  /**
   * Kept as a plain string so that `ComponentTreeElements.mainBoardPartition` builds the same
   * position-specific name as `partitionElement`.
   */
  val PartitionSuffix = "MainBoardPartition"
  def partitionElement(position: Position) = ChildReference(position.name(PartitionSuffix))

}
