package com.renvaro.controller.modbus.api

import com.renvaro.controller.utils.unsigned._

/**
  * RegisterAddress is Value Class that encapsulates the address of a register within Modbus TCP protocol.
  *
  * @param underlying The address of the modbus register, stored as the bit pattern of an unsigned short in a Short
  */
class RegisterAddress private(private val underlying: Short) extends AnyVal {

  /**
    * Returns the address of the Modbus Register as signed Short
    *
    * @return The address of the Modbus Register as signed Short
    */
  def shortValue = underlying

  /**
    * Returns the address of the Modbus Register as unsigned Short
    *
    * @return The address of the Modbus Register as unsigned Short
    */
  def uShortValue: UShort = underlying.toUShort

  /**
    * Returns the address of the Modbus Register as Integer
    *
    * @return The address of the Modbus Register as Integer
    */
  def intValue: Int = underlying & 0xFFFF

  /**
    * indicates that this is a non-empty instance. Returns false. (So does RegisterAddress.MinValue!)
    *
    * @return false
    */
  def isEmpty: Boolean = false

  /**
   * With isEmpty always false, this lets unapply return the RegisterAddress itself as a name-based
   * extractor result. A pattern RegisterAddress(a) therefore always matches and binds a to the
   * unsigned Int, never to the raw Short. For a stored bit pattern of -1 (0xFFFF), a is 65535. The
   * match cannot fail, even for MinValue, whose address 0 still counts as non-empty. Changing
   * isEmpty, or the type returned here, changes what every such pattern binds or whether it
   * matches.
   */
  def get: Int = intValue

  /**
    * Return a new RegisterAddress with this address plus other.intValue
    *
    * @param other register index to be added
    * @return a new RegisterAddress as sum of this RegisterAddress plus other
    */
  def +(other: UShort) = RegisterAddress(underlying + other.intValue)

  /**
    * Return a new RegisterAddress with this address minus other.intValue
    *
    * @param other register index to be subtracted
    * @return a new RegisterAddress as this RegisterAddress minus other
    */
  def -(other: UShort) = RegisterAddress(underlying - other.intValue)

  /**
    * "Pretty print" of Address
    * Matches toString of Int
    *
    * @return String representation of RegisterAddress as on Integer
    */
  override def toString = intValue.toString
}

/**
  * Factory/extractor for RegisterAddress
  */
object RegisterAddress {

  /**
    * Factory for Register Address Value Class
    *
    * @param registerAddress UShort internally representing the address of the Register
    * @return [[RegisterAddress]]
    */
  def apply(registerAddress: UShort): RegisterAddress = new RegisterAddress(registerAddress.underlying)

  /**
    * Factory for Register Address Value Class
    *
    * @param registerAddress Int representing address of Register
    *                        Range: 0 .. 65535 (0 .. 2^16-1)
    * @return [[RegisterAddress]]
    */
  def apply(registerAddress: Int): RegisterAddress = new RegisterAddress(registerAddress.shortValue)

  /**
    * Extractor for Value Class
    *
    * @param registerAddress [[RegisterAddress]] to be extracted
    * @return the same [[RegisterAddress]]
    */
  def unapply(registerAddress: RegisterAddress): RegisterAddress = registerAddress

  /**
    * Returns the minimum value representable as registerAddress
    *
    * @return minimum value representable as registerAddress
    */
  val MinValue = new RegisterAddress(0)

  /**
    * Returns the maximum value representable as registerAddress
    *
    * @return maximum value representable in registerAddress
    */
  val MaxValue = new RegisterAddress(65535.toShort)

  /**
    * Implicit Ordering for Register Address Value Class, by its unsigned integer value
    */
  implicit val RegisterAddressOrdering: Ordering[RegisterAddress] = Ordering.by(e => e.intValue)
}
