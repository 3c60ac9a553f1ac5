package com.renvaro.controller.cloud.api.token

/**
 * iat is required while nbf and exp are optional, so a claim may carry no expiry.
 */
final case class ServiceJwtClaim(
  iss: String // Issuer
  , iat: Long // Issued at
  , nbf: Option[Long] // Not before
  , exp: Option[Long] // Expiration
  , deviceTypeIds: Seq[String] // Device-type IDs
  , serviceEngineerInfo: ServiceEngineer // Service engineer info
)

object ServiceJwtClaim {

  object Fields {
    val iss = "iss"
    val iat = "iat"
    val nbf = "nbf"
    val exp = "exp"
    val deviceTypeIds = "deviceTypeIds"
    val serviceEngineerInfo = "serviceEngineerInfo"
  }
}
