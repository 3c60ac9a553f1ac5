/*
 * Describes the Buzzer component to the information-model access layer as a tree of domains: a
 * top-level domain with the standard component children plus an internal subtree, which exposes a
 * writable command and a calculated state. Each child pairs an element reference with a Monocle
 * lens on the matching field, so reads and writes through the tree reach the Buzzer value via
 * those lenses.
 */
package com.valsavel.bpc.hal.access.cpu.som

import com.renvaro.controller.common.informationmodel.constants.BaseElements._
import com.renvaro.controller.common.informationmodel.constants.FunctionSubElements.{CmdElement, StateElement}
import com.renvaro.controller.common.informationmodel.imaccess.IMaccess.Domain
import com.renvaro.controller.common.informationmodel.imaccess.IMaccess.Domain.Child
import com.renvaro.controller.common.informationmodel.patterns.UnspecificPattern
import com.renvaro.controller.common.informationmodel.symbollists.{Cmd, State}
import com.renvaro.controller.common.informationmodel.variables._
import com.valsavel.bpc.hal.access.ComponentAccess
import com.valsavel.bpc.hal.access.ValueAccess
import com.valsavel.bpc.hal.components.cpu.som.Buzzer
import com.valsavel.bpc.hal.components.cpu.som.Buzzer.Internal
import monocle.macros.GenLens

object BuzzerAccess {

  /**
   * A def, so the domain and its child list are rebuilt on every call.
   */
  def domain: Domain[Buzzer] = {
    Domain(UnspecificPattern, "Buzzer details and control.", Children.all)
  }

  val Name: String = "Buzzer"

  object Children {

    /**
     * The shared children come from ComponentAccess. Only the name and the readiness lens are
     * specific to Buzzer.
     */
    def all: Seq[Domain.Child[Buzzer, _]] = Seq(
      ComponentAccess.itemName(Name),
      ComponentAccess.operationalReadiness(GenLens[Buzzer](_.operationalReadiness)),
      ComponentAccess.aggregatedOperationalReadiness,
      ComponentAccess.emptyGeneral,
      internal
    )

    /**
     * Nests a second domain whose lenses focus on Internal rather than Buzzer, so cmd and state
     * are reached through the internal lens.
     */
    def internal =
      Child(InternalElement,
        GenLens[Buzzer](_.internal),
        Domain(
          patternType       = UnspecificPattern,
          domainDescription = "The internal model to monitor and control an onboard buzzer.",
          children          = Seq(cmd, state)
        )
      )
    /**
     * The only writable leaf of the buzzer tree. State beside it is exposed as calculated, so
     * clients cannot set it directly.
     */
    def cmd =
      Child(CmdElement,
        GenLens[Internal](_.cmd),
        ValueAccess.writeable(
          description          = "Command to start/stop buzzer playback.",
          immediatePersistence = false,
          historyKind          = WithoutHistory
        )(Cmd.ValueType)
      )

    def state =
      Child(StateElement,
        GenLens[Internal](_.state),
        ValueAccess.calculated(
          description          = "The current state of the buzzer.",
          historyKind          = WithoutHistory,
          immediatePersistence = false
        )(State.ValueType)
      )
  }
}
