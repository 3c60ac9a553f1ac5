/*
 * Builds the information-model access for the state of a cascade function block with three
 * actuators. It nests Child entries, each pairing a realm element with a Monocle lens into the
 * state, under input, parameter and output sections. The parameter section exposes the x range and
 * three supporting-point sets, and the output section exposes three actuator values. Each
 * actuator's metadata is passed both to its supporting points and to its output.
 */
package com.valsavel.bpc.fbs.imAccess

import com.renvaro.controller.common.informationmodel.imaccess.IMaccess
import com.renvaro.controller.common.informationmodel.imaccess.IMaccess.Domain.Child
import com.renvaro.controller.common.informationmodel.variables.{ValueType, VariableValue}
import com.renvaro.controller.utils.math.NumericAndOrdering
import com.valsavel.bpc.fbs.imAccess.CascadeIMAccess.PartialMetadata
import com.valsavel.bpc.fbs.imAccess.CommonDomains.{functionBlock, inputAccess, outputAccess, parameterAccess}
import com.valsavel.bpc.fbs.instance.Cascade3.{Input, Output, Params, State}
import com.valsavel.bpc.informationmodel.VariableValueOrdering
import com.valsavel.bpc.realm.BpcDeviceRealm
import monocle.macros.GenLens

/**
  * Access to the information model of a cascade3 function block
  */
object Cascade3IMAccess extends CascadeIMAccess {

  /**
   * The same metaX is given to all three supporting-point domains, while metaActuatorN is used
   * only for actuator N.
   */
  def apply[A: ValueType : NumericAndOrdering](metaX: PartialMetadata[A],
                                               metaActuator1: PartialMetadata[A],
                                               metaActuator2: PartialMetadata[A],
                                               metaActuator3: PartialMetadata[A]): IMaccess[State[A]] = {

    // Takes the Ordering[A] carried by the NumericAndOrdering context bound and makes it implicit
    // for the builders called below.
    implicit val ordering: Ordering[A] = implicitly[NumericAndOrdering[A]].ordering
    // Orders wrapped VariableValue[A] instances; it is built for the same A as the ordering above.
    implicit val VV: Ordering[VariableValue[A]] = VariableValueOrdering[A]

    // The ActuatorValue elements appear under both ParamsElement and OutputsElement, so only the
    // parent section tells supporting points from outputs. The numbers 1 to 3 and the labels
    // "first" to "third" must stay paired with the matching lens and metadata.
    functionBlock(
      Child(BpcDeviceRealm.FBS.InputsElement, GenLens[State[A]](_.input),
        inputAccess(
          Child(BpcDeviceRealm.FBS.ControlValueElement, GenLens[Input[A]](_.controlValue),
            values.control[A]
          )
        )
      ),
      Child(BpcDeviceRealm.FBS.ParamsElement, GenLens[State[A]](_.params),
        parameterAccess(
          Child(BpcDeviceRealm.FBS.MinX, GenLens[Params[A]](_.minX),
            values.xCoordinate[A]("Min")
          ),
          Child(BpcDeviceRealm.FBS.MaxX, GenLens[Params[A]](_.maxX),
            values.xCoordinate[A]("Max")
          ),
          Child(BpcDeviceRealm.FBS.ActuatorValue1Element, GenLens[Params[A]](_.supportingPoints1),
            domains.actuatorPoints[A](1, metaX, metaActuator1)
          ),
          Child(BpcDeviceRealm.FBS.ActuatorValue2Element, GenLens[Params[A]](_.supportingPoints2),
            domains.actuatorPoints[A](2, metaX, metaActuator2)
          ),
          Child(BpcDeviceRealm.FBS.ActuatorValue3Element, GenLens[Params[A]](_.supportingPoints3),
            domains.actuatorPoints[A](3, metaX, metaActuator3)
          )
        )
      ),
      Child(BpcDeviceRealm.FBS.OutputsElement, GenLens[State[A]](_.output),
        outputAccess(
          Child(BpcDeviceRealm.FBS.ActuatorValue1Element, GenLens[Output[A]](_.actuatorValue1),
            values.controlOutput("first", metaActuator1)
          ),
          Child(BpcDeviceRealm.FBS.ActuatorValue2Element, GenLens[Output[A]](_.actuatorValue2),
            values.controlOutput("second", metaActuator2)
          ),
          Child(BpcDeviceRealm.FBS.ActuatorValue3Element, GenLens[Output[A]](_.actuatorValue3),
            values.controlOutput("third", metaActuator3)
          )
        )
      )
    )
  }
}
