package com.renvaro.controller.common.informationmodel.variables

import com.renvaro.controller.common.informationmodel.symbollists.Quality
import com.renvaro.controller.common.informationmodel.variables.ValidationReport.Accepted
import com.renvaro.controller.common.informationmodel.variables.ValidationReport.Clamped
import com.renvaro.controller.common.informationmodel.variables.ValidationReport.Rejected
import com.renvaro.controller.utils.collection.immutable.MapWithUtils
import com.renvaro.controller.utils.formatter.Formatter
import com.renvaro.controller.utils.types.ProperSerializable

/** Available value validation policies */ 
sealed trait ValidationPolicy extends ProperSerializable {

  protected[this] type Result[T] = ValidationPolicy.Result[T]

  /** Validates the specified value property as defined by the provided metadata */
  def apply[T](valueUnderTest: VariableValue[T], metadata: VariableMetadata[T]): Result[T] = {
    // Values the constraint admits are returned unchanged; only others reach onBadValue.
    val isGoodValue = metadata.constraint contains valueUnderTest.value
    if (isGoodValue) (Some(valueUnderTest), Accepted)
    else onBadValue(valueUnderTest, metadata)
  }

  /** Specifies how to validate a bad specified value property as defined by the provided metadata */
  def onBadValue[T](badValue: VariableValue[T], metadata: VariableMetadata[T]): Result[T]
}

object ValidationPolicy {

  type Result[T] = (Option[VariableValue[T]], ValidationReport)

  implicit case object Formatter extends Formatter[ValidationPolicy] {

    def toString(a: ValidationPolicy): String = policyToString(a)
    /**
     * Unknown strings, including other letter cases, yield None.
     */
    def fromString(s: String): Option[ValidationPolicy] = stringToPolicy get s

    private[this] val stringToPolicy: Map[String, ValidationPolicy] =
      Map("Accept" -> AcceptancePolicy,
          "Reject" -> RejectionPolicy,
          "Clamp" -> ClampingPolicy)
    /**
     * Must follow stringToPolicy, since object vals initialize in order and this one is derived
     * from it.
     */
    private[this] val policyToString: Map[ValidationPolicy, String] =
      stringToPolicy.inverted
  }
}

/** Accepts outrageous values unconditionally, merely revising their quality as defined by the metadata */
case object AcceptancePolicy extends ValidationPolicy {

  def onBadValue[T](badValue: VariableValue[T], metadata: VariableMetadata[T]): Result[T] = {
    val acceptedValue = metadata reviseQuality badValue
    (Some(acceptedValue), Accepted)
  }
}

/** Clamps outrageous values, accepting them if outrageousness limits are well-defined;
  * delegates to strict rejection otherwise
  */
case object ClampingPolicy extends ValidationPolicy {

  def onBadValue[T](badValue: VariableValue[T], metadata: VariableMetadata[T]): Result[T] = {
    // Fallback when no typed range exists or clamping still fails the constraint.
    def rejected = RejectionPolicy.onBadValue(badValue, metadata)

    metadata.withTypedRange(rejected) {
      typedRange =>
        val clampedValue = typedRange clamp badValue.value
        // Clamping to the range can still break a narrower constraint, so the value is checked
        // again.
        if (metadata.constraint contains clampedValue) {
          // Value limit exceeded, but the clamped value satisfies the constraint:
          // mark the quality as uncertain and record which limit was exceeded.
          // Time stamp and subject are kept.
          val revisedQuality = Quality.UncertainEUExceeded
          // Uses the original, unclamped value so the exceeded bound can be identified.
          val revisedLimit = Limit.forRange(typedRange, badValue.value)
          val revisedValue =
            badValue.copy(value = clampedValue, quality = revisedQuality, limit = revisedLimit)
          val validationReport = Clamped
          (Some(revisedValue), validationReport)
        }
        else rejected
    }
  }
}

/** Rejects outrageous values unconditionally, raising no error */
case object RejectionPolicy extends ValidationPolicy {

  def onBadValue[T](badValue: VariableValue[T], metadata: VariableMetadata[T]): Result[T] = {
    // Dropping the value is reported as Rejected; no exception is thrown.
    val rejectedValue = None
    (rejectedValue, Rejected)
  }
}
