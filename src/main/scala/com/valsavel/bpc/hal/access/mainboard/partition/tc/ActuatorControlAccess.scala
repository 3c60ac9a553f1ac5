/*
 * Describes an actuator control extension to the information model as a domain with the
 * temperature actuator control pattern type. Its children are an internal link to the given path,
 * one writeable reset command and four calculated values for shutdown state, overheat flag, sensor
 * connection and a state heuristic. Every value child is declared without history and without
 * immediate persistence. Each child pairs an element reference, a lens from ActuatorControl to its
 * value and an access definition carrying its value type.
 */
package com.valsavel.bpc.hal.access.mainboard.partition.tc

import com.renvaro.controller.common.informationmodel.imaccess.IMaccess.Domain.Child
import com.renvaro.controller.common.informationmodel.imaccess.IMaccess.Domain
import com.renvaro.controller.common.informationmodel.structure.Path
import com.renvaro.controller.common.informationmodel.symbollists.Cmd
import com.renvaro.controller.common.informationmodel.variables.VariableValue
import com.renvaro.controller.common.informationmodel.variables.WithoutHistory
import com.renvaro.controller.common.informationmodel.variables.ValueType.BooleanValueType
import com.renvaro.controller.utils.lenses.UtilityLenses._
import com.valsavel.bpc.hal.access.ExtensionAccess.internalLink
import com.valsavel.bpc.hal.access.ValueAccess.{calculated, writeable}
import com.valsavel.bpc.hal.api.elements.TCElements._
import com.valsavel.bpc.hal.api.patterntypes.HalExtensionPatterns.TemperatureActuatorControlExtensionPatternType
import com.valsavel.bpc.hal.components.mainboard.partition.tctm.ActuatorControl
import com.valsavel.bpc.symbollists.{SensorConnection, ActuatorTempFlag, TemperatureActuatorStateHeuristic}
import monocle.macros.GenLens

object ActuatorControlAccess {

  val Name = ActuatorControlElement.nameAsString

  def domain( internalPath: Path ) = Domain[ActuatorControl](
    patternType = TemperatureActuatorControlExtensionPatternType,
    domainDescription = "",
    Children.all(internalPath)
  )
  
  object Children {
    /**
     * The sequence order sets the child order of the domain, and internalPath is used only by the
     * internal link.
     */
    def all(internalPath: Path): Seq[ActuatorControlChildType] = Seq(
      internalLink[ActuatorControl](internalPath),
      resetCmd,
      isOverTempShutdownActive,
      overTempFlag,
      actuatorSensorConnected,
      actuatorStateHeuristic
    )

    /**
     * This is the only writeable child; the GenLens over overTempResetCmd reads and writes that
     * field directly, with the command symbol type taken from Cmd.ValueType.
     */
    val resetCmd = Child[ActuatorControl, VariableValue[Cmd.Symbol]](
      childReference = OverTempShutdownResetCmdElement,
      lensFromParentToChild = GenLens[ActuatorControl](_.overTempResetCmd),
      access = writeable("Command to reset the over temperature shutdown flag.", historyKind = WithoutHistory, immediatePersistence = false)(Cmd.ValueType)
    )

    /**
     * Simple builds the lens from a getter and a setter, so writes go through withIsOverTempActive
     * rather than a field copy; the overTempFlag and actuatorSensorConnected children below follow
     * the same pattern with their own with-methods.
     */
    val isOverTempShutdownActive = Child[ActuatorControl, VariableValue[Boolean]](
      childReference = IsOverTempShutdownActiveElement,
      lensFromParentToChild = Simple[ActuatorControl]( _.isOverTempShutDownActive)((s, a) => s.withIsOverTempActive(a)),
      access = calculated("True if over temperature shutdown is currently active.", historyKind = WithoutHistory, immediatePersistence = false)(BooleanValueType)
    )
    
    val overTempFlag = Child[ActuatorControl, VariableValue[ActuatorTempFlag.Symbol]](
      childReference = OverTempFlagElement,
      lensFromParentToChild = Simple[ActuatorControl]( _.overTempFlag)((s, a) => s.withOverTempFlag(a)),
      access = calculated("Indicates whether the system currently detects an overheat situation.", historyKind = WithoutHistory, immediatePersistence = false)(ActuatorTempFlag.ValueType)
    )

    val actuatorSensorConnected = Child[ActuatorControl, VariableValue[SensorConnection.Symbol]](
      childReference = ActuatorSensorConnectedElement,
      lensFromParentToChild = Simple[ActuatorControl]( _.actuatorSensorConnected)((s, a) => s.withActuatorSensorConnected(a)),
      access = calculated("Mirrors the (Temperature Measurement) actuator sensor connection state. This can be used as an indicator whether or not a tempering actuator is connected.", historyKind = WithoutHistory, immediatePersistence = false)(SensorConnection.ValueType)
    )

    /**
     * Unlike its siblings, this lens is built from a getter alone through ReadOnlyLens, with no
     * setter supplied.
     */
    val actuatorStateHeuristic = Child[ActuatorControl, VariableValue[TemperatureActuatorStateHeuristic.Symbol]](
      childReference = TemperatureActuatorStateHeuristicElement,
      lensFromParentToChild = ReadOnlyLens[ActuatorControl, VariableValue[TemperatureActuatorStateHeuristic.Symbol]]( _.actuatorStateHeuristic),
      access = calculated("Mirrors the (Temperature Measurement) actuator sensor connection state. This can be used as an indicator whether or not a tempering actuator is connected.", historyKind = WithoutHistory, immediatePersistence = false)(TemperatureActuatorStateHeuristic.ValueType)
    )

    /**
     * The wildcard value type lets children with differing value types sit together in one Seq.
     */
    private type ActuatorControlChildType = Child[ActuatorControl, _]
  }
}
