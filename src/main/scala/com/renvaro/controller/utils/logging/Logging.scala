/*
 * Exposes the abstract logger as an implicit that calls can pick up.
 */
package com.renvaro.controller.utils.logging

/**
 * Core logging trait
 */
trait Logging {

  protected[this] def logger: Logger

  protected[this] final implicit def implicitLogger:Logger = logger
}
