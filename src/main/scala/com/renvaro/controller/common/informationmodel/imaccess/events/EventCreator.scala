/*
 * Turns a change in the information model into side effects. For each watched canonical path, the
 * value is resolved through an IMaccess and read from both the old and the new state. If it
 * differs and was not set by a system subject, the change goes to a caller-supplied function that
 * yields an event or a log entry. Each watched path gives one side effect, either a log or an
 * event reaction.
 */
package com.renvaro.controller.common.informationmodel.imaccess.events

import com.renvaro.controller.common.informationmodel.auth.{SubjectId, SystemSubjectId}
import com.renvaro.controller.common.informationmodel.events.{Event, LocalizerFromMetadata, RemoteAwareLocalizer}
import com.renvaro.controller.common.informationmodel.imaccess.IMAccessActor.SideEffect
import com.renvaro.controller.common.informationmodel.imaccess.IMaccess.{ResolveResult, Value}
import com.renvaro.controller.common.informationmodel.imaccess.{IMaccess, IMAccessActor}
import com.renvaro.controller.common.informationmodel.structure.{CanonicalPath, Path}
import com.renvaro.controller.common.informationmodel.variables.ValueType.{DoubleValueType, DurationValueType}
import com.renvaro.controller.common.informationmodel.variables.{SimpleValueType, TypedExtractor, VariableMetadata}
import com.renvaro.controller.utils.formatter.Formatter
import com.valsavel.bpc.BpcEvents
import com.valsavel.bpc.realm.Position
import org.joda.time.Duration

import scala.annotation.elidable

import scala.annotation.elidable._

object EventCreator {

  @elidable(ASSERTION)
  def assertStateChange[T](stateFrom: T, stateTo: T): Unit = {}

  /**
   * Picks the localizer from the value type recorded in the metadata. Double metadata gets a
   * double localizer built from that metadata, and Duration metadata gets a duration one. Any
   * other type falls back to the plain localizer for V. The casts assume that V matches the
   * metadata's type.
   */
  def localizer[V](metadata: VariableMetadata[_])(implicit svt: SimpleValueType[V], formatter: Formatter[V]): RemoteAwareLocalizer[V] = {
    val doubleMetadataTypeExtractor = TypedExtractor[Double, VariableMetadata](DoubleValueType)
    val durationMetadataTypeExtractor = TypedExtractor[Duration, VariableMetadata](DurationValueType)
    metadata match {
      case doubleMetadataTypeExtractor(meta) =>
        LocalizerFromMetadata.DoubleLocalizerFromMetadata(meta).asInstanceOf[RemoteAwareLocalizer[V]]
      case durationMetadataTypeExtractor(meta) =>
        LocalizerFromMetadata.DurationLocalizerFromMetadata(meta).asInstanceOf[RemoteAwareLocalizer[V]]
      case _ =>
        RemoteAwareLocalizer.simpleValueTypeLocalizer[V]
    }
  }

  implicit class RichPathOpt(pathOpt: Option[Path]) {
    /**
     * Yields the unknown-position name when the option is empty or the path cannot be read as a
     * unit position. Otherwise it yields the position's name, produced with an empty string
     * argument.
     */
    def positionName: String = pathOpt.fold(BpcEvents.unknownPosition) { path =>
      Position.fromUnitPath(path).fold(BpcEvents.unknownPosition)(_.name(""))
    }
  }

  /**
   * Old and new value of one variable, with the subject that made the change and the variable's
   * metadata.
   */
  case class ValueChanged[V](from: V, to: V, by: SubjectId, metadata: VariableMetadata[V])

  private[this] def resolve[StateData, V](checkedPath: CanonicalPath,
                                          imAccess: IMaccess[StateData],
                                          stateFrom: StateData,
                                          stateTo: StateData)(implicit svt: SimpleValueType[V]): Either[IMAccessActor.SideEffect.Log, ValueChanged[V]] = {

    val result = IMaccess.resolve(checkedPath, imAccess)

    // Kept as a def so the message is built only when resolution fails. The IMaccess text is cut
    // to 100 characters to keep the log line bounded.
    def warn = {
      Left(IMAccessActor.SideEffect.Log.Warn({
        s"Event creation for value changes at " +
          s"path '$checkedPath' is not possible, " +
          s"because '$checkedPath' cannot be resolved to a value. " +
          s"ResolveResult = $result; " +
          s"imAccess = ${imAccess.toString.take(100)}..."
      }))
    }

    result match {
      // Only a resolved value carrying variable metadata is compared, and the lens reads the same
      // location from both states.
      case ResolveResult.Resolved.Value(lens, Value(metadata: VariableMetadata[V])) =>
        val vvTo = lens.get(stateTo)
        // Unwraps the raw values through the value type's extractor. A value it does not accept
        // raises a MatchError.
        val svt(valueTo) = vvTo.value
        val svt(valueFrom) = lens.get(stateFrom).value

        // A change made by a system subject, or no actual change (e.g. 5.0 to 5.0), produces only
        // a debug log instead of an event.
        if (vvTo.subjectId.isInstanceOf[SystemSubjectId] || valueFrom == valueTo) {
          Left(IMAccessActor.SideEffect.Log.Debug({
            vvTo.subjectId + " is SystemSubjectId (" + vvTo.subjectId.isInstanceOf[SystemSubjectId] + ") or " +
              valueFrom + " == " + valueTo + " (" + (valueFrom == valueTo) + ")"
          }))
        }
        else
          Right(ValueChanged(valueFrom, valueTo, vvTo.subjectId, metadata))

      case _ => warn
    }
  }

  /** Creates an event creator that checks every given path for a value change between two states. */
  def apply[V, Ev <: Event, StateData](checkedPaths: Seq[CanonicalPath], eventForValues: (CanonicalPath, ValueChanged[V]) => Either[IMAccessActor.SideEffect.Log, Ev])(implicit svt: SimpleValueType[V]): EventCreator[StateData] = {
    new EventCreator[StateData] {
      override def apply(imAccess: IMaccess[StateData],
                         stateFrom: StateData,
                         stateTo: StateData): Seq[SideEffect] = {
        // Maps each watched path to exactly one side effect, in the order of checkedPaths. An
        // empty sequence gives no side effects.
        checkedPaths.map { checkedPath: CanonicalPath =>
          resolve[StateData, V](checkedPath, imAccess, stateFrom, stateTo)(svt) match {
            case Left(log) => log
            case Right(values) =>
              // The callback can still decline by returning a log, which is passed through as the
              // side effect.
              eventForValues(checkedPath, values) match {
                case Left(log) =>
                  log
                case Right(ev) =>
                  IMAccessActor.SideEffect.Reaction.Event(ev)
              }
          }
        }
      }
    }
  }

  /**
   * Single-path form. It wraps the path in a one-element sequence and drops the path argument
   * before calling the callback.
   */
  def apply[V, Ev <: Event, StateData](checkedPath: CanonicalPath,
                                       eventForValues: ValueChanged[V] => Either[IMAccessActor.SideEffect.Log, Ev])(
                                        implicit svt: SimpleValueType[V]): EventCreator[StateData] = apply[V, Ev, StateData](Seq(checkedPath), { (_: CanonicalPath, values: ValueChanged[V]) =>
    eventForValues(values)
  })

}

/**
 * Called with the access and the states before and after an update, and returns the side effects
 * that update should cause.
 */
trait EventCreator[StateData] {
  def apply(imAccess: IMaccess[StateData], stateFrom: StateData, stateTo: StateData): Seq[IMAccessActor.SideEffect]
}
