/*
 * Signals a Joda Duration outside the range a Scala Duration supports.
 */
package com.renvaro.controller.utils.time

class DurationConversionException extends Exception("Range violation on conversion from JodaTime- to Scala Duration.")
