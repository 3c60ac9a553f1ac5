/*
 * Wraps an identifier string as a value class; fileName and toString both return it unchanged.
 */
package com.valsavel.bpc.persistence.api

/**
 * Unique identifier
 */
final case class Uid(private val value : String) extends AnyVal {

  def fileName : String = value

  override def toString(): String = value
}

object Uid {
  val Unknown = Uid("Unknown")
}
