/*
 * Unchecked serialization error carrying the class tag that no serializer could handle.
 */
package com.renvaro.controller.utils.serialization

import scala.reflect.ClassTag

case class NoAvailableSerializerException[A](classTag: ClassTag[A]) extends RuntimeException(s"No available Serializer for class $classTag") with SerializeException
