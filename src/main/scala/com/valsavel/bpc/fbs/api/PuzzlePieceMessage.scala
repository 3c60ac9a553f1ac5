/*
 * Sealed message family in which every case carries session data; ResetPIDMemory is the only case
 * defined.
 */
package com.valsavel.bpc.fbs.api

import com.renvaro.controller.common.informationmodel.messages.SessionData
import com.renvaro.controller.utils.types.ADT

sealed trait PuzzlePieceMessage extends ADT {
  def sessionData: SessionData
}
object PuzzlePieceMessage {
  case class ResetPIDMemory(sessionData: SessionData) extends PuzzlePieceMessage
}
