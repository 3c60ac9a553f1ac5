/*
 * Describes a process template by its name, recommended vessel variant, intended process type and
 * default settings, and builds its puzzle pieces from parameters through apply.
 */
package com.valsavel.bpc.process.api.template

import akka.util.Timeout
import com.renvaro.controller.common.informationmodel.events.EventSink
import com.renvaro.controller.utils.logging.LoggerFactory
import com.valsavel.bpc.fbs.api.PuzzlePieceReference
import com.valsavel.bpc.fbs.api.puzzlepieces.definitions.PuzzlePieceDefinition.Params
import com.valsavel.bpc.process.api.ProcessSettings
import com.valsavel.bpc.symbollists.ProcessType
import com.valsavel.bpc.vvs.api.OrderNumber

import scala.concurrent.{ExecutionContext, Future}

trait Template {

  def name: String
  def recommendedVesselVariant: OrderNumber
  def intendedApplication: ProcessType.Symbol
  def defaultSettings: ProcessSettings

  /**
   * Each element is an unstarted function, so no puzzle piece is built until the caller invokes
   * it, and the caller decides the order in which they run.
   */
  def apply(params : Params)(implicit loggerFactory: LoggerFactory, exec:ExecutionContext, askTimeout: Timeout, eventSink: EventSink): Seq[() => Future[PuzzlePieceReference]]
}
