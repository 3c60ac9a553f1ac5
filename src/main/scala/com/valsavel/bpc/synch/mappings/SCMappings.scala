/*
 * Builds the synchronisation mappings between the internal SC paths and the HAL SC paths for one
 * position. Unlike the pump mappings, the command is mapped in both directions in one list, and
 * the setpoint is fed from HAL inward. Ready-made lists for the left and right positions are kept
 * as fields.
 */
package com.valsavel.bpc.synch.mappings

import com.valsavel.bpc.hal.api.paths.{SCPaths => HalSCPaths}
import com.valsavel.bpc.informationmodel.mappings.Conversions._
import com.valsavel.bpc.informationmodel.mappings.Implicits.{typedPathToFilteredSource, _}
import com.valsavel.bpc.realm.Position
import com.valsavel.bpc.synch.paths.internal.{SCPaths => InternalSCPaths}
import com.valsavel.bpc.synch.PathMappings

object SCMappings {

  /**
   * Built once when the object is first initialised, so callers can share these lists instead of
   * rebuilding them.
   */
  val Left: PathMappings = apply(Position.Left)
  val Right: PathMappings = apply(Position.Right)

  /**
   * Returns 12 mappings, with SP and DirSP fed from HAL and the remaining values fed toward HAL.
   */
  def apply(position: Position): PathMappings = {
    val internalPaths = new InternalSCPaths(position)
    val halPaths = new HalSCPaths(position)

    val motorType = internalPaths.MotorType :--> identity :--> halPaths.MotorType

    // Cmd appears twice: the issue leg carries HAL commands inward and the acknowledge leg carries
    // internal state back outward.
    val cmdIssued = internalPaths.Cmd <--: CmdIssued <--: halPaths.Cmd
    val cmdAcknowledged = internalPaths.Cmd :--> CmdAcknowledge :--> halPaths.Cmd

    val state = internalPaths.State :--> identity :--> halPaths.State

    val sp = internalPaths.SP <--: DoubleToFloat <--: halPaths.SP
    val pv = internalPaths.PV :--> FloatToDouble :--> halPaths.PV

    val nMin = internalPaths.NMin :--> FloatToDouble :--> halPaths.NMin
    val nMax = internalPaths.NMax :--> FloatToDouble :--> halPaths.NMax
    val dirSP = halPaths.DirSP :--> identity :--> internalPaths.DirSP
    val dirPV = internalPaths.DirPV :--> identity :--> halPaths.DirPV

    val ppv = internalPaths.PPV :--> FloatToDouble :--> halPaths.PPV
    val torque = internalPaths.Torque :--> FloatToDouble :--> halPaths.Torque

    Seq(
      motorType,
      cmdIssued,
      cmdAcknowledged,
      state,
      sp,
      pv,
      nMin,
      nMax,
      dirSP,
      dirPV,
      ppv,
      torque
    )
  }

}
