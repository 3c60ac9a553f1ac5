/*
 * Pairs each internal temperature-control path with its HAL path and gives the conversion a value
 * takes between them, using the arrow operators and conversions imported from the
 * information-model mappings. The arrow operators come from the Implicits import, and the
 * conversions (FloatToDouble, DoubleToFloat, CmdIssued, CmdAcknowledge, identity) come from the
 * Conversions import. A controller's entries are built by mappings, which joins its own Seq with
 * the results of actuatorControl, heater, cooler and condenser. Each helper reads only the
 * sub-path it is given, so adding a signal means adding one arrow line to the helper for its
 * group.
 */
package com.valsavel.bpc.synch.mappings

import com.valsavel.bpc.hal.api.paths.TemperatureControlPaths
import com.valsavel.bpc.informationmodel.mappings.Conversions._
import com.valsavel.bpc.informationmodel.mappings.Implicits._
import com.valsavel.bpc.synch.PathMappings
import com.valsavel.bpc.synch.paths.internal.{TemperatureControlPaths => IntTemperatureControlPaths}

object TemperatureControlMappings {

  /**
   * Left and Right are the same rule set applied to two path instances, so any change to mappings
   * or a helper reaches both controllers.
   */
  val Left = mappings(IntTemperatureControlPaths.Left, TemperatureControlPaths.Left)
  val Right = mappings(IntTemperatureControlPaths.Right, TemperatureControlPaths.Right)

  /**
   * Cmd appears twice, as a pair: CmdIssued on the arrow that points toward internal, and
   * CmdAcknowledge on the arrow that points toward HAL. Removing either line leaves only one side
   * of the command handling. SP is the only value in this Seq that goes toward internal, and its
   * conversion is DoubleToFloat, the reverse of the FloatToDouble used on the outgoing numeric
   * values. Constellation is written with the HAL path first, so its arrow runs from HAL to
   * internal.
   */
  def mappings(internalPaths : IntTemperatureControlPaths, halPaths : TemperatureControlPaths) : PathMappings = Seq(
    internalPaths.Cmd            <--: CmdIssued                     <--: halPaths.Cmd
  , internalPaths.Cmd            :--> CmdAcknowledge                :--> halPaths.Cmd
  , internalPaths.State          :--> identity                      :--> halPaths.State
  , halPaths.Constellation       :--> identity                      :--> internalPaths.Constellation

  , internalPaths.CtrlOut        :--> FloatToDouble                 :--> halPaths.CtrlOut
  , internalPaths.CtrlP          :--> FloatToDouble                 :--> halPaths.CtrlP
  , internalPaths.CtrlI          :--> FloatToDouble                 :--> halPaths.CtrlI
  , internalPaths.CtrlD          :--> FloatToDouble                 :--> halPaths.CtrlD
  , internalPaths.CtrlIntegral   :--> FloatToDouble                 :--> halPaths.CtrlIntegral
  , internalPaths.CtrlOutState   :--> identity                      :--> halPaths.CtrlOutState
  , internalPaths.SP             <--: DoubleToFloat                 <--: halPaths.SP
  , internalPaths.PV             :--> FloatToDouble                 :--> halPaths.PV

  ) ++ actuatorControl(internalPaths, halPaths) ++ heater(internalPaths, halPaths) ++ cooler(internalPaths, halPaths) ++ condenser(internalPaths, halPaths)


  /**
   * Every heater entry points toward HAL. Numeric readings go through FloatToDouble, while
   * Available, ActuatorType and State pass through unchanged with identity.
   */
  def heater(internalPaths : IntTemperatureControlPaths, halPaths : TemperatureControlPaths) : PathMappings =  Seq(
    internalPaths.heater.Available               :--> identity                      :--> halPaths.heater.Available
  , internalPaths.heater.ActuatorType            :--> identity                      :--> halPaths.heater.ActuatorType
  , internalPaths.heater.State                   :--> identity                      :--> halPaths.heater.State
  , internalPaths.heater.Out                     :--> FloatToDouble                 :--> halPaths.heater.Out
  , internalPaths.heater.IPV                     :--> FloatToDouble                 :--> halPaths.heater.IPV
  , internalPaths.heater.PPV                     :--> FloatToDouble                 :--> halPaths.heater.PPV
  , internalPaths.heater.PMax                    :--> FloatToDouble                 :--> halPaths.heater.PMax
  , internalPaths.heater.TMax                    :--> FloatToDouble                 :--> halPaths.heater.TMax
  )

  /**
   * The cooler reads the internal sub-path named cooling. Every entry points toward HAL and
   * follows the same float-to-double pattern as heater.
   */
  def cooler(internalPaths : IntTemperatureControlPaths, halPaths : TemperatureControlPaths) : PathMappings =  Seq(
    internalPaths.cooling.Available               :--> identity                      :--> halPaths.cooling.Available
  , internalPaths.cooling.ActuatorType            :--> identity                      :--> halPaths.cooling.ActuatorType
  , internalPaths.cooling.State                   :--> identity                      :--> halPaths.cooling.State
  , internalPaths.cooling.Out                     :--> FloatToDouble                 :--> halPaths.cooling.Out
  , internalPaths.cooling.ScaleOut                :--> FloatToDouble                 :--> halPaths.cooling.ScaleOut
  , internalPaths.cooling.TPVFeed                 :--> FloatToDouble                 :--> halPaths.cooling.TPVFeed
  , internalPaths.cooling.TPVReturn               :--> FloatToDouble                 :--> halPaths.cooling.TPVReturn
  , internalPaths.cooling.TMin                    :--> FloatToDouble                 :--> halPaths.cooling.TMin

  )


  /**
   * Cmd uses the same CmdIssued / CmdAcknowledge pairing as the top-level command.
   */
  def condenser(internalPaths : IntTemperatureControlPaths, halPaths : TemperatureControlPaths) : PathMappings =  Seq(
    internalPaths.condenser.Cmd                   <--: CmdIssued      <--: halPaths.condenser.Cmd
  , internalPaths.condenser.Cmd                   :--> CmdAcknowledge :--> halPaths.condenser.Cmd
  , internalPaths.condenser.State                 :--> identity       :--> halPaths.condenser.State
  )

  /**
   * The over-temperature reset command uses the same two-line command pairing. The active and flag
   * values are passed unchanged toward HAL.
   */
  def actuatorControl(internalPaths : IntTemperatureControlPaths, halPaths : TemperatureControlPaths) : PathMappings =  Seq(
    internalPaths.actuatorControl.IsOverTempShutdownActivePath   :--> identity       :--> halPaths.actuatorControl.IsOverTempShutdownActivePath
  , internalPaths.actuatorControl.OverTempFlagPath               :--> identity       :--> halPaths.actuatorControl.OverTempFlagPath
  , internalPaths.actuatorControl.OverTempShutdownResetCmdPath   <--: CmdIssued      <--: halPaths.actuatorControl.OverTempShutdownResetCmdPath
  , internalPaths.actuatorControl.OverTempShutdownResetCmdPath   :--> CmdAcknowledge :--> halPaths.actuatorControl.OverTempShutdownResetCmdPath
  )


}
