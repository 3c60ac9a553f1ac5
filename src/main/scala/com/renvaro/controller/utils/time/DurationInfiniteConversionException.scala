/*
 * Signals an attempt to turn a Joda Duration marked infinite into a FiniteDuration.
 */
package com.renvaro.controller.utils.time

class DurationInfiniteConversionException extends Exception("Tried to convert JodaTime Duration representing Infinite to Scala FiniteDuration")
