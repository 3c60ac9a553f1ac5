/*
 * Describes how a temperature control function's state is exposed in the controller information
 * model, as a tree of named elements. Each element is paired with a monocle lens into
 * Temperature.State and the variable metadata for that slot. The top level repeats the common
 * control-function items: enabled flag, item name, alarm state, process value, setpoint, recently
 * used setpoints, command and state. An extensions subtree exposes the function block itself: the
 * sensor input, the setpoint parameter, the PID block and the heater and cooler outputs. Reads and
 * writes go through the lenses, so some state fields, such as the sensor PV and the setpoint, are
 * reachable by more than one path.
 */
package com.valsavel.bpc.fbs.imAccess

import com.renvaro.controller.common.informationmodel.EngineeringUnit
import com.renvaro.controller.common.informationmodel.constants.EngineeringUnits.TemperatureUnit
import com.renvaro.controller.common.informationmodel.constants.{BaseElements, FunctionSubElements}
import com.renvaro.controller.common.informationmodel.imaccess.common.data.ValueWithRange
import com.renvaro.controller.common.informationmodel.variables.{RejectionPolicy, WithoutHistory}
import com.renvaro.controller.utils.constraint.{Anything, ValueRange}
import com.valsavel.bpc.fbs.instance.Temperature
import com.valsavel.bpc.hardware.constants.RangeConstant.{DefaultTemperatureSPRange, DefaultTemperaturePVRange}
import com.renvaro.controller.common.informationmodel.constants.FunctionSubElements.PVElement

import com.renvaro.controller.common.informationmodel.imaccess.IMaccess
import com.renvaro.controller.common.informationmodel.variables.{VariableMetadata, ValueType, VariableValue}
import ValueType._
import com.valsavel.bpc.fbs.api.PuzzlePieceFunction.{ControlFunctionWithoutSP, FunctionNode}
import com.valsavel.bpc.fbs.imAccess.CommonDomains.{outputAccess, inputAccess, parameterAccess}
import com.valsavel.bpc.fbs.instance.Temperature.{Sensor, Input, Params}
import com.valsavel.bpc.fbs.utils.VariableValueFractional._
import com.valsavel.bpc.realm.BpcDeviceRealm.FBS.{InputsElement, ParamsElement, OutputsElement}
import com.valsavel.bpc.realm.BpcDeviceRealm.TSC.{CoolerElement, HeaterElement}
import com.valsavel.bpc.realm.BpcDeviceRealm.FBS
import monocle.macros.GenLens

  object TemperatureIMAccess {
    /**
     * Engineering unit given to every temperature variable in this tree, including the recently
     * used setpoints and the PID block.
     */
    private[this] val tempEngUnit = TemperatureUnit
    /**
     * Builds metadata for a variable of type V with no value constraint (Anything) and the
     * rejection policy. fractionalDigits is wrapped in Some, so the default gives Some(1). Callers
     * that need a range narrow it afterwards with withParams, as the sensor PV does.
     */
    private[this] def meta[V: ValueType](desc: String, writeable: Boolean, eu: EngineeringUnit, fractionalDigits: Int = 1): VariableMetadata[V] =
      VariableMetadata[V](desc, eu, Anything, None, Some(fractionalDigits), false, RejectionPolicy, writeable)

    /**
     * Each call builds the whole access tree anew from the metadata defined inside it; nothing is
     * cached between calls.
     */
    def apply: IMaccess[Temperature.State] = {

      // Holds metadata used only inside the function-block subtree, kept apart from the
      // control-function metadata used at the top level.
      object values {

        /**
         * The sensor PV is read-only and limited to DefaultTemperaturePVRange. It is served under
         * the sensor element, while the top-level PV element reaches the same field with
         * functionVariableMetadata.pv instead.
         */
        val pv = IMaccess.Value(meta[Double]("Sensor value aka process value.", writeable = false, tempEngUnit).withParams(constraint = DefaultTemperaturePVRange))

      }

      // also needed as the ordering when the sp lens copies a ValueWithRange
      implicit val doubleVVFrac = variableValueFractional[Double]
      // Single source of the PV and SP metadata, in the temperature unit with the default PV and
      // SP ranges. Its sp is reused for the top-level setpoint, the params setpoint and, without
      // history, the PID setpoint, so a change here affects all three.
      val functionVariableMetadata : CommonVariableMetadata.ControlFunction[Double] = CommonVariableMetadata.ControlFunction.refined(tempEngUnit, DefaultTemperaturePVRange, DefaultTemperatureSPRange)

      IMaccess.Value(VariableMetadata[String]())

      // Lens.id is used where a child domain needs the whole state rather than one field, as at
      // the extensions, function block and function blocks levels. The top-level SP lens goes
      // through spWithRange down to its value, while the params element exposes the ValueWithRange
      // whole. It does so through CommonValues.valueWithRange, spread with : _* because that call
      // yields several children. The PID block gets the SP range plus a second range of -100.0 to
      // 100.0. Heater and cooler share one actuator type, so each exposes the same hardware and
      // item-name pair.
      CommonDomains.controlFunction("Temperature control",
        IMaccess.Domain.Child(FunctionSubElements.EnabledElement, GenLens[Temperature.State](_.functionNode) composeLens GenLens[FunctionNode](_.enabled)  , CommonValues.enabled),
        IMaccess.Domain.Child(BaseElements.ItemNameElement      , GenLens[Temperature.State](_.functionNode) composeLens GenLens[FunctionNode](_.itemName) , CommonValues.itemName),
        IMaccess.Domain.Child(FunctionSubElements.AggregateAlarmStateElement, GenLens[Temperature.State](_.functionNode) composeLens GenLens[FunctionNode](_.aggregateAlarmState), CommonValues.aggregateAlarmState),
        IMaccess.Domain.Child(FunctionSubElements.PVElement,GenLens[Temperature.State](_.input) composeLens GenLens[Input](_.sensor) composeLens GenLens[Sensor](_.pv),   IMaccess.Value(functionVariableMetadata.pv)              ),
        IMaccess.Domain.Child(FunctionSubElements.SPElement, GenLens[Temperature.State](_.params)  composeLens GenLens[Params](_.spWithRange) composeLens GenLens[ValueWithRange[VariableValue[Double]]](_.value), IMaccess.Value(functionVariableMetadata.sp)),
        IMaccess.Domain.Child(FunctionSubElements.RecentlyUsedSPElement, GenLens[Temperature.State](_.controlFunction) composeLens GenLens[ControlFunctionWithoutSP[Double]](_.recentlyUsedSPs)  ,  CommonValues.recentlyUsedSPs[Double](tempEngUnit)  ),
        IMaccess.Domain.Child(FunctionSubElements.CmdElement  , GenLens[Temperature.State](_.controlFunction) composeLens GenLens[ControlFunctionWithoutSP[Double]](_.cmd)  ,  CommonValues.cmd         ),
        IMaccess.Domain.Child(FunctionSubElements.StateElement, GenLens[Temperature.State](_.controlFunction) composeLens GenLens[ControlFunctionWithoutSP[Double]](_.state),  CommonValues.state       ),

        IMaccess.Domain.Child(FunctionSubElements.ExtensionsElement, monocle.Lens.id[Temperature.State],
          CommonDomains.functionExtension(
            IMaccess.Domain.Child(FBS.FunctionBlockElement, monocle.Lens.id[Temperature.State],
              CommonDomains.functionBlock(
                IMaccess.Domain.Child(InputsElement, GenLens[Temperature.State](_.input),
                  inputAccess(
                    IMaccess.Domain.Child(FBS.Sensor1Element, GenLens[Input](_.sensor),
                      CommonDomains.genericDomain("Temperature Sensor",
                        IMaccess.Domain.Child(FBS.HardwareElement, GenLens[Sensor](_.hardware), CommonValues.hardware),
                        IMaccess.Domain.Child(PVElement, GenLens[Sensor](_.pv),
                          values.pv)
                      ))
                  )),
                IMaccess.Domain.Child(ParamsElement, GenLens[Temperature.State](_.params),
                  parameterAccess(
                    CommonValues.valueWithRange(
                      FunctionSubElements.SPElement, GenLens[Params](_.spWithRange),
                      functionVariableMetadata.sp): _*
                  )),
                IMaccess.Domain.Child(FBS.FunctionBlocksElement, monocle.Lens.id[Temperature.State],
                  CommonDomains.functionBlocks(
                    IMaccess.Domain.Child(FBS.PIDElement, GenLens[Temperature.State](_.pid),
                      PIDIMaccess(tempEngUnit,
                        IMaccess.Value(functionVariableMetadata.sp.withParams(historyKind = WithoutHistory)),
                        DefaultTemperatureSPRange, ValueRange(-100.0, 100.0))
                    )
                  )),
                IMaccess.Domain.Child(OutputsElement, GenLens[Temperature.State](_.output) ,
                  outputAccess(
                    IMaccess.Domain.Child(HeaterElement, GenLens[Temperature.Output](_.heater),
                      CommonDomains.genericDomain("Heater",
                        IMaccess.Domain.Child(FBS.HardwareElement, GenLens[Temperature.HeaterCoolerActuator](_.hardware), CommonValues.hardware),
                        IMaccess.Domain.Child(BaseElements.ItemNameElement, GenLens[Temperature.HeaterCoolerActuator](_.actuatorItemName), CommonValues.itemName)
                      )),
                    IMaccess.Domain.Child(CoolerElement, GenLens[Temperature.Output](_.cooler),
                      CommonDomains.genericDomain("Cooler",
                        IMaccess.Domain.Child(FBS.HardwareElement, GenLens[Temperature.HeaterCoolerActuator](_.hardware), CommonValues.hardware),
                        IMaccess.Domain.Child(BaseElements.ItemNameElement, GenLens[Temperature.HeaterCoolerActuator](_.actuatorItemName), CommonValues.itemName)
                      ))

                  ))
              )))

        )

      )
    }
  }
