/*
 * Exception pairing a message with the Throwable that caused it.
 */
package com.renvaro.controller.persistence.history

class CouldNotReadTrackException(message: String, t: Throwable)
  extends Exception(message, t)
