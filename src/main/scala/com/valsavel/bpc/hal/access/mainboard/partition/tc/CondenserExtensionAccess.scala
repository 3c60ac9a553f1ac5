/*
 * Defines the extension domain of a Condenser: an internal link built from the given path, a
 * writeable command and a calculated state. Command and state each reach their own Condenser field
 * through a lens. CondenserAccess nests this domain under its component with an identity lens, so
 * these lenses act on the component value directly.
 */
package com.valsavel.bpc.hal.access.mainboard.partition.tc

import com.renvaro.controller.common.informationmodel.constants.FunctionSubElements
import com.renvaro.controller.common.informationmodel.imaccess.IMaccess
import com.renvaro.controller.common.informationmodel.imaccess.IMaccess.Domain
import com.renvaro.controller.common.informationmodel.imaccess.IMaccess.Domain.Child
import com.renvaro.controller.common.informationmodel.structure.Path
import com.renvaro.controller.common.informationmodel.symbollists.Cmd
import com.renvaro.controller.common.informationmodel.symbollists.State
import com.renvaro.controller.common.informationmodel.variables.{VariableValue, WithoutHistory}
import com.valsavel.bpc.hal.access.{ExtensionAccess, ValueAccess}
import com.valsavel.bpc.hal.api.patterntypes.HalExtensionPatterns
import com.valsavel.bpc.hal.components.mainboard.partition.tctm.Condenser
import monocle.macros.GenLens

object CondenserExtensionAccess {
  object Children {
    /**
     * `internalPath` is used only by the internal link; `cmd` and `state` do not depend on it.
     */
    def all(internalPath: Path): Seq[Child[Condenser, _]] = Seq(
      ExtensionAccess.internalLink(internalPath),
      cmd,
      state
    )
    /**
     * The command is bound to `condenserCmd` and encoded with `Cmd.ValueType`. It is declared
     * writeable, is not persisted immediately and keeps no history.
     */
    def cmd: Child[Condenser, VariableValue[Cmd.Symbol]] = Child(
      FunctionSubElements.CmdElement,
      GenLens[Condenser](_.condenserCmd),
      ValueAccess.writeable[Cmd.Symbol](
        description = "Turn the chilled liquid condenser on or off.",
        immediatePersistence = false,
        historyKind = WithoutHistory)(Cmd.ValueType)
    )
    /**
     * The state is declared calculated rather than writeable and lives in `condenserState`, a
     * field separate from the command, so the two can hold different values.
     */
    def state: Child[Condenser, VariableValue[State.Symbol]] = Child(
      FunctionSubElements.StateElement,
      GenLens[Condenser](_.condenserState),
      ValueAccess.calculated[State.Symbol](
        description = "Actual state of the condenser chilled liquid cooling.",
        historyKind = WithoutHistory,
        immediatePersistence = false)(State.ValueType)
    )
  }

  /**
   * Unlike the component-level domain, this one has its own extension pattern type and a non-empty
   * description.
   */
  def domain(internalPath: Path): Domain[Condenser] = IMaccess.Domain[Condenser](
    patternType = HalExtensionPatterns.CondenserExtensionPatternType,
    domainDescription = "Internal model of liquid condenser control.",
    children = Children.all(internalPath)
  )
}
