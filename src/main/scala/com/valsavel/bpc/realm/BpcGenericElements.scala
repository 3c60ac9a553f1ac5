/*
 * Builds information-model paths for a bioprocess unit. It builds the mixer path under the unit's
 * associated component, and an implicit value-class extension on UnitRealm gives typed paths to
 * fields of the active program and of its bio process extension. Every extension path starts from
 * the active program path that the realm resolves. Each typed path pairs a Path with the value
 * type its node holds.
 */
package com.valsavel.bpc.realm

import com.renvaro.controller.common.informationmodel.binding.{PathWithTyped, TypedPath}
import com.renvaro.controller.common.informationmodel.constants.{ActiveProgramElements, DeviceElements, FunctionSubElements, ProgrammingElements, UnitElements}
import com.renvaro.controller.common.informationmodel.realm.UnitRealm
import com.renvaro.controller.common.informationmodel.structure.Path
import com.renvaro.controller.common.informationmodel.symbollists.ActiveProgramState
import com.renvaro.controller.common.informationmodel.variables.ValueType
import com.valsavel.bpc.constants.BpcElements
import com.valsavel.bpc.symbollists.{ProcessState, ProcessType, TemperingActuatorClass}
import org.joda.time.{DateTime, Duration}

object BpcGenericElements {
  /**
   * Starts at the device realm base path and goes into components, then the unit's associatedTMFC
   * component, then its components, the submerse element and its extensions, and ends at the mixer
   * element; the element names come from the BpcDeviceRealm and MFC imports.
   */
  def mixer(unitRealm: BpcUnitRealm): Path = {
    import BpcDeviceRealm._
    import MFC._
    (basePath / DeviceElements.ComponentsElement / unitRealm.associatedTMFC
      / DeviceElements.ComponentsElement / SubmerseElement / FunctionSubElements.ExtensionsElement / MixerElement)
  }

  // Typed paths to the active program and bio process nodes of a unit realm
  private[bpc] implicit class UnitRealmExtender(private val underlyingRealm: UnitRealm) extends AnyVal {
    /**
     * This path is resolved again through the wrapped realm on each call, so the programming and
     * active program path belongs to whichever unit that realm is. Because it is private[this],
     * only the accessors below use it.
     */
    private[this] def activeProgramPath = {
      import UnitElements.ProgrammingElement
      import ProgrammingElements._
      underlyingRealm.resolvePath(ProgrammingElement / ActiveProgramElement)
    }

    /**
     * This accessor and the next four type nodes that sit directly under the active program:
     * state, run (a path value), start time, runtime and name.
     */
    def activeProgramState = {
      import ActiveProgramElements._
      PathWithTyped(activeProgramPath / StateElement).typed(ActiveProgramState.ValueType)
    }

    def processRun = {
      import ActiveProgramElements._
      PathWithTyped(activeProgramPath / RunElement).typed(ValueType.PathValueType)
    }

    def processStartTime = {
      import ActiveProgramElements._
      PathWithTyped(activeProgramPath / ProgramStartTimeElement).typed(ValueType.DateTimeValueType)
    }

    def processRuntime = {
      import ActiveProgramElements._
      PathWithTyped(activeProgramPath / ProgramRuntimeElement).typed(ValueType.DurationValueType)
    }

    def activeProgramNamePath = {
      import ActiveProgramElements._
      PathWithTyped(activeProgramPath / NameElement).typed(ValueType.StringValueType)
    }

    /**
     * This Path is untyped and is the base for the accessors below: the BioProcess entry under the
     * active program's extensions, joined with element names from BpcDeviceRealm and BpcUnitRealm.
     */
    def processNode: Path = {
      import FunctionSubElements._
      activeProgramPath / ExtensionsElement / BpcElements.BioProcessElement
    }

    def processType: TypedPath[ProcessType.Symbol] = {
      PathWithTyped(processNode / BpcDeviceRealm.Process.ProcessTypeElement).typed(ProcessType.ValueType)
    }

    def processStatePath: TypedPath[ProcessState.Symbol] = {
      PathWithTyped(processNode / BpcUnitRealm.ProcessStateElement).typed(ProcessState.ValueType)
    }

    def heaterActuatorClassPath: TypedPath[TemperingActuatorClass.Symbol] = {
      PathWithTyped(processNode / BpcDeviceRealm.Temperature.HeatingTemperingActuatorClassElement).typed(TemperingActuatorClass.ValueType)
    }

    def coolingActuatorClassPath: TypedPath[TemperingActuatorClass.Symbol] = {
      PathWithTyped(processNode / BpcDeviceRealm.Temperature.CoolerTemperingActuatorClassElement).typed(TemperingActuatorClass.ValueType)
    }

    def processCultivationStartTime: TypedPath[DateTime] = {
      PathWithTyped(processNode / BpcUnitRealm.CultivationStartTimeElement).typed(ValueType.DateTimeValueType)
    }

    def processCultivationDuration: TypedPath[Duration] = {
      PathWithTyped(processNode / BpcUnitRealm.CultivationDurationElement).typed(ValueType.DurationValueType)
    }
  }

}
