/*
 * Builds an information-model access tree for a DO control function, mapping named elements onto
 * fields of doDefinition.State through Monocle lenses. The Value descriptors in values and the
 * metadata from meta and functionVariableMetadata give each leaf its description, unit, constraint
 * and writability. Implementers supply doDefinition, the setpoint and parameter children, the
 * nested function-block access and the output access. apply() fits these into one tree and builds
 * it anew on each call.
 */
package com.valsavel.bpc.fbs.imAccess

import com.renvaro.controller.common.informationmodel.EngineeringUnit
import com.renvaro.controller.common.informationmodel.auth.SystemSubjectId.defaultImplicit
import com.renvaro.controller.common.informationmodel.constants.{BaseElements, EngineeringUnits, FunctionSubElements}
import com.renvaro.controller.common.informationmodel.imaccess.IMaccess
import com.renvaro.controller.common.informationmodel.imaccess.IMaccess.{Domain, Value}
import com.renvaro.controller.common.informationmodel.structure.Path
import com.renvaro.controller.common.informationmodel.variables._
import com.renvaro.controller.utils.constraint.{Anything, ValueRange}
import com.renvaro.controller.utils.lenses.UtilityLenses
import com.valsavel.bpc.fbs.api.PuzzlePieceFunction
import com.valsavel.bpc.fbs.instance.DOGeneric
import com.valsavel.bpc.hardware.constants.RangeConstant
import com.valsavel.bpc.realm.BpcDeviceRealm
import com.valsavel.bpc.symbollists.DOCalibration
import monocle.Lens
import monocle.macros.GenLens

/**
 * D fixes which definition's path-dependent State, Sensor, Params and Output types every lens
 * below is typed against.
 */
trait DOIMAccess[D <: DOGeneric] {

  /**
   * Only its type members are used here; they tie the hooks and lenses to one concrete definition.
   */
  protected[this] val doDefinition: D

  object values {
    val pv = Value[Double](functionVariableMetadata.pv)
    /**
     * Reads the same sensor.pv field as pv, but through plain meta: read-only, no range constraint
     * and one fractional digit, exposed under the Sensor1 input rather than at function level.
     */
    val pvIn = Value[Double](meta("Sensor value aka process value.", false, EngineeringUnits.ConcentrationUnit))
    /**
     * The symbol's ValueType is passed explicitly in meta's second parameter list instead of being
     * found implicitly.
     */
    val calState = Value[DOCalibration.State.Symbol](meta[DOCalibration.State.Symbol]("DO Sensor calibration state.", false)(DOCalibration.State.ValueType))
    val sp = Value[Double](functionVariableMetadata.sp)
    val sensor = Value[Path](meta("The selected sensor.", false))
    /**
     * Bound to State.sensors under the Inputs element and not writeable there.
     */
    val sensors = Value[Seq[Path]](meta("Available sensors to select.", false))
  }

  /**
   * Every variable built here gets the Anything constraint, RejectionPolicy and WithoutHistory;
   * with the defaults, meta("x", false) yields a read-only, unitless variable shown with one
   * fractional digit.
   */
  def meta[V: ValueType](description: String, writeable: Boolean, eu: EngineeringUnit = EngineeringUnit.empty, fractionalDigits: Int = 1) = VariableMetadata[V](description, eu,
    Anything, None, Some(fractionalDigits), false, RejectionPolicy, writeable, WithoutHistory, None
  )

  /**
   * Both pv and the setpoint metadata passed to createFunctionBlock come from here, so both carry
   * the concentration unit and DORange-based ranges, one of them also admitting NaN.
   */
  val functionVariableMetadata: CommonVariableMetadata.ControlFunction[Double] = CommonVariableMetadata.ControlFunction.refined(
    EngineeringUnits.ConcentrationUnit,
    RangeConstant.DORange.withNaN,
    RangeConstant.DORange
  )

  protected[this] def paramsChild: Domain.Child[doDefinition.State, doDefinition.Params]

  /**
   * Mounted at function level directly after the PV child, so the setpoint lens is left to the
   * implementer.
   */
  protected[this] def spChild: Domain.Child[doDefinition.State, VariableValue[Double]]

  /**
   * Receives DORange and the setpoint metadata; its result sits behind an identity lens, so it
   * reads and writes the whole State.
   */
  protected[this] def createFunctionBlock(range: ValueRange[Double], metadata: VariableMetadata[Double]): IMaccess[doDefinition.State]

  /**
   * Its access is narrowed to State.output by the lens under the Outputs element.
   */
  protected[this] def createOutputAccess(): IMaccess[doDefinition.Output]

  /**
   * Leaf children compose a field lens on State with one on functionNode, controlFunction or
   * sensor; container children (Extensions, FunctionBlock, Inputs, FunctionBlocks) use Lens.id, so
   * they pass the full State down. IsCalibrating uses a read-only lens, so that value is only
   * derived and never written back.
   */
  def apply(): IMaccess[doDefinition.State] = CommonDomains.controlFunction(
    "DO control",
    Domain.Child(FunctionSubElements.EnabledElement, GenLens[doDefinition.State](_.functionNode) composeLens GenLens[PuzzlePieceFunction.FunctionNode](_.enabled), CommonValues.enabled),
    Domain.Child(BaseElements.ItemNameElement, GenLens[doDefinition.State](_.functionNode) composeLens GenLens[PuzzlePieceFunction.FunctionNode](_.itemName), CommonValues.itemName),
    Domain.Child(FunctionSubElements.AggregateAlarmStateElement, GenLens[doDefinition.State](_.functionNode) composeLens GenLens[PuzzlePieceFunction.FunctionNode](_.aggregateAlarmState), CommonValues.aggregateAlarmState),

    Domain.Child(FunctionSubElements.PVElement, GenLens[doDefinition.State](_.sensor) composeLens GenLens[doDefinition.Sensor](_.pv), values.pv),
    spChild,
    Domain.Child(FunctionSubElements.RecentlyUsedSPElement, GenLens[doDefinition.State](_.controlFunction) composeLens GenLens[PuzzlePieceFunction.ControlFunctionWithoutSP[Double]](_.recentlyUsedSPs), CommonValues.recentlyUsedSPs[Double](EngineeringUnits.ConcentrationUnit)),

    Domain.Child(FunctionSubElements.CmdElement, GenLens[doDefinition.State](_.controlFunction) composeLens GenLens[PuzzlePieceFunction.ControlFunctionWithoutSP[Double]](_.cmd), CommonValues.cmd),
    Domain.Child(FunctionSubElements.StateElement, GenLens[doDefinition.State](_.controlFunction) composeLens GenLens[PuzzlePieceFunction.ControlFunctionWithoutSP[Double]](_.state), CommonValues.state),

    Domain.Child(FunctionSubElements.ExtensionsElement, Lens.id[doDefinition.State],
      CommonDomains.functionExtension(
        Domain.Child(BpcDeviceRealm.FBS.FunctionBlockElement, Lens.id[doDefinition.State],
          CommonDomains.functionBlock(
            // the sensor counts as calibrating whenever its calibration state is not Idle
            Domain.Child(BpcDeviceRealm.FBS.IsCalibratingElement,
              UtilityLenses.ReadOnlyLens[doDefinition.State, VariableValue[Boolean]] {
                _.sensor.calibrationState.map(_ != DOCalibration.State.Idle)
              }, CommonValues.isCalibrating),
            Domain.Child(BpcDeviceRealm.FBS.InputsElement, Lens.id[doDefinition.State],
              CommonDomains.inputAccess(
                Domain.Child(BpcDeviceRealm.FBS.Sensor1Element, GenLens[doDefinition.State](_.sensor),
                  CommonDomains.genericDomain("DO Sensor",
                    Domain.Child(BpcDeviceRealm.FBS.HardwareElement, GenLens[doDefinition.Sensor](_.hardware), CommonValues.hardware),
                    Domain.Child(FunctionSubElements.PVElement, GenLens[doDefinition.Sensor](_.pv), values.pvIn),
                    Domain.Child(BpcDeviceRealm.FBS.CalibrationStateElement, GenLens[doDefinition.Sensor](_.calibrationState), values.calState)
                  )
                ),
                Domain.Child(BpcDeviceRealm.FBS.SensorsElement, GenLens[doDefinition.State](_.sensors), values.sensors)
              )
            ),
            paramsChild,
            Domain.Child(BpcDeviceRealm.FBS.FunctionBlocksElement, Lens.id[doDefinition.State], createFunctionBlock(RangeConstant.DORange, functionVariableMetadata.sp)),
            Domain.Child(BpcDeviceRealm.FBS.OutputsElement, GenLens[doDefinition.State](_.output), createOutputAccess())
          )
        )
      )
    )
  )

}
