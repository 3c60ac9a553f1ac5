/*
 * Declares the closed set of messages a process service accepts: lifecycle commands, puzzle-piece
 * messages addressed to a child, and template preparation requests. Because the trait is sealed,
 * matches over it can be checked for exhaustiveness.
 */
package com.valsavel.bpc.process.api

import com.renvaro.controller.common.informationmodel.messages.SessionData
import com.renvaro.controller.common.informationmodel.structure.ChildReference
import com.renvaro.controller.utils.types.{ProperSerializable, ADT}
import com.valsavel.bpc.fbs.api.PuzzlePieceMessage
import com.valsavel.bpc.process.api.template.TemplateReference

sealed trait ProcessServiceMessage extends ADT with ProperSerializable

object  ProcessServiceMessage {

   sealed trait Process extends ProcessServiceMessage
   object Process{
     case class Conditioning(turnOnTempDOPH:Boolean) extends Process
     case object Setup extends Process
     case class  Start(turnOnAllFunctions:Boolean, resetTotalizer:Boolean) extends Process
     case object Pause  extends Process
     case object Resume extends Process
     case object Stop   extends Process
  }

  /**
   * Pairs a puzzle-piece message with the ChildReference it targets, so it can travel as a
   * process-service message.
   */
  case class PuzzlePieceMessageEnvelope(childReference:ChildReference, msg:PuzzlePieceMessage) extends ProcessServiceMessage

  case class PrepareTemplate(sessionData: SessionData, templateReference:TemplateReference) extends ProcessServiceMessage

}
