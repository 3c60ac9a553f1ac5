/*
 * Builds the information-model access for a two-actuator cascade block's state by nesting lenses
 * into a function-block tree with inputs, parameters and outputs. Each Child pairs an element with
 * a lens from its parent value to one part and the access or domain that exposes that part. Reads
 * go down the lenses and writes rebuild each parent with copy, so the state stays immutable.
 */
package com.valsavel.bpc.fbs.imAccess

import com.renvaro.controller.common.informationmodel.imaccess.IMaccess
import com.renvaro.controller.common.informationmodel.imaccess.IMaccess.Domain.Child
import com.renvaro.controller.common.informationmodel.variables.{ValueType, VariableValue}
import com.renvaro.controller.utils.math.NumericAndOrdering
import com.valsavel.bpc.fbs.imAccess.CascadeIMAccess.PartialMetadata
import com.valsavel.bpc.fbs.imAccess.CommonDomains._
import com.valsavel.bpc.fbs.instance.Cascade.PointWithRange
import com.valsavel.bpc.fbs.instance.Cascade2.{Input, Output, Params, State}
import com.valsavel.bpc.realm.BpcDeviceRealm.FBS._
import com.valsavel.bpc.informationmodel.VariableValueOrdering
import monocle.Lens

object Cascade2IMAccess extends CascadeIMAccess {

	/**
	 * The same metaX describes the X range of both supporting-point sets, while each actuator's
	 * metadata describes only its own points and output.
	 */
	def apply[A : ValueType : NumericAndOrdering](
		metaX : PartialMetadata[A], 
		metaActuator1 : PartialMetadata[A], 
		metaActuator2 : PartialMetadata[A]) : IMaccess[State[A]] = {
		// The ordering is bound as an implicit so that the calls below that need an Ordering of A
		// can find it.
		implicit val ordering = implicitly[NumericAndOrdering[A]].ordering
		VariableValueOrdering.apply(ordering)

		import VariableValueOrdering._

		// The index passed to actuatorPoints and the label passed to controlOutput tell the two
		// actuators apart, since both children under parameters and outputs use the same element
		// names.
		functionBlock(
			Child(
				InputsElement,
				Lens[State[A], Input[A]](s => s.input)(a => s => s.copy(input = a)),
				inputAccess(
					Child(ControlValueElement, Lens[Input[A], VariableValue[A]](s => s.controlValue)(a => s => s.copy(controlValue = a)), 			values.control)
				)
			),
			Child(
				ParamsElement,
				Lens[State[A], Params[A]](s => s.params)(a => s => s.copy(params = a)),
				parameterAccess(
					Child(MinX, 																									Lens[Params[A], VariableValue[A]](s => s.minX)(a => s => s.copy(minX = a)), 										values.xCoordinate("Min")),
					Child(MaxX, 																									Lens[Params[A], VariableValue[A]](s => s.maxX)(a => s => s.copy(maxX = a)), 										values.xCoordinate("Max")),
					Child(ActuatorValue1Element, 													Lens[Params[A], Seq[PointWithRange[VariableValue[A]]]](s => s.supportingPoints1)	(a => s => s.copy(supportingPoints1 = a)),	domains.actuatorPoints(1, metaX, metaActuator1)),
					Child(ActuatorValue2Element, 													Lens[Params[A], Seq[PointWithRange[VariableValue[A]]]](s => s.supportingPoints2)	(a => s => s.copy(supportingPoints2 = a)),	domains.actuatorPoints(2, metaX, metaActuator2))
				)
			),
			Child(
				OutputsElement,
				Lens[State[A], Output[A]](s => s.output)(a => s => s.copy(output = a)),
				outputAccess(
					Child(ActuatorValue1Element,	Lens[Output[A], VariableValue[A]](s => s.actuatorValue1)	(a => s => s.copy(actuatorValue1 = a)), values.controlOutput("first", metaActuator1)),
					Child(ActuatorValue2Element, 	Lens[Output[A], VariableValue[A]](s => s.actuatorValue2)	(a => s => s.copy(actuatorValue2 = a)), values.controlOutput("second", metaActuator2))
				)
			)
		)
	}
}
