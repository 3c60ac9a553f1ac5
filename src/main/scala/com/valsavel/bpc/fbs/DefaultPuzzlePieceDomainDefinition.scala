/*
 * Turns stored information-model access parameters and domain actor parameters into actor Props.
 * makeProps canonicalizes the given path and hands it, with both parameter sets, to
 * PuzzlePieceActor.props. The implicit event sink and the numeric, value-type and formatter
 * evidence for V are captured when the definition is built, so they are in scope for that call.
 */
package com.valsavel.bpc.fbs

import akka.actor.Props
import com.renvaro.controller.common.informationmodel.events.EventSink
import com.renvaro.controller.common.informationmodel.structure.Path
import com.renvaro.controller.common.informationmodel.variables.SimpleValueType.Implicits._
import com.renvaro.controller.common.informationmodel.variables.SimpleValueType
import com.renvaro.controller.utils.formatter.Formatter
import com.renvaro.controller.utils.formatter.Formatter.Implicits._
import com.valsavel.bpc.fbs.api.PuzzlePieceState
import com.valsavel.bpc.fbs.api.puzzlepieces.PuzzlePieceDomainDefinition
import com.valsavel.bpc.fbs.api.puzzlepieces.PuzzlePieceDomainDefinition.{DomainActorParams, IMAccessParams}

/**
  * Generic puzzle piece definition: builds a PuzzlePieceActor from the given IMAccessParams and DomainActorParams.
  */
final case class DefaultPuzzlePieceDomainDefinition[V: Numeric: SimpleValueType: Formatter, PPState <: PuzzlePieceState]
  (imAccessParams: IMAccessParams[V, PPState], domainParams: DomainActorParams)
  (implicit eventSink: EventSink)
  extends PuzzlePieceDomainDefinition[V,PPState] {

  /**
   * Each call yields new Props from the same stored parameters; only the canonicalized path
   * differs between calls.
   */
  def makeProps(canonicalPath: Path): Props =
    PuzzlePieceActor.props(canonicalPath.canonicalized, imAccessParams, domainParams)
}
