/*
 * Helpers for quick console debugging: stack trace dumps, pass-through printing that returns its
 * argument, and hex rendering of bytes.
 */
package com.renvaro.controller
package utils
package debug

object DebugUtil {

  def stackTrace(thread : Thread = Thread.currentThread) : String = thread.getStackTrace.map( _.toString ).mkString ("\n", "\n", "\n")

  def printStackTrace(thread : Thread = Thread.currentThread) = print(stackTrace(thread))

  def trace[A](a: A) = {
    print(a)
    a
  }

  def traceMkString[A](a: A)(f:  A => String) = {
    print(f(a))
    a
  }

  def traceln[A](a: A) = {
    println(a)
    a
  }

  def tracelnMkString[A](a: A)(f:  A => String) = {
    println(f(a))
    a
  }

  /**
   * Only the low 16 bits are kept as two bytes, so 0x1234ABCD gives "0xABCD".
   */
  def hexStringForInt(check:Int) : String = hexStringForArray(Array[Byte]((check >> 8 & 0xFF).toByte, (check & 0xFF).toByte))

  /**
   * Bytes are widened to 0..255, and values below 0x10 get a leading zero: -1 gives "FF", 5 gives
   * "05".
   */
  def hexStringForArray( in : Array[Byte] ) : String = in.map(_ & 0xFF).map(x => if ( x > 0xF) x.toHexString else "0" + x.toHexString).mkString("0x", "", "" ).toUpperCase

}
