/*
 * Checked IO error keeping the object that failed to serialize and the underlying cause.
 */
package com.renvaro.controller.utils.serialization

import java.io.IOException

case class UnableToSerializeException(obj: Any, reason: Throwable) extends IOException(s"Unable to serialize $obj", reason) with SerializeException
