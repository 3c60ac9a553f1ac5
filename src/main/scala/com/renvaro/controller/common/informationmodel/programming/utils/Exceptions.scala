/*
 * Defines the exceptions for when a program's variable reads or writes fail, or when a function it
 * needs is disabled or in Error; each builds its message from the path.
 */
package com.renvaro.controller.common.informationmodel.programming.utils

import com.renvaro.controller.common.informationmodel.structure.{CanonicalPath, Path}
import com.renvaro.controller.common.informationmodel.variables.VariableValue

/**
 * Declaration of shared exceptions related to program execution
 */
object Exceptions {

  /**
   * r is whatever reply arrived instead of a valid one, shown as is in the message.
   */
  class ReadFailedException(path: CanonicalPath, r: Any) extends Exception(s"Read of $path failed: Got $r")

  class WriteFailedException(path: CanonicalPath, value: VariableValue[_], r: Any) extends Exception(s"Write of $path with value $value failed: Got $r")

  /**
   * functionPath is a public val, so handlers can tell which function failed.
   */
  class FunctionDisabledException(val functionPath: Path) extends Exception(s"Function with path $functionPath has been disabled during execution of a program, that requires this function.")

  class FunctionErrorException(val functionPath: Path) extends Exception(s"Can't use function $functionPath in program because it is in state Error.")

}
