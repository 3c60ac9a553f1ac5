/*
 * Builds the synchronisation mappings that tie one pump's internal paths to the matching HAL pump
 * paths, both addressed by the same position, drawer index and pump index. Each mapping chains a
 * source path, a conversion and a target path, with the arrow direction showing which side feeds
 * the other. apply gives the always-present telemetry and calibration set.
 * stateMachineControlledMappings gives the setpoints, mode and command-issue leg as a separate
 * list. The drawer helpers merge per-pump lists for the two drawer layouts.
 */
package com.valsavel.bpc.synch.mappings

import com.valsavel.bpc.informationmodel.mappings.Conversions._
import com.valsavel.bpc.informationmodel.mappings.Implicits.{typedPathToFilteredSource, _}
import com.valsavel.bpc.pump.api.paths.{PumpPaths => HalPumpPaths}
import com.valsavel.bpc.realm.Position
import com.valsavel.bpc.synch.paths.internal.{PumpPaths => InternalPumpPaths}
import com.valsavel.bpc.synch.PathMappings

object PumpMappings {

  /**
   * Returns 21 mappings for one pump; both path objects are built from the same three arguments,
   * so every pair refers to the same pump.
   */
  def apply(position: Position, drawerIndex: Int, pumpIndex: Int): PathMappings = {
    val internalPaths = new InternalPumpPaths(position, drawerIndex, pumpIndex)
    val halPaths = new HalPumpPaths(position, drawerIndex, pumpIndex)

    // Here the arrows point from the internal path toward the HAL path, so these values are fed
    // from the internal side.
    val pumpType = internalPaths.PumpType :--> identity :--> halPaths.PumpTypePath
    val communicationPV = internalPaths.CommunicationPV :--> identity :--> halPaths.CommunicationPV
    val available = internalPaths.Available :--> identity :--> halPaths.RawAvailable
    // Only the acknowledge leg of Cmd lives here; the CmdIssued leg is built in
    // stateMachineControlledMappings and is absent unless that list is also used.
    val cmd = internalPaths.Cmd :--> CmdAcknowledge :--> halPaths.Cmd
    val state = internalPaths.State :--> identity :--> halPaths.State
    val fCal = internalPaths.FCal :--> FloatToDouble :--> halPaths.FCal
    val calRes = internalPaths.CalRes1 :--> FloatToDouble :--> halPaths.CalRes

    // Reversed direction: the direction setpoint is fed from the HAL side into the internal path,
    // while dirPV goes the other way.
    val dirSP = halPaths.DirSP :--> identity :--> internalPaths.DirSP
    val dirPV = internalPaths.DirPV :--> identity :--> halPaths.DirPV
    val flowPV = internalPaths.FPV :--> FloatToDouble :--> halPaths.FlowPV
    val flowSPMin = internalPaths.FSPMin :--> FloatToDouble :--> halPaths.FlowSPMin
    val flowSPMax = internalPaths.FSPMax :--> FloatToDouble :--> halPaths.FlowSPMax

    val volumePV = internalPaths.VPV :--> FloatToDouble :--> halPaths.VolumePV
    // VPVTot is mapped both ways against VolumeTotalizer, each leg gated by its own filter on its
    // source side, one toward HAL and one back toward the internal path.
    val volumeTotalizer = internalPaths.VPVTot :? NonZeroFloatFilter :--> FloatToDouble :--> halPaths.VolumeTotalizer
    val volumeTotalizerSet = internalPaths.VPVTot <--: DoubleToFloat <--: ZeroOnlyDoubleFilter ?: halPaths.VolumeTotalizer

    val smallTubeID = internalPaths.SmallTubeID :--> identity :--> halPaths.SmallTubeIDPath
    val bigTubeID = internalPaths.BigTubeID :--> identity :--> halPaths.BigTubeIDPath

    val speedPV = internalPaths.NPV :--> FloatToDouble :--> halPaths.SpeedPV
    val motorNMin = internalPaths.NMin :--> FloatToDouble :--> halPaths.MotorNMin
    val motorNMax = internalPaths.NMax :--> FloatToDouble :--> halPaths.MotorNMax
    val gearRatio = internalPaths.GearRatio :--> FloatToDouble :--> halPaths.GearRatio

    Seq(
      pumpType,
      communicationPV,
      available,
      cmd,
      state,
      fCal,
      calRes,
      dirSP,
      dirPV,
      flowPV,
      flowSPMin,
      flowSPMax,
      volumePV,
      volumeTotalizer,
      volumeTotalizerSet,
      smallTubeID,
      bigTubeID,
      speedPV,
      motorNMin,
      motorNMax,
      gearRatio
    )
  }

  /**
   * Builds a separate list of five mappings that all point from HAL paths into internal paths, so
   * callers decide whether a pump's setpoints, mode and commands are driven at all.
   */
  def stateMachineControlledMappings(position: Position, drawerIndex: Int, pumpIndex: Int): PathMappings = {
    val internalPaths = new InternalPumpPaths(position, drawerIndex, pumpIndex)
    val halPaths = new HalPumpPaths(position, drawerIndex, pumpIndex)

    val volumeSP = internalPaths.VSP <--: DoubleToFloat <--: halPaths.VolumeSP
    val flowSP = internalPaths.FSP <--: DoubleToFloat <--: halPaths.FlowSP
    val speedSP = internalPaths.NSP <--: DoubleToFloat <--: halPaths.SpeedSP
    val mode = halPaths.Mode :--> identity :--> internalPaths.Mode
    val cmd = internalPaths.Cmd <--: CmdIssued <--: halPaths.Cmd

    Seq(
      volumeSP, flowSP, speedSP, mode, cmd
    )
  }

  /**
   * Pumps are numbered from 1; this concatenates two 21-mapping lists, one for pump 1 and one for
   * pump 2, giving 42.
   */
  def forTwoSmallPumps(position: Position, drawerIndex: Int): PathMappings = {
    apply(position, drawerIndex, 1) ++ apply(position, drawerIndex, 2)
  }

  /**
   * Only pump 1 is mapped, with no state-machine-controlled mappings added.
   */
  def forOneLargePump(position: Position, drawerIndex: Int): PathMappings = {
    apply(position, drawerIndex, 1)
  }
}
