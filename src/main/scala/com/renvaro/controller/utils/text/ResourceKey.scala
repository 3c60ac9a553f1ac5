/*
 * Wraps a resource name as a value class; "name".key builds one, and toString returns the name.
 */
package com.renvaro.controller.utils.text

final class ResourceKey(val name: String) extends AnyVal {
  override def toString(): String = name
}

object ResourceKey {
  implicit class StringToResourceKey(val in: String) extends AnyVal {
    def key: ResourceKey = new ResourceKey(in)
  }
}
