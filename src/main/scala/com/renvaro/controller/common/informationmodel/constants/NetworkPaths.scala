/*
 * Composes full paths from element constants, chaining references with / from the network root
 * element.
 */
package com.renvaro.controller.common.informationmodel.constants

import com.renvaro.controller.common.informationmodel.structure._

object NetworkPaths {
  val InternalServiceClientStatePath = BaseElements.NetworkElement / NetworkElements.InternalServiceClientElement / FunctionSubElements.StateElement
}
