/*
 * Holds a service engineer's name, email and organization, with Fields giving each member's name
 * as a string key.
 */
package com.renvaro.controller.cloud.api.token

final case class ServiceEngineer(
  name: String
  , email: String
  , organization: String
)

object ServiceEngineer {
  object Fields {
    val name = "name"
    val email = "email"
    val organization = "organization"
  }
}
