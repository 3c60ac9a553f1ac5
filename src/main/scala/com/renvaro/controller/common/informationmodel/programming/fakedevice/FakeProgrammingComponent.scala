/*
 * Declares the function parameters of a simulated unit for parameter-sequence programming to work
 * with. Each parameter object builds its path under unitPath in the functions element, so the
 * mixing type must provide unitPath before these objects are first touched. allParameters gathers
 * all five, none are ignored, and steps default to fifteen minutes.
 */
package com.renvaro.controller.common.informationmodel.programming.fakedevice

import com.renvaro.controller.common.informationmodel.InformationModelComponent
import com.renvaro.controller.common.informationmodel.config.InformationmodelConfigComponent
import com.renvaro.controller.common.informationmodel.constants.{ FunctionElements, UnitElements }
import com.renvaro.controller.common.informationmodel.programming.parametersequence.ParameterSequenceProgrammingComponent
import com.renvaro.controller.common.informationmodel.structure.Path
import com.renvaro.controller.common.informationmodel.ui.localization.ItemLocalizationComponent
import com.renvaro.controller.common.informationmodel.variables.ValueType
import com.renvaro.controller.utils.logging.Logging
import org.joda.time.Duration
import com.renvaro.controller.utils.time._
import scala.collection.immutable.Seq
import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.duration._
trait FakeProgrammingComponent extends ParameterSequenceProgrammingComponent {
  // Besides Logging, the mixing type must supply the information model, item localization and
  // information-model configuration.
  this: InformationModelComponent with ItemLocalizationComponent with InformationmodelConfigComponent with Logging ⇒

  /**
   * Root path of the simulated unit; every parameter path below is built by appending to it.
   */
  protected[this] def unitPath: Path

  /**
   * The Double parameters pass the Double value type and the global execution context explicitly
   * in the last parameter list; only Agitation sets defaultIsActive to true.
   */
  object Agitation extends SwitchableFunctionParameter[Double](
    path = (unitPath / UnitElements.FunctionsElement / FunctionElements.AgitationElement).canonicalized, defaultIsActive = true
  )()(ValueType.DoubleValueType, global)
  /**
   * Uses the non-switchable base class, unlike the other Double parameters.
   */
  object Temperature extends NonSwitchableFunctionParameter[Double](
    path = (unitPath / UnitElements.FunctionsElement / FunctionElements.TemperatureElement).canonicalized
  )()(ValueType.DoubleValueType, global)
  object CO2 extends SwitchableFunctionParameter[Double](
    path = (unitPath / UnitElements.FunctionsElement / FunctionElements.CO2ConcentrationElement).canonicalized
  )()(ValueType.DoubleValueType, global)
  object O2 extends SwitchableFunctionParameter[Double](
    path = (unitPath / UnitElements.FunctionsElement / FunctionElements.O2ConcentrationElement).canonicalized
  )()(ValueType.DoubleValueType, global)
  /**
   * No value type or execution context is passed here, unlike the Double parameters.
   */
  object UVLight extends SetPointControlledStateParameter(
    path = (unitPath / UnitElements.FunctionsElement / FunctionElements.UVLightElement).canonicalized
  )()

  /**
   * Lists the five parameter objects in this order; referencing them here initializes each one.
   */
  def allParameters: Seq[Parameter] = Seq(Agitation, Temperature, CO2, O2, UVLight)

  def ignoreParameters: Seq[Parameter] = Seq()

  /**
   * Scala's 15.minutes is converted to a Joda Duration by asJoda from the imported time utilities.
   */
  val defaultStepDuration: Duration = 15.minutes.asJoda
}
