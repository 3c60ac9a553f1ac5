/*
 * Models an error as an identifying ExpandedName plus optional text, and keeps a catalog of
 * predefined errors as constants on the companion object. Each catalog value hands a bare local
 * name and a message to a private overload, which qualifies the name with the opcxmlda namespace
 * and wraps the message in Some. The one exception, E_TOTALTIMETOOLONG, supplies a name already in
 * the renvaro namespace. Code outside the object builds errors from an ExpandedName, either
 * through the case-class constructor, where text defaults to None, or through the String overload
 * below.
 */
package com.renvaro.opcxmlda.messages

import com.renvaro.controller.utils.xml._
import com.renvaro.opcxmlda.OpcXmlDaNamespaces

/**
 * Defines errors according to the opcxml da specification.
 */
case class OPCError(id: ExpandedName, text: Option[String] = None)

/**
 * Three apply variants coexist here, and the compiler chooses among them by argument types: an
 * ExpandedName first argument reaches the public forms, and a String first argument reaches the
 * private one.
 */
object OPCError {
  /**
   * Convenience form for a known message: OPCError(name, "Busy") yields OPCError(name,
   * Some("Busy")), the same value as calling the constructor with Some directly.
   */
  def apply(id: ExpandedName, text: String): OPCError = OPCError(id, Some(text))

  /**
   * Private, so only the values in this object can build an error from a bare local name.
   * Overloading picks this variant whenever the first argument is a String rather than an
   * ExpandedName. Every value built through it is qualified with the opcxmlda namespace.
   * E_TOTALTIMETOOLONG passes its own ExpandedName instead, so it ends up in the renvaro namespace.
   */
  private def apply(localName: String, text: String): OPCError = OPCError(OpcXmlDaNamespaces.opcxmlda *:* localName, Some(text))

  /**
   * Object vals are strict, so every catalog entry is built once on the object's first access and
   * then shared. Because they are case-class values, they also compare equal to any error built
   * with the same name and text.
   */
  val `S_CLAMP`: OPCError = OPCError(
    "S_CLAMP",
    "The value written was accepted but the output was clamped.")

  val `S_DATAQUEUEOVERFLOW`: OPCError = OPCError(
    "S_DATAQUEUEOVERFLOW",
    "Not every detected change has been returned since the server's buffer reached " +
      "its limit and had to purge out the oldest data.")

  val `S_UNSUPPORTEDRATE`: OPCError = OPCError(
    "S_UNSUPPORTEDRATE",
    "The server does not support the requested rate but will use" +
      "the closest available rate.")

  val `E_ACCESS_DENIED`: OPCError = OPCError(
    "E_ACCESS_DENIED",
    "The server denies access (read and/or write) to the specified" +
      "item. This error is typically caused by Web Service security (e.g. " +
      "globally disabled write capabilities).")

  val `E_BUSY`: OPCError = OPCError(
    "E_BUSY",
    "The server is currenly processing another polled refresh for " +
      "one or more of the subscriptions.")

  val `E_FAIL`: OPCError = OPCError(
    "E_FAIL",
    "Unspecified error.")

  val `E_INVALIDCONTINUATIONPOINT`: OPCError = OPCError(
    "E_INVALIDCONTINUATIONPOINT",
    "The continuation point is not valid.")

  val `E_INVALIDFILTER`: OPCError = OPCError(
    "E_INVALIDFILTER",
    "The filter string is not valid.")

  val `E_INVALIDHOLDTIME`: OPCError = OPCError(
    "E_INVALIDHOLDTIME",
    "The hold time is too long (determined by server).")

  val `E_INVALIDITEMNAME`: OPCError = OPCError(
    "E_INVALIDITEMNAME",
    "The item name does not conform the server\u0092\u2019s syntax.")

  val `E_INVALIDITEMPATH`: OPCError = OPCError(
    "E_INVALIDITEMPATH",
    "The item path does not conform the server\u0092\u2019s syntax.")

  val `E_INVALIDPID`: OPCError = OPCError(
    "E_INVALIDPID",
    "The property id is not valid for the item.")

  val `E_NOSUBSCRIPTION`: OPCError = OPCError(
    "E_NOSUBSCRIPTION",
    "An invalid subscription handle was passed to the request.")

  val `E_NOTSUPPORTED`: OPCError = OPCError(
    "E_NOTSUPPORTED",
    "The server does not support writing to the" +
      "quality and/or timestamp.")

  val `E_OUTOFMEMORY`: OPCError = OPCError(
    "E_OUTOFMEMORY",
    "Ran out of memory.")

  val `E_RANGE`: OPCError = OPCError(
    "E_RANGE",
    "The value was out of range.")

  val `E_BADTYPE`: OPCError = OPCError(
    "E_BADTYPE",
    "The passed data type cannot be accepted for this item.")

  val `E_READONLY`: OPCError = OPCError(
    "E_READONLY",
    "The value is read only and may not be written to.")

  val `E_SERVERSTATE`: OPCError = OPCError(
    "E_SERVERSTATE",
    "The operation could not complete due to an abnormal server state.")

  val `E_TIMEDOUT`: OPCError = OPCError(
    "E_TIMEDOUT",
    "The operation took too long to complete (determined by server).")

  val `E_UNKNOWNITEMNAME`: OPCError = OPCError(
    "E_UNKNOWNITEMNAME",
    "The item name is no longer available in the server address space.")

  val `E_UNKNOWNITEMPATH`: OPCError = OPCError(
    "E_UNKNOWNITEMPATH",
    "The item path is no longer available in the server address space.")

  /**
   * Last entry resolved through the private overload; the entry after it is built with an explicit
   * ExpandedName instead.
   */
  val `E_WRITEONLY`: OPCError = OPCError(
    "E_WRITEONLY",
    "The value is write-only and may not be read from or returned as part of a write response.")

  /**
   * The total time, which comprises hold time and wait time, is too long.
   */
  val `E_TOTALTIMETOOLONG`: OPCError = OPCError(
    OpcXmlDaNamespaces.renvaro *:* "E_TOTALTIMETOOLONG",
    "The total time, which comprises hold time and wait time, is too long.")
}
