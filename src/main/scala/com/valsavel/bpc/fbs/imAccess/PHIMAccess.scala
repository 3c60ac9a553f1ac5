/*
 * Builds the information-model access tree for a pH control function. `apply` takes a PH instance
 * and returns an IMaccess over its State, in which each Child pairs a model element with a lens
 * into that state and with the metadata that describes the value. Implementations supply the
 * acidity metadata for the cascade and the acid output child. The base pump, sensor, PID and
 * cascade parts are assembled here. The metadata is built once per `apply` call and reused by
 * several children.
 */
package com.valsavel.bpc.fbs.imAccess

import com.renvaro.controller.common.informationmodel.EngineeringUnit
import com.renvaro.controller.common.informationmodel.constants.{BaseElements, FunctionSubElements}
import com.renvaro.controller.common.informationmodel.imaccess.IMaccess
import com.renvaro.controller.common.informationmodel.imaccess.IMaccess.Domain.Child
import com.renvaro.controller.common.informationmodel.structure.ChildReference
import com.renvaro.controller.common.informationmodel.variables.{RejectionPolicy, SimpleValueType, ValueType, VariableMetadata, WithoutHistory}
import com.renvaro.controller.utils.constraint.{Anything, ValueRange}
import com.renvaro.controller.utils.lenses.UtilityLenses.ReadOnlyLens
import com.renvaro.controller.utils.math.NumericAndOrdering
import com.valsavel.bpc.fbs.api.PuzzlePieceFunction.{ControlFunctionWithoutSP, FunctionNode}
import com.valsavel.bpc.fbs.imAccess.CascadeIMAccess.PartialMetadata
import com.valsavel.bpc.fbs.instance.PHGeneric
import com.valsavel.bpc.hardware.constants.RangeConstant
import com.valsavel.bpc.informationmodel.BpcEngineeringUnits
import com.valsavel.bpc.realm.BpcDeviceRealm
import com.valsavel.bpc.symbollists.PHCalibration
import monocle.macros.GenLens

trait PHIMAccess[PH <: PHGeneric]{

  /**
   * Element reference under which the cascade access is attached among the function blocks.
   * Because it is a trait val, an implementation can give it a different reference.
   */
  val cascade: ChildReference = BpcDeviceRealm.FBS.Cascade2Element

  /**
   * Passed to Cascade2IMAccess as its second metadata argument, between the controller-output
   * metadata and the base-pump metadata.
   */
  protected def metaAcidityData : PartialMetadata[Double]

  /**
   * Supplies the acid output child. It is placed before the base pump in the outputs domain, and
   * its lens starts at `ph.Output` because the outputs child already focuses on `_.output`.
   */
  protected def generateSpecificAcidChild(ph: PH): Child[ph.Output, _]

  import CommonVariableMetadata._

  /**
   * Used both by the cascade's base-pump metadata and by the base-pump setpoint value, so
   * overriding it changes both.
   */
  protected def pumpEngUnit: EngineeringUnit = BpcEngineeringUnits.FlowRate
  protected def co2EngUnit: EngineeringUnit =  BpcEngineeringUnits.Percent

  /**
   * Gives read-only, non-persisted, unconstrained metadata with one fractional digit, rejection
   * validation and no history. Callers change single fields afterwards through `withParams`.
   */
  protected def meta[V : SimpleValueType](desc: String, engineeringUnit: EngineeringUnit): VariableMetadata[V] = VariableMetadata[V](description = desc, eu = engineeringUnit, constraint = Anything, fractionalDigits = Some(1), writeable = false, immediatePersistence = false, validation = RejectionPolicy, historyKind = WithoutHistory)

  def apply(ph: PH): IMaccess[ph.State] = {

    // Two fractional digits, matching the base-pump setpoint value defined below.
    val metaBasePump = PartialMetadata[Double](pumpEngUnit, Anything, Some(2))

    // Shared by the cascade's X metadata and by the PID access, so both expose the same bounds of
    // -100 to 100 percent.
    val controllerOutputRange = ValueRange(-100.0, 100.0)

    val metaX = PartialMetadata[Double](BpcEngineeringUnits.Percent, controllerOutputRange)
    // The Double value type and numeric ordering are passed explicitly as the implicit evidence
    // Cascade2IMAccess needs.
    val phCascade = Cascade2IMAccess(metaX, metaAcidityData, metaBasePump)(ValueType.DoubleValueType, NumericAndOrdering.Double)

    // Value accesses derived from the pH control function metadata
    object value {

      /**
       * The PV range accepts NaN and the SP range does not, so a missing measurement can still be
       * represented. PV shows two digits and SP shows one.
       */
      private val functionVariableMetadata = ControlFunction.refined[Double](
        eu = BpcEngineeringUnits.PHUnit,
        rangePV = RangeConstant.PHRange.withNaN,
        rangeSP = RangeConstant.PHRange,
        fractionalDigitsPV = Some(2),
        fractionalDigitsSP = Some(1))

      val sp = IMaccess.Value(functionVariableMetadata.sp)
      /**
       * The history-free copy is the one handed to the PID access, so only the top-level SP
       * element keeps the history kind from the function metadata.
       */
      val spWithoutHistory = sp.withVariableMetadata(functionVariableMetadata.sp.withParams(historyKind = WithoutHistory))

      val pv = IMaccess.Value(functionVariableMetadata.pv)
      /**
       * Used for the sensor's own PV child, which reads the same `sensor.pv` field as the
       * top-level PV element.
       */
      val pvWithoutHistory = pv.withVariableMetadata(functionVariableMetadata.pv.withParams(historyKind = WithoutHistory))

      /**
       * The symbol ValueType is passed explicitly as the second argument list, because `meta`
       * needs SimpleValueType evidence for PHCalibration symbols.
       */
      val calState = IMaccess.Value(meta[PHCalibration.State.Symbol](desc = "pH Sensor calibration state.",
        engineeringUnit = EngineeringUnit(""))(PHCalibration.State.ValueType))

      /**
       * `meta` defaults to one fractional digit; the base pump overrides this to two.
       */
      val basePump = IMaccess.Value(
        meta[Double](desc = "Base", engineeringUnit = pumpEngUnit).withParams(fractionalDigits = Some(2)))

    }

    // Top-level children reach into nested state by composing lenses, for example `functionNode`
    // then `enabled`. The extension, function-block, inputs and function-blocks levels use
    // `Lens.id`, so every nested domain still sees the whole State. `isCalibrating` is exposed
    // only through a read-only lens.
    CommonDomains.controlFunction("PH control",
      Child(FunctionSubElements.EnabledElement, GenLens[ph.State](_.functionNode).composeLens(GenLens[FunctionNode](_.enabled)), CommonValues.enabled),
      Child(BaseElements.ItemNameElement, GenLens[ph.State](_.functionNode).composeLens(GenLens[FunctionNode](_.itemName)), CommonValues.itemName),
      Child(FunctionSubElements.AggregateAlarmStateElement, GenLens[ph.State](_.functionNode).composeLens(GenLens[FunctionNode](_.aggregateAlarmState)), CommonValues.aggregateAlarmState),
      Child(FunctionSubElements.PVElement, GenLens[ph.State](_.sensor).composeLens(GenLens[ph.Sensor](_.pv)), value.pv),
      Child(FunctionSubElements.SPElement, GenLens[ph.State](_.params).composeLens(GenLens[ph.Params](_.sp)), value.sp),
      Child(FunctionSubElements.RecentlyUsedSPElement, GenLens[ph.State](_.controlFunction).composeLens(GenLens[ControlFunctionWithoutSP[Double]](_.recentlyUsedSPs)), CommonValues.recentlyUsedSPs[Double](BpcEngineeringUnits.PHUnit)),
      Child(FunctionSubElements.CmdElement, GenLens[ph.State](_.controlFunction).composeLens(GenLens[ControlFunctionWithoutSP[Double]](_.cmd)), CommonValues.cmd),
      Child(FunctionSubElements.StateElement, GenLens[ph.State](_.controlFunction).composeLens(GenLens[ControlFunctionWithoutSP[Double]](_.state)), CommonValues.state),
      Child(FunctionSubElements.ExtensionsElement, monocle.Lens.id[ph.State],
        CommonDomains.functionExtension(
          Child(BpcDeviceRealm.FBS.FunctionBlockElement, monocle.Lens.id[ph.State],
            CommonDomains.functionBlock(
              Child(BpcDeviceRealm.FBS.IsCalibratingElement, ReadOnlyLens[ph.State, com.renvaro.controller.common.informationmodel.variables.VariableValue[Boolean]](_.isCalibrating), CommonValues.isCalibrating),
              Child(BpcDeviceRealm.FBS.InputsElement, monocle.Lens.id[ph.State],
                CommonDomains.inputAccess(
                  Child(BpcDeviceRealm.FBS.Sensor1Element, GenLens[ph.State](_.sensor),
                    CommonDomains.genericDomain("pH Sensor",
                      Child(BpcDeviceRealm.FBS.HardwareElement, GenLens[ph.Sensor](_.hardware), CommonValues.hardware),
                      Child(FunctionSubElements.PVElement, GenLens[ph.Sensor](_.pv), value.pvWithoutHistory),
                      Child(BpcDeviceRealm.FBS.CalibrationStateElement, GenLens[ph.Sensor](_.calibrationState), value.calState)
                    )))),
              Child(BpcDeviceRealm.FBS.FunctionBlocksElement, monocle.Lens.id[ph.State],
                CommonDomains.functionBlocks(
                  Child(BpcDeviceRealm.FBS.PIDElement, GenLens[ph.State](_.pid),
                    PIDIMaccess(BpcEngineeringUnits.PHUnit, value.spWithoutHistory,
                      RangeConstant.PHRange,
                      controllerOutputRange)(ValueType.DoubleValueType, NumericAndOrdering.Double)),
                  Child(cascade, GenLens[ph.State](_.cascade),
                    phCascade)
                )),
              Child(BpcDeviceRealm.FBS.OutputsElement, GenLens[ph.State](_.output), CommonDomains.outputAccess(
                generateSpecificAcidChild(ph),
                Child(BpcDeviceRealm.PH.BasePumpElement, ph.OutputGeneric.Lenses.basePump,
                  CommonDomains.genericDomain("Base Pump",
                    Child(BpcDeviceRealm.FBS.HardwareElement, GenLens[ph.Pump](_.hardware), CommonValues.hardware),
                    Child(BaseElements.ItemNameElement, GenLens[ph.Pump](_.actuatorItemName), CommonValues.itemName),
                    Child(FunctionSubElements.SPElement, GenLens[ph.Pump](_.fsp), value.basePump),
                    Child(BpcDeviceRealm.FBS.PumpCalibrationAndPrimingStateElement, GenLens[ph.Pump](_.pumpCalibrationAndPrimingState), CommonValues.pumpCalibrationAndPrimingState)
                  ))))))))
      )
  }
}
