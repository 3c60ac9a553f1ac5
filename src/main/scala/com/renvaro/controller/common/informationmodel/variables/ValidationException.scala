/*
 * Exception subclass that adds nothing beyond the message passed to its constructor.
 */
package com.renvaro.controller.common.informationmodel.variables

class ValidationException(message: String) extends Exception(message)
