/*
 * Models a prerequisites check outcome as a sealed result: a single Success, or a Failure holding
 * a sequence of causes.
 */
package com.renvaro.controller.cloud.api.prerequisites

import com.renvaro.controller.utils.types.ProperSerializable

/**
 * Result of the cloud prerequisites check.
 */
sealed trait CloudPrerequisitesCheckResult extends ProperSerializable

object CloudPrerequisitesCheckResult extends Serializable {

  case object Success extends CloudPrerequisitesCheckResult

  /**
   * List of failure causes.
   */
  case class Failure(failures: Seq[FailureCause]) extends CloudPrerequisitesCheckResult

  object Failure {
    /**
     * Wraps one cause in a one-element Seq.
     */
    def apply(cause: FailureCause): Failure = Failure(Seq(cause))
  }
}
