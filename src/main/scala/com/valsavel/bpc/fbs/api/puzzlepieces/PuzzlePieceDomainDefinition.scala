/*
 * Defines how a puzzle piece, a control function built around a function block, is described and
 * turned into an actor. The companion object holds two parameter bundles: one with the
 * information-model access settings, one with the actor-creation context. A subclass supplies both
 * bundles. The abstract class then reports its description and pattern type from them and builds
 * the actor from props that it makes for a given path.
 */
package com.valsavel.bpc.fbs.api.puzzlepieces

import akka.actor.{ActorRef, ActorRefFactory}
import com.renvaro.controller.common.informationmodel.imaccess.events.EventCreator
import com.renvaro.controller.common.informationmodel.imaccess.{Adaption, IMaccess}
import com.renvaro.controller.common.informationmodel.patterns.{ControlFunctionPattern, PatternType}
import com.renvaro.controller.common.informationmodel.structure.definition.DefinitionWithPatternType
import com.renvaro.controller.common.informationmodel.structure.{CanonicalPath, Path}
import com.renvaro.controller.common.informationmodel.symbollists.State
import com.renvaro.controller.common.informationmodel.variables.{SimpleValueType, ValueType, VariableValue}
import com.renvaro.controller.utils.formatter.Formatter
import com.valsavel.bpc.fbs.api.range.RangeSource
import com.valsavel.bpc.fbs.api.{FunctionBlock, Nanos, PuzzlePieceState}
import com.valsavel.bpc.informationmodel.api.mappings.PathMapping
import com.valsavel.bpc.vvs.api.{VesselVariant, VesselVariantSelectionProvider}
import monocle.Lens

object PuzzlePieceDomainDefinition {

  /**
   * Groups everything the information-model access side needs for one function block. It holds the
   * initial state, the input and output path mappings, the adaptions, the range sources keyed by
   * value path, and the event creators. The two Option lenses may be None.
   */
  case class IMAccessParams[V: Numeric : SimpleValueType : Formatter, PPState <: PuzzlePieceState](functionBlock: FunctionBlock[PPState], initialFunctionBlockState: PPState, imAccess: IMaccess[PPState],
                                                            inputMappings: Seq[PathMapping[_, _]], adaptions: Seq[Adaption[PPState, _, _]], outputMappings: Seq[PathMapping[_, _]],
                                                            stateLens: Lens[PPState, VariableValue[State.Symbol]], vesselVariantSelectionProvider: VesselVariantSelectionProvider,
                                                            imSourcesByValuePath: Map[Path, Seq[RangeSource.InformationModel[V]]], vesselVariantSourcesByValuePath: Map[Path, Seq[RangeSource[VesselVariant, V]]],
                                                            eventCreators: Seq[EventCreator[PPState]], pidMemoryIntegralLensOpt: Option[Lens[PPState, VariableValue[V]]],
                                                            resettableTimeNanosLensOpt: Option[Lens[PPState, Option[VariableValue[Nanos]]]])

  /**
   * Only actorRefFactory is read in this class, by apply; the other fields are carried along for
   * subclasses.
   */
  case class DomainActorParams(actorRefFactory: ActorRefFactory, informationModelRoot: ActorRef, processPath: CanonicalPath)

}

/**
 * Subclasses must provide both parameter bundles and the props construction used by apply.
 */
abstract class PuzzlePieceDomainDefinition[Value: Numeric : ValueType, PPState <: PuzzlePieceState] extends DefinitionWithPatternType {

  def imAccessParams: PuzzlePieceDomainDefinition.IMAccessParams[Value, PPState]

  def domainParams: PuzzlePieceDomainDefinition.DomainActorParams

  override def description = s"A puzzle piece with function block type ${imAccessParams.functionBlock.getClass}"

  override def patternType: PatternType = ControlFunctionPattern

  // The actor is always created with the factory from domainParams; the implicit factory is ignored.
  override def apply(canonicalPath: Path)(implicit unused: ActorRefFactory): ActorRef = {
    // Props come from the path argument, not from domainParams.processPath.
    val props = makeProps(canonicalPath)
    // The actor is named after the path's last segment; Akka rejects a second actor with the same
    // name under the same parent.
    domainParams.actorRefFactory.actorOf(props, canonicalPath.last.toString)
  }

  /**
   * Uses the simple class name, whereas description uses the fully qualified class.
   */
  override def toString: String = imAccessParams.functionBlock.getClass.getSimpleName

}
