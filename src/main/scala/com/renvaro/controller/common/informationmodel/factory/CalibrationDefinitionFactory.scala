package com.renvaro.controller.common.informationmodel.factory

import com.renvaro.controller.common.informationmodel.constants.CalibrationElements._
import com.renvaro.controller.common.informationmodel.constants.FunctionSubElements._
import com.renvaro.controller.common.informationmodel.structure._
import com.renvaro.controller.common.informationmodel.structure.definition._
import com.renvaro.controller.common.informationmodel.structure.definition.immutable._
import com.renvaro.controller.common.informationmodel.symbollists.Quality._
import com.renvaro.controller.common.informationmodel.variables._
import com.renvaro.controller.utils.constraint.ValueRange

/**
 * Factory to create calibration function definitions.
 */
object CalibrationDefinitionFactory extends InternalValueDefinitionFactory {

  /**
   * Create a calibration model.
   * @param offset offset calibration parameter.
   * @param offsetRange offset range.
   * @param slope slope calibration parameter.
   * @param slopeRange slope range.
   * @param pvValue pv value.
   * @param pvMetadataTemplate pv value metadata.
   * @param spValueOption optional sp value.
   * @param spMetadataTemplateOption optional sp value metadata.
   * @param alarmBounds alarm bounds ids, metadata is copied from pv.
   * @tparam A type of a Number representing the pv value and the calibration parameters.
   * @return domain definition of a modular calibration function.
   */
  def calibrationModel[A: ValueType](offset: A,
                                     offsetRange: ValueRange[A],
                                     slope: Double,
                                     slopeRange: ValueRange[Double],
                                     pvValue: A,
                                     pvMetadataTemplate: DefaultVariableMetadata[A],
                                     spValueOption: Option[A] = None,
                                     spMetadataTemplateOption: Option[DefaultVariableMetadata[A]] = None,
                                     alarmBounds: Seq[ChildReference] = Seq.empty): ChildDefinition = {
    // Cal0 is built with offsetRange as its value range, so the initial offset must already lie
    // inside it. A value outside the range fails here when the definition is built, not later at
    // run time.
    require(offsetRange.contains(offset), s"Offset range $offsetRange doesn't contain $offset.")
    // Cal1 is built with slopeRange as its value range, so the same rule applies to the slope.
    require(slopeRange.contains(slope), s"Slope range $slopeRange doesn't contain $slope.")
    // The .get calls on spMetadataTemplateOption below depend on this check. Without it, an SP
    // value given without metadata would throw NoSuchElementException while the children are
    // built, not this clearer IllegalArgumentException.
    require(spValueOption.isDefined == spMetadataTemplateOption.isDefined, s"SP metadata " +
      s"$spMetadataTemplateOption and value $spValueOption should be given together.")
    // Child order is SP (when given), then PV, Cal0, Cal1, then one entry per alarm bound. Alarm
    // bounds start at the value type's default and reuse the PV metadata, so they share its type
    // and template settings. Persistence is immediate here, unlike the firmware variant.
    ChildDefinition(CalibrationElement,
      DomainDefinition(
        "Field calibration function.",
        children = spValueOption.map(spValue => internalValueDefinition(SPElement, spValue,
            spMetadataTemplateOption.get, "Internal set-point value after calibration.")).toSeq ++
          Seq(internalValueDefinition(PVElement, pvValue, pvMetadataTemplate, "Internal sensor process value before calibration.")) ++
          calibrationElements(offset, offsetRange, slope, slopeRange, pvMetadataTemplate, cal1FractionalDigits = 5, immediatePersistenceEnabled = true) ++
          alarmBounds.map(bound => internalValueDefinition(bound, pvMetadataTemplate.valueType.default, pvMetadataTemplate,
            s"Alarm bound ${bound.nameAsString} value after calibration.")))(ItemActorFactoryProvider.ImmutableDomainActorFactoryProvider)
    )
  }

  /**
   * Create a firmware applied calibration model.
   * @param offset offset calibration parameter.
   * @param offsetRange offset range.
   * @param slope slope calibration parameter.
   * @param slopeRange slope range.
   * @param metadataTemplate value metadata.
   * @tparam A type of a Number representing the pv value and the calibration parameters.
   * @return domain definition of a modular calibration function.
   */
  def firmwareAppliedCalibrationModel[A: ValueType](offset: A,
                                                    offsetRange: ValueRange[A],
                                                    slope: Double,
                                                    slopeRange: ValueRange[Double],
                                                    metadataTemplate: DefaultVariableMetadata[A]): ChildDefinition = {
    // Unlike calibrationModel, the firmware variant has no PV, SP or alarm bound children. Its
    // Cal0 and Cal1 are not persisted immediately.
    require(offsetRange.contains(offset), s"Offset range $offsetRange doesn't contain $offset.")
    require(slopeRange.contains(slope), s"Slope range $slopeRange doesn't contain $slope.")
    ChildDefinition(CalibrationElement,
      DomainDefinition(
        "Field calibration function applied by the firmware.",
        children = calibrationElements(offset, offsetRange, slope, slopeRange, metadataTemplate, cal1FractionalDigits = 5, immediatePersistenceEnabled = false))(ItemActorFactoryProvider.ImmutableDomainActorFactoryProvider)
    )
  }

  /**
   * Create Cal0 and Cal1 elements.
   * @param offset offset calibration parameter.
   * @param offsetRange offset range.
   * @param slope slope calibration parameter.
   * @param slopeRange slope range
   * @param metadataTemplate value metadata.
   * @param cal1FractionalDigits fractional digits of the Cal1 value.
   * @param immediatePersistenceEnabled true if persistence is immediately enforced upon value changes.
   * @tparam A type of a Number representing the pv value and the calibration parameters.
   * @return Cal0 and Cal1 elements.
   */
  private def calibrationElements[A: ValueType](offset: A,
                                                offsetRange: ValueRange[A],
                                                slope: Double,
                                                slopeRange: ValueRange[Double],
                                                metadataTemplate: DefaultVariableMetadata[A],
                                                cal1FractionalDigits: Int,
                                                immediatePersistenceEnabled: Boolean): Seq[ChildDefinition] = {
    // Cal0 has the same type A as the PV and takes its metadata template, so the offset shares the
    // PV's template settings.
    val cal0 = calibrationDefinition(Cal0Element, offset, offsetRange, "Offset calibration parameter: f(x) = Cal1 * x + Cal0",
      metadataTemplate, immediatePersistenceEnabled)
    // The slope is always a Double, so the A-typed template cannot be reused. Cal1 gets fresh
    // metadata that carries only the fractional digits, and its range and description are added
    // later by calibrationDefinition. Example: Cal1 = 2.0, Cal0 = 1 and x = 10 gives f(x) = 21.
    val cal1 = calibrationDefinition(Cal1Element, slope, slopeRange, "Gain calibration parameter: f(x) = Cal1 * x + Cal0",
      VariableMetadata[Double](fractionalDigits = Some(cal1FractionalDigits)), immediatePersistenceEnabled)
    // Cal0 always comes before Cal1 in the children.
    Seq(cal0, cal1)
  }

  /**
   * Create an offset model.
   * @param offset offset calibration parameter.
   * @param offsetRange offset range.
   * @param pvValue pv value.
   * @param pvMetadataTemplate pv value metadata.
   * @param spValueOption optional sp value.
   * @param spMetadataTemplateOption optional sp value metadata.
   * @param enabled default enabled state of the offset.
   * @param alarmBounds alarm bounds ids, metadata is copied from pv.
   * @tparam A type of a Number representing the pv value and the calibration parameters.
   * @return domain definition of a modular offset function.
   */
  def offsetModel[A: ValueType](offset: A,
                                offsetRange: ValueRange[A],
                                pvValue: A,
                                pvMetadataTemplate: DefaultVariableMetadata[A],
                                spValueOption: Option[A],
                                spMetadataTemplateOption: Option[DefaultVariableMetadata[A]],
                                enabled: Boolean,
                                alarmBounds: Seq[ChildReference] = Seq.empty
                               ): ChildDefinition = {
    // An offset model has no slope, so only the offset range is checked. The SP check guards the
    // .get call below, just as in calibrationModel.
    require(offsetRange.contains(offset), s"Offset range $offsetRange doesn't contain $offset.")
    require(spValueOption.isDefined == spMetadataTemplateOption.isDefined, s"SP metadata " +
      s"$spMetadataTemplateOption and value $spValueOption should be given together.")
    // The children follow the same order as in calibrationModel, with Cal0 and Enabled in the
    // place of Cal0 and Cal1.
    ChildDefinition(OffsetElement,
      DomainDefinition("User offset calibration function applied by the application.",
        children = spValueOption.map(spValue => internalValueDefinition(SPElement, spValue, spMetadataTemplateOption.get, "Internal set-point value after offset.")).toSeq ++
          Seq(internalValueDefinition(PVElement, pvValue, pvMetadataTemplate, "Internal sensor process value before offset.")) ++
          offsetDefinition(offset, offsetRange, pvMetadataTemplate, enabled, immediatePersistenceEnabled = true) ++
          alarmBounds.map(bound => internalValueDefinition(bound, pvMetadataTemplate.valueType.default, pvMetadataTemplate,
            s"Alarm bound ${bound.nameAsString} value after calibration."))
        )(ItemActorFactoryProvider.ImmutableDomainActorFactoryProvider)
    )
  }

  /**
   * Create Cal0 and Enabled elements.
   * @param offset offset calibration parameter.
   * @param offsetRange offset range.
   * @param pvMetadataTemplate value metadata.
   * @param enabledDefault default enabled state of the offset.
   * @param immediatePersistenceEnabled true if persistence is immediately enforced upon value changes.
   * @tparam A type of a Number representing the pv value and the calibration parameters.
   * @return Cal0 and Enabled elements.
   */
  private def offsetDefinition[A: ValueType](offset: A,
                                             offsetRange: ValueRange[A],
                                             pvMetadataTemplate: DefaultVariableMetadata[A],
                                             enabledDefault: Boolean,
                                             immediatePersistenceEnabled: Boolean): Seq[ChildDefinition] = {
    // Example: with Enabled true, x = 20 and Cal0 = -0.5, f(x) = 19.5. With Enabled false, the
    // offset is not applied.
    val cal0 = calibrationDefinition(Cal0Element, offset, offsetRange, "Sensor offset calibration parameter: f(x) = x + Cal0.",
      pvMetadataTemplate, immediatePersistenceEnabled)
    // Enabled is a Boolean, so it cannot take the A-typed PV template and gets its own metadata.
    // It keeps the same persistence setting as Cal0.
    val enabledMetadata = VariableMetadata[Boolean](
      description = "Enabled state of offset. Offset is only applied if Enabled is true.",
      immediatePersistence = immediatePersistenceEnabled)
    // Like the calibration values, Enabled starts with BadWaitingForInitialData quality even
    // though a default value is supplied.
    val enabled = ChildDefinition(EnabledElement,
      VariableDefinition(
        enabledMetadata,
        VariableValue(enabledDefault, quality = BadWaitingForInitialData))(
        ItemActorFactoryProvider.variableActorFactoryProvider)
      )
    Seq(cal0, enabled)
  }

  /**
   * Create a firmware applied offset model.
   * @param offset offset calibration parameter.
   * @param offsetRange offset range.
   * @param metadataTemplate value metadata.
   * @param enabled default enabled state of the offset.
   * @tparam A type of a Number representing the pv value and the calibration parameters.
   * @return domain definition of a modular calibration function.
   */
  def firmwareAppliedOffsetModel[A: ValueType](offset: A,
                                               offsetRange: ValueRange[A],
                                               metadataTemplate: DefaultVariableMetadata[A],
                                               enabled: Boolean): ChildDefinition = {
    // Only Cal0 and Enabled are created, and neither is persisted immediately.
    require(offsetRange.contains(offset), s"Offset range $offsetRange doesn't contain $offset.")
    ChildDefinition(OffsetElement,
      DomainDefinition(
        "User offset calibration function applied by the firmware.",
        children = offsetDefinition(offset, offsetRange, metadataTemplate, enabled, immediatePersistenceEnabled = false))(ItemActorFactoryProvider.ImmutableDomainActorFactoryProvider)
    )
  }

  /**
   * Create a calibration element with its description, range, persistence and clamping settings.
   * @param calElement calibration element.
   * @param cal calibration value.
   * @param calRange calibration range .
   * @param calDescription calibration description.
   * @param metadataTemplate calibration metadata template.
   * @param immediatePersistenceEnabled true if persistence is immediately enforced upon value changes.
   * @tparam A type of the calibration value.
   * @return metadata and value merged to form a variable item definition.
   */
  private def calibrationDefinition[A: ValueType](calElement: ChildReference,
                                                  cal: A,
                                                  calRange: ValueRange[A],
                                                  calDescription: String,
                                                  metadataTemplate: DefaultVariableMetadata[A],
                                                  immediatePersistenceEnabled: Boolean): ChildDefinition = {
    // Only the description, range, persistence flag and clamping policy are replaced. All other
    // fields of the template are kept as given.
    val metadata = metadataTemplate.copy(
      description = calDescription,
      constraint = calRange,
      immediatePersistence = immediatePersistenceEnabled,
      validation = ClampingPolicy
    )
    // The initial value is always marked BadWaitingForInitialData, whatever the caller passed.
    ChildDefinition(calElement,
      VariableDefinition(
        metadata,
        VariableValue(value = cal, quality = BadWaitingForInitialData))(
        ItemActorFactoryProvider.variableActorFactoryProvider)
    )
  }

}
