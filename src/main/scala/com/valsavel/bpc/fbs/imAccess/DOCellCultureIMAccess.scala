/*
 * Maps the DOCellCulture state and output onto information-model elements, pairing each element
 * with a monocle lens on the field it reads and writes. The setpoint is reachable both inside the
 * params subtree and directly through a composed lens. Function blocks combine a PID and a
 * two-stage cascade that share concentration units and a percentage output range. The output tree
 * exposes the mixer's hardware, item name, O2 concentration and flow as read-only values.
 */
package com.valsavel.bpc.fbs.imAccess

import com.renvaro.controller.common.informationmodel.constants.FunctionSubElements._
import com.renvaro.controller.common.informationmodel.constants.{BaseElements, EngineeringUnits, FunctionElements}
import com.renvaro.controller.common.informationmodel.structure.ChildReference
import com.renvaro.controller.common.informationmodel.imaccess.IMaccess
import com.renvaro.controller.common.informationmodel.imaccess.IMaccess.Domain.Child
import com.renvaro.controller.common.informationmodel.imaccess.IMaccess.Value
import com.renvaro.controller.common.informationmodel.variables.{VariableMetadata, WithoutHistory}
import com.renvaro.controller.utils.constraint.{Anything, ValueRange}
import com.valsavel.bpc.fbs.imAccess.CascadeIMAccess.PartialMetadata
import com.valsavel.bpc.fbs.instance.DOCellCulture.{Output, Params, State}
import com.valsavel.bpc.fbs.instance._
import com.valsavel.bpc.hardware.constants.RangeConstant
import com.valsavel.bpc.informationmodel.BpcEngineeringUnits
import com.valsavel.bpc.realm.BpcDeviceRealm._
import monocle.macros.GenLens

/**
  * Access to [[DOCellCulture.State]]
  */
object DOCellCultureIMAccess extends DOIMAccess[DOCellCulture.type] {

  import CommonDomains._

  /**
   * Element under which the cascade function block's state is exposed in createFunctionBlock.
   */
  val cascadeElement: ChildReference = FBS.Cascade2Element
  protected[this] override val doDefinition = DOCellCulture
  /**
   * Shared by the cascade flow metadata and the mixer flow output, so both show flow with two
   * decimals.
   */
  private[this] val flowFractionalDigit = 2

  /**
   * GenLens lenses, each focusing one case-class field; they are composed below to reach nested
   * fields such as params.sp.
   */
  private[this] object _State {
    val params = GenLens[State](_.params)
    val pid = GenLens[State](_.pid)
    val cascade = GenLens[State](_.cascade)
  }
  private[this] object _Params { val sp = GenLens[Params](_.sp) }
  private[this] object _Output { val mixer = GenLens[Output](_.mixer) }
  private[this] object _Mixer {
    val hardware = GenLens[DOCellCulture.Mixer](_.hardware)
    val actuatorItemName = GenLens[DOCellCulture.Mixer](_.actuatorItemName)
    val o2 = GenLens[DOCellCulture.Mixer](_.o2)
    val flow = GenLens[DOCellCulture.Mixer](_.flow)
  }

  /**
   * The setpoint metadata has history turned off here, matching the PID setpoint in
   * createFunctionBlock.
   */
  protected[this] override def paramsChild =
    Child(FBS.ParamsElement,
      _State.params,
      parameterAccess(
        Child(SPElement, _Params.sp, Value(functionVariableMetadata.sp.withParams(historyKind = WithoutHistory)))
      ))

  /**
   * Composing params then sp reaches State.params.sp in one step, so sp also appears outside the
   * params subtree.
   */
  protected[this] override def spChild =
    Child(SPElement,
      _State.params composeLens _Params.sp,
      values.sp
    )

  protected[this] override def createFunctionBlock(
                                                    spRange: ValueRange[Double],
                                                    spMetadata: VariableMetadata[Double]): IMaccess[State] = {

    // Percentage range used both as the PID output bound and as the range of the cascade's X
    // metadata.
    val outputRange: ValueRange[Double] = RangeConstant.PercentageRange

    val metaO2Conc = PartialMetadata[Double](
      EngineeringUnits.ConcentrationUnit,
      RangeConstant.PercentageRange
    )

    // Anything leaves flow unconstrained; only unit and two fractional digits are fixed.
    val metaFlow = PartialMetadata[Double](
      BpcEngineeringUnits.FlowUnit,
      Anything,
      Some(flowFractionalDigit)
    )

    val metaX = PartialMetadata[Double](
      EngineeringUnits.ConcentrationUnit,
      outputRange
    )

    // Arguments go in the order X, O2 concentration, flow.
    val doCascade = Cascade2IMAccess(metaX, metaO2Conc, metaFlow)

    functionBlocks(
      Child(FBS.PIDElement,
        _State.pid,
        PIDIMaccess(EngineeringUnits.ConcentrationUnit,
          Value(spMetadata.withParams(historyKind = WithoutHistory)),
          spRange,
          outputRange)
      ),
      Child(cascadeElement,
        _State.cascade,
        doCascade
      )
    )
  }

  protected[this] override def createOutputAccess(): IMaccess[Output] = {
    // Both values are created with writeable = false, so mixer readings cannot be set through this
    // tree.
    val o2concentration = Value(meta[Double]("O2 Concentration", writeable = false, EngineeringUnits.ConcentrationUnit))
    val flow = Value(meta[Double]("Flow", writeable = false, BpcEngineeringUnits.FlowUnit, fractionalDigits = flowFractionalDigit))

    outputAccess(
      Child(MFC.MixerElement,
        _Output.mixer,
        genericDomain(
          "MFC Mixer",
          Child(FBS.HardwareElement, _Mixer.hardware, CommonValues.hardware),
          Child(BaseElements.ItemNameElement, _Mixer.actuatorItemName, CommonValues.itemName),
          Child(FunctionElements.O2ConcentrationElement, _Mixer.o2, o2concentration),
          Child(FlowElement, _Mixer.flow, flow)
        )
      )
    )
  }

}
