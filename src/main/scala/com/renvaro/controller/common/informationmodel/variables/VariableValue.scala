/*
 * Holds one typed variable value together with its timestamp, quality, limit and subject id, and
 * derives new values from it. The companion's apply methods build values with defaults (current
 * time, good quality, no limit) or a placeholder holding the type's default value with quality
 * BadWaitingForInitialData, and copy and updated rebuild through them. cast and convertOrElse move
 * a value to another ValueType: convertOrElse resolves symbol-list names, durations and paths, and
 * otherwise falls back to a value the caller supplies. map and flatMap chain derived values and
 * merge their qualities.
 */
package com.renvaro.controller.common.informationmodel.variables

import com.renvaro.controller.common.informationmodel.auth.{SubjectId, SystemSubjectId}
import com.renvaro.controller.common.informationmodel.structure.Path
import com.renvaro.controller.common.informationmodel.symbollists.Quality
import com.renvaro.controller.common.informationmodel.variables.SymbolList.Symbol
import com.renvaro.controller.common.informationmodel.variables.ValueType._
import com.renvaro.controller.utils.formatter.Formatter.DurationFormatter
import com.renvaro.controller.utils.time.nowUTC
import org.joda.time.DateTime

/**
 * quality / limit => Warum nicht in die einzelnen Datentypen mit reinnehmen?
 */
case class VariableValue[T](valueType: ValueType[T], value: T, timestamp: DateTime, quality: Quality.Symbol, limit: Limit, subjectId: SubjectId) extends ValueTyped[T] {
  type ThisValue[T1] = VariableValue[T1]

  /**
   * These make this value's own type and subject id implicitly available inside the class.
   */
  implicit def implicitValueType = valueType
  implicit def subjectIdImplicit = subjectId

  /**
   * The result is built through the companion apply, with the type taken from the implicit
   * parameter, which defaults to this value's type. Changing T1 to a different type therefore
   * needs an explicit valueType.
   */
  def copy[T1](value: T1 = value, timestamp: DateTime = timestamp, quality: Quality.Symbol = quality, limit: Limit = limit, subjectId: SubjectId = subjectId)(implicit valueType: ValueType[T1] = valueType): VariableValue[T1] = VariableValue(value, timestamp, quality, limit)(implicitly[ValueType[T1]], subjectId)

  /**
   * Unlike copy, the timestamp defaults to now and the quality to Good, so an update clears a bad
   * quality unless one is passed.
   */
  def updated[T1](value: T1 = value, timestamp: DateTime = nowUTC, quality: Quality.Symbol = Quality.Good, limit: Limit = limit, subjectId: SubjectId = subjectId)(implicit valueType: ValueType[T1] = valueType): VariableValue[T1] = copy(value, timestamp, quality, limit, subjectId)(valueType)

  def cast[U](newValueType: ValueType[U]): VariableValue[U] =
    // An equal type returns this same instance. Otherwise the value goes through newValueType.cast
    // while the timestamp and quality are kept.
    if (this.valueType == newValueType) {
      this.asInstanceOf[VariableValue[U]]
    } else {
      copy(
        value = newValueType.cast(value),
        limit = limit,
        subjectId = subjectId
      )(newValueType)
    }

  /**
   * function is by-name and is evaluated only when none of the conversions below applies. Its
   * result is cast unchecked to the target type.
   */
  def convertOrElse[U, U1 <: U](function: => VariableValue[U1], targetValueType: ValueType[U]): VariableValue[U] = {
    if (valueType == targetValueType) {
      return this.asInstanceOf[VariableValue[U]]
    }

    // Sucht das Symbol zum aktuellen Wert (Name, Index oder Symbol) in der Liste des Zieltyps
    def findSymbol(symbolListValueType: SymbolListValueType[_]): Option[Symbol] =
      // Other value types find no symbol, so the conversion falls back to function.
      value match {
        case s: String => symbolListValueType.list.get(s)
        case i: Int => symbolListValueType.list.get(i)
        case symbol: Symbol => symbolListValueType.list.get(symbol.name)
        case _ => None
      }

    targetValueType match {
      case targetValueType: SymbolListValueType[U] =>
        return findSymbol(targetValueType) match {
          // The symbol must both be found and match the target type's extractor. For example, a
          // name present in the list becomes that symbol; an absent name yields function.
          case Some(targetValueType(symbol)) =>
            copy(
              value = symbol,
              limit = limit,
              subjectId = subjectId
            )(targetValueType)
          case _ => function.asInstanceOf[VariableValue[U]]
        }
      case _ =>
    }

    (value, targetValueType) match {
      // A value that DurationFormatter extracts a duration from is stored as that duration under
      // DurationValueType.
      case (DurationFormatter(duration), DurationValueType) =>
        copy(
          value = duration,
          limit = limit,
          subjectId = subjectId
        )(targetValueType)
      // A sequence converts only if every element parses as a duration. The parsed sequence is
      // then cast to the target sequence type.
      case (value: Seq[Any], DurationValueType.seqType) if value.forall {
        case DurationFormatter(_) => true
        case _ => false
      } => {
        copy(
          value = value.collect {
            case DurationFormatter(duration) => duration
          },
          limit = limit,
          subjectId = subjectId
        )(seqValueTypeOf(DurationValueType)).cast(targetValueType)
      }
      case (Path.Formatter(path), PathValueType) =>
        copy(
          value = path,
          limit = limit,
          subjectId = subjectId
        )(PathValueType)
      // This case mirrors the duration sequence, but for paths: any element that does not parse
      // sends the whole value to the fallback.
      case (value: Seq[Any], PathValueType.seqType) if value.forall {
        case Path.Formatter(_) => true
        case _ => false
      } => {
        copy(
          value = value.collect {
            case Path.Formatter(path) => path
          },
          limit = limit,
          subjectId = subjectId
        )(seqValueTypeOf(PathValueType)).cast(targetValueType)
      }
      case _ => function.asInstanceOf[VariableValue[U]]
    }
  }

  /**
   * Wendet f auf den Wert an; die Qualität des Ergebnisses wird mit der eigenen kombiniert.
   * Solange noch auf Initialdaten gewartet wird, entsteht stattdessen ein Default-Wert des Zieltyps.
   */
  def flatMap[B](f: T => VariableValue[B])(implicit otherValueType: ValueType[B], subjectId: SubjectId): VariableValue[B] = {
    // f is not called while initial data is pending. The placeholder uses defaultSubjectId, not
    // the implicit subjectId.
    if(quality == Quality.BadWaitingForInitialData) { // todo enrichment - allgemeiner
      VariableValue(
        implicitly[ValueType[B]],
        VariableValue.defaultSubjectId
      )
    }
    else {
      val that = f(value)

      // The result keeps the value and timestamp from f, but its quality merges both sides and its
      // subject comes from the implicit parameter.
      val combinedQuality = Quality.combine(quality, that.quality)

      that.copy(
        quality = combinedQuality,
        subjectId = subjectId
      )(otherValueType)
    }
  }

  def map[B](f: T => B)(implicit otherValueType: ValueType[B], subjectId: SubjectId): VariableValue[B] = {
    // The wrapped result carries this value's quality and a fresh timestamp, so flatMap merges the
    // quality with itself.
    flatMap[B](v => VariableValue[B](value = f(v), quality = quality)(otherValueType, subjectId))(otherValueType, subjectId)
  }
}

object VariableValue {
  val defaultSubjectId: SubjectId = SystemSubjectId.default

  /**
   * Only strings are checked; every other value counts as valid.
   */
  final def isValid(value: Any): Boolean = value match {
    case value: String => ValueType.StringValueType.isValidString(value)
    case _ => true
  }

  def apply[T](valueType: ValueType[T], subjectId: SubjectId)(implicit erasureDistinct: DummyImplicit): VariableValue[T] = {
    VariableValue(
      value = valueType.default,
      quality = Quality.BadWaitingForInitialData
    )(valueType, subjectId)
  }

  def apply[T]()(implicit valueType: ValueType[T], subjectId: SubjectId): VariableValue[T] = apply(valueType, subjectId)

  def apply[T](value: T, timestamp: DateTime = nowUTC, quality: Quality.Symbol = Quality.Good, limit: Limit = NoneLmt)(implicit valueType: ValueType[T], subjectId: SubjectId = SubjectId.todo): VariableValue[T] = {
    new VariableValue[T](
      value = value,
      timestamp = timestamp,
      quality = quality,
      limit = limit,
      valueType = valueType,
      subjectId = subjectId
    )
  }
}
