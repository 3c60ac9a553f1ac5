/*
 * Translates a unit's process state into two controller-side symbols, its unit state and its
 * active program state, through two partial functions, and builds path mappings that chain the
 * unit's process state path through each translation to the matching target on the unit.
 */
package com.valsavel.bpc.conversions

import com.renvaro.controller.common.informationmodel.symbollists
import com.valsavel.bpc.informationmodel.api.mappings.PathMapping
import com.valsavel.bpc.informationmodel.mappings.Implicits._
import com.valsavel.bpc.realm.BpcGenericElements.UnitRealmExtender
import com.valsavel.bpc.realm.BpcUnitRealm
import com.valsavel.bpc.symbollists.ProcessState

object BpcConversions {
  /**
   * Covers the seven listed process states; any other symbol is outside its domain, so isDefinedAt
   * is false and a direct apply throws MatchError.
   */
  val processStateToUnitState: PartialFunction[ProcessState.Symbol, symbollists.UnitState.Symbol] = {
    case ProcessState.Idle          => symbollists.UnitState.Idle
    // Setup and Conditioning both become Preparing, so the unit state cannot tell them apart.
    case ProcessState.Setup         => symbollists.UnitState.Preparing
    case ProcessState.Conditioning  => symbollists.UnitState.Preparing
    case ProcessState.Running       => symbollists.UnitState.AutomaticallyRunning
    case ProcessState.Paused        => symbollists.UnitState.Paused
    case ProcessState.Finished      => symbollists.UnitState.Done
    case ProcessState.Error         => symbollists.UnitState.Error
  }

  /**
   * Unlike the unit state table, Setup, Conditioning and Running all collapse to Running here;
   * Paused becomes ManuallyPaused.
   */
  val processStateToActiveProgramState: PartialFunction[ProcessState.Symbol, symbollists.ActiveProgramState.Symbol] = {
    case ProcessState.Idle         => symbollists.ActiveProgramState.Idle
    case ProcessState.Setup        => symbollists.ActiveProgramState.Running
    case ProcessState.Conditioning => symbollists.ActiveProgramState.Running
    case ProcessState.Running      => symbollists.ActiveProgramState.Running
    case ProcessState.Paused       => symbollists.ActiveProgramState.ManuallyPaused
    case ProcessState.Finished     => symbollists.ActiveProgramState.Completed
    case ProcessState.Error        => symbollists.ActiveProgramState.AbortedByErrors
  }

  /**
   * The mappings by which a unit's active program state and unit state follow its process state.
   */
  def unitStateMappings(unit: BpcUnitRealm): Seq[PathMapping[ProcessState.Symbol, _]] = Seq(
    unit.processStatePath :--> processStateToActiveProgramState :--> unit.activeProgramState,
    unit.processStatePath :--> processStateToUnitState :--> unit.unitStatePath)
}
