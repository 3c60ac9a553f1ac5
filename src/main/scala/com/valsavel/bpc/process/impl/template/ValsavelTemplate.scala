/*
 * Maps a template type symbol to one of a fixed set of bioprocess templates and defines those
 * templates. Each template object carries constant metadata: a recommended vessel order number, a
 * process type and a display name. It also holds a list of default settings and an apply method
 * that returns one deferred factory per puzzle piece. Callers get functions rather than running
 * futures, so no piece is built until its function is invoked, and the caller chooses the order
 * and timing. In both templates the defaultSettings entries line up one for one with the factories
 * returned by apply.
 */
package com.valsavel.bpc.process.impl.template

import akka.util.Timeout
import com.renvaro.controller.common.informationmodel.events.EventSink
import com.renvaro.controller.common.informationmodel.variables.ValueType
import com.renvaro.controller.utils.logging.LoggerFactory
import com.valsavel.bpc.fbs.api.PuzzlePieceReference
import com.valsavel.bpc.fbs.api.puzzlepieces.definitions.PuzzlePieceDefinition
import com.valsavel.bpc.fbs.api.puzzlepieces.definitions.PuzzlePieceDefinition.Params
import com.valsavel.bpc.fbs.puzzlepieces.definitions._
import com.valsavel.bpc.process.api.ProcessSettings
import com.valsavel.bpc.process.api.template.Template
import com.valsavel.bpc.realm.BpcDeviceRealm
import com.valsavel.bpc.symbollists.{ProcessType, TemplateType}
import com.valsavel.bpc.vvs.api.OrderNumber

import scala.concurrent.{ExecutionContext, Future}

/**
 * Sealed, so every Valsavel template is one of the objects defined in this file.
 */
sealed trait ValsavelTemplate extends Template

object ValsavelTemplate {

  /**
   * Only Microbial and CellCulture are matched, and both return the singleton objects below, so
   * repeated lookups give the same instance.
   */
  def byTemplateType(templateType: TemplateType.Symbol): ValsavelTemplate = {
    templateType match {
      case TemplateType.Microbial => MicroBiology
      case TemplateType.CellCulture => CellCulture
    }
  }

  /**
   * Mounts seven puzzle pieces: dissolved oxygen, pH, temperature, EGC, antifoam and two feeds,
   * with no agitation piece, unlike CellCulture.
   */
  object MicroBiology extends ValsavelTemplate {
    import com.valsavel.bpc.fbs.puzzlepieces.defaults.{antifoam, dissolvedoxygen, egc, feed, ph, temperature}

    override val recommendedVesselVariant: OrderNumber = "76SR1000ODLS"
    override val intendedApplication: ProcessType.Symbol = ProcessType.MicrobialFermentation
    override val name: String = "Microbial Fed Batch"
    /**
     * Feed settings appear twice, once for each of the two feed pieces mounted in apply, giving
     * seven entries in the same order as the factories.
     */
    override val defaultSettings = ProcessSettings(Seq(
      dissolvedoxygen.Microbial.Settings,
      ph.Microbial.Settings,
      temperature.Microbial.Settings,
      egc.Microbial.Settings,
      antifoam.Microbial.Settings,
      feed.Microbial.Settings,
      feed.Microbial.Settings)
    )

    /**
     * The implicit logger factory, execution context, ask timeout and event sink are captured by
     * the returned closures, so they are used when each piece is eventually created, not when
     * apply returns.
     */
    override def apply(params: Params)(implicit loggerFactory: LoggerFactory, exec: ExecutionContext, informationModelAskTimeout: Timeout, eventSink: EventSink): Seq[() => Future[PuzzlePieceReference]] = {

      // Defers creation of the puzzle piece until the returned function is invoked
      def mount[V: ValueType : Numeric](puzzlePieceDefinition: PuzzlePieceDefinition[V])(settings: puzzlePieceDefinition.PPSettings): () => Future[PuzzlePieceReference] =
        () => puzzlePieceDefinition(params, settings)

      // Each settings argument must have the path-dependent PPSettings type of its own definition,
      // so settings meant for another definition do not compile; the two feed entries differ only
      // in Feed1Element versus Feed2Element.
      Seq(
        mount(DOMicrobialPuzzlePieceDefinition)(dissolvedoxygen.Microbial.Settings),
        mount(PHMicrobialPuzzlePieceDefinition)(ph.Microbial.Settings),
        mount(TemperaturePuzzlePieceDefinition)(temperature.Microbial.Settings),
        mount(EGCPuzzlePieceDefinition)(egc.Microbial.Settings),
        mount(AntifoamPuzzlePieceDefinition)(antifoam.Microbial.Settings),
        mount(FeedPuzzlePieceDefinition(BpcDeviceRealm.Feed.Feed1Element))(feed.Microbial.Settings),
        mount(FeedPuzzlePieceDefinition(BpcDeviceRealm.Feed.Feed2Element))(feed.Microbial.Settings)
      )
    }
  }

  /**
   * Follows the MicroBiology pattern but uses the cell-culture DO and pH definitions and adds an
   * agitation piece, giving eight pieces.
   */
  object CellCulture extends ValsavelTemplate {
    import com.valsavel.bpc.fbs.puzzlepieces.defaults.{antifoam, dissolvedoxygen, egc, feed, ph, temperature, agitation}

    override val recommendedVesselVariant: OrderNumber = "76DS1000ODSS"
    override val intendedApplication: ProcessType.Symbol = ProcessType.CellCultivation
    override val name: String = "Cell Culture Fed Batch"
    /**
     * Eight entries, with agitation placed between antifoam and the two feeds, matching the
     * factory order in apply.
     */
    override val defaultSettings = ProcessSettings(Seq(
      dissolvedoxygen.CellCulture.Settings,
      ph.CellCulture.Settings,
      temperature.CellCulture.Settings,
      egc.CellCulture.Settings,
      antifoam.CellCulture.Settings,
      agitation.CellCulture.Settings,
      feed.CellCulture.Settings,
      feed.CellCulture.Settings)
    )

    override def apply(params: Params)(implicit loggerFactory: LoggerFactory, exec: ExecutionContext, informationModelAskTimeout: Timeout, eventSink: EventSink): Seq[() => Future[PuzzlePieceReference]] = {

      // Defers creation of the puzzle piece until the returned function is invoked
      def mount[V: ValueType : Numeric](ppd: PuzzlePieceDefinition[V])(settings: ppd.PPSettings): () => Future[PuzzlePieceReference] =
        () => ppd(params, settings)

      // Each invocation of a returned function calls the definition again with the same params and
      // settings.
      Seq(
        mount(DOCellCulturePuzzlePieceDefinition)(dissolvedoxygen.CellCulture.Settings),
        mount(PHCellCulturePuzzlePieceDefinition)(ph.CellCulture.Settings),
        mount(TemperaturePuzzlePieceDefinition)(temperature.CellCulture.Settings),
        mount(EGCPuzzlePieceDefinition)(egc.CellCulture.Settings),
        mount(AntifoamPuzzlePieceDefinition)(antifoam.CellCulture.Settings),
        mount(AgitationPuzzlePieceDefinition)(agitation.CellCulture.Settings),
        mount(FeedPuzzlePieceDefinition(BpcDeviceRealm.Feed.Feed1Element))(feed.CellCulture.Settings),
        mount(FeedPuzzlePieceDefinition(BpcDeviceRealm.Feed.Feed2Element))(feed.CellCulture.Settings)
      )
    }
  }

}
