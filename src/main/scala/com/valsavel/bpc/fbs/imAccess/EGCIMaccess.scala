/*
 * Builds the information-model access tree for an EGC function over one immutable EGC.State. Each
 * Child pairs an element id with a lens into EGC.State and either a variable's metadata or a
 * nested domain. The root control function exposes the function node fields, the Boolean control
 * function, and the sub state. Under its extensions sit electric and liquid hardware control
 * functions, and under the function block's outputs sits the condenser description. Reads and
 * writes go through the lenses, and several setters delegate to EGC.State methods rather than
 * plain field copies.
 */
package com.valsavel.bpc.fbs.imAccess

import com.renvaro.controller.common.informationmodel.EngineeringUnit
import com.renvaro.controller.common.informationmodel.constants.BaseElements
import com.renvaro.controller.common.informationmodel.constants.FunctionSubElements._
import com.renvaro.controller.common.informationmodel.imaccess.IMaccess
import com.renvaro.controller.common.informationmodel.imaccess.IMaccess.Domain.Child
import com.renvaro.controller.common.informationmodel.imaccess.IMaccess._
import com.renvaro.controller.common.informationmodel.patterns.ExtensionCollection
import com.renvaro.controller.common.informationmodel.variables.ValueType._
import com.renvaro.controller.common.informationmodel.variables._
import com.renvaro.controller.utils.constraint.DefaultValueRange
import com.renvaro.controller.utils.lenses.UtilityLenses
import com.valsavel.bpc.fbs.api.PuzzlePieceFunction.{ControlFunctionWithoutSP, FunctionNode}
import com.valsavel.bpc.fbs.instance.EGC
import com.valsavel.bpc.hal.api.elements.EGCElements._
import com.valsavel.bpc.realm.BpcDeviceRealm
import com.valsavel.bpc.symbollists.{CondenserType, EGCState}
import monocle.Lens
import monocle.macros.GenLens

object EGCIMaccess {

  /**
   * Each call builds a fresh tree together with its own local values object and ranges, so nothing
   * is shared between returned IMaccess instances.
   */
  def apply: IMaccess[EGC.State] = {

    // One extent bounds both ranges: setpoints run from 0 to 20, while the electric process value
    // runs from -20 to 20, so a measured value may be negative even though a setpoint cannot.
    val egcExtent = 20d
    val egcElectricRangeSP = DefaultValueRange(0d, egcExtent)
    val egcElectricRangePV = DefaultValueRange(-egcExtent, egcExtent)

    // Metadata of the EGC specific variables, created on first use.
    object values {

      /**
       * Read-only process value with history, typed as Boolean to match
       * ControlFunctionWithoutSP[Boolean].pv, which it is bound to at the root.
       */
      val pv = Value(
        VariableMetadata(
          description = "Function process value.",
          fractionalDigits = Some(1),
          validation = RejectionPolicy,
          writeable = false,
          historyKind = WithHistoryAvailable)(BooleanValueType))

      val pvEngineeringUnit = Value(
        VariableMetadata(
          description = "Engineering unit of the process value.",
          validation = RejectionPolicy,
          writeable = false,
          historyKind = WithHistoryAvailable)(StringValueType))

      /**
       * The only writable numeric variable here; its constraint is egcElectricRangeSP, so accepted
       * setpoints lie in 0 to 20 with one fractional digit. It is bound to params.sp but published
       * inside the electric control function.
       */
      val sp = Value(
        VariableMetadata[Double](
          description = "Function setpoint.",
          fractionalDigits = Some(1),
          validation = RejectionPolicy,
          constraint = egcElectricRangeSP,
          writeable = true,
          historyKind = WithHistoryAvailable)(DoubleValueType))

      /**
       * Sub state of the EGC, typed by EGCState, with immediate persistence switched off; no
       * writeable flag is given, so it keeps the VariableMetadata default.
       */
      val subState = Value(
        VariableMetadata(
          description = "The current sub state of the function.",
          immediatePersistence = false,
          validation = RejectionPolicy)(EGCState.ValueType))

      /**
       * Writable condenser type, published under the condenser output; writes go through
       * EGC.State.withCondenserType instead of a generated field lens.
       */
      val condenserType = Value(
        VariableMetadata(
          description = "The current EGC condenser type.",
          writeable = true,
          immediatePersistence = false,
          validation = RejectionPolicy)(CondenserType.ValueType))

      /**
       * Electric process value in watts with two fractional digits, bounded by the symmetric -20
       * to 20 range and read-only.
       */
      val electricPV = Value(
        VariableMetadata[Double](
          description = "Function process value.",
          eu = EngineeringUnit("W"),
          constraint = egcElectricRangePV,
          fractionalDigits = Some(2),
          writeable = false)(DoubleValueType))

      /**
       * Read-only flag exposed as ConnectedElement of the electric control function; its lens
       * setter delegates to withElectricConnected.
       */
      val electricalConnected = Value(
        VariableMetadata(
          description = "Indicates whether electrical condenser is connected or not.",
          writeable = false)(BooleanValueType))
    }

    // Wraps any number of children in a Domain of kind ExtensionCollection, used once for the
    // hardware element that holds the electric and liquid sub-functions.
    def hardwareExtension(children: Child[EGC.State, _]*) =
      Domain(
        ExtensionCollection,
        "Collection domain containing hardware extensions.",
        children
      )

    // Root domain. Children using Lens.id add nesting levels without narrowing the state, so every
    // leaf lens still starts from the whole EGC.State. Command setters share one State method: the
    // root cmd calls withCmd(None, v), while the electric and liquid cmds pass
    // Some(CondenserType.Electric) or Some(CondenserType.Liquid), so a write to one path is told
    // apart from the others by that argument. State setters likewise pass the condenser type to
    // withState. Getters read straight from controlFunction, electricControlFunction or
    // liquidControlFunction. The liquid function exposes only cmd and state, while the electric
    // one adds pv, sp, connected and a deice command.
    CommonDomains.controlFunction[EGC.State](
      "EGC control",
      Child(
        EnabledElement,
        GenLens[EGC.State](_.functionNode).composeLens(GenLens[FunctionNode](_.enabled)),
        CommonValues.enabled
      ),
      Child(
        BaseElements.ItemNameElement,
        GenLens[EGC.State](_.functionNode).composeLens(GenLens[FunctionNode](_.itemName)),
        CommonValues.itemName
      ),
      Child(
        AggregateAlarmStateElement,
        GenLens[EGC.State](_.functionNode).composeLens(GenLens[FunctionNode](_.aggregateAlarmState)),
        CommonValues.aggregateAlarmState
      ),
      Child(
        PVElement,
        GenLens[EGC.State](_.controlFunction).composeLens(GenLens[ControlFunctionWithoutSP[Boolean]](_.pv)),
        values.pv
      ),
      Child(
        CmdElement,
        UtilityLenses.Simple[EGC.State](
          _.controlFunction.cmd)(
          (s, v) => s.withCmd(None, v)
        ),
        CommonValues.cmd
      ),
      Child(
        StateElement,
        GenLens[EGC.State](_.controlFunction).composeLens(GenLens[ControlFunctionWithoutSP[Boolean]](_.state)),
        CommonValues.state
      ),
      Child(
        SubStateElement,
        GenLens[EGC.State](_.subState),
        values.subState
      ),
      Child(
        ExtensionsElement,
        Lens.id[EGC.State],
        CommonDomains.functionExtension(
          Child(
            BpcDeviceRealm.FBS.HardwareElement,
            Lens.id[EGC.State],
            hardwareExtension(
              Child(
                BpcDeviceRealm.EGC.ElectricElement,
                Lens.id[EGC.State],
                CommonDomains.controlFunction[EGC.State](
                  "Electric EGC",
                  Child(
                    CmdElement,
                    UtilityLenses.Simple[EGC.State](
                      _.electricControlFunction.cmd)(
                      (s, v) => s.withCmd(Some(CondenserType.Electric), v)
                    ),
                    CommonValues.cmd
                  ),
                  Child(
                    StateElement,
                    UtilityLenses.Simple[EGC.State](
                      _.electricControlFunction.state)(
                      (s, v) => s.withState(CondenserType.Electric, v)
                    ),
                    CommonValues.state
                  ),
                  Child(
                    PVElement,
                    GenLens[EGC.State](_.electricControlFunction).composeLens(GenLens[ControlFunctionWithoutSP[Double]](_.pv)),
                    values.electricPV
                  ),
                  Child(
                    SPElement,
                    GenLens[EGC.State](_.params).composeLens(GenLens[EGC.Params](_.sp)),
                    values.sp
                  ),
                  Child(
                    ConnectedElement,
                    UtilityLenses.Simple[EGC.State](_.electricConnected)(_.withElectricConnected(_)),
                    values.electricalConnected
                  ),
                  Child(
                    BpcDeviceRealm.EGC.DeiceCommandElement,
                    UtilityLenses.Simple[EGC.State](_.cmdDeice)(_.withCmdDeice(_)),
                    CommonValues.cmd
                  )
                )
              ),
              Child(
                BpcDeviceRealm.EGC.LiquidElement,
                Lens.id[EGC.State],
                CommonDomains.controlFunction[EGC.State](
                  "Liquid EGC",
                  Child(
                    CmdElement,
                    UtilityLenses.Simple[EGC.State](
                      _.liquidControlFunction.cmd)(
                      (s, v) => s.withCmd(Some(CondenserType.Liquid), v)
                    ),
                    CommonValues.cmd
                  ),
                  Child(
                    StateElement,
                    UtilityLenses.Simple[EGC.State](
                      _.liquidControlFunction.state)(
                      (s, v) => s.withState(CondenserType.Liquid, v)
                    ),
                    CommonValues.state
                  )
                )
              )
            )
          )
        )
      ),
      Child(
        BpcDeviceRealm.FBS.FunctionBlockElement,
        Lens.id[EGC.State],
        CommonDomains.functionBlock(
          Child(
            BpcDeviceRealm.FBS.OutputsElement,
            Lens.id[EGC.State],
            CommonDomains.outputAccess(
              Child(
                BpcDeviceRealm.EGC.CondenserElement,
                Lens.id[EGC.State],
                CommonDomains.genericDomain(
                  description = "Condenser",
                  Child(
                    BaseElements.ItemNameElement,
                    GenLens[EGC.State](_.actuatorItemName),
                    CommonValues.itemName
                  ),
                  Child(
                    BpcDeviceRealm.FBS.HardwareElement,
                    GenLens[EGC.State](_.halPath),
                    CommonValues.hardware
                  ),
                  Child(
                    BpcDeviceRealm.FBS.CondenserTypeElement,
                    UtilityLenses.Simple[EGC.State](_.condenserType)(_.withCondenserType(_)),
                    values.condenserType
                  )
                )
              )
            )
          )
        )
      )
    )
  }
}
