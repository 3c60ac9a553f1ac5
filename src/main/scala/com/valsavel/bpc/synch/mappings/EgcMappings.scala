/*
 * Builds the list of path mappings that link one position's internal EGC paths to its HAL EGC
 * paths, each entry naming the conversion between the two value types. Ready-made lists exist for
 * the left and right positions, and any other position can go through apply.
 */
package com.valsavel.bpc.synch.mappings

import com.valsavel.bpc.realm.Position
import com.valsavel.bpc.hal.api.paths.{EGCPaths => HalEGCPaths}
import com.valsavel.bpc.synch.paths.internal.{EGCPaths => InternalEGCPaths}
import com.valsavel.bpc.synch.PathMappings
import com.valsavel.bpc.informationmodel.mappings.Conversions._
import com.valsavel.bpc.informationmodel.mappings.Implicits._

object EgcMappings {
   /**
    * Built once, when the object is first used; Left and Right each call apply separately, so they
    * share no path instances.
    */
   val Left : PathMappings = apply(Position.Left)
   val Right : PathMappings = apply(Position.Right)

   def apply(position : Position) : PathMappings = {
      val internalPaths = new InternalEGCPaths(position)
      val halPaths = new HalEGCPaths(position)
      // Cmd and CmdDeice each appear twice, once with CmdIssued and once with CmdAcknowledge, so
      // those paths are linked both ways; every other path has a single entry.
      Seq(
         internalPaths.Connected :--> UShortToBoolean :--> halPaths.Connected,
         halPaths.Mode :--> identity :--> internalPaths.Mode,
         internalPaths.Cmd <--: CmdIssued <--: halPaths.Cmd,
         internalPaths.Cmd :--> CmdAcknowledge :--> halPaths.Cmd,
         internalPaths.CmdDeice <--: CmdIssued <--: halPaths.CmdDeice,
         internalPaths.CmdDeice :--> CmdAcknowledge :--> halPaths.CmdDeice,
         internalPaths.State :--> identity :--> halPaths.State,
         internalPaths.SubState :--> identity :--> halPaths.SubState,
         internalPaths.SP <--: DoubleToFloat <--: halPaths.SP,

         //something is odd with the precision here depending on from which side you read it.
         internalPaths.PV :--> FloatToDouble :--> halPaths.PV,
         internalPaths.SPDeice <--: DoubleToFloat <--: halPaths.SPDeice,
         internalPaths.Duration <--: DurationToSecondsAsUShort <--: halPaths.Duration
      )
   }
}
