/*
 * Reads and writes spray-json for variable metadata: engineering units, history flags, validation
 * policies and the family of value constraints. ConstraintJsonFormat is the entry point for
 * constraints: it writes bare strings for singleton constraints and otherwise wraps the body under
 * a key naming the kind, handing the body to the per-kind format. The range formats need the value
 * type at runtime: writing pulls min and max out through the ValueType extractor, and reading only
 * works for numeric value types, whose Numeric builds the range. History has two encodings: a
 * boolean one that only ever writes true, and one that writes the symbol name.
 */
package com.renvaro.controller.servicebinding.spray.json

import com.renvaro.controller.servicebinding.spray.utils.MappedJsonFormat
import com.renvaro.controller.servicebinding.spray.utils.JsObjectExtension
import spray.json.DefaultJsonProtocol._
import spray.json._
import com.renvaro.controller.common.informationmodel.variables._
import com.renvaro.controller.utils.constraint._
import com.renvaro.controller.utils.constraint.Void
import com.renvaro.controller.common.informationmodel.internalmodel.InternalModelType.ImTypeVersion.InternalModelVersionConstraint
import com.renvaro.controller.common.informationmodel.EngineeringUnit
import com.renvaro.controller.common.informationmodel.variables.VariableMetadata.Defaults
import com.renvaro.controller.utils.unsigned.Unsigned
import com.renvaro.controller.common.informationmodel.symbollists

object VariableMetadataJsonProtocol {

  /**
   * StringLengthConstraint is matched without a type argument elsewhere in this object, so this
   * alias attaches an A to it by intersection; the formats cast to and from it.
   */
  protected type TypedStringLengthConstraint[A] = Constraint[A] with StringLengthConstraint

  /**
   * Field keys shared by all three range formats, so the EAI, plain and NaN-accepting ranges put
   * their bounds under the same names.
   */
  private[json] val MinName = "min"
  private[json] val MaxName = "max"

  /**
   * An engineering unit travels as its plain string: writing takes eu, and reading wraps the
   * string back into EngineeringUnit.
   */
  implicit val euJsonFormat: JsonFormat[EngineeringUnit] = MappedJsonFormat.Any[EngineeringUnit, String](eu => EngineeringUnit(eu))(_.eu)

  implicit def oneOfConstraintFormat[A:JsonFormat:ValueType]: RootJsonFormat[OneOf[A]] = new OneOfConstraintJsonFormat[A]

  /**
   * StringLengthConstraintFormat never uses A, so one instance serves any value type once cast to
   * the typed alias.
   */
  implicit def stringLengthFormat[A:JsonFormat:ValueType]: RootJsonFormat[TypedStringLengthConstraint[A]] = new StringLengthConstraintFormat[A].asInstanceOf[RootJsonFormat[TypedStringLengthConstraint[A]]]

  /**
   * The result type does not mention A, so A comes from the caller's context bounds; reads yield
   * an Option[ValueRange[A]].
   */
  implicit def eaiValueRangeJsonFormat[A:JsonFormat:ValueType]: JsonFormat[Option[ValueRange[_]]] = new EAIValueRangeJsonFormat[A]

  implicit def valueRangeJsonFormat[A:JsonFormat:ValueType]: ValueRangeJsonFormat[A] = new ValueRangeJsonFormat[A]

  implicit def nanAcceptingValueRangeJsonFormat[A:JsonFormat:ValueType]: NaNAcceptingValueRangeJsonFormat[A] = new NaNAcceptingValueRangeJsonFormat[A]

  // Symmetric JSON serialization for booleans does not work for this class, because we do not serialize the HistoryNone, but only when HistoryAvailable
  private[json] val historyJsonWriter: JsonWriter[HistoryKind[_]] = new JsonWriter[HistoryKind[_]] {
    // Only HistoryAvailable produces output; every other symbol, HistorySuggested included,
    // becomes JsNull, so reading it back with historyJsonReader cannot give the suggested kind.
    override def write(obj: HistoryKind[_]): JsValue = {
      if( obj.symbol == symbollists.HistoryKind.HistoryAvailable) {
        // Inside this branch the comparison is always true, so the value written is
        // JsBoolean(true).
        JsBoolean( obj.symbol == symbollists.HistoryKind.HistoryAvailable )
      } else {
        JsNull

      }
    }
  }

  /**
   * Only JSON booleans are accepted; the JsNull that historyJsonWriter emits for anything but
   * HistoryAvailable lands in the error branch.
   */
  private[json] def historyJsonReader[A :JsonFormat:ValueType] = new JsonReader[HistoryKind[A]] {
    override def read(obj: JsValue): HistoryKind[A] = obj match {
      case JsBoolean(true)  ⇒ WithHistoryAvailable
      case JsBoolean(false) ⇒ WithoutHistory
      case _                ⇒ deserializationError(s"Unable to determine history from $obj")
    }
  }

  // symmetric historyKind JSON serialization
  private[json] val historyKindJsonWriter: JsonWriter[HistoryKind[_]] = new JsonWriter[HistoryKind[_]] {
    override def write(obj: HistoryKind[_]): JsValue = {
      // The None symbol becomes JsNull; any other symbol, e.g. HistorySuggested, is written as its
      // name string.
      if( symbollists.HistoryKind.None == obj.symbol) {
        JsNull

      } else {
        JsString(obj.symbol.name)

      }
    }
  }

  private[json] def historyKindJsonReader[A :JsonFormat :ValueType] = new JsonReader[HistoryKind[A]] {
    override def read(obj: JsValue): HistoryKind[A] = obj match {
      // The string is looked up as a symbol name; an unknown name gives Defaults.HistoryKind
      // instead of an error, while a non-string such as JsNull fails.
      case JsString(value) => symbollists.HistoryKind.get(value).map{
          case symbollists.HistoryKind.None ⇒ WithoutHistory
          case symbollists.HistoryKind.HistorySuggested ⇒ WithHistorySuggested
          case symbollists.HistoryKind.HistoryAvailable ⇒ WithHistoryAvailable
          // Symbols other than the three listed fall back to WithoutHistory.
          case _ ⇒ WithoutHistory
        }
          .getOrElse(Defaults.HistoryKind)
      case _             ⇒ deserializationError(s"Unable to determine historyKind from $obj")
    }
  }

  // only serialize the boolean if it is true
  private[json] val booleanJsonWriter: JsonWriter[Boolean] = new JsonWriter[Boolean] {
    // false becomes JsNull, so a flag set to true shows up as true and a false one as null.
    override def write(obj: Boolean): JsValue = {
      if( obj ) {
        JsBoolean(obj)
      } else {
        JsNull
      }
    }
  }

  /**
   * Dispatching format for any Constraint[A]; it picks the per-kind formats below by key or by
   * runtime type.
   */
  implicit private[json] def constraintFormat[A : JsonFormat : ValueType]: RootJsonFormat[Constraint[A]] = new ConstraintJsonFormat[A]

  /**
   * Writes the constraint's name together with its alternatives, but reading uses only the
   * enumeration key, e.g. {"enumeration":[1,2,3]} gives OneOf(1,2,3).
   */
  class OneOfConstraintJsonFormat[A :JsonFormat] extends RootJsonFormat[OneOf[A]] {
    import OneOfConstraintJsonFormat._

    override def write(obj: OneOf[A]): JsValue = {
      JsObject(
        NameName -> obj.name.toJson,
        EnumerationName -> obj.enumeration.toJson
      )
    }

    override def read(json: JsValue): OneOf[A] = {
      json.asJsObject.get(EnumerationName) match {
        case Some(value) => new OneOf(value.convertTo[Seq[A]]: _*)
        case _ => deserializationError(s"Unable to deserialize 'OneOf' alternatives from $json")
      }
    }
  }

  /**
   * Writes name, minLength and maxLength; reading needs both length keys as Int and ignores the
   * name.
   */
  class StringLengthConstraintFormat[A] extends RootJsonFormat[TypedStringLengthConstraint[A]] {
    private[this] val MinLengthName = "minLength"
    private[this] val MaxLengthName = "maxLength"

    override def write(obj: TypedStringLengthConstraint[A]): JsValue = {
      JsObject(
        NameName -> obj.name.toJson,
        MinLengthName -> obj.minLength.toJson,
        MaxLengthName -> obj.maxLength.toJson
      )
    }

    override def read(json: JsValue): TypedStringLengthConstraint[A] = {
      val jsObject = json.asJsObject
      (jsObject.get(MinLengthName), jsObject.get(MaxLengthName)) match {
        // Both bounds must be present; a missing one falls through to the deserialization error.
        case (Some(min), Some(max)) => new StringLengthConstraint(min.convertTo[Int], max.convertTo[Int]).asInstanceOf[TypedStringLengthConstraint[A]]
        case _ => deserializationError(s"Unable to deserialize minLength and maxLength from $json")
      }
    }
  }

  /**
   * "Serializes" {{{Option[ValueRange[_]]}}} to {{{{ min: A, max: A }}}}. If the option is empty or min and max are
   * not of the value type, [[JsNull]] is written.
   * @tparam A The [[ValueType]] of the range.
   */
  class EAIValueRangeJsonFormat[A](implicit valueType: ValueType[A], valueFormat: JsonFormat[A]) extends JsonFormat[Option[ValueRange[_]]] {
    override def write(obj: Option[ValueRange[_]]): JsValue = {
      obj match {
        // The ValueType extractor only matches bounds that are of type A; a range over another
        // type is written as JsNull, the same as None.
        case Some(ValueRange(valueType(min), valueType(max))) => JsObject(
          MinName -> min.toJson,
          MaxName -> max.toJson
        )
        case _ => JsNull
      }
    }

    /**
     * JsNull reads back as None, matching what write emits for an empty option.
     */
    override def read(json: JsValue): Option[ValueRange[A]] = json match {
      case JsNull => None
      case jsObj @ JsObject(fields) => implicitly[ValueType[A]] match {
        case vt: NumericValueType[_] =>
          // Fields are read through the JsObject extension imported at the top, each converted
          // with the implicit JsonFormat[A].
          val min = jsObj[A](MinName)
          val max = jsObj[A](MaxName)
          // ValueRange takes a Numeric in a second parameter list; the value type's Numeric is
          // cast to Numeric[A] because its type parameter is existential.
          Some(ValueRange(min, max)(vt.numeric.asInstanceOf[Numeric[A]]))
        case _ => deserializationError(s"Can't parse a range of a non-numeric value type ${implicitly[ValueType[A]]}: $json")
      }
      case _ => deserializationError(s"Expected a JSON object for a range but got $json")
    }
  }

  /**
   * Unlike the EAI format, this writes the constraint name too, and it raises a serialization
   * error instead of JsNull when the bounds are not of type A.
   */
  class ValueRangeJsonFormat[A](implicit valueType: ValueType[A], valueFormat: JsonFormat[A]) extends RootJsonFormat[ValueRange[A]] {
    override def write(obj: ValueRange[A]): JsValue = obj match {
      case ValueRange(valueType(min), valueType(max)) =>
        JsObject(
          NameName -> obj.name.toJson,
          MinName -> min.toJson,
          MaxName -> max.toJson
        )
      case other => serializationError(s"Min and max of value range MUST be of valueType ${implicitly[ValueType[A]]}. But got $other")
    }

    def unsignedRange[U <: Unsigned[_, _] : Ordering : JsonFormat, To](jsObj: JsObject, vt: BasicSimpleValueType[U]): ValueRange[To] = {
      val min = jsObj[U](MinName)
      val max = jsObj[U](MaxName)
      // Bounds are read as the unsigned type U, using its Ordering, and the range is cast to the
      // requested element type.
      ValueRange(min, max).asInstanceOf[ValueRange[To]]
    }

    /**
     * Only numeric value types can be read; a string value type gets an error even if the object
     * is well formed.
     */
    override def read(json: JsValue): ValueRange[A] = json match {
      case jsObj @ JsObject(fields) => implicitly[ValueType[A]] match {
        case vt: NumericValueType[_] =>
          val min = jsObj[A](MinName)
          val max = jsObj[A](MaxName)
          ValueRange(min, max)(vt.numeric.asInstanceOf[Numeric[A]])
        case _ => deserializationError(s"Can't parse a range of a non-numeric value type ${implicitly[ValueType[A]]}: $json")
      }
      case _ => deserializationError(s"Expected a JSON object for a range but got $json")
    }
  }

  class NaNAcceptingValueRangeJsonFormat[A](implicit valueType: ValueType[A], valueFormat: JsonFormat[A]) extends RootJsonFormat[NaNAcceptingValueRange[A]] {
    override def write(obj: NaNAcceptingValueRange[A]): JsValue = (obj: @unchecked) match {
      case NaNAcceptingValueRange(valueType(min), valueType(max)) =>
        JsObject(
          NameName -> obj.name.toJson,
          MinName -> min.toJson,
          MaxName -> max.toJson
        )
      case other => serializationError(s"Min and max of value range MUST be of valueType ${implicitly[ValueType[A]]}. But got $other")
    }

    def unsignedRange[U <: Unsigned[_, _] : Ordering : JsonFormat, To](jsObj: JsObject, vt: BasicSimpleValueType[U]): NaNAcceptingValueRange[To] = {
      val min = jsObj[U](MinName)
      val max = jsObj[U](MaxName)
      NaNAcceptingValueRange(min, max).asInstanceOf[NaNAcceptingValueRange[To]]
    }

    /**
     * Same rules as ValueRangeJsonFormat.read, but it builds a NaNAcceptingValueRange.
     */
    override def read(json: JsValue): NaNAcceptingValueRange[A] = json match {
      case jsObj @ JsObject(fields) => implicitly[ValueType[A]] match {
        case vt: NumericValueType[_] =>
          val min = jsObj[A](MinName)
          val max = jsObj[A](MaxName)
          NaNAcceptingValueRange(min, max)(vt.numeric.asInstanceOf[Numeric[A]])
        case _ => deserializationError(s"Can't parse a range of a non-numeric value type ${implicitly[ValueType[A]]}: $json")
      }
      case _ => deserializationError(s"Expected a JSON object for a range but got $json")
    }
  }

  class ConstraintJsonFormat[A : JsonFormat : ValueType] extends RootJsonFormat[Constraint[A]] {
    import ConstraintJsonFormat._

    /**
     * Singleton constraints are bare JSON strings; any other string falls through to asJsObject,
     * which throws.
     */
    override def read(json: JsValue): Constraint[A] = json match {
      case JsString(AnythingName) => Anything.asInstanceOf[Constraint[A]]
      case JsString(VoidName) => Void.asInstanceOf[Constraint[A]]
      case JsString(InternalModelVersionName) => InternalModelVersionConstraint.asInstanceOf[Constraint[A]]
      // The first key present wins, tested in the order OneOf, StringLengthConstraint, ValueRange,
      // NaNAcceptingValueRange; an object with none of them gives Defaults.Constraint instead of
      // an error. Example: {"ValueRange":{"min":0,"max":10}} for Int gives ValueRange(0,10).
      case _ =>
        val jObj = json.asJsObject
        (jObj.get(OneOfName) map { _ convertTo oneOfConstraintFormat[A] })
        .orElse(jObj.get(StringLengthName) map { _ convertTo stringLengthFormat[A] })
        .orElse(jObj.get(ValueRangeName) map { _ convertTo valueRangeJsonFormat[A]})
        .orElse(jObj.get(NanAcceptingValueRangeName) map { _ convertTo nanAcceptingValueRangeJsonFormat[A]})
        .getOrElse(Defaults.Constraint)
    }

    override def write(obj: Constraint[A]): JsValue = obj match {
      case Anything => JsString(AnythingName)
      case Void => JsString(VoidName)
      case oneOf: OneOf[_] =>
        // Type parameters are erased, so the runtime match only sees OneOf[_]; the cast restores A
        // so that the A-typed format can be used.
        val asA = oneOf.asInstanceOf[OneOf[A]]
        JsObject(OneOfName -> asA.toJson(oneOfConstraintFormat[A]))
      case strlen: StringLengthConstraint =>
        val asA = strlen.asInstanceOf[TypedStringLengthConstraint[A]]
        JsObject(StringLengthName -> asA.toJson(stringLengthFormat[A]))
      // Tested ahead of the plain ValueRange case, so a value matching both is written under the
      // NaN-accepting key.
      case nanVR:NaNAcceptingValueRange[_] =>
        val asA = nanVR.asInstanceOf[NaNAcceptingValueRange[A]]
        JsObject(NanAcceptingValueRangeName -> asA.toJson(nanAcceptingValueRangeJsonFormat[A]))
      case vr: ValueRange[_] =>
        val asA = vr.asInstanceOf[ValueRange[A]]
        JsObject(ValueRangeName -> asA.toJson(valueRangeJsonFormat[A]))
      // Matched by equality after all type cases; anything left over is a serialization error.
      case c if c == InternalModelVersionConstraint => JsString(InternalModelVersionName)
      case unknown => serializationError(s"Unknown constraint type: $unknown")
    }
  }

  object OneOfConstraintJsonFormat {
    private val EnumerationName = "enumeration"
  }

  /**
   * Each string is both the bare JSON value of a singleton constraint and the wrapper key of an
   * object constraint, so read and write must use the same table.
   */
  object ConstraintJsonFormat {
    private val AnythingName = "Anything"
    private val VoidName = "Void"
    private val OneOfName = "OneOf"
    private val StringLengthName = "StringLengthConstraint"
    private val ValueRangeName = "ValueRange"
    private val NanAcceptingValueRangeName = "NaNAcceptingValueRange"
    private val InternalModelVersionName = "InternalModelVersionConstraint"
  }

  /**
   * Each policy travels as a fixed string; write and read must list the same three names, and any
   * other string is a deserialization error.
   */
  implicit object ValidationPolicyFormat extends JsonFormat[ValidationPolicy] {
    override def write(obj: ValidationPolicy): JsValue = obj match {
      case AcceptancePolicy => "Acceptance".toJson
      case RejectionPolicy => "Rejection".toJson
      case ClampingPolicy => "Clamping".toJson
    }

    override def read(json: JsValue): ValidationPolicy = json match {
      case JsString("Acceptance") => AcceptancePolicy
      case JsString("Rejection") => RejectionPolicy
      case JsString("Clamping") => ClampingPolicy
      case unknown => spray.json.deserializationError(s"Unknown ValidationPolicy in $unknown.")
    }
  }
}
