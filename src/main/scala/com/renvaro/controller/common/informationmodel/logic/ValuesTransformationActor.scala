/*
 * Keeps a function's external set point, process value and four alarm and warn limits in step with
 * their internal counterparts under the inward path, passing each value through a chain of
 * invertible offset and calibration transformations. The chain is a doubly linked list of
 * TransformEntry objects, and each entry caches the value on its external-facing side. Internal
 * values run from head to last through transform and end at the external path; external values run
 * from last to head through invertTransform and end at the internal path. Every bound-variable
 * change goes to traverse, which picks the direction by path, and a change to a transformation's
 * own parameters re-runs propagation from that entry. Each step also writes its intermediate value
 * to the entry's own path in the information model.
 */
package com.renvaro.controller.common.informationmodel.logic

import akka.actor.ActorRef
import com.renvaro.controller.common.informationmodel.auth.SystemSubjectId.defaultImplicit
import com.renvaro.controller.utils.akka.AkkaLogging
import com.renvaro.controller.common.informationmodel.variables.{VariableValue, NumericValueType}
import com.renvaro.controller.common.informationmodel.constants.FunctionSubElements._
import com.renvaro.controller.common.informationmodel.constants.AlarmMonitorElements._
import com.renvaro.controller.common.informationmodel.messages.{Changed, DefaultSessionData, Write, AddressedV2}
import com.renvaro.controller.common.informationmodel.structure.{CanonicalPath, Path}
import com.renvaro.controller.common.informationmodel.binding._
import scala.annotation.tailrec
import scala.collection.immutable.HashMap
import com.renvaro.controller.common.informationmodel.symbollists.Quality

// TODO: Why is this an actor?? What good does it do to be an actor?
class ValuesTransformationActor[A](val informationModelRoot: ActorRef, functionPath: Path, transformations: Seq[ValueInvertibleTransformationData[A]])(inwardValuesPath: Path = functionPath / InwardElement)(implicit valueType: NumericValueType[A]) extends InboundVariablesActorWithLifeCycle with AkkaLogging {
  import scala.math.Numeric.Implicits._

  /**
   * Made implicit so the + in OffsetTransformation (through Numeric.Implicits) and the factory
   * below find a Numeric for A; it is taken from the value type passed in.
   */
  implicit val numeric: Numeric[A] = valueType.numeric

  /**
   * Shape of one chain step: transform maps an internal-side value to the external side,
   * invertTransform maps it back, and basePath keys the step in the lookup map.
   */
  private[this] trait ValueInvertibleTransformation {
    def data : ValueInvertibleTransformationData[A]
    def basePath : CanonicalPath

    /**
     * transform function defined with VariableValues
     */
    def transform(original: VariableValue[A]) : VariableValue[A]
    /**
     * Must undo transform for the same parameters, because forward walks invert values that
     * backward walks cached.
     */
    def invertTransform(original: VariableValue[A]) : VariableValue[A]
  }

  private[this] object ValueInvertibleTransformation {
    /**
     * Chooses the implementation from the runtime type of the data. Calibration divides when
     * inverting, so it needs Fractional; an integral Numeric, such as that of Int, makes this
     * throw IllegalArgumentException while the actor builds its chain.
     */
    def apply(data : ValueInvertibleTransformationData[A])(implicit numeric : Numeric[A]) : ValueInvertibleTransformation = data match {
      case offsetData : OffsetTransformationData[A] => new OffsetTransformation(offsetData)
      case calibrationData : CalibrationTransformationData[A] => numeric match {
        case fractional : Fractional[A] => new CalibrationTransformation(calibrationData)(fractional)
        case _ => throw new IllegalArgumentException(s"Calibration can only be done with fractional values. => $data")
      }
    }
  }

  private[this] class OffsetTransformation(val data: OffsetTransformationData[A])(implicit val numeric: Numeric[A]) extends ValueInvertibleTransformation{
    override def basePath : CanonicalPath = data.basePath

    /**
     * offset and isEnabled read the parameter variables on every call, so a changed parameter
     * applies to the next traversal without rebuilding the entry.
     */
    @inline private[this] def offset : VariableValue[A] = variableValue(data.offset)
    @inline private[this] def isEnabled : Boolean = value(data.enabled)

    override def transform(original: VariableValue[A]) : VariableValue[A] = applyOffset(original, offset)

    /**
     * The inverse adds the negated offset: with offset 3, transform turns 10 into 13 and
     * invertTransform turns 13 back into 10.
     */
    override def invertTransform(original: VariableValue[A]) : VariableValue[A] = applyOffset(original, offset.map(numeric.negate))

    private[this] def applyOffset(original: VariableValue[A], offset: VariableValue[A]) : VariableValue[A] =
      if(isEnabled)
        // flatMap and map combine the two VariableValues. When disabled, both directions return
        // the input unchanged.
        original.flatMap(orig => offset.map(orig + _))
      else
        original
  }

  private[this] class CalibrationTransformation(val data: CalibrationTransformationData[A])(implicit val fractional: Fractional[A]) extends  ValueInvertibleTransformation{
    override def basePath : CanonicalPath = data.basePath

    import scala.math.Fractional.Implicits._

    @inline private[this] def offset : VariableValue[A] = variableValue(data.offset)
    @inline private[this] def slope : VariableValue[A] = variableValue(data.slope)

    /**
     * Computes slope * value + offset, so slope 2 and offset 1 turn 5 into 11.
     */
    override def transform(original: VariableValue[A]) : VariableValue[A] = for {
      orig <- original
      sl <- slope
      offset <- offset
    } yield {
     fractional.plus(fractional.times(sl, orig), offset)
    }

    /**
     * The inverse is (value - offset) / slope, so 11 with slope 2 and offset 1 gives back 5.
     */
    override def invertTransform(original: VariableValue[A]): VariableValue[A] = {
      import Quality._
      try {
        for {
          orig <- original
          sl <- slope
          offset <- offset
        } yield {
          fractional.div(fractional.minus(orig, offset), sl)
        }
      }
      catch {
        // Reached when the division throws, as a zero slope does with a type such as BigDecimal. A
        // value of good quality is logged as an error and returned with Bad quality; a value that
        // is already not good only gets a warning and passes on unchanged.
        case aex : ArithmeticException => {
          val msg = s"Calculation of calibrated value failed for $original with offset: $offset and slope: $slope due to $aex"
          original.quality match {
            case qual if QualityClassification(qual).isGood => {
              logger.error(msg, aex)
              original.copy(quality = Bad)
            }
            case _ => { // not good
              logger.warn(msg, aex)
              original
            }
          }
        }
      }
    }
  }

  /**
   * External paths sit directly under the function. They are canonicalized so traverse can compare
   * a changed path to them by equality.
   */
  private[this] val SPPath = (functionPath / SPElement).canonicalized
  private[this] val PVPath = (functionPath / PVElement).canonicalized
  /**
   * Internal counterparts sit under the inward path, which defaults to the function's
   * InwardElement.
   */
  private[this] val InternalSPPath = (inwardValuesPath / SPElement).canonicalized
  private[this] val InternalPVPath = (inwardValuesPath / PVElement).canonicalized

  private[this] val InternalAlarmHighPath = (inwardValuesPath / AlarmHighElement).canonicalized
  private[this] val InternalWarnHighPath = (inwardValuesPath / WarnHighElement).canonicalized
  private[this] val InternalWarnLowPath = (inwardValuesPath / WarnLowElement).canonicalized
  private[this] val InternalAlarmLowPath = (inwardValuesPath / AlarmLowElement).canonicalized

  /**
   * External limits live in the function's alarm monitor subtree, while their internal
   * counterparts sit directly under the inward path.
   */
  private[this] val AlarmHighPath = (functionPath / AlarmMonitorElement / AlarmHighElement).canonicalized
  private[this] val WarnHighPath = (functionPath / AlarmMonitorElement / WarnHighElement).canonicalized
  private[this] val WarnLowPath = (functionPath / AlarmMonitorElement / WarnLowElement).canonicalized
  private[this] val AlarmLowPath = (functionPath / AlarmMonitorElement / AlarmLowElement).canonicalized

  /**
   * SP and the limits are optional bindings read through option. PV is bound unconditionally and
   * read through variableValue.
   */
  private[this] val spValue = OptionalBoundVariable[A](SPPath)
  private[this] val pvValue = BoundVariable[A](PVPath)
  private[this] val spInternalValue = OptionalBoundVariable[A](InternalSPPath)
  private[this] val pvInternalValue = BoundVariable[A](InternalPVPath)

  private[this] val internalAlarmHighValue = OptionalBoundVariable[A](InternalAlarmHighPath)
  private[this] val internalWarnHighValue = OptionalBoundVariable[A](InternalWarnHighPath)
  private[this] val internalWarnLowValue = OptionalBoundVariable[A](InternalWarnLowPath)
  private[this] val internalAlarmLowValue = OptionalBoundVariable[A](InternalAlarmLowPath)

  private[this] val externalAlarmHighValue = OptionalBoundVariable[A](AlarmHighPath)
  private[this] val externalWarnHighValue = OptionalBoundVariable[A](WarnHighPath)
  private[this] val externalWarnLowValue = OptionalBoundVariable[A](WarnLowPath)
  private[this] val externalAlarmLowValue = OptionalBoundVariable[A](AlarmLowPath)

  // TODO: Do not expose any of the members
  private[this] final class TransformEntry(private [logic] val transformation: ValueInvertibleTransformation,
                  private [logic] var prev : Option[TransformEntry] = None,
                  private [logic] var next : Option[TransformEntry] = None) {
    /**
     * Each field caches the value on this entry's external-facing side and stays null until a
     * traversal first sets it.
     */
    private[this] var _pv : VariableValue[A] = _
    private[this] var _sp : VariableValue[A] = _
    private[this] var _alarmLow : VariableValue[A] = _
    private[this] var _warnLow : VariableValue[A] = _
    private[this] var _warnHigh : VariableValue[A] = _
    private[this] var _alarmHigh : VariableValue[A] = _

    private[logic] def pv_=(pv : VariableValue[A]) : Unit = _pv = pv

    private[logic]  def pv = variableAccessor(_pv)

    private[logic] def sp_=(sp : VariableValue[A]) : Unit = _sp = sp

    private[logic] def sp = variableAccessor(_sp)

    private[logic] def alarmLow_=(alarmLow : VariableValue[A]) : Unit = _alarmLow = alarmLow

    private[logic] def alarmLow = variableAccessor(_alarmLow)

    private[logic] def warnLow_=(warnLow : VariableValue[A]) : Unit = _warnLow = warnLow

    private[logic] def warnLow = variableAccessor(_warnLow)

    private[logic] def warnHigh_=(warnHigh : VariableValue[A]) : Unit = _warnHigh = warnHigh

    private[logic] def warnHigh = variableAccessor(_warnHigh)

    private[logic] def alarmHigh_=(alarmHigh : VariableValue[A]) : Unit = _alarmHigh = alarmHigh

    private[logic] def alarmHigh = variableAccessor(_alarmHigh)

    private[this] def variableAccessor(v : VariableValue[A]) : VariableValue[A] = {
      // A null cache fails here with IllegalArgumentException. The IsSet checks below let
      // forwardStart test a cache without reaching this.
      require(Option(v).isDefined, "Null variable accessed. This must not happen.")
      v
    }

    /**
     * PV has no such check because no forward walk reads its cache.
     */
    private[logic] def spIsSet : Boolean = _sp != null
    private[logic] def alarmLowIsSet : Boolean = _alarmLow != null
    private[logic] def warnLowIsSet : Boolean = _warnLow != null
    private[logic] def warnHighIsSet : Boolean = _warnHigh != null
    private[logic] def alarmHighIsSet : Boolean = _alarmHigh != null
  }

  // TODO: This creating of hash map can surely be done much more clearly. !!!
  private[this] val transformationHead : Option[TransformEntry] = transformations.headOption.map(t => new TransformEntry(ValueInvertibleTransformation(t)))
  /**
   * scanLeft starts from the head and, for each further transformation, creates an entry linked
   * back to the previous one and sets that one's next. The map therefore holds every entry keyed
   * by basePath: for A and B it maps A to entryA and B to entryB, with entryA.next = entryB. If
   * two entries share a basePath, the later one is what the map returns, though both stay in the
   * chain. With no transformations the map is empty.
   */
  private[this] val transformationMap : HashMap[Path, TransformEntry] = transformationHead.map(head =>
    HashMap[Path, TransformEntry](transformations.tail.scanLeft((head.transformation.basePath, head)){(acc, item) => {

      val (_, prevItem) = acc
      val entry = new TransformEntry(ValueInvertibleTransformation(item), Some(prevItem))
      prevItem.next = Some(entry)
      (item.basePath, entry)
    }
  }: _*)).getOrElse(HashMap.empty)
  /**
   * Follows next from the head to the entry that has none. It is None when there are no
   * transformations, and then every walk writes its start value straight to the opposite path.
   */
  private[this] val transformationLast : Option[TransformEntry] = {

    @tailrec
    def getLast(item : TransformEntry) : Option[TransformEntry] = item.next match {
      case None => Some(item)
      case Some(next) => getLast(next)
    }
    transformationHead.flatMap(getLast)
  }

  private[this] object ValuesTransformation {
    /**
     * Matches a change to one of a transformation's own variables by looking up the changed path's
     * parent as a basePath.
     */
    def unapply(path : Path) : Option[TransformEntry] = {
      transformationMap.get(path.init)
    }
  }

  val includeOwnChanges = false

  /**
   * Only BadWaitingForInitialData counts as uninitialized; any other quality, bad ones included,
   * is propagated.
   */
  @inline private[this] def valueIsInitialized(value : VariableValue[_]) : Boolean = value.quality != Quality.BadWaitingForInitialData

  /**
   * Capitalized vals in these patterns are stable identifiers, so each case compares the changed
   * path by equality. A case whose guard fails because the value is unbound or not yet initialized
   * falls through to the later cases and finally to the no-op. External changes walk inward from
   * the last entry; internal changes walk outward from the head.
   */
  protected[this] def traverse(path : Path): Unit = path match {
    case SPPath if option(spValue).exists(valueIsInitialized) => traverseSPTransformForward(transformationLast)
    case AlarmHighPath if option(externalAlarmHighValue).exists(valueIsInitialized) => traverseAlarmHighTransformForward(transformationLast)
    case WarnHighPath if option(externalWarnHighValue).exists(valueIsInitialized) => traverseWarnHighTransformForward(transformationLast)
    case WarnLowPath if option(externalWarnLowValue).exists(valueIsInitialized) => traverseWarnLowTransformForward(transformationLast)
    case AlarmLowPath if option(externalAlarmLowValue).exists(valueIsInitialized) => traverseAlarmLowTransformForward(transformationLast)
    case InternalSPPath if option(spInternalValue).exists(valueIsInitialized) => traverseSPTransformBackward(transformationHead)
    case InternalPVPath if valueIsInitialized(variableValue(pvInternalValue)) => traversePVTransformBackward(transformationHead)
    case InternalAlarmHighPath if option(internalAlarmHighValue).exists(valueIsInitialized) => traverseAlarmHighTransformBackward(transformationHead)
    case InternalWarnHighPath if option(internalWarnHighValue).exists(valueIsInitialized) => traverseWarnHighTransformBackward(transformationHead)
    case InternalWarnLowPath if option(internalWarnLowValue).exists(valueIsInitialized) => traverseWarnLowTransformBackward(transformationHead)
    case InternalAlarmLowPath if option(internalAlarmLowValue).exists(valueIsInitialized) => traverseAlarmLowTransformBackward(transformationHead)
    // TODO: Does path match traversePVTransformForward ?
    case ValuesTransformation(entry) => {
      // A parameter changed. External SP and limits are pushed inward again from this entry,
      // keeping the external values, while PV is pushed outward from this entry if the internal PV
      // has data.
      performTransformationForEntry(entry)

      if(valueIsInitialized(variableValue(pvInternalValue))) {
        traversePVTransformBackward(Some(entry))
      }
    }
    case _ => ()
  }

  /**
   * Re-propagates only the quantities whose internal and external values are both bound and
   * initialized; the others wait for their data to arrive.
   */
  private def performTransformationForEntry(entry : TransformEntry) {
    (option(spValue), option(spInternalValue)) match {
      case (Some(spValue), Some(spInternalValue)) if valueIsInitialized(spValue) && valueIsInitialized(spInternalValue) => traverseSPTransformForward(Some(entry))
      case _ => ()
    }

    (option(internalAlarmHighValue), option(externalAlarmHighValue)) match{
      case (Some(internal), Some(external)) if valueIsInitialized(internal) && valueIsInitialized(external) => traverseAlarmHighTransformForward(Some(entry))
      case _ => ()
    }
    (option(internalWarnHighValue), option(externalWarnHighValue)) match{
      case (Some(internal), Some(external)) if valueIsInitialized(internal) && valueIsInitialized(external) => traverseWarnHighTransformForward(Some(entry))
      case _ => ()
    }
    (option(internalWarnLowValue), option(externalWarnLowValue)) match{
      case (Some(internal), Some(external)) if valueIsInitialized(internal) && valueIsInitialized(external) => traverseWarnLowTransformForward(Some(entry))
      case _ =>()
    }
    (option(internalAlarmLowValue), option(externalAlarmLowValue)) match{
      case (Some(internal), Some(external)) if valueIsInitialized(internal) && valueIsInitialized(external) => traverseAlarmLowTransformForward(Some(entry))
      case _ => ()
    }
  }

  // TODO: Why tail recursive?
  @tailrec
  private[this] def traverseRecursive(initialValue: VariableValue[A], initialEntry: Option[TransformEntry],
                                     resultValuePath: Path, internalValuePath: (ValueInvertibleTransformationData[A] => Path),
                                     setLocalValue: ((TransformEntry, VariableValue[A]) => Unit),
                                     transform: ((ValueInvertibleTransformation, VariableValue[A]) => VariableValue[A]),
                                     nextEntry: (TransformEntry => Option[TransformEntry]),
                                     overwriteOriginLocal: Boolean, overwriteOriginIM: Boolean) : Unit = initialEntry match {
    // End of the chain: the walked value goes to the result path, with session data carrying that
    // value's subject id.
    case None => {
      informationModelRoot ! AddressedV2(resultValuePath, DefaultSessionData(initialValue.subjectId), Write(initialValue))
    }
    case Some(entry) => {
      // Writes go out one per entry in walk order, and the result path is written last. The two
      // flags choose whether the cache and the entry's path get the value entering this step or
      // the value leaving it.
      val value = transform(entry.transformation, initialValue)
      setLocalValue(entry, if(overwriteOriginLocal) initialValue else value)
      val internalValue = if(overwriteOriginIM) initialValue else value
      informationModelRoot ! AddressedV2(internalValuePath(entry.transformation.data), DefaultSessionData(internalValue.subjectId), Write(internalValue))
      // A tail call, which @tailrec checks compiles to a loop, so chain length does not grow the
      // stack.
      traverseRecursive(value, nextEntry(entry), resultValuePath, internalValuePath, setLocalValue, transform, nextEntry, overwriteOriginLocal, overwriteOriginIM)
    }
  }

  private[this] def traverseTransform(initialValue: VariableValue[A], initialEntry: Option[TransformEntry],
                                     resultValuePath: Path, internalValuePath: (ValueInvertibleTransformationData[A] => Path),
                                     setLocalValue: ((TransformEntry, VariableValue[A]) => Unit), overwriteOrigin: Boolean = false) =
      // Internal to external: apply transform, step to next and cache the output.
      traverseRecursive(initialValue, initialEntry, resultValuePath, internalValuePath, setLocalValue, {_.transform(_)}, {_.next}, false, overwriteOrigin)

  private[this] def traverseInvertTransform(initialValue: VariableValue[A], initialEntry: Option[TransformEntry],
                                     resultValuePath: Path, internalValuePath: (ValueInvertibleTransformationData[A] => Path),
                                     setLocalValue: ((TransformEntry, VariableValue[A]) => Unit)) =
    // External to internal: apply invertTransform and step to prev. Both the cache and the path
    // get the value entering the step, which is its external-facing side, the same side the
    // outward walk caches.
    traverseRecursive(initialValue, initialEntry, resultValuePath, internalValuePath, setLocalValue, {_.invertTransform(_)}, {_.prev}, true, true)

  private[this] def traversePVTransformBackward(startEntry: Option[TransformEntry]) : Unit =
    // Starts from the previous entry's cached PV, or from the internal PV at the head. Unlike SP,
    // each entry's path gets the value before the step: offsets +1 then +2 on internal PV 10 write
    // 10 and 11 to the entries' paths, cache 11 and 13, and send 13 to PVPath.
    traverseTransform(startEntry.flatMap(_.prev.map(_.pv)).getOrElse(variableValue(pvInternalValue)), startEntry, PVPath, {_.TransformationPVPath}, {_.pv = _}, true)

  private[this] def traverseSPTransformBackward(startEntry: Option[TransformEntry]) =
    // SP entry paths get the output instead: the same chain on internal SP 10 writes 11 and 13 and
    // sends 13 to SPPath. The get relies on the internal SP being bound, which the guard in
    // traverse ensures.
    traverseTransform(startEntry.flatMap(_.prev.map(_.sp)).getOrElse(option(spInternalValue).get), startEntry, SPPath, {_.TransformationSPPath}, {_.sp = _})

  /**
   * A mid-chain start inverts the value cached on the following entry. Without one, or while that
   * cache is still empty, the walk starts at the last entry with the external value.
   */
  private[this] def forwardStart(startEntry: Option[TransformEntry], isSet: TransformEntry => Boolean) =
    // With no startEntry, the result stays None, and the walk writes the external value straight
    // to the internal path.
    if(startEntry.exists(_.next.exists(!isSet(_)))) transformationLast else startEntry

  private[this] def traverseSPTransformForward(startEntry: Option[TransformEntry]) = {
    val start = forwardStart(startEntry, _.spIsSet)
    // Inverting the next entry's cached SP yields this entry's output side. Tracing the +1, +2
    // chain back from external SP 13: the last entry caches and writes 13, the head caches and
    // writes 11, and 10 goes to the internal SP.
    traverseInvertTransform(start.flatMap(_.next.map(t => t.transformation.invertTransform(t.sp))).getOrElse(option(spValue).get), start, InternalSPPath, {_.TransformationSPPath}, {_.sp = _})
  }

  /**
   * The four limit pairs repeat the SP pattern, each with its own cache, entry path and external
   * and internal variables.
   */
  private[this] def traverseAlarmLowTransformBackward(startEntry: Option[TransformEntry]) =
    traverseTransform(startEntry.flatMap(_.prev.map(_.alarmLow)).getOrElse(option(internalAlarmLowValue).get), startEntry, AlarmLowPath, {_.TransformationAlarmLowPath}, {_.alarmLow = _})

  private[this] def traverseAlarmLowTransformForward(startEntry: Option[TransformEntry]) = {
    val start = forwardStart(startEntry, _.alarmLowIsSet)
    traverseInvertTransform(start.flatMap(_.next.map(t => t.transformation.invertTransform(t.alarmLow))).getOrElse(option(externalAlarmLowValue).get), start, InternalAlarmLowPath, {_.TransformationAlarmLowPath}, {_.alarmLow = _})
  }

  private[this] def traverseWarnLowTransformBackward(startEntry: Option[TransformEntry]) =
    traverseTransform(startEntry.flatMap(_.prev.map(_.warnLow)).getOrElse(option(internalWarnLowValue).get), startEntry, WarnLowPath, {_.TransformationWarnLowPath}, {_.warnLow = _})

  private[this] def traverseWarnLowTransformForward(startEntry: Option[TransformEntry]) = {
    val start = forwardStart(startEntry, _.warnLowIsSet)
    traverseInvertTransform(start.flatMap(_.next.map(t => t.transformation.invertTransform(t.warnLow))).getOrElse(option(externalWarnLowValue).get), start, InternalWarnLowPath, {_.TransformationWarnLowPath}, {_.warnLow = _})
  }

  private[this] def traverseWarnHighTransformBackward(startEntry: Option[TransformEntry]) =
    traverseTransform(startEntry.flatMap(_.prev.map(_.warnHigh)).getOrElse(option(internalWarnHighValue).get), startEntry, WarnHighPath, {_.TransformationWarnHighPath}, {_.warnHigh = _})

  private[this] def traverseWarnHighTransformForward(startEntry: Option[TransformEntry]) = {
    val start = forwardStart(startEntry, _.warnHighIsSet)
    traverseInvertTransform(start.flatMap(_.next.map(t => t.transformation.invertTransform(t.warnHigh))).getOrElse(option(externalWarnHighValue).get), start, InternalWarnHighPath, {_.TransformationWarnHighPath}, {_.warnHigh = _})
  }

  private[this] def traverseAlarmHighTransformBackward(startEntry: Option[TransformEntry]) =
    traverseTransform(startEntry.flatMap(_.prev.map(_.alarmHigh)).getOrElse(option(internalAlarmHighValue).get), startEntry, AlarmHighPath, {_.TransformationAlarmHighPath}, {_.alarmHigh = _})

  private[this] def traverseAlarmHighTransformForward(startEntry: Option[TransformEntry]) = {
    val start = forwardStart(startEntry, _.alarmHighIsSet)
    traverseInvertTransform(start.flatMap(_.next.map(t => t.transformation.invertTransform(t.alarmHigh))).getOrElse(option(externalAlarmHighValue).get), start, InternalAlarmHighPath, {_.TransformationAlarmHighPath}, {_.alarmHigh = _})
  }

  /**
   * Besides the twelve fixed variables, each transformation's parameter variables are bound, so
   * their changes reach traverse through the ValuesTransformation case.
   */
  override protected def initialBoundVariables: Seq[VariableWithBinding[_]] = Seq(
      spValue, pvValue, spInternalValue, pvInternalValue,
      externalAlarmHighValue, externalWarnHighValue, externalWarnLowValue, externalAlarmLowValue,
      internalAlarmHighValue, internalWarnHighValue, internalWarnLowValue, internalAlarmLowValue
    ) ++ transformations.flatMap(_.transformationVariables)

  def receive: Receive = receiveBoundVariable

  override protected def afterBoundVariableChanged(changed: Changed[VariableValue[_]]): Unit = {
    // The base handling runs before traverse, so the walk sees the variables as that handling
    // leaves them.
    super.afterBoundVariableChanged(changed)
    traverse(changed.path)
  }

  override protected def onBindingComplete() = {
    super.onBindingComplete()

    // Perform initial transformation: internal -> external if possible, otherwise external -> internal
    val spOption = option(spValue)
    // External and internal SP must be bound together; either one alone fails this require with a
    // message naming the missing side.
    require(spOption.isDefined == option(spInternalValue).isDefined, if(spOption.isDefined) s"Doesn't exist internal SP value in function $functionPath!"
      else s"Internal SP value make no sense without function SP in $functionPath!")

    // Only exact Good quality triggers propagation, and the internal side wins when both are Good.
    // An internal Good sends internal to external; otherwise an external Good sends external to
    // internal. Both sides must be bound, and any other case does nothing until a later change.
    def propagateWithDirectionPreference(first : OptionalBoundVariable[A], second : OptionalBoundVariable[A]) = {
      (option(first).map(_.quality), option(second).map(_.quality)) match {
        case (Some(Quality.Good), Some(_)) => traverse(first.path)
        case (Some(_), Some(Quality.Good)) => traverse(second.path)
        case _ => ()
      }
    }
    // SP and the limits come first, then PV, whose traverse guard skips it while the internal PV
    // still waits for initial data.
    propagateWithDirectionPreference(spInternalValue, spValue)

    propagateWithDirectionPreference(internalAlarmHighValue, externalAlarmHighValue)
    propagateWithDirectionPreference(internalWarnHighValue, externalWarnHighValue)
    propagateWithDirectionPreference(internalWarnLowValue, externalWarnLowValue)
    propagateWithDirectionPreference(internalAlarmLowValue, externalAlarmLowValue)

    // Propagate last one
    traverse(InternalPVPath)
  }

  // Runs in the constructor after every val above is set, since Scala initializes vals in order
  // and the binding needs these paths and variables. includeOwnChanges is false.
  initializeBindings(includeOwnChanges)
}
