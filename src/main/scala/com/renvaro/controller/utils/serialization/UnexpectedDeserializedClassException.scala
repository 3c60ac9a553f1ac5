/*
 * Unchecked error for a deserialized value of type A where type B was expected; the message shows
 * the value and both class tags.
 */
package com.renvaro.controller.utils.serialization

import scala.reflect.ClassTag

case class UnexpectedDeserializedClassException[A, B](a: A, classTagA: ClassTag[A], classTagB: ClassTag[B]) extends RuntimeException(s"Got unexpected deserialized instance $a of type $classTagA but expected an instance of type $classTagB") with SerializeException
