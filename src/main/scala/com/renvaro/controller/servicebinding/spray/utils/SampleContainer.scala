/*
 * Pairs a millisecond timestamp with an optional sample value.
 */
package com.renvaro.controller.servicebinding.spray.utils

class SampleContainer[A] (
  val timeStamp: Long,
  val value: Option[A]
)
