/*
 * Models the hardware-extension part of a pH sensor as an injectable domain. An inline lens reads
 * and replaces the sensor's hardwareInformation, and the two lens parameters place that sensor
 * inside a root structure. A sensor-technology value is added, and childrenV2 fixes which children
 * the domain exposes and in what order.
 */
package com.valsavel.bpc.sensor.api.access.phsensor

import com.renvaro.controller.common.informationmodel.imaccess.VariableMetaDataDefaults
import com.renvaro.controller.common.informationmodel.structure.CanonicalPath
import com.renvaro.controller.common.informationmodel.variables.WithoutHistory
import com.renvaro.controller.utils.lenses.UtilityLenses.Simple
import com.valsavel.bpc.sensor.api.access.UniversalSensorInjectableChildren.HardwareExtensionInjectableDomain
import com.valsavel.bpc.sensor.api.data.{PHSensor, UniversalSensor}
import com.valsavel.bpc.sensor.api.elements.SensorElements
import monocle.PLens
import scalaz.Functor

import scala.language.higherKinds

/**
 * Only the name, the inline lens and internalLinkPath go to the superclass constructor; the other
 * three parameters stay as case-class fields.
 */
case class PHSensorHardwareDomain[Root, ParentData0](lensFromRootToParent: monocle.Lens[Root, ParentData0],
                                                     lensFromParentToChild: monocle.Lens[ParentData0, PHSensor],
                                                     ownPath: CanonicalPath,
                                                     internalLinkPath: com.renvaro.controller.common.informationmodel.structure.Path)
  extends HardwareExtensionInjectableDomain[Root, ParentData0, PHSensor](
    "Hardware extension",
    new PLens[PHSensor, PHSensor, UniversalSensor.HardwareInformation, UniversalSensor.HardwareInformation] {
      override def get(s: PHSensor): UniversalSensor.HardwareInformation = s.hardwareInformation

      /**
       * Takes the new value first and returns a function, so one partial set can be reused on many
       * sensors; every other field of the copy keeps its value.
       */
      override def set(a: UniversalSensor.HardwareInformation): (PHSensor) => PHSensor =
        s => s.copy(hardwareInformation = a)

      /**
       * Calls f once and maps its result into a copy; with Option, None from f gives None and
       * Some(h) gives Some(sensor holding h).
       */
      override def modifyF[F[_] : Functor](f: (UniversalSensor.HardwareInformation) => F[UniversalSensor.HardwareInformation])(s: PHSensor): F[PHSensor] = {
        Functor[F].map(f(s.hardwareInformation))(a => s.copy(hardwareInformation = a))
      }

      /**
       * Reads the field and writes f's result back in a single copy.
       */
      override def modify(f: (UniversalSensor.HardwareInformation) => UniversalSensor.HardwareInformation): (PHSensor) => PHSensor =
        s => s.copy(hardwareInformation = f(s.hardwareInformation))
    },
    internalLinkPath
  ) {

  // the symbol list is referenced by its full name because this val shadows it
  val SensorTechnology = new ChildValue(
    SensorElements.SensorTechnologyElement,
    Simple[PHSensor](_.sensorTechnology)((s, v) => s.withSensorTechnology(v)),
    VariableMetaDataDefaults.copyFromIIM("Technology of measurement", WithoutHistory, immediatePersistence = false)(com.valsavel.bpc.symbollists.SensorTechnology.ValueType))

  /**
   * Only SensorTechnology is declared in this class; the other four come from the superclass.
   */
  val childrenV2 = Children(
    this.Available,
    this.CommunicationInterface,
    this.InternalModelLink,
    this.SensorTechnology,
    this.CommunicationProtocol)
}
