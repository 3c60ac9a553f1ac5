/*
 * Describes a TMFC board as a component-pattern domain whose children depend on the board's
 * Position. Besides the standard ComponentAccess entries, it exposes two MFC sub-components,
 * overlay and submerse. Each is reached through a lens on the matching TMFC field. Each MFC domain
 * gets an internal path built from position.mfcPath plus a numbered element.
 */
package com.valsavel.bpc.hal.access

import com.renvaro.controller.common.informationmodel.constants.BaseElements
import com.renvaro.controller.common.informationmodel.imaccess.IMaccess._
import com.renvaro.controller.common.informationmodel.imaccess.IMaccess.Domain.Child
import com.renvaro.controller.common.informationmodel.patterns.ComponentPattern
import com.renvaro.controller.common.informationmodel.symbollists.OperationalReadiness
import com.renvaro.controller.common.informationmodel.variables.VariableValue
import com.valsavel.bpc.hal.access.mfc.MFCAccess
import com.valsavel.bpc.hal.api.elements.MFCElements
import com.valsavel.bpc.hal.components.TMFC
import com.valsavel.bpc.hal.components.mfc.MFC
import com.valsavel.bpc.realm.Position
import monocle.{Lens, PLens}

object TMFCAccess {

  /**
   * The literal item name is used for every position.
   */
  val Name = "TMFC"

  def domain(position: Position): Domain[TMFC] = Domain(ComponentPattern, "The TMfc board is attached to the actual manifold and controls both overlay and submerse gassing.", Children.all(position))

  object Children {

    /**
     * The position is passed only to the overlay and submerse children. The standard entries come
     * out the same for each position.
     */
    def all(position: Position): Seq[Child[TMFC, _]] = Seq(
      ComponentAccess.itemName[TMFC](Name),
      ComponentAccess.operationalReadiness(Lens[TMFC, VariableValue[OperationalReadiness.Symbol]](_.operationalReadiness)(a => _.copy(operationalReadiness = a))),
      ComponentAccess.aggregatedOperationalReadiness[TMFC],
      ComponentAccess.emptyGeneral[TMFC],
      ComponentAccess.staticComponentsCollection(
        overlay(position),
        submerse(position))
    )

    /**
     * Overlay maps to numbered element 1 under the position's MFC path.
     */
    def overlay(position: Position): Child[TMFC, MFC] =
      Child[TMFC, MFC](MFCElements.OverlayElement,
        PLens[TMFC, TMFC, MFC, MFC](_.overlay)(a => _.copy(overlay = a)),
        MFCAccess.domain(
          description = "Overlay gassing details.",
          internalPath = position.mfcPath / BaseElements.numberedElement(1))
      )

    /**
     * Submerse maps to numbered element 2 under the same path, which keeps its internal path apart
     * from overlay's.
     */
    def submerse(position: Position): Child[TMFC, MFC] =
      Child[TMFC, MFC](MFCElements.SubmerseElement,
        PLens[TMFC, TMFC, MFC, MFC](_.submerse)(a => _.copy(submerse = a)),
        MFCAccess.domain(
          description = "Submerse gassing details.",
          internalPath = position.mfcPath / BaseElements.numberedElement(2))
      )
  }

}
