package com.renvaro.controller.utils.constraint

/**
 * Constraint for limiting the length of a string.
 *
 * @param minLength The minimum length allowed
 * @param maxLength The maximum length allowed
 */
case class StringLengthConstraint(minLength: Int = 0, maxLength: Int = Int.MaxValue)
  extends Constraint[String] {
  // Violations throw IllegalArgumentException at construction; equal bounds are allowed.
  require(minLength >= 0, "Minimum length must be zero or positive")
  require(maxLength >= minLength, "Maximum length must be at least as large as minimum length")

  override def name = "StringLength"

  /**
   * Determines whether a value is contained within the constraint.
   *
   * @param value The value in question
   * @return True if the value is contained by this constraint, false otherwise
   */
  override def contains(value: String) = {
    val length = value.length

    // Both bounds are inclusive, e.g. StringLength(2, 4) accepts lengths 2, 3 and 4.
    minLength <= length && length <= maxLength
  }

  override def toString = s"$name($minLength, $maxLength)"
}
