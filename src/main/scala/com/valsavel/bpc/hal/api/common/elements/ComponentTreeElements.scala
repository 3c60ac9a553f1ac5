/*
 * Child references for the component tree: two fixed board names, plus names that `position.name`
 * derives per position from a base string.
 */
package com.valsavel.bpc.hal.api.common.elements

import com.renvaro.controller.common.informationmodel.structure.ChildReference
import com.valsavel.bpc.realm.Position

object ComponentTreeElements {

  val CpuBoardElement = ChildReference("CpuBoard")
  val MainBoardElement = ChildReference("MainBoard")

  def sensorBoardElement(position: Position) = ChildReference(position.name("SensorBoard"))
  def tMFCElement(position: Position) = ChildReference(position.name("TMFC"))

  /**
   * Gives the same reference as `MainBoardElements.partitionElement`, because both pass
   * `PartitionSuffix` to `position.name`.
   */
  def mainBoardPartition(position: Position) = ChildReference(position.name(MainBoardElements.PartitionSuffix))

}
