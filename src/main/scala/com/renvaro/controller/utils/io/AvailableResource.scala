package com.renvaro.controller.utils.io

import java.io.InputStream

import com.renvaro.controller.utils.performance.Maybe

object AvailableResource {
  /** Useful to query a resource in a pattern match
    *
    * Usage:
    * {{{
    *   "/absolute/path/to/resource" match {
    *     case AvailableResource(inputStream) => // the resource is available and points to `inputStream`
    *     case _ => // the resource is not available
    *   }
    * }}}
    */
  def unapply(path: String): Maybe[InputStream] = Maybe(getClass.getResourceAsStream(path))
}
