/*
 * Bundles one main board, one CPU board, a left and a right sensor board, and a left and a right
 * TMFC into one immutable tree, each built from its own default.
 */
package com.valsavel.bpc.hal.components

import com.renvaro.controller.utils.logging.Logger

case class ComponentsTree(mainBoard: MainBoard, cpuBoard: CpuBoard, leftSensorBoard: SensorBoard, rightSensorBoard: SensorBoard, leftTMfc: TMFC, rightTMfc: TMFC)

/**
  * Default implementations
  */
object ComponentsTree {
  /**
   * The implicit logger must be in scope at the call site, and each side gets its own initial
   * call.
   */
  def initial(implicit logger: Logger): ComponentsTree = ComponentsTree(MainBoard.initial, CpuBoard.initial, SensorBoard.initial, SensorBoard.initial, TMFC.initial, TMFC.initial)
}
