/*
 * Builds the information-model access tree for the agitation function block, mapping each model
 * element onto a field of the block's State through composed Monocle lenses. apply takes the
 * allowed stirrer speed range, derives setpoint and process-value metadata from it, and passes the
 * resulting Value definitions to controlFunction as nested Child entries. Top-level elements read
 * from the function node, control function and params. The extensions subtree exposes the block's
 * inputs, params and outputs. Some fields appear twice, once with history and once without.
 */
package com.valsavel.bpc.fbs.imAccess

import com.renvaro.controller.common.informationmodel.constants.{BaseElements, EngineeringUnits, FunctionSubElements}
import com.renvaro.controller.common.informationmodel.imaccess.common.data.ValueWithRange
import com.renvaro.controller.common.informationmodel.imaccess.{IMaccess}
import com.renvaro.controller.common.informationmodel.variables.{VariableMetadata, VariableValue, ValueType, WithoutHistory}
import com.renvaro.controller.utils.constraint.ValueRange
import com.renvaro.controller.utils.math.FromDouble
import com.valsavel.bpc.fbs.api.PuzzlePieceFunction.{ControlFunctionWithoutSP, FunctionNode}
import com.valsavel.bpc.fbs.api.structure.elements.Agitation.SelectedMotorType
import com.valsavel.bpc.fbs.instance.Agitation.{Params, Outputs, Inputs, State}
import com.valsavel.bpc.fbs.utils.VariableValueFractional
import com.valsavel.bpc.realm.BpcDeviceRealm.{FBS, Stirrer}
import com.valsavel.bpc.realm.BpcDeviceRealm.FBS.{FunctionBlockElement, InputsElement, HardwareElement}
import com.valsavel.bpc.symbollists.MotorType
import monocle.Lens
import monocle.macros.GenLens

object AgitationIMAccess {

  import CommonDomains._

  /**
   * The range is fed into the shared control-function metadata, so every setpoint and
   * process-value variable built here carries the same rotational speed bounds.
   */
  def apply(range: ValueRange[Double]): IMaccess[State] = {
    import IMaccess._
    import IMaccess.Domain.Child
    import com.renvaro.controller.common.informationmodel.constants.FunctionSubElements._

    val functionVariableMetadata = CommonVariableMetadata.ControlFunction(EngineeringUnits.RotationalSpeedUnit, range, Some(0))(ValueType.DoubleValueType, FromDouble.DoubleFromDouble)
    val sp = Value(functionVariableMetadata.sp)
    // History-free copies of the SP and PV metadata are used only inside the function block
    // subtree, so the mirrored values there are not recorded a second time alongside the top-level
    // SP and PV.
    val spWithoutHistory = Value(functionVariableMetadata.sp.withParams(historyKind = WithoutHistory))
    val pv = Value(functionVariableMetadata.pv)
    val pvWithoutHistory = Value(functionVariableMetadata.pv.withParams(historyKind = WithoutHistory))
    // Writeable with immediate persistence, so a selection made through the model is stored
    // straight away; it is exposed only under the params subtree.
    val selectedMotorType = Value(VariableMetadata(description = "The stirrer motor type selected for the associated process. This depends on the choice of motors provided by the selected vessel variant.", writeable = true, immediatePersistence = true)(MotorType.ValueType))
    // ordering needed to copy a ValueWithRange of VariableValue[Double]
    implicit val doubleVVFrac = VariableValueFractional.variableValueFractional(Numeric.DoubleIsFractional, ValueType.DoubleValueType)

    // The top-level SP lens and the params SP entry both reach Params.spWithRange, so the setpoint
    // is visible with history at the top and without history under params. ExtensionsElement and
    // FunctionBlockElement use Lens.id, so they only add nesting and still see the whole State.
    // Inputs, params and outputs then narrow to their own fields. CommonValues.valueWithRange
    // yields a sequence of children; the motor type child is appended and the whole sequence is
    // splatted with : _* into parameterAccess.
    controlFunction("Agitation control",
      Child(EnabledElement, GenLens[State](_.functionNode)                   composeLens GenLens[FunctionNode](_.enabled)           , CommonValues.enabled),
      Child(BaseElements.ItemNameElement, GenLens[State](_.functionNode)     composeLens GenLens[FunctionNode](_.itemName)          , CommonValues.itemName),
      Child(AggregateAlarmStateElement, GenLens[State](_.functionNode)       composeLens GenLens[FunctionNode](_.aggregateAlarmState), CommonValues.aggregateAlarmState),
      Child(PVElement, GenLens[State](_.controlFunction)                     composeLens GenLens[ControlFunctionWithoutSP[Double]](_.pv), pv),
      Child(SPElement, GenLens[State](_.params)                              composeLens GenLens[Params](_.spWithRange) composeLens GenLens[ValueWithRange[VariableValue[Double]]](_.value), sp),
      Child(RecentlyUsedSPElement, GenLens[State](_.controlFunction)         composeLens GenLens[ControlFunctionWithoutSP[Double]](_.recentlyUsedSPs), CommonValues.recentlyUsedSPs(EngineeringUnits.RotationalSpeedUnit)(ValueType.seqValueTypeOf(ValueType.DoubleValueType))),
      Child(CmdElement, GenLens[State](_.controlFunction)                    composeLens GenLens[ControlFunctionWithoutSP[Double]](_.cmd) , CommonValues.cmd),
      Child(FunctionSubElements.StateElement, GenLens[State](_.controlFunction) composeLens GenLens[ControlFunctionWithoutSP[Double]](_.state), CommonValues.state),
      Child(ExtensionsElement, Lens.id[State], functionExtension(
        Child(FunctionBlockElement, Lens.id[State], functionBlock(
          Child(InputsElement, GenLens[State](_.inputs), inputAccess(
            Child(Stirrer.StirrerElement, GenLens[Inputs](_.stirrer), genericDomain( "Stirrer",
              Child(HardwareElement, GenLens[Inputs.Stirrer](_.hardware), CommonValues.hardware),
              Child(PVElement, GenLens[Inputs.Stirrer](_.pv), pvWithoutHistory)
            )))),
          Child(FBS.ParamsElement, GenLens[State](_.params), parameterAccess(
            CommonValues.valueWithRange(SPElement, GenLens[Params](_.spWithRange), spWithoutHistory.variableMetadata) :+
            Child(SelectedMotorType, GenLens[Params](_.selectedMotorType), selectedMotorType): _*
          )),
          Child(FBS.OutputsElement, GenLens[State](_.outputs), outputAccess(
            Child(Stirrer.StirrerElement, GenLens[Outputs](_.stirrer), genericDomain( "Stirrer",
              Child(BaseElements.ItemNameElement, GenLens[Outputs.Stirrer](_.actuatorItemName), CommonValues.itemName),
              Child(HardwareElement, GenLens[Outputs.Stirrer](_.hardware), CommonValues.hardware),
              Child(CmdElement, GenLens[Outputs.Stirrer](_.cmd), CommonValues.cmd),
              Child(SPElement, GenLens[Outputs.Stirrer](_.sp), spWithoutHistory)
            ))))))))
      )
  }

}
