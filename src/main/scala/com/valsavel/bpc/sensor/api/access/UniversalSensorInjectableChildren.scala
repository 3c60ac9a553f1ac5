/*
 * Declares abstract injectable sub-domains that expose fields of a universal sensor's data as
 * named child values. Each class takes a caller-supplied Monocle lens from the sensor type `US` to
 * one part of the sensor (hardware information, control function or calibration factors). Each
 * child composes that lens with a field lens built by `GenLens`, so reading or setting a child
 * reaches one field inside `US`. Each child is paired with a `ChildReference` name and variable
 * metadata, mostly built by `defaultMetadata`. Concrete subclasses fix the `Root` and
 * `ParentData0` types and the lenses.
 */
package com.valsavel.bpc.sensor.api.access

import com.renvaro.controller.common.informationmodel.constants.{EngineeringUnits, FunctionSubElements}
import com.renvaro.controller.common.informationmodel.imaccess.IMAccessV2.InjectableDomain
import com.renvaro.controller.common.informationmodel.imaccess.VariableMetaDataDefaults
import com.renvaro.controller.common.informationmodel.structure.{ChildReference, Path}
import com.renvaro.controller.common.informationmodel.symbollists.Availability
import com.renvaro.controller.common.informationmodel.variables
import com.renvaro.controller.common.informationmodel.variables.ValueType.DurationValueType
import com.renvaro.controller.common.informationmodel.variables._
import com.renvaro.controller.utils.lenses.UtilityLenses
import com.valsavel.bpc.sensor.api.data.UniversalSensor._
import com.valsavel.bpc.sensor.api.elements.SensorElements
import monocle.macros.GenLens

/**
  * Injectable sub-domains for universal sensor domains.
  */
object UniversalSensorInjectableChildren {

  // Metadata copied from the IIM, without history and without immediate persistence.
  private def defaultMetadata[V: ValueType](description: String): variables.DefaultVariableMetadata[V] = {
    // `V`'s `ValueType` comes from the call site's implicit scope. Callers whose symbol types have
    // no implicit in scope pass it explicitly in a second argument list, as the hardware-extension
    // children do.
    VariableMetaDataDefaults.copyFromIIM[V](description, WithoutHistory, false)
  }

  /**
    * Defines basic properties of a [[InjectableDomain]] for an universal sensor.
    */
  abstract class GeneralInjectableDomain[Root, ParentData0, US](domainDescription: String,
                                                                ushwLens: monocle.Lens[US, HardwareInformation])
    extends InjectableDomain[Root, ParentData0, US](domainDescription) {

    /**
     * The single child shared by general sensor domains. Composing `ushwLens` with the field lens
     * makes the child read and update `digitalManufacturerName` inside whatever `US` the concrete
     * domain uses.
     */
    val DigitalManufacturer: ChildValue[String] = new ChildValue(ChildReference("DigitalManufacturer"), ushwLens composeLens GenLens[HardwareInformation](_.digitalManufacturerName),
      defaultMetadata[String]("The connected sensor-system's manufacturer (empty if not connected or not detectable)."))
  }

  /**
    * Defines basic properties of a [[InjectableDomain]] for an extension of a universal sensor.
    */
  abstract class HardwareExtensionInjectableDomain[Root, ParentData0, US](domainDescription: String,
                                                                          ushwLens: monocle.Lens[US, HardwareInformation],
                                                                          internalLinkPath: Path)
    extends InjectableDomain[Root, ParentData0, US](domainDescription) {

    /**
     * Unlike the other children, this value does not come from `US`. The path given at
     * construction is wrapped once in a `VariableValue` and served through `constLens`, with
     * constant metadata, so it is the same for every sensor instance of the domain.
     */
    val InternalModelLink: ChildValue[Path] = new ChildValue(ChildReference("InternalModelLink"),
      UtilityLenses.constLens(variables.VariableValue(internalLinkPath)), VariableMetaDataDefaults.constant[Path]("Link to the internal model mirrored by this extension."))

    /**
     * Uses the shared `AvailableElement` reference instead of a literal name. The `Availability`
     * value type is passed explicitly to satisfy `defaultMetadata`'s context bound.
     */
    val Available: ChildValue[Availability.Symbol] = new ChildValue(FunctionSubElements.AvailableElement, ushwLens composeLens GenLens[HardwareInformation](_.available),
      defaultMetadata[Availability.Symbol]("Indicates whether the sensor is available.")(Availability.ValueType))

    /**
     * The symbol list's own `ValueType` is supplied explicitly so `defaultMetadata` can be built
     * for this symbol type.
     */
    val CommunicationInterface: ChildValue[com.valsavel.bpc.symbollists.CommunicationInterface.Symbol] = new ChildValue(ChildReference("CommunicationInterface"), ushwLens composeLens GenLens[HardwareInformation](_.communicationInterface),
      defaultMetadata[com.valsavel.bpc.symbollists.CommunicationInterface.Symbol]("Type of sensor-interface.")(com.valsavel.bpc.symbollists.CommunicationInterface.ValueType))

    /**
     * The same pattern as the interface child: the field lens reaches `communicationProtocol`, and
     * the metadata gets the protocol symbol list's `ValueType`.
     */
    val CommunicationProtocol: ChildValue[com.valsavel.bpc.symbollists.CommunicationProtocol.Symbol] = new ChildValue(ChildReference("CommunicationProtocol"), ushwLens composeLens GenLens[HardwareInformation](_.communicationProtocol),
      defaultMetadata[com.valsavel.bpc.symbollists.CommunicationProtocol.Symbol]("Type of communication protocol.")(com.valsavel.bpc.symbollists.CommunicationProtocol.ValueType))

  }

  /**
    * Defines injectable children to the control function configuration sub-domain.
    */
  abstract class ControlFunctionInjectableDomain[Root, ParentData0, US](domainDescription: String,
                                                                        uscfLens: monocle.Lens[US, ControlFunction],
                                                                        pvMetadata: variables.VariableMetadata[Double])
    extends InjectableDomain[Root, ParentData0, US](domainDescription) {

    /**
     * The caller supplies the metadata for `PV` rather than it coming from `defaultMetadata`. This
     * lets each concrete domain set the process value's unit and formatting.
     */
    val PV: ChildValue[Double] = new ChildValue(ChildReference("PV"), uscfLens composeLens GenLens[ControlFunction](_.pv), pvMetadata)

  }

  /**
    * Defines injectable children to the control function configuration sub-domain.
    */
  abstract class ControlFunctionExtensionInjectableDomain[Root, ParentData0, US](domainDescription: String,
                                                                                 uscfLens: monocle.Lens[US, ControlFunction],
                                                                                 pvRawMetadata: variables.VariableMetadata[Double])
    extends InjectableDomain[Root, ParentData0, US](domainDescription) {

    /**
     * The raw value also takes caller-supplied metadata. Its name comes from the shared
     * `PVRawElement` constant.
     */
    val PVRaw: ChildValue[Double] = new ChildValue(FunctionSubElements.PVRawElement, uscfLens composeLens GenLens[ControlFunction](_.pvRaw), pvRawMetadata)

    /**
     * Holds the raw value's unit as a string field of `ControlFunction`. It is kept separate from
     * `PVRaw`'s metadata, which is fixed at construction.
     */
    val PVRawEU: ChildValue[String] = new ChildValue(SensorElements.PVRawEUElement, uscfLens composeLens GenLens[ControlFunction](_.pvRawEU),
      defaultMetadata[String]("Engineering unit of actual raw process value."))

    /**
     * Needs an implicit `ValueType` for Joda `Duration` in scope when `defaultMetadata` is called.
     * The imported `DurationValueType` sits in that scope.
     */
    val LowPassFilterDuration: ChildValue[org.joda.time.Duration] = new ChildValue(ChildReference("LowPassFilterDuration"), uscfLens composeLens GenLens[ControlFunction](_.lowPassFilterDuration),
      defaultMetadata[org.joda.time.Duration]("Low pass filter duration."))

    /**
     * Reads and writes the `temperatureCompensationPV` field through the control-function lens.
     */
    val TemperatureCompensationPV: ChildValue[Double] = new ChildValue(ChildReference("TemperatureCompensationPV"), uscfLens composeLens GenLens[ControlFunction](_.temperatureCompensationPV),
      defaultMetadata[Double]("Actual temperature compensation value."))

  }

  /**
    * Defines injectable children to the calibration factors configuration sub-domain.
    */
  abstract class CalibrationFactorsInjectableDomain[Root, ParentData0, US](domainDescription: String,
                                                                           uscalLens: monocle.Lens[US, CalibrationFactors],
                                                                           referencePointMetadata: variables.VariableMetadata[Double])
    extends InjectableDomain[Root, ParentData0, US](domainDescription) {

    /**
     * `withParams` overrides only the fractional digits, to 2, on top of the default metadata.
     */
    val Offset: ChildValue[Double] = new ChildValue(ChildReference("Offset"), uscalLens composeLens GenLens[CalibrationFactors](_.offset),
      defaultMetadata[Double]("Offset of the sensor.").withParams(fractionalDigits = Some(2)))

    /**
     * Exposes the offset's unit as a separate string child, beside the numeric `Offset`.
     */
    val OffsetEU: ChildValue[String] = new ChildValue(ChildReference("OffsetEU"), uscalLens composeLens GenLens[CalibrationFactors](_.offsetEU), defaultMetadata[String]("Engineering unit for the offset."))

    /**
     * Formatted like `Offset`, with 2 fractional digits.
     */
    val Slope: ChildValue[Double] = new ChildValue(ChildReference("Slope"), uscalLens composeLens GenLens[CalibrationFactors](_.slope),
      defaultMetadata[Double]("Slope of the sensor.").withParams(fractionalDigits = Some(2)))

    /**
     * Exposes the slope's unit as a separate string child, beside the numeric `Slope`.
     */
    val SlopeEU: ChildValue[String] = new ChildValue(ChildReference("SlopeEU"), uscalLens composeLens GenLens[CalibrationFactors](_.slopeEU), defaultMetadata[String]("Engineering unit for the slope."))

    /**
     * Both reference points start from the same caller-supplied metadata, and only the description
     * is replaced. Unit and any other settings from the caller are therefore shared by the two
     * points.
     */
    val FirstReferencePoint: ChildValue[Double] = new ChildValue(ChildReference("FirstReferencePoint"), uscalLens composeLens GenLens[CalibrationFactors](_.firstReferencePoint),
      referencePointMetadata.withParams(description = "First reference point for calibration."))

    /**
     * This child differs from the first reference point only in its description and in the field
     * lens it uses.
     */
    val SecondReferencePoint: ChildValue[Double] = new ChildValue(ChildReference("SecondReferencePoint"), uscalLens composeLens GenLens[CalibrationFactors](_.secondReferencePoint),
      referencePointMetadata.withParams(description = "Second reference point for calibration."))

    /**
     * Overrides the default metadata's engineering unit with `TemperatureUnit`, so this child
     * carries a fixed temperature unit instead of one supplied by the caller.
     */
    val CalTPV0: ChildValue[Double] = new ChildValue(ChildReference("CalTPV0"), uscalLens composeLens GenLens[CalibrationFactors](_.calTPV0),
      defaultMetadata[Double]("Temperature compensation value during calculation of the offset.").withParams(eu = EngineeringUnits.TemperatureUnit))

    /**
     * This child is set up the same way as `CalTPV0` but maps to the `calTPV1` field.
     */
    val CalTPV1: ChildValue[Double] = new ChildValue(ChildReference("CalTPV1"), uscalLens composeLens GenLens[CalibrationFactors](_.calTPV1),
      defaultMetadata[Double]("Temperature compensation value during calculation of the slope.").withParams(eu = EngineeringUnits.TemperatureUnit))

  }

}
