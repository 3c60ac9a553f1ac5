/*
 * Describes the Cpu component to the information model as a Domain with an unspecific pattern, a
 * short text and one child, which ties the CPU usage element to the usage field of Cpu through a
 * Monocle lens as a calculated float value.
 */
package com.valsavel.bpc.hal.access.cpu.som.os

import com.renvaro.controller.common.informationmodel.imaccess.IMaccess.Domain
import com.renvaro.controller.common.informationmodel.imaccess.IMaccess.Domain.Child
import com.renvaro.controller.common.informationmodel.patterns.{CpuElements, UnspecificPattern}
import com.renvaro.controller.common.informationmodel.variables.{ValueType, WithoutHistory}
import com.valsavel.bpc.hal.access.ValueAccess
import com.valsavel.bpc.hal.components.cpu.som.OperatingSystem.Cpu
import monocle.macros.GenLens

object CpuAccess {
  /**
   * Each call builds a new Domain. The child's text gives the usage formula: an idle delta of 30
   * out of a total delta of 120 gives (1 - 30/120) * 100 = 75.
   */
  def domain: Domain[Cpu] = Domain(
    UnspecificPattern,
    "CPU related details.",
    Seq(
      Child(CpuElements.CpuUsageElement, GenLens[Cpu](_.usage), ValueAccess.calculated("Cpu Usage as (1 - deltaIdleTime / deltaTotalTime) * 100", WithoutHistory, immediatePersistence = false)(ValueType.FloatValueType))
    )
  )
}
