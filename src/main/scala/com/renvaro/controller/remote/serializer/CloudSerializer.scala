/*
 * Defines the binary formats for cloud authentication and cloud prerequisite-check results by
 * combining derived case-class serializers with discriminator tags. Only the credentials,
 * authentication-result and prerequisite-result serializers are exposed as implicits; the rest are
 * private helpers that these select while reading or writing. Both result types start with a
 * boolean flag, and failure causes use a one-byte tag.
 */
package com.renvaro.controller.remote.serializer

import com.renvaro.controller.utils.serialization.Serializer
import com.renvaro.controller.cloud.api.AuthJwt
import com.renvaro.controller.cloud.api.services.AuthenticationServiceInterfaceBase.{AuthenticationResult, Credentials}
import com.renvaro.controller.cloud.api.services.AuthenticationServiceInterfaceBase.AuthenticationResult.{Authenticated, AuthenticationFailed}

trait CloudSerializer {
  import Serializer._

  private implicit val authJwtSerializer: Serializer[AuthJwt] = Generic.generic
  implicit val cloudCredentialsSerializer: Serializer[Credentials] = Generic.generic
  private implicit val cloudAuthSuccessSerializer: Serializer[Authenticated] = Generic.generic
  private implicit val cloudAuthFailedSerializer: Serializer[AuthenticationFailed] = Generic.generic
  /**
   * When reading, the boolean chooses the nested format: true uses the Authenticated serializer
   * and false the AuthenticationFailed one. When writing, the second block gives the flag, so an
   * Authenticated value is written as true.
   */
  implicit val cloudAuthResultSerializer = boolean.asDiscriminatorFor[AuthenticationResult] { bool =>
    locally {
      if (bool)
        cloudAuthSuccessSerializer
      else
        cloudAuthFailedSerializer
    }
  } {
    case _: Authenticated => true
    case _: AuthenticationFailed => false
  }

  import com.renvaro.controller.cloud.api.prerequisites._
  // Each failure cause is written as a fixed byte tag.
  private implicit val failureCauseSerializer = byte.asDiscriminatorFor[FailureCause] { index =>
    // A tag outside 1 to 8 matches no case, so decoding it throws a MatchError.
    provided(index match {
      case 1 => FailureCause.CertificateError
      case 2 => FailureCause.StorageNotOtaCapable
      case 3 => FailureCause.InvalidNetworkConfig
      case 4 => FailureCause.CloudUnreachable
      case 5 => FatalFailureCause.CertificateCheckFailed
      case 6 => FatalFailureCause.CloudReachableCheckFailed
      case 7 => FatalFailureCause.NetworkConfigCheckFailed
      case 8 => FatalFailureCause.StorageOtaCheckFailed
    })
  } {
    // These tags must mirror the decoding table above; for example, CloudUnreachable is written as
    // 4 and read back from 4, so changing only one side makes values decode as the wrong cause.
    case FailureCause.CertificateError => 1: Byte
    case FailureCause.StorageNotOtaCapable => 2.toByte
    case FailureCause.InvalidNetworkConfig => 3.toByte
    case FailureCause.CloudUnreachable => 4.toByte
    case FatalFailureCause.CertificateCheckFailed => 5.toByte
    case FatalFailureCause.CloudReachableCheckFailed => 6.toByte
    case FatalFailureCause.NetworkConfigCheckFailed => 7.toByte
    case FatalFailureCause.StorageOtaCheckFailed => 8.toByte
  }
  private implicit val prereqCheckFailureSerializer: Serializer[CloudPrerequisitesCheckResult.Failure] = Generic.generic
  /**
   * Success carries no data, so true yields the fixed Success value through provided, while false
   * reads a Failure with its derived serializer.
   */
  implicit val prereqCheckResultSerializer = boolean.asDiscriminatorFor[CloudPrerequisitesCheckResult] { bool =>
    locally {
      if (bool)
        provided(CloudPrerequisitesCheckResult.Success)
      else
        prereqCheckFailureSerializer
    }
  } {
    case CloudPrerequisitesCheckResult.Success => true
    case _:CloudPrerequisitesCheckResult.Failure => false
  }
}
