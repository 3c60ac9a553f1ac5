package com.renvaro.controller.common.informationmodel.variables

import com.renvaro.controller.common.informationmodel.EngineeringUnit
import com.renvaro.controller.common.informationmodel.symbollists.Quality
import com.renvaro.controller.utils.constraint._

import scala.util.control.Exception._

/**
 * Metadata of a [[com.renvaro.controller.common.informationmodel.variables.Variable]] or a [[com.renvaro.controller.common.informationmodel.variables.VariableLink]].
 * Because the metadata is typed, the backing value itself has also a fixed type.
 *
 * The metadata is used to perform additional validation of the value's quality
 * before it is returned by the GetIt services.
 *
 * @tparam T the type of the variable's value
 */
trait VariableMetadata[T] extends ValueTyped[T] {

  /** Type of the variable's value */
  def valueType: ValueType[T]

  /** A human readable description, which explains the meaning. */
  def description: String

  /** The engineering unit (or SI unit), the value is given in. */
  def eu : EngineeringUnit

  /**
   * The constraint definition for the value.
   * A constraint also contains auto satisfaction properties, wherefore the validation might modify parts of the provided values.
   * However, if possible, the values validation is desired to be free of side effects.
   */
  def constraint : Constraint[T]

  /**
   * The expected delta sequence this variable's value might perform during its live time.
   * This might be null, if there are no expected or permitted discrete delta values.
   * For floating point types (e.g. [[scala.Double]]) is might suit best to specify [[None]] here.
   * If not [[None]], it is used to perform fine-grained check of the value's validity.
   * This validation procedure is not designed to be free of side effects; the value might be altered.
   */
  def delta : Option[Seq[T]]

  /**
   * The number of fractional digits should always be specified if the value is of a floating point type (e.g. [[scala.Double]]).
   * The number should be greater equal zero (0).
   */
  def fractionalDigits: Option[Int]

  /**
   * For most variables it will be ok to use collected store&forward transactions, instead of an immediate remote procedure call.
   * However, if necessary this flag can be set to true to force an variable specific immediate RPC for the persistence.
   * @return true if persistence should be performed via synchronous RPC and false if store&forward approach is suitable.
   */
  def immediatePersistence : Boolean

  /**
   * In the case a new value (or an value from a simulator) is not compliant with the specified [[com.renvaro.controller.utils.constraint.Constraint]]
   * (e.g. value is greater than [[com.renvaro.controller.utils.constraint.ValueRange.max]]), the variable's value will be altered.
   * The [[Limit]] and the [[com.renvaro.controller.common.informationmodel.symbollists.Quality]] will also reflect this non-complaicance.
   * This is usually done by rewriting the new/simulated value by the nearest value, that fits the constraint.
   *
   * However, if this behavior is not wanted, you can specify [[RejectionPolicy]]
   * and every updating value will be also validated against the specified [[com.renvaro.controller.utils.constraint.Constraint]].
   * When the validation fails an [[scala.IllegalArgumentException]] will be thrown.
   */
  def validation : ValidationPolicy

  /**
   * An external/simulated update of the variable's value should not be possible, if the variable is defined as not writeable.
   *
   * @return false if the variable's value should be protected against updates.
   */
  def writeable : Boolean

  /** Whether the variable is subject to history */
  def historyKind : HistoryKind[T]

  /**
   * Variables might be initialized with a value considered valid forever (e.g. constant variables).
   *
   * The [[defaultVariableValue]] will be used to initialize the variable, unless another value has been loaded from the variable's value store.
   * If the value store is configured for the variable's namespace, the variable value will automatically be persisted upon first value update.
   *
   * Note: If the variable is configured to be restored from the value store, while being located in a simulated source system,
   * it is recommended to specify 'Simulated' as default quality, since no other process than collecting RPCs from the simulator
   * will rewrite the quality value.
   *
   * @return The predefined value for this variable.
   */
  def defaultVariableValue : Option[VariableValue[T]]

  /** Shorthand for [[defaultVariableValue]]. */
  final def default: Option[VariableValue[T]] = defaultVariableValue

  /**
   * Shorthand for the defined [[defaultVariableValue]]'s underlying value.
   *
   * @return The default value of the [[defaultVariableValue]].
   */
  final def defaultValue: Option[T] = defaultVariableValue map { _.value }

  /**
   * Shorthand for the defined [[defaultVariableValue]]'s quality value.
   *
   * @return The default quality of the [[defaultVariableValue]].
   */
  final def defaultQuality: Option[Quality.Symbol] = defaultVariableValue map { _.quality }

  /** If the [[VariableMetadata#constraint]] is a [[ValueRange]] it is returned, [[None]] otherwise. */
  final def range: Option[ValueRange[_]] = constraint match {
    // The type argument is erased, so any ValueRange matches regardless of its element type.
    case range: ValueRange[_] => Some(range)
    case _ => None
  }

  /** Check the given [[VariableValue]] for it's [[Quality]] and mostly for the [[Limit]]. */
  def reviseQuality(originalValue : VariableValue[T]): VariableValue[T] = {

    val value = originalValue.value

    // In range only the limit is reset; the incoming quality is kept, so an earlier EU-exceeded
    // quality is not cleared here.
    if (constraint contains value)
      originalValue.copy(limit = NoneLmt)(valueType)

    else
      // Out of the constraint, the value itself is kept but marked UncertainEUExceeded; the limit
      // comes from the range, or stays NoneLmt when the constraint is no range or Limit.forRange
      // throws.
      originalValue.copy(
        quality = Quality.UncertainEUExceeded
        , limit = withTypedRange[Limit](NoneLmt) { (r: ValueRange[T]) ⇒ Limit.forRange(r, value) }
      )(valueType)
  }

  /**
   * If the [[VariableMetadata#constraint]] exposes a [[VariableMetadata#range]]
   * this range is liftet up into its original type and handed over to the operation.
   * The result of this operation is returned.
   *
   * Otherwise a given function is evaluated.
   * This allows convenient typed access to [[ValueRange]] methods.
   */
  protected[informationmodel] def withTypedRange[A](function: ⇒ A)(op: ValueRange[T] ⇒ A): A = {
    (for {
      anyRange ← range
      // The cast is unchecked because of erasure, so a range of another element type only fails
      // inside op, where nonFatalCatch turns the failure into the fallback.
      r = anyRange.asInstanceOf[ValueRange[T]]
      // Any non-fatal exception from op, or a constraint that is not a range, yields the by-name
      // fallback, which is evaluated only then.
      a ← nonFatalCatch.opt(op(r))
    } yield a).getOrElse(function)
  }

  /** Proof that the creation of a variable is requested by a real variable which is in the package 'variables'. */
  private[informationmodel] def packageRestrictionProof : VariableMetadata.VariablePackageToken.type

  /**
   * Only these fields can be changed; valueType, immediatePersistence, writeable and
   * defaultVariableValue keep their current values.
   */
  def withParams(
    description: String = description
    , eu: EngineeringUnit = eu
    , constraint: Constraint[T] = constraint
    , delta: Option[Seq[T]] = delta
    , fractionalDigits: Option[Int] = fractionalDigits
    , validation: ValidationPolicy = validation
    , historyKind: HistoryKind[T] = historyKind
  ): VariableMetadata[T]
}

object VariableMetadata {

  /** Default values for optional arguments */
  object Defaults {

    /** Default [[com.renvaro.controller.common.informationmodel.HasDescription#description]]. */
    val Description = ""

    /** Default [[com.renvaro.controller.common.informationmodel.HasEU#eu]]. */
    val EU: EngineeringUnit = new EngineeringUnit("")

    /** Default [[com.renvaro.controller.common.informationmodel.variables.VariableMetadata#constraint]]. */
    val Constraint = Anything

    /** Default [[com.renvaro.controller.common.informationmodel.variables.VariableMetadata#delta]]. */
    val Delta = None

    /** Default [[com.renvaro.controller.common.informationmodel.variables.VariableMetadata#fractionalDigits]]. */
    val FractionalDigits = None

    /** Default [[com.renvaro.controller.common.informationmodel.variables.VariableMetadata#immediatePersistence]]. */
    val ImmediatePersistence = false

    /** Default [[com.renvaro.controller.common.informationmodel.variables.VariableMetadata#validation]]. */
    val ValidationPolicy = AcceptancePolicy

    /** Default [[com.renvaro.controller.common.informationmodel.variables.VariableMetadata#writeable]]. */
    val Writeable = false

    /** Default [[com.renvaro.controller.common.informationmodel.variables.VariableMetadata#historyKind]]. */
    def HistoryKind : HistoryKind[Nothing] = WithoutHistory
  }

  /**
   * The token is not reachable outside informationmodel, so only code there can implement
   * packageRestrictionProof.
   */
  private[informationmodel] object VariablePackageToken

  /**
   * The ValueType comes from the context bound. By default the value is unconstrained, accepted,
   * not writeable, without history and without a default value.
   */
  def apply[T : ValueType](
    description: String = Defaults.Description
    , eu: EngineeringUnit = Defaults.EU
    , constraint: Constraint[T] = Defaults.Constraint
    , delta: Option[Seq[T]] = Defaults.Delta
    , fractionalDigits: Option[Int] = Defaults.FractionalDigits
    , immediatePersistence: Boolean = Defaults.ImmediatePersistence
    , validation: ValidationPolicy = Defaults.ValidationPolicy
    , writeable: Boolean = Defaults.Writeable
    , historyKind: HistoryKind[T] = Defaults.HistoryKind
    , defaultVariableValue: Option[VariableValue[T]] = None
  ) = DefaultVariableMetadata(
    implicitly[ValueType[T]]
    , description = description
    , eu = eu
    , constraint = constraint
    , delta = delta
    , fractionalDigits = fractionalDigits
    , immediatePersistence = immediatePersistence
    , validation = validation
    , writeable = writeable
    , historyKind = historyKind
    , defaultVariableValue = defaultVariableValue
  )
}
