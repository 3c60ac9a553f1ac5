/*
 * Defines the causes a prerequisites check can report, in two unsealed trait families;
 * FatalFailureCause extends FailureCause, so both fit in one Failure sequence.
 */
package com.renvaro.controller.cloud.api.prerequisites

trait FailureCause

object FailureCause {
  case object InvalidNetworkConfig extends FailureCause
  case object StorageNotOtaCapable extends FailureCause
  case object CertificateError extends FailureCause
  case object CloudUnreachable extends FailureCause
}

/**
 * Not sealed, so other files may add causes.
 */
trait FatalFailureCause extends FailureCause

object FatalFailureCause {
  case object NetworkConfigCheckFailed extends FatalFailureCause
  case object StorageOtaCheckFailed extends FatalFailureCause
  case object CertificateCheckFailed extends FatalFailureCause
  case object CloudReachableCheckFailed extends FatalFailureCause
}
