/*
 * Builds loggers by name; a class's logger uses its full class name.
 */
package com.renvaro.controller.utils.logging

trait LoggerFactory {
  def apply(name: String): Logger

  def apply(clazz: Class[_]): Logger = apply(clazz.getName)
}
