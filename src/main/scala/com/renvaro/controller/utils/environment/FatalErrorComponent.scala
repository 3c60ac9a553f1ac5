/*
 * Declares a component exposing a FatalError whose lockdown never returns, plus an exception
 * carrying a message and optional cause.
 */
package com.renvaro.controller.utils.environment

trait FatalErrorComponent {
  def fatalError: FatalError

  trait FatalError {
    def lockdown(): Nothing
  }
}

case class FatalErrorException(detailMessage: String, cause: Throwable) extends Exception(detailMessage, cause) {
  def this(detailMessage: String) = this(detailMessage, null)

  override def getLocalizedMessage(): String = super.getLocalizedMessage()
}
