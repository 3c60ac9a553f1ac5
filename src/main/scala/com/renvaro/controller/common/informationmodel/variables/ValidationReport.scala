package com.renvaro
package controller.common.informationmodel.variables

/**
 * Sealed, so the compiler warns when a match over these five reports misses a case.
 */
sealed trait ValidationReport

object ValidationReport {
  /**
    * No range restriction existed that could applied or the value was actually within the defined range and could be used without adjustments.
    */
  case object Accepted extends ValidationReport

  /**
    * The affected values were restricted by range and have been clamped.
    */
  case object Clamped extends ValidationReport

  /**
    * The value was completely outside the range and would have clamped to a single value, which fails the entire process by definition. Therefore it is
    * rejected.
    */
  case object Rejected extends ValidationReport

  /**
    * An exception has occured during the validation process. The value was ignored.
    */
  case object Failed extends ValidationReport

  /**
    * No validation was performed, yet.
    */
  case object Unvalidated extends ValidationReport
}
