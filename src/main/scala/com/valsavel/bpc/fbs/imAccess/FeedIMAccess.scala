/*
 * Builds the information-model access tree for one feed control function, pairing each named
 * element with a lens into Feed.State and a value descriptor. The top level holds the function's
 * own fields; an extensions branch nests a function block with pump inputs, parameters and pump
 * outputs. One setpoint/PV metadata instance feeds every SP and PV entry, so all of them share the
 * same unit and range. Top-level SP and PV keep history, while the pump flow values and the SP
 * parameter reuse that metadata without history.
 */
package com.valsavel.bpc.fbs.imAccess

import com.renvaro.controller.common.informationmodel.EngineeringUnit
import com.renvaro.controller.common.informationmodel.auth.SystemSubjectId.defaultImplicit
import com.renvaro.controller.common.informationmodel.constants.{BaseElements, FunctionSubElements}
import com.renvaro.controller.common.informationmodel.imaccess.IMaccess
import com.renvaro.controller.common.informationmodel.imaccess.IMaccess.Domain
import com.renvaro.controller.common.informationmodel.imaccess.common.data.ValueWithRange
import com.renvaro.controller.common.informationmodel.variables.{VariableValue, WithoutHistory}
import com.renvaro.controller.utils.lenses.UtilityLenses
import com.renvaro.controller.utils.constraint.ValueRange
import com.valsavel.bpc.fbs.api.PuzzlePieceFunction.{ControlFunctionWithoutSP, FunctionNode}
import com.valsavel.bpc.fbs.instance.Feed
import com.valsavel.bpc.informationmodel.BpcEngineeringUnits
import com.valsavel.bpc.informationmodel.VariableValueOrdering._
import com.valsavel.bpc.realm.BpcDeviceRealm
import com.valsavel.bpc.symbollists.PumpSymbollists
import monocle.Lens
import monocle.macros.GenLens

object FeedIMAccess {

  /**
   * The index only labels display names: with index 3 the domains are named "Feed 3 control" and
   * "Pump 3". The range goes into the setpoint and PV metadata.
   */
  def apply(index: Int, range: ValueRange[Double]): IMaccess[Feed.State] = {

    // Value accesses built from the control function metadata, with and without history
    object values {
      private[this] val functionVariableMetadata = CommonVariableMetadata.ControlFunction[Double](feedEngUnit, range, Some(2))

      /**
       * Bound to the top-level SP element, which is stored in params.spWithRange.value.
       */
      val sp = IMaccess.Value(functionVariableMetadata.sp)
      /**
       * Same metadata as sp, so it has the same unit and range; it is used for the pump output
       * flow setpoint.
       */
      val spWithoutHistory = IMaccess.Value(functionVariableMetadata.sp.withParams(historyKind = WithoutHistory))

      /**
       * Bound to controlFunction.pv at the top level.
       */
      val pv = IMaccess.Value(functionVariableMetadata.pv)
      /**
       * Used for the pump input flow PV, so that reading does not add history.
       */
      val pvWithoutHistory = IMaccess.Value(functionVariableMetadata.pv.withParams(historyKind = WithoutHistory))
    }

    // The top-level SP lens goes through params.spWithRange.value, so the SP element and the SP in
    // the params branch reach the same stored value. The extension and function-block levels use
    // Lens.id, so their nested children still see the whole Feed.State. IsCalibrating uses a
    // read-only lens: it is true for every pump calibration-and-priming state except Idle, and it
    // cannot be written. valueWithRange returns a sequence that is spread into parameterAccess
    // with _*.
    CommonDomains.controlFunction(s"Feed $index control",
      Domain.Child(FunctionSubElements.EnabledElement, GenLens[Feed.State](_.functionNode) composeLens GenLens[FunctionNode](_.enabled), CommonValues.enabled),
      Domain.Child(BaseElements.ItemNameElement, GenLens[Feed.State](_.functionNode) composeLens GenLens[FunctionNode](_.itemName), CommonValues.itemName),
      Domain.Child(FunctionSubElements.AggregateAlarmStateElement, GenLens[Feed.State](_.functionNode) composeLens GenLens[FunctionNode](_.aggregateAlarmState), CommonValues.aggregateAlarmState),
      Domain.Child(FunctionSubElements.PVElement, GenLens[Feed.State](_.controlFunction) composeLens GenLens[ControlFunctionWithoutSP[Double]](_.pv), values.pv),
      Domain.Child(FunctionSubElements.SPElement, GenLens[Feed.State](_.params) composeLens GenLens[Feed.Params](_.spWithRange) composeLens GenLens[ValueWithRange[VariableValue[Double]]](_.value), values.sp),
      Domain.Child(FunctionSubElements.RecentlyUsedSPElement, GenLens[Feed.State](_.controlFunction) composeLens GenLens[ControlFunctionWithoutSP[Double]](_.recentlyUsedSPs), CommonValues.recentlyUsedSPs[Double](feedEngUnit)),
      Domain.Child(FunctionSubElements.CmdElement, GenLens[Feed.State](_.controlFunction) composeLens GenLens[ControlFunctionWithoutSP[Double]](_.cmd), CommonValues.cmd),
      Domain.Child(FunctionSubElements.StateElement, GenLens[Feed.State](_.controlFunction) composeLens GenLens[ControlFunctionWithoutSP[Double]](_.state), CommonValues.state),
      Domain.Child(FunctionSubElements.ExtensionsElement, Lens.id[Feed.State], CommonDomains.functionExtension(
        Domain.Child(BpcDeviceRealm.FBS.FunctionBlockElement, Lens.id[Feed.State], CommonDomains.functionBlock(
          Domain.Child(BpcDeviceRealm.FBS.IsCalibratingElement,
            UtilityLenses.ReadOnlyLens[Feed.State, VariableValue[Boolean]](_.outputs.pump.pumpCalibrationAndPrimingState.map(x => x != PumpSymbollists.State.Idle)),
            CommonValues.isCalibrating
          ),
          Domain.Child(BpcDeviceRealm.FBS.InputsElement, GenLens[Feed.State](_.inputs), CommonDomains.inputAccess(
            Domain.Child(BpcDeviceRealm.Pump.PumpElement, GenLens[Feed.Inputs](_.pump), CommonDomains.genericDomain(s"Pump $index",
              Domain.Child(BpcDeviceRealm.FBS.HardwareElement, GenLens[Feed.Inputs.Pump](_.hardware), CommonValues.hardware),
              Domain.Child(BpcDeviceRealm.Bay.FlowPVElement, GenLens[Feed.Inputs.Pump](_.fpv), values.pvWithoutHistory)
            ))
          )),
          Domain.Child(BpcDeviceRealm.FBS.ParamsElement, GenLens[Feed.State](_.params), CommonDomains.parameterAccess(
            CommonValues.valueWithRange(FunctionSubElements.SPElement,
              GenLens[Feed.Params](_.spWithRange),
              values.sp.variableMetadata.withParams(historyKind = WithoutHistory)): _*)),
          Domain.Child(BpcDeviceRealm.FBS.OutputsElement, GenLens[Feed.State](_.outputs), CommonDomains.outputAccess(
            Domain.Child(BpcDeviceRealm.Pump.PumpElement, GenLens[Feed.Outputs](_.pump), CommonDomains.genericDomain(s"Pump $index",
              Domain.Child(BpcDeviceRealm.FBS.HardwareElement, GenLens[Feed.Outputs.Pump](_.hardware), CommonValues.hardware),
              Domain.Child(BaseElements.ItemNameElement, GenLens[Feed.Outputs.Pump](_.actuatorItemName), CommonValues.itemName),
              Domain.Child(BpcDeviceRealm.Bay.FlowSPElement, GenLens[Feed.Outputs.Pump](_.fsp), values.spWithoutHistory),
              Domain.Child(FunctionSubElements.CmdElement, GenLens[Feed.Outputs.Pump](_.cmd), CommonValues.cmd),
              Domain.Child(BpcDeviceRealm.FBS.PumpCalibrationAndPrimingStateElement, GenLens[Feed.Outputs.Pump](_.pumpCalibrationAndPrimingState), CommonValues.pumpCalibrationAndPrimingState)
            ))
          ))
        ))
      ))
    )
  }

  /**
   * Flow-rate unit used by the SP/PV metadata and the recently-used setpoints list.
   */
  private[this] val feedEngUnit: EngineeringUnit = BpcEngineeringUnits.FlowRate
}
