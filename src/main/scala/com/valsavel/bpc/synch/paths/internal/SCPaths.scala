/*
 * Builds the typed information-model paths for one Position's controller subtree. It anchors
 * everything at numbered element 1 under the position's tsc path. From there it splits into motor,
 * agitation and power branches, and each leaf is a TypedPath that binds an element to the value
 * type read or written there. The class holds no state beyond these immutable vals, so instances
 * for the same position are interchangeable.
 */
package com.valsavel.bpc.synch.paths.internal

import com.renvaro.controller.common.informationmodel.constants.{BaseElements, FunctionElements, FunctionSubElements}
import com.renvaro.controller.common.informationmodel.binding.TypedPath
import com.valsavel.bpc.hal.api.elements.SCElements
import com.valsavel.bpc.realm.Position

case class SCPaths(position: Position) {

  /**
   * Every other path here is derived from this base, so changing the numbered index moves all of
   * them at once.
   */
  val basePath = position.tscPath/ BaseElements.numberedElement(1)

  val motorPath = basePath / InternalSCElements.MotorElement
  val agitationPath = basePath / FunctionElements.AgitationElement
  val powerPath = basePath / InternalSCElements.PowerElement


  /**
   * Enumerated leaves pass the symbol list's ValueType as a second argument list, while the Float
   * leaves below supply none.
   */
  val MotorType = TypedPath[com.valsavel.bpc.symbollists.MotorType.Symbol](motorPath / InternalSCElements.TypeElement)(com.valsavel.bpc.symbollists.MotorType.ValueType)

  val Cmd = TypedPath[com.renvaro.controller.common.informationmodel.symbollists.Cmd.Symbol](agitationPath / FunctionSubElements.CmdElement)(com.renvaro.controller.common.informationmodel.symbollists.Cmd.ValueType)
  val State = TypedPath[com.renvaro.controller.common.informationmodel.symbollists.State.Symbol](agitationPath / FunctionSubElements.StateElement)(com.renvaro.controller.common.informationmodel.symbollists.State.ValueType)
  val SP = TypedPath[Float](agitationPath / InternalSCElements.NSPElement)
  val PV = TypedPath[Float](agitationPath / InternalSCElements.NPVElement)
  val NMin = TypedPath[Float](agitationPath / InternalSCElements.NMinElement)
  val NMax = TypedPath[Float](agitationPath / InternalSCElements.NMaxElement)
  val DirSP = TypedPath[com.valsavel.bpc.symbollists.Direction.Symbol](agitationPath / SCElements.DirSPElement)(com.valsavel.bpc.symbollists.Direction.ValueType)
  val DirPV = TypedPath[com.valsavel.bpc.symbollists.Direction.Symbol](agitationPath / SCElements.DirPVElement)(com.valsavel.bpc.symbollists.Direction.ValueType)

  /**
   * These two Float leaves sit under the power branch, not the agitation branch, although they are
   * read alongside the agitation values.
   */
  val PPV = TypedPath[Float](powerPath / InternalSCElements.PPVElement)
  val Torque = TypedPath[Float](powerPath / InternalSCElements.TAgitPVElement)

}
