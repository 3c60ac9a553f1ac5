/*
 * Describes how a level sensor appears in the information model as a tree of addressable nodes. A
 * call to domain builds the root, whose children are an internal link, the boolean PV and an
 * Extensions node. Extensions and its single Sensor node use identity lenses, so they address the
 * same LevelSensor value as the root. Only the leaf children use GenLens to focus on one field:
 * pvRaw, pv, delay, thresh or hyst. The node objects are defs, so each domain call builds a new
 * tree.
 */
package com.valsavel.bpc.hal.access.sns

import com.renvaro.controller.common.informationmodel.EngineeringUnit
import com.renvaro.controller.common.informationmodel.constants.FunctionSubElements
import com.renvaro.controller.common.informationmodel.imaccess.IMaccess.Domain._
import com.renvaro.controller.common.informationmodel.imaccess.IMaccess.Domain
import com.renvaro.controller.common.informationmodel.structure.Path
import com.renvaro.controller.common.informationmodel.variables.{WithHistory, WithoutHistory, ValueType}
import com.renvaro.controller.utils.constraint.ValueRange
import com.renvaro.controller.utils.time._
import com.valsavel.bpc.hal.access.{ExtensionAccess, ValueAccess}
import com.valsavel.bpc.hal.access.ValueAccess.ValueAccessOps
import com.valsavel.bpc.hal.api.elements.CommonElements
import com.valsavel.bpc.hal.api.patterntypes.HalExtensionPatterns._
import com.valsavel.bpc.hal.components.sns.LevelSensors.LevelSensor
import scala.concurrent.duration._
import monocle.Lens
import monocle.macros.GenLens
import com.valsavel.bpc.sensor.api.elements.{LevelSensorElements, SensorElements}

object LevelSensorAccess {
  val Name = "Sensor"

  /**
   * internalPath only reaches the internal-link child; every other child comes out the same
   * whatever path is given.
   */
  def domain(internalPath:Path) = Domain[LevelSensor](
    patternType = LevelSensorExtensionPattern,
    domainDescription = "Conductivity based liquid/foam level sensor.",
    children =  Children.all(internalPath)
  )

  /**
   * private[this] keeps these builders inside this object, so domain is the only way to obtain the
   * tree.
   */
  private[this] object Children {
    import com.renvaro.controller.common.informationmodel.constants.FunctionSubElements._

    /**
     * The sequence gives three root entries: internal link, PV, then Extensions. The raw value and
     * the parameters sit two levels deeper, under Extensions and then Sensor.
     */
    def all(internalPath:Path): Seq[Child[LevelSensor, _]] = Seq(
      ExtensionAccess.internalLink[LevelSensor](internalPath),
      pv,
      extensionsChild
    )

    /**
     * Lens.id adds a path level without narrowing the data, so a child below it still reads and
     * updates the whole LevelSensor.
     */
    def extensionsChild : Child[LevelSensor,LevelSensor] = Child (
      childReference = ExtensionsElement,
      lensFromParentToChild = Lens.id[LevelSensor],
      access = extensionsDomain
    )

    def extensionsDomain : Domain[LevelSensor] = Domain(
      patternType = LevelSensorExtensionPattern,
      domainDescription = "Extension",
      children = Seq(
        sensorExtensionChild
      )
    )

    /**
     * This node also uses Lens.id, so after two levels of nesting its children still receive the
     * full LevelSensor and pick out their own fields.
     */
    def sensorExtensionChild : Child[LevelSensor,LevelSensor] = Child (
      childReference = SensorElements.SensorElement,
      lensFromParentToChild = Lens.id[LevelSensor],
      access = sensorExtensionDomain
    )

    /**
     * Of the four leaves below, only delay uses ValueAccess.writeable; pvRaw, thresh and hyst are
     * calculated values with ranges in µS.
     */
    def sensorExtensionDomain : Domain[LevelSensor] = Domain(
      patternType = LevelSensorExtensionPattern,
      domainDescription = "Sensor Extension",
      children = Seq(
        pvRaw,
        delay,
        thresh,
        hyst
      )
    )

    //--------------------------------------------------------------------------------------------------

    def pvRaw  = Child (
      childReference = CommonElements.PVRawElement,
      lensFromParentToChild = GenLens[LevelSensor](_.pvRaw),
      access = ValueAccess.calculated(
        description = "Actual raw process value.",
        historyKind = WithHistory,
        immediatePersistence = false
      )(ValueType.DoubleValueType)
        .withRange(ValueRange(0.0, 100000.0))
        .withEU(EngineeringUnit("µS"))
        .withFractionalDigits(1)
    )

    /**
     * PV is a boolean with no history, unlike pvRaw, which keeps history.
     */
    def pv  = Child (
      childReference = FunctionSubElements.PVElement,
      lensFromParentToChild = GenLens[LevelSensor](_.pv),
      access = ValueAccess.calculated(
        description = "Actual process value: PV = false, level below limit; PV = true level above limit.",
        historyKind = WithoutHistory,
        immediatePersistence = false
      )(ValueType.BooleanValueType)
    )

    /**
     * Both ends of the range are converted to Joda durations, and DurationIsNumeric supplies the
     * ordering used to check values between 0 s and 30 s.
     */
    def delay = Child (
      childReference = SensorElements.DelayElement,
      lensFromParentToChild = GenLens[LevelSensor](_.delay),
      access = ValueAccess.writeable(
        description = "Time delay parameter. Describes the time needed, before PV is set to true.",
        immediatePersistence = false,
        historyKind = WithoutHistory
      )(ValueType.DurationValueType)
        .withEU(EngineeringUnit("s"))
        .withRange(ValueRange(0.seconds.asJoda, 30.seconds.asJoda)(DurationIsNumeric))
    )

    def thresh = Child (
      childReference = LevelSensorElements.ThresholdElement,
      lensFromParentToChild = GenLens[LevelSensor](_.thresh),
      access = ValueAccess.calculated(
        description = "Conductivity threshold parameter. If this threshold is reached, an event will occur and PV will change to true.",
        historyKind = WithoutHistory,
        immediatePersistence = false
      )(ValueType.DoubleValueType)
        .withRange(ValueRange(0.0, 100000.0))
        .withEU(EngineeringUnit("µS"))
        .withFractionalDigits(1)
    )

    /**
     * The range stops at 1000 µS, below threshold's 100000 µS. Worked example from the
     * description: with thresh 500.0 and hyst 50.0, PV returns to false once pvRaw drops below
     * 450.0.
     */
    def hyst = Child (
      childReference = LevelSensorElements.HysteresisElement,
      lensFromParentToChild = GenLens[LevelSensor](_.hyst),
      access = ValueAccess.calculated(
        description = "Negative conductivity hysteresis parameter. If PVRaw falls below (Thresh - Hyst), an event will occur and PV will change to false.",
        historyKind = WithoutHistory,
        immediatePersistence = false
      )(ValueType.DoubleValueType)
        .withRange(ValueRange(0.0, 1000.0))
        .withEU(EngineeringUnit("µS"))
        .withFractionalDigits(1)
    )
  }
}
