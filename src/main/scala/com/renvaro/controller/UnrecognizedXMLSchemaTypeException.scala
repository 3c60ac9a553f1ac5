/*
 * Exception carrying a message, with an optional underlying cause attached through initCause.
 */
package com.renvaro.controller

class UnrecognizedXMLSchemaTypeException(message: String, cause: Option[Throwable] = None) extends Exception(message) {
  cause.foreach(initCause)
}
