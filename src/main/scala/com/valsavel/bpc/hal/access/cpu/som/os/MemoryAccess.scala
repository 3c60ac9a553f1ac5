/*
 * Exposes the application's memory figures to the information model as a Domain of three
 * calculated Long children. The Domain takes its child list from Children.all. Each child pairs a
 * memory element with a Monocle lens into one Memory field, plus a value access whose text names
 * the Runtime method the value reflects.
 */
package com.valsavel.bpc.hal.access.cpu.som.os

import com.renvaro.controller.common.informationmodel.imaccess.IMaccess.Domain
import com.renvaro.controller.common.informationmodel.imaccess.IMaccess.Domain.Child
import com.renvaro.controller.common.informationmodel.patterns.{MemoryElemets, UnspecificPattern}
import com.renvaro.controller.common.informationmodel.variables.{ValueType, VariableValue, WithoutHistory}
import com.valsavel.bpc.hal.access.ValueAccess
import com.valsavel.bpc.hal.components.cpu.som.OperatingSystem.Memory
import monocle.macros.GenLens

object MemoryAccess {
  def domain: Domain[Memory] = Domain(UnspecificPattern, "Memory Usage of the Controller Application.", Children.all)

  object Children {

    /**
     * This sequence is what the Domain receives, so a child defined below but left out here is not
     * exposed.
     */
    def all: Seq[Child[Memory, _]] = {
      Seq(
        maxMemory,
        totalMemory,
        freeMemory
      )
    }

    /**
     * The lens points at the totalMemory field of Memory, not at a field named maxMemory.
     */
    def maxMemory: Child[Memory, VariableValue[Long]] = {
      Child(MemoryElemets.maxMemory, GenLens[Memory](_.totalMemory), ValueAccess.calculated("Runtime.maxMemory()", WithoutHistory, immediatePersistence = false)(ValueType.LongValueType))
    }

    /**
     * The totalMemory element is bound to the allocatedMemory field.
     */
    def totalMemory: Child[Memory, VariableValue[Long]] = {
      Child(MemoryElemets.totalMemory, GenLens[Memory](_.allocatedMemory), ValueAccess.calculated("Runtime.totalMemory()", WithoutHistory, immediatePersistence = false)(ValueType.LongValueType))
    }

    def freeMemory: Child[Memory, VariableValue[Long]] = {
      Child(MemoryElemets.freeMemory, GenLens[Memory](_.freeMemory), ValueAccess.calculated("Runtime.freeMemory()", WithoutHistory, immediatePersistence = false)(ValueType.LongValueType))
    }
  }

}
