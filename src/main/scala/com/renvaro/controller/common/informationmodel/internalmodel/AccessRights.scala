package com.renvaro.controller.common.informationmodel.internalmodel

/**
  * An AccessRights consists of an coding containing the possibilities to read and write values.
  * It is a value translation to easier display the access rights within a string in Scala.
  *
  * @param string The access rights string
  */
class AccessRights private (val string: String) extends AnyVal {

  /**
   * True when any of the characters is a 'w', wherever it stands.
   */
  def isWriteable = string.contains("w")
}

/**
  * The Object defining the AccessRights.
  */
object AccessRights {

  /**
    * Create a [[com.renvaro.controller.common.informationmodel.internalmodel.AccessRights]]. Its constructor is private.
    *
    * @param accessRight The access right string
    * @return The validated access rights
    */
  def apply(accessRight: String): AccessRights = {
    // Throws IllegalArgumentException for an invalid string, so no AccessRights value can hold
    // one.
    require(isValid(accessRight), "The string is not correctly formatted for an AccessRight.")
    new AccessRights(accessRight)
  }

  private val StringAccessLength = 8

  private val Regex = "([rw-]*)?".r

  /**
    * Validate an AccessRights string.
    * It must be formatted with rw characters.
    *
    * @param candidate The string to be validated
    * @return True when it is correct; False whenever it is wrong.
    */
  private def isValid(candidate: String) = candidate match {
    // Scala regex patterns must match the whole string, so only strings of exactly 8 characters
    // from 'r', 'w' and '-' pass, e.g. "rw------".
    case Regex(_*) => if (candidate.length.equals(StringAccessLength)) true else false
    case _ => false
  }
}
