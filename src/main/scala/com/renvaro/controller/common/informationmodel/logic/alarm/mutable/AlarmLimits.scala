/*
 * Holds mutable alarm limits for one numeric process value and classifies a reading into an alarm
 * state. An abstract base maps each absolute limit name to a per-limit holder and checks the
 * limits in a fixed order. One subclass stores absolute limits directly. The other stores offsets
 * from a setpoint and recomputes every absolute limit whenever the setpoint or an offset changes.
 * Updates given as plain values are wrapped with the default system subject, while variable
 * updates keep the caller's subject, which later feeds the session data of the generated writes.
 */
package com.renvaro.controller.common.informationmodel.logic.alarm.mutable

import com.renvaro.controller.common.informationmodel.constants.AlarmMonitorElements._
import com.renvaro.controller.common.informationmodel.logic.alarm.mutable.AlarmLimits._
import com.renvaro.controller.common.informationmodel.messages._
import com.renvaro.controller.common.informationmodel.structure._
import com.renvaro.controller.common.informationmodel.symbollists.Alarm
import com.renvaro.controller.common.informationmodel.symbollists.Alarm.State
import com.renvaro.controller.common.informationmodel.variables._
import com.renvaro.controller.utils.logging.Logger

import scala.math.Numeric.Implicits._
import scala.math.Ordering.Implicits._

/**
 * Base for both limit kinds; subclasses supply the name-to-holder map, keyed by absolute limit
 * name, and everything here reads limits through it.
 */
private[logic] abstract class AlarmLimits[A](implicit val valueType: NumericValueType[A]) {
  protected[this] implicit def numeric: Numeric[A] = valueType.numeric
  protected[this] def alarmValueByName: Map[PathElement, AlarmValue]

  /**
   * Takes the first limit in AlarmEvaluateOrder that is configured and violated, skipping
   * unconfigured ones, and returns Idle if none match. Example with high alarm 100 and high warn
   * 80: pv 90 fails the high alarm (90 >= 100 is false) but hits the high warn, giving WarnHigh.
   */
  def evaluate(pv: A): Alarm.State.Symbol = {
    AlarmEvaluateOrder.find(info => alarmValueByName.get(info.absoluteName).fold(false)(alarm => info.violates(pv, alarm.absolute)))
      .fold(Alarm.State.Idle)(_.state)
  }

  def updateByAbsolute(name: PathElement, newValue: A): Unit = {
    updateByAbsoluteVariable(name, variableValueWithSystemSubject(newValue))
  }

  /**
   * Map apply throws NoSuchElementException for a name that is not configured; in the relative
   * variant this also rederives the offset.
   */
  def updateByAbsoluteVariable(name: PathElement, newValue: VariableValue[A]): Unit = {
    alarmValueByName(name).updateByAbsoluteVariable(newValue)
  }

  /**
   * Builds one write per configured limit, addressed under alarmPath by its absolute name, with
   * session data taken from that limit variable's own subject.
   */
  def absoluteValueWrites(alarmPath: Path): Seq[AddressedV2[Write[A]]] = {
    alarmValueByName.values.map(alarmValue => AddressedV2(alarmPath / alarmValue.info.absoluteName, DefaultSessionData(alarmValue.absoluteVariable.subjectId),
      Write(alarmValue.absoluteVariable)))(scala.collection.breakOut)
  }

  /**
   * Returns None for Idle when no path element or limit applies, but throws for any other state
   * whose limit is not configured.
   */
  def alarmLimitOptByState(state: State.Symbol, logger: Logger): Option[A] = {
    val absoluteValue = pathElementForState(state).flatMap(alarmValueByName.get).map(_.absolute)

    if (absoluteValue.isEmpty && state != State.Idle) {
      throw new IllegalArgumentException(
        "There is no alarm limit defined for the state " + state
      )
    }

    absoluteValue
  }

  /**
   * Per-limit holder; absolute is always read through absoluteVariable, so implementations only
   * need to keep that variable current.
   */
  protected[this] trait AlarmValue {
    def absolute = absoluteVariable.value
    def absoluteVariable: VariableValue[A]
    def updateByAbsoluteVariable(newValue: VariableValue[A]): Unit
    def info: AlarmInfo
  }
}
private[logic] object AlarmLimits {
  /**
   * Wraps a raw value as a variable owned by the default system subject, marking the change as
   * system-made rather than user-made.
   */
  private[logic] def variableValueWithSystemSubject[T](value: T)(implicit valueType: ValueType[T]): VariableValue[T] = {
    VariableValue(value)(valueType, SessionData.defaultSystem.subjectId)
  }

  private[logic] def withoutSpVariable[A : NumericValueType](initialAlarms: Map[PathElement, VariableValue[A]]): AbsoluteAlarmLimits[A] = {
    new AbsoluteAlarmLimits[A](initialAlarms)
  }

  private[logic] def withoutSp[A : NumericValueType](initialAlarms: Map[PathElement, A]): AbsoluteAlarmLimits[A] = {
    withoutSpVariable(initialAlarms.map {
      case (path, value) => (path, variableValueWithSystemSubject(value))
    })
  }

  private[logic] def withSpVariable[A : NumericValueType](initialOffsets: Map[PathElement, VariableValue[A]], initialSp: VariableValue[A],
                                                  initialChangeRate: VariableValue[A], initialDecreaseRate: Option[VariableValue[A]] = None): RelativeAlarmLimits[A] = {
    new RelativeAlarmLimits[A](initialOffsets, initialSp, initialChangeRate, initialDecreaseRate)
  }

  private[logic] def withSp[A : NumericValueType](initialOffsets: Map[PathElement, A], initialSp: A, initialChangeRate: A,
                                          initialDecreaseRate: Option[A] = None): RelativeAlarmLimits[A] = {
    withSpVariable(initialOffsets.map{case (path, value) => (path, variableValueWithSystemSubject(value))},
      variableValueWithSystemSubject(initialSp), variableValueWithSystemSubject(initialChangeRate),
      initialDecreaseRate.map(variableValueWithSystemSubject(_)))
  }

  /**
   * Boundaries are inclusive: with a lower limit of 10, pv 10 already violates, and with an upper
   * limit of 100, pv 100 does too.
   */
  private[logic] case class AlarmInfo(absoluteName: ChildReference, offsetName: ChildReference, state: Alarm.State.Symbol, isLowerLimit: Boolean) {
    def violates[A](pv: A, limit: A)(implicit numeric: Numeric[A]): Boolean = {
      if (isLowerLimit) {
        pv <= limit
      } else {
        pv >= limit
      }
    }
  }
  private[logic] val HighAlarmInfo = AlarmInfo(AlarmHighElement, AlarmHighOffsetElement, Alarm.State.AlarmHigh, isLowerLimit = false)
  private[logic] val HighWarnInfo = AlarmInfo(WarnHighElement, WarnHighOffsetElement, Alarm.State.WarnHigh, isLowerLimit = false)
  private[logic] val LowWarnInfo = AlarmInfo(WarnLowElement, WarnLowOffsetElement, Alarm.State.WarnLow, isLowerLimit = true)
  private[logic] val LowAlarmInfo = AlarmInfo(AlarmLowElement, AlarmLowOffsetElement, Alarm.State.AlarmLow, isLowerLimit = true)

  /**
   * Alarms are checked before warnings, so a value beyond both reports the alarm: pv 120 with high
   * alarm 100 and high warn 80 yields AlarmHigh, not WarnHigh.
   */
  private[mutable] val AlarmEvaluateOrder = Seq(HighAlarmInfo, LowAlarmInfo, LowWarnInfo, HighWarnInfo)

  private[logic] val AlarmInfosByName: Map[PathElement, AlarmInfo] = {
    AlarmEvaluateOrder.map(info => (info.absoluteName, info))(scala.collection.breakOut)
  }
  /**
   * Lets offset-based input be resolved to its AlarmInfo and from there to the absolute name used
   * as map key.
   */
  private[logic] val AlarmInfosByOffsetName: Map[PathElement, AlarmInfo] = {
    AlarmEvaluateOrder.map(info => (info.offsetName, info))(scala.collection.breakOut)
  }
}

class AbsoluteAlarmLimits[A : NumericValueType](initialAlarms: Map[PathElement, VariableValue[A]]) extends AlarmLimits[A] {
  // An empty map or an unknown name fails construction with IllegalArgumentException.
  require(initialAlarms.nonEmpty, "At least one alarm limit MUST be defined.")
  require(initialAlarms.keys.forall(AlarmInfosByName.keySet.contains), s"Invalid alarm name in $initialAlarms.")

  override protected[this] val alarmValueByName: Map[PathElement, AbsoluteAlarmValue] = initialAlarms.map {
    case (name, limit) =>
      val info = AlarmInfosByName(name)
      info.absoluteName -> new AbsoluteAlarmValue(limit, info)
  }(scala.collection.breakOut)

  /**
   * An absolute update replaces the whole variable, including its subject.
   */
  private[mutable] class AbsoluteAlarmValue(var absoluteVariable: VariableValue[A], val info: AlarmInfo) extends AlarmValue {
    override def updateByAbsoluteVariable(newValue: VariableValue[A]): Unit = {
      absoluteVariable = newValue
    }
  }
}

private[mutable] object RelativeAlarmLimits {
  /**
   * Offset is limit minus setpoint, e.g. sp 50 and limit 70 give 20; calculateLimit reverses it,
   * 50 + 20 = 70.
   */
  private[mutable] def calculateOffset[A](sp: A, limit: A)(implicit numeric: Numeric[A]): A = {
    limit - sp
  }
  private[mutable] def calculateLimit[A](sp: A, offset: A)(implicit numeric: Numeric[A]): A = {
    sp + offset
  }
}

/**
 * Limits are stored as offsets from a setpoint; absolute values are derived as setpoint plus
 * offset and refreshed on every setpoint or offset change.
 */
class RelativeAlarmLimits[A : NumericValueType](initialOffsets: Map[PathElement, VariableValue[A]], initialSp: VariableValue[A],
                                        initialChangeRate: VariableValue[A], initialDecreaseRate: Option[VariableValue[A]]) extends AlarmLimits[A] {

  def this(initialOffsets: Map[PathElement, A], initialSp: A, initialChangeRate: A, initialDecreaseRate: Option[A]) {
    this(initialOffsets.map{case (path, value) => (path, variableValueWithSystemSubject(value))},
      variableValueWithSystemSubject(initialSp), variableValueWithSystemSubject(initialChangeRate),
      initialDecreaseRate.map(variableValueWithSystemSubject(_)))
  }

  require(initialOffsets.nonEmpty, "At least one alarm offset MUST be defined.")
  require(initialOffsets.keys.forall(AlarmInfosByOffsetName.keySet.contains), s"Invalid alarm offset name in $initialOffsets.")
  /**
   * These fields must be initialized before alarmValueByName, because each RelativeAlarmValue
   * constructor calls updateBySp, which reads currentSp.
   */
  private[this] var currentSp = initialSp
  private[this] var _changeRate = initialChangeRate
  private[this] var _decreaseRate = initialDecreaseRate

  /**
   * Input is keyed by offset name, but the map is re-keyed by absolute name so the base-class
   * evaluate and update methods work unchanged.
   */
  override protected[this] val alarmValueByName: Map[PathElement, RelativeAlarmValue] = {
    initialOffsets.map {
      case (name, offset) =>
        val info = AlarmInfosByOffsetName(name)
        info.absoluteName -> new RelativeAlarmValue(offset, info)
    }(scala.collection.breakOut)
  }

  /**
   * Throws NoSuchElementException if the offset name is unknown or its limit is not configured.
   */
  @inline private[this] def alarmValueByOffsetName(offsetName: PathElement): RelativeAlarmValue = {
    alarmValueByName(AlarmInfosByOffsetName(offsetName).absoluteName)
  }

  /**
   * Same shape as absoluteValueWrites, but addressed by offset name and carrying each offset
   * variable's subject.
   */
  def offsetWrites(alarmPath: Path): Seq[AddressedV2[Write[A]]] = {
    alarmValueByName.values.map(alarmValue => AddressedV2(alarmPath / alarmValue.info.offsetName, DefaultSessionData(alarmValue.offsetVariable.subjectId),
      Write(alarmValue.offsetVariable)))(scala.collection.breakOut)
  }

  /**
   * The setpoint must be stored first, since each holder recomputes its absolute limit from
   * currentSp.
   */
  def updateAlarmsBySpVariable(spValue: VariableValue[A]): Unit = {
    currentSp = spValue
    alarmValueByName.values.foreach(_.updateBySp())
  }

  def updateAlarmsBySp(spValue: A): Unit = {
    updateAlarmsBySpVariable(variableValueWithSystemSubject(spValue))
  }

  def updateByOffsetVariable(offsetName: PathElement, offset: VariableValue[A]): Unit = {
    alarmValueByOffsetName(offsetName).updateByOffset(offset)
  }

  def updateByOffset(offsetName: PathElement, offset: A): Unit = {
    updateByOffsetVariable(offsetName, variableValueWithSystemSubject(offset))
  }

  /**
   * The plain setters wrap values with the system subject; the variable setters keep the caller's
   * subject.
   */
  def changeRate: A = _changeRate.value
  def changeRate_=(newRate: A): Unit = {
    _changeRate = variableValueWithSystemSubject(newRate)
  }
  def changeRateVariable: VariableValue[A] = _changeRate
  def changeRateVariable_=(newRate: VariableValue[A]): Unit = {
    _changeRate = newRate
  }
  def decreaseRate: Option[A] = _decreaseRate.map(_.value)
  def decreaseRate_=(newRate: A): Unit = {
    _decreaseRate = Some(variableValueWithSystemSubject(newRate))
  }
  def decreaseRateVariable: Option[VariableValue[A]] = _decreaseRate
  def decreaseRateVariable_=(newRate: VariableValue[A]): Unit = {
    _decreaseRate = Some(newRate)
  }

  // Milliseconds the process value needs to reach the setpoint at the change (rising) or decrease (falling) rate
  def deferMillis(pv: A): Long = {
    // Example: sp 100, pv 40, change rate 2 gives 60 / 2 = 30, so 30000 ms. With pv above sp the
    // decrease rate is used, or the change rate if none is set. A zero rate with a nonzero gap
    // gives Infinity, which toLong turns into Long.MaxValue.
    val sp = currentSp.value
    val cr = _changeRate.value
    val dr = _decreaseRate.getOrElse(_changeRate).value

    (
      (if (sp > pv) {
        (sp - pv).toDouble / cr.toDouble
      } else {
        (pv - sp).toDouble / dr.toDouble
      })
      * 1000).toLong
  }

  /**
   * Keeps the offset as its primary value and derives the absolute variable from it and the
   * enclosing setpoint.
   */
  private[mutable] class RelativeAlarmValue(initialOffset: VariableValue[A], val info: AlarmInfo) extends AlarmValue {
    import RelativeAlarmLimits._
    private[this] var _offset = initialOffset
    def offset = _offset.value
    /**
     * Starts as null and is filled by the updateBySp call in the constructor body below.
     */
    private[this] var _absoluteVariable: VariableValue[A] = _
    def absoluteVariable = _absoluteVariable
    def offsetVariable = _offset

    updateBySp()

    private[this] def invariant: Boolean = absolute == calculateLimit(currentSp.value, offset)

    override def updateByAbsoluteVariable(newValue: VariableValue[A]): Unit = {
      _absoluteVariable = newValue
      // Rederives the offset so the offset tracks the new absolute, tagged with the new value's
      // subject: sp 50 and absolute 65 give offset 15.
      _offset = VariableValue(calculateOffset(currentSp.value, absolute))(implicitly[NumericValueType[A]], newValue.subjectId)
    }

    def updateByOffset(newValue: VariableValue[A]): Unit = {
      _offset = newValue
      updateBySp()
    }

    def updateBySp(): Unit = {
      // The recomputed absolute always gets the system subject, even when the offset or setpoint
      // came from another subject.
      _absoluteVariable = VariableValue[A](calculateLimit(currentSp.value, _offset.value))(implicitly[NumericValueType[A]], SessionData.defaultSystem.subjectId)
    }
  }
}
