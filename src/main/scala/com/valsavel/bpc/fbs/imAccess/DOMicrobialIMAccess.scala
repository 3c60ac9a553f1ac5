/*
 * Exposes the state of the microbial DO function block in the information model: each node pairs
 * an element reference with a Monocle lens into the state and a value accessor or sub-domain. The
 * object defines the protected members of DOIMAccess: a params node with the setpoint and the
 * selected stirrer motor type, a PID and a cascade function block, and read-only stirrer and MFC
 * mixer outputs. Lenses are composed so that a child reads and writes a nested field, such as
 * params.sp, in place.
 */
package com.valsavel.bpc.fbs.imAccess

import com.renvaro.controller.common.informationmodel.constants.{BaseElements, EngineeringUnits, FunctionElements, FunctionSubElements}
import com.renvaro.controller.common.informationmodel.imaccess.IMaccess
import com.renvaro.controller.common.informationmodel.imaccess.IMaccess.Domain
import com.renvaro.controller.common.informationmodel.structure.ChildReference
import com.renvaro.controller.common.informationmodel.variables.{VariableMetadata, WithoutHistory}
import com.renvaro.controller.utils.constraint.{Anything, ValueRange}
import com.valsavel.bpc.fbs.api.structure.elements.Agitation
import com.valsavel.bpc.fbs.instance.DOMicrobial
import com.valsavel.bpc.hardware.constants.RangeConstant
import com.valsavel.bpc.informationmodel.BpcEngineeringUnits
import com.valsavel.bpc.realm.BpcDeviceRealm
import com.valsavel.bpc.realm.BpcDeviceRealm.MFC.MixerElement
import com.valsavel.bpc.symbollists.MotorType
import monocle.macros.GenLens

object DOMicrobialIMAccess extends DOIMAccess[DOMicrobial.type] {
  val cascadeElement: ChildReference = BpcDeviceRealm.FBS.Cascade3Element
  protected[this] val doDefinition = DOMicrobial

  /**
   * A single writeable accessor with immediatePersistence set, so a chosen motor type is persisted
   * as soon as it is written; paramsChild binds it to Params.selectedMotorType.
   */
  private[this] val selectedMotorType =
    IMaccess.Value(
      VariableMetadata[MotorType.Symbol]("The stirrer motor type selected for the associated process. This depends on the choice of motors provided by the selected vessel variant.", writeable = true, immediatePersistence = true)(MotorType.ValueType)
    )

  /**
   * Here the setpoint uses the function metadata with history switched off, while spChild reaches
   * the same params.sp field through values.sp, so two accessors share one field.
   */
  protected[this] def paramsChild =
    Domain.Child(BpcDeviceRealm.FBS.ParamsElement, GenLens[DOMicrobial.State](_.params),
      CommonDomains.parameterAccess(
        Domain.Child(FunctionSubElements.SPElement, GenLens[DOMicrobial.Params](_.sp), IMaccess.Value(functionVariableMetadata.sp.withParams(historyKind = WithoutHistory))),
        Domain.Child(Agitation.SelectedMotorType, GenLens[DOMicrobial.Params](_.selectedMotorType), selectedMotorType)))

  // the setpoint lives inside the params node
  protected[this] def spChild = Domain.Child(FunctionSubElements.SPElement, GenLens[DOMicrobial.State](_.params) composeLens GenLens[DOMicrobial.Params](_.sp), values.sp)

  /**
   * spRange bounds only the PID setpoint; the PID output is fixed to the percentage range and
   * feeds the cascade.
   */
  protected[this] def createFunctionBlock(spRange: ValueRange[Double], spMetadata: VariableMetadata[Double]) = {
    val outputRange: ValueRange[Double] = RangeConstant.PercentageRange
    val metaAgitation = CascadeIMAccess.PartialMetadata[Double](EngineeringUnits.RotationalSpeedUnit, Anything)
    val metaO2Conc = CascadeIMAccess.PartialMetadata[Double](EngineeringUnits.ConcentrationUnit, RangeConstant.PercentageRange)
    val metaFlow = CascadeIMAccess.PartialMetadata[Double](BpcEngineeringUnits.FlowUnit, Anything)
    // metaX takes outputRange, so the cascade input uses the same percentage range as the PID
    // output; changing one without the other would let them disagree.
    val metaX = CascadeIMAccess.PartialMetadata[Double](EngineeringUnits.ConcentrationUnit, outputRange)
    // The four metadata are passed to Cascade3IMAccess by position, so their order must match its
    // parameters.
    val doCascade = Cascade3IMAccess(metaX, metaAgitation, metaO2Conc, metaFlow)

    // Both blocks are lenses on the same DOMicrobial.State, one on pid and one on cascade.
    CommonDomains.functionBlocks(
      Domain.Child(BpcDeviceRealm.FBS.PIDElement, GenLens[DOMicrobial.State](_.pid), PIDIMaccess[Double](EngineeringUnits.ConcentrationUnit, IMaccess.Value(spMetadata.withParams(historyKind = WithoutHistory)), spRange, outputRange)),
      Domain.Child(cascadeElement, GenLens[DOMicrobial.State](_.cascade), doCascade)
    )
  }

  /**
   * Every output value is created with writeable = false, so this node only reports what the
   * stirrer and the mixer receive.
   */
  protected[this] def createOutputAccess() = {
    val agitation = IMaccess.Value(meta[Double]("Agitation", writeable = false, EngineeringUnits.RotationalSpeedUnit, 0))
    val o2concentration = IMaccess.Value(meta[Double]("O2 Concentration", writeable = false, EngineeringUnits.ConcentrationUnit, 1))
    val flow = IMaccess.Value(meta[Double]("Flow", writeable = false, BpcEngineeringUnits.FlowUnit, 1))
    // The stirrer and mixer domains both carry the shared hardware and item-name values; only the
    // mixer adds a second measured value, flow, beside O2 concentration.
    CommonDomains.outputAccess(
      Domain.Child(BpcDeviceRealm.Stirrer.StirrerElement, GenLens[DOMicrobial.Output](_.stirrer),
        CommonDomains.genericDomain[DOMicrobial.Stirrer](
          "Stirrer",
          Domain.Child(BpcDeviceRealm.FBS.HardwareElement, GenLens[DOMicrobial.Stirrer](_.hardware), CommonValues.hardware),
          Domain.Child(BaseElements.ItemNameElement, GenLens[DOMicrobial.Stirrer](_.actuatorItemName), CommonValues.itemName),
          Domain.Child(FunctionElements.AgitationElement, GenLens[DOMicrobial.Stirrer](_.agitation), agitation))
      ),
      Domain.Child(MixerElement, GenLens[DOMicrobial.Output](_.mixer),
        CommonDomains.genericDomain[DOMicrobial.Mixer](
          "MFC Mixer",
          Domain.Child(BpcDeviceRealm.FBS.HardwareElement, GenLens[DOMicrobial.Mixer](_.hardware), CommonValues.hardware),
          Domain.Child(BaseElements.ItemNameElement, GenLens[DOMicrobial.Mixer](_.actuatorItemName), CommonValues.itemName),
          Domain.Child(FunctionElements.O2ConcentrationElement, GenLens[DOMicrobial.Mixer](_.o2), o2concentration),
          Domain.Child(FunctionSubElements.FlowElement, GenLens[DOMicrobial.Mixer](_.flow), flow)
        )
      )
    )
  }
}
