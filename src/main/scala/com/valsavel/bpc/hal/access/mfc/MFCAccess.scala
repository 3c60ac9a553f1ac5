/*
 * Describes a mass-flow-controller component to the information model as a ComponentPattern domain
 * whose children are read from and written to an MFC value. `domain` hands its internal path to
 * `Children.all`, which lists the generic component entries, then a static extensions collection.
 * That collection holds the four gas channels and the mixer. Each extension pairs an element, a
 * Monocle lens onto one MFC field, and a nested domain placed under the parent path.
 */
package com.valsavel.bpc.hal.access.mfc

import com.renvaro.controller.common.informationmodel.imaccess.IMaccess.Domain
import com.renvaro.controller.common.informationmodel.patterns.ComponentPattern
import com.renvaro.controller.common.informationmodel.structure.{ChildReference, Path}
import com.valsavel.bpc.hal.access.ComponentAccess._
import com.valsavel.bpc.hal.api.elements.MFCElements
import com.valsavel.bpc.hal.components.mfc.MFC
import com.valsavel.bpc.hal.components.mfc.MFC._
import monocle.macros.GenLens

object MFCAccess {
  /**
   * Also passed as the item name to the `itemName` child, so both use the same element name.
   */
  val Name: String = MFCElements.MFCElement.nameAsString

  def domain(description: String, internalPath: Path): Domain[MFC] =
    Domain[MFC](ComponentPattern, description, children = Children.all(internalPath))

  object Children {
    import MFCElements._

    /**
     * The order of the Seq sets the order of the children; the same parent path is passed to all
     * five extension builders.
     */
    def all(parent: Path): Seq[Domain.Child[MFC, _]] =
      Seq(
        itemName[MFC](MFCAccess.Name),
        operationalReadiness(GenLens[MFC](_.operationalReadiness)),
        aggregatedOperationalReadiness[MFC],
        emptyGeneral[MFC],
        staticExtensionsCollection[MFC](
          n2(parent),
          air(parent),
          o2(parent),
          co2(parent),
          mixer(parent)
        )
      )

    /**
     * The nested path uses MfcN2Element, not the N2Element shown as the child. For a parent p, it
     * resolves to p / MfcN2Element.
     */
    def n2(parent: Path) = Domain.Child[MFC, MfcChannelExtension](
      N2Element,
      GenLens[MFC](_.n2),
      MfcChannelExtensionAccess.domain(description = "High level MFC abstraction for nitrogen. It allows control of the N2 gas flow.", 
        internalPath = parent / MfcN2Element
      )
    )

    def air(parent: Path) = Domain.Child[MFC, MfcChannelExtension](
      AirElement,
      GenLens[MFC](_.air),
      MfcChannelExtensionAccess.domain(description = "High level MFC abstraction for air. It allows control of the Air gas flow.",
        internalPath = parent / MfcAirElement
      )
    )

    def o2(parent: Path) = Domain.Child[MFC, MfcChannelExtension](
      O2Element,
      GenLens[MFC](_.o2),
      MfcChannelExtensionAccess.domain(description = "High level MFC abstraction for oxygen. It allows control of the O2 gas flow.",
        internalPath = parent / MfcO2Element
      )
    )
    
    def co2(parent: Path) = Domain.Child[MFC, MfcChannelExtension](
      CO2Element,
      GenLens[MFC](_.co2),
      MfcChannelExtensionAccess.domain(description = "High level MFC abstraction for carbon dioxide. It allows control of the CO2 gas flow.",
        internalPath = parent / MfcCO2Element
      )
    )
    
    /**
     * Unlike the gas channels, the mixer uses MixerElement both as the child element and as the
     * path segment, and takes no description.
     */
    def mixer(parent: Path) = Domain.Child[MFC, Mixer](
      MixerElement,
      GenLens[MFC](_.mixer),
      MixerAccess.domain(internalPath = parent / MixerElement)
    )
  }
}
