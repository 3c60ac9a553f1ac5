package com.renvaro.controller

/**
  * Contains all project specific exception definitions.
  */
package object exception {
  /**
    * Exception indicating that an unsupported value type was specified.
    */
  type UnsupportedValueTypeException = com.renvaro.controller.utils.exception.UnsupportedValueTypeException
}
