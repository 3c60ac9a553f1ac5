/*
 * Builds and fills byte arrays from individually passed Byte values, with one fixed-arity overload
 * for each count instead of a varargs parameter. The updateElements overloads cover one to
 * twenty-two bytes: each checks bounds with require, then stores argument bN at index offset + N.
 * The make overloads allocate an array of exactly their argument count and pass it to the matching
 * updateElements at offset 0. The no-argument make returns the shared Empty array instead of
 * allocating one. Empty is the only state kept, and the methods can be called in any order.
 */
package com.renvaro.controller.utils.performance

object ByteArray {
  /**
   * Zero-length array shared by every caller of make(). It has no elements, so no caller can
   * change its contents, and one instance can be handed out repeatedly.
   */
  val Empty = new Array[Byte](0)

  /**
   * Returns Empty itself, so repeated calls give the identical instance and eq holds between them.
   * Every other make overload allocates a new array on each call.
   */
  def make(): Array[Byte] = Empty

  /**
   * Writes one byte at offset. Every overload below has the same shape, and the length it requires
   * is offset plus its number of byte parameters.
   */
  def updateElements(offset: Int, v: Array[Byte], b0: Byte): Unit = {
    // A negative offset fails here with IllegalArgumentException before any store, instead of
    // failing later as an index exception from the array write.
    require(offset >= 0)
    // Both checks run before any store, so if either fails the array is left unchanged. A null v
    // throws NullPointerException when its length is read. Example: for a length-4 array, offset 3
    // passes (4 >= 3 + 1) and offset 4 fails (4 < 4 + 1).
    require(v.length >= offset + 1)
    // The "+ 0" keeps this store in the same form as the longer overloads, where argument bN lands
    // at index offset + N.
    v(offset + 0) = b0
  }

  /**
   * Two-byte variant. b0 goes to the lower index, so the bytes appear in the array in argument
   * order.
   */
  def updateElements(offset: Int, v: Array[Byte], b0: Byte, b1: Byte): Unit = {
    require(offset >= 0)
    // Needs two slots starting at offset, so for an array of length 2 only offset 0 is accepted.
    require(v.length >= offset + 2)
    v(offset + 0) = b0
    v(offset + 1) = b1
  }

  /**
   * Three-byte variant. Example: offset 2 into a length-5 array passes 5 >= 2 + 3 and writes
   * indices 2, 3 and 4.
   */
  def updateElements(offset: Int, v: Array[Byte], b0: Byte, b1: Byte, b2: Byte): Unit = {
    require(offset >= 0)
    require(v.length >= offset + 3)
    v(offset + 0) = b0
    v(offset + 1) = b1
    v(offset + 2) = b2
  }

  /**
   * Four-byte variant. Indices outside offset until offset + 4 are not touched, so whatever they
   * held before is kept.
   */
  def updateElements(offset: Int, v: Array[Byte], b0: Byte, b1: Byte, b2: Byte, b3: Byte): Unit = {
    require(offset >= 0)
    // For a length-4 array the only accepted offset is 0, because offset 1 would need length 5.
    require(v.length >= offset + 4)
    v(offset + 0) = b0
    v(offset + 1) = b1
    v(offset + 2) = b2
    v(offset + 3) = b3
  }

  /**
   * Five-byte variant with the same check-then-store order and a required length of offset + 5.
   */
  def updateElements(offset: Int, v: Array[Byte], b0: Byte, b1: Byte, b2: Byte, b3: Byte, b4: Byte): Unit = {
    require(offset >= 0)
    require(v.length >= offset + 5)
    v(offset + 0) = b0
    v(offset + 1) = b1
    v(offset + 2) = b2
    v(offset + 3) = b3
    v(offset + 4) = b4
  }

  /**
   * Six-byte variant. Example: offset 10 into a length-16 array writes indices 10 through 15, the
   * last six slots.
   */
  def updateElements(offset: Int, v: Array[Byte], b0: Byte, b1: Byte, b2: Byte, b3: Byte, b4: Byte, b5: Byte): Unit = {
    require(offset >= 0)
    require(v.length >= offset + 6)
    v(offset + 0) = b0
    v(offset + 1) = b1
    v(offset + 2) = b2
    v(offset + 3) = b3
    v(offset + 4) = b4
    v(offset + 5) = b5
  }

  /**
   * Seven-byte variant. If the length check fails, none of the seven bytes is written.
   */
  def updateElements(offset: Int, v: Array[Byte], b0: Byte, b1: Byte, b2: Byte, b3: Byte, b4: Byte, b5: Byte, b6: Byte): Unit = {
    require(offset >= 0)
    require(v.length >= offset + 7)
    v(offset + 0) = b0
    v(offset + 1) = b1
    v(offset + 2) = b2
    v(offset + 3) = b3
    v(offset + 4) = b4
    v(offset + 5) = b5
    v(offset + 6) = b6
  }

  /**
   * Eight-byte variant. It fills a full eight-slot window, e.g. indices 8 to 15 when offset is 8.
   */
  def updateElements(offset: Int, v: Array[Byte], b0: Byte, b1: Byte, b2: Byte, b3: Byte, b4: Byte, b5: Byte, b6: Byte, b7: Byte): Unit = {
    require(offset >= 0)
    // offset + 8 is Int arithmetic. For an offset within 8 of Int.MaxValue the sum wraps negative
    // and this check passes, and the first store then throws ArrayIndexOutOfBoundsException
    // instead of IllegalArgumentException.
    require(v.length >= offset + 8)
    v(offset + 0) = b0
    v(offset + 1) = b1
    v(offset + 2) = b2
    v(offset + 3) = b3
    v(offset + 4) = b4
    v(offset + 5) = b5
    v(offset + 6) = b6
    v(offset + 7) = b7
  }

  /**
   * Nine-byte variant. Example: offset 0 on a length-9 array passes 9 >= 0 + 9 exactly and fills
   * the whole array.
   */
  def updateElements(offset: Int, v: Array[Byte], b0: Byte, b1: Byte, b2: Byte, b3: Byte, b4: Byte, b5: Byte, b6: Byte, b7: Byte, b8: Byte): Unit = {
    require(offset >= 0)
    require(v.length >= offset + 9)
    v(offset + 0) = b0
    v(offset + 1) = b1
    v(offset + 2) = b2
    v(offset + 3) = b3
    v(offset + 4) = b4
    v(offset + 5) = b5
    v(offset + 6) = b6
    v(offset + 7) = b7
    v(offset + 8) = b8
  }

  /**
   * Ten-byte variant. Its required length is offset + 10, so an array of length 12 accepts offsets
   * 0, 1 and 2.
   */
  def updateElements(offset: Int, v: Array[Byte], b0: Byte, b1: Byte, b2: Byte, b3: Byte, b4: Byte, b5: Byte, b6: Byte, b7: Byte, b8: Byte, b9: Byte): Unit = {
    require(offset >= 0)
    require(v.length >= offset + 10)
    v(offset + 0) = b0
    v(offset + 1) = b1
    v(offset + 2) = b2
    v(offset + 3) = b3
    v(offset + 4) = b4
    v(offset + 5) = b5
    v(offset + 6) = b6
    v(offset + 7) = b7
    v(offset + 8) = b8
    v(offset + 9) = b9
  }

  /**
   * Eleven-byte variant. Stores run from offset upward in argument order, b0 first and b10 last.
   */
  def updateElements(offset: Int, v: Array[Byte], b0: Byte, b1: Byte, b2: Byte, b3: Byte, b4: Byte, b5: Byte, b6: Byte, b7: Byte, b8: Byte, b9: Byte, b10: Byte): Unit = {
    require(offset >= 0)
    require(v.length >= offset + 11)
    v(offset + 0) = b0
    v(offset + 1) = b1
    v(offset + 2) = b2
    v(offset + 3) = b3
    v(offset + 4) = b4
    v(offset + 5) = b5
    v(offset + 6) = b6
    v(offset + 7) = b7
    v(offset + 8) = b8
    v(offset + 9) = b9
    v(offset + 10) = b10
  }

  /**
   * Twelve-byte variant, with the same bounds rule of offset >= 0 and v.length >= offset + 12.
   */
  def updateElements(offset: Int, v: Array[Byte], b0: Byte, b1: Byte, b2: Byte, b3: Byte, b4: Byte, b5: Byte, b6: Byte, b7: Byte, b8: Byte, b9: Byte, b10: Byte, b11: Byte): Unit = {
    require(offset >= 0)
    require(v.length >= offset + 12)
    v(offset + 0) = b0
    v(offset + 1) = b1
    v(offset + 2) = b2
    v(offset + 3) = b3
    v(offset + 4) = b4
    v(offset + 5) = b5
    v(offset + 6) = b6
    v(offset + 7) = b7
    v(offset + 8) = b8
    v(offset + 9) = b9
    v(offset + 10) = b10
    v(offset + 11) = b11
  }

  /**
   * Thirteen-byte variant. Example: offset 7 into a length-20 array writes indices 7 through 19.
   */
  def updateElements(offset: Int, v: Array[Byte], b0: Byte, b1: Byte, b2: Byte, b3: Byte, b4: Byte, b5: Byte, b6: Byte, b7: Byte, b8: Byte, b9: Byte, b10: Byte, b11: Byte, b12: Byte): Unit = {
    require(offset >= 0)
    require(v.length >= offset + 13)
    v(offset + 0) = b0
    v(offset + 1) = b1
    v(offset + 2) = b2
    v(offset + 3) = b3
    v(offset + 4) = b4
    v(offset + 5) = b5
    v(offset + 6) = b6
    v(offset + 7) = b7
    v(offset + 8) = b8
    v(offset + 9) = b9
    v(offset + 10) = b10
    v(offset + 11) = b11
    v(offset + 12) = b12
  }

  /**
   * Fourteen-byte variant. A failing require leaves all fourteen target slots unchanged.
   */
  def updateElements(offset: Int, v: Array[Byte], b0: Byte, b1: Byte, b2: Byte, b3: Byte, b4: Byte, b5: Byte, b6: Byte, b7: Byte, b8: Byte, b9: Byte, b10: Byte, b11: Byte, b12: Byte, b13: Byte): Unit = {
    require(offset >= 0)
    require(v.length >= offset + 14)
    v(offset + 0) = b0
    v(offset + 1) = b1
    v(offset + 2) = b2
    v(offset + 3) = b3
    v(offset + 4) = b4
    v(offset + 5) = b5
    v(offset + 6) = b6
    v(offset + 7) = b7
    v(offset + 8) = b8
    v(offset + 9) = b9
    v(offset + 10) = b10
    v(offset + 11) = b11
    v(offset + 12) = b12
    v(offset + 13) = b13
  }

  /**
   * Fifteen-byte variant. Its required length is offset + 15, so for a length-15 array only offset
   * 0 is accepted.
   */
  def updateElements(offset: Int, v: Array[Byte], b0: Byte, b1: Byte, b2: Byte, b3: Byte, b4: Byte, b5: Byte, b6: Byte, b7: Byte, b8: Byte, b9: Byte, b10: Byte, b11: Byte, b12: Byte, b13: Byte, b14: Byte): Unit = {
    require(offset >= 0)
    require(v.length >= offset + 15)
    v(offset + 0) = b0
    v(offset + 1) = b1
    v(offset + 2) = b2
    v(offset + 3) = b3
    v(offset + 4) = b4
    v(offset + 5) = b5
    v(offset + 6) = b6
    v(offset + 7) = b7
    v(offset + 8) = b8
    v(offset + 9) = b9
    v(offset + 10) = b10
    v(offset + 11) = b11
    v(offset + 12) = b12
    v(offset + 13) = b13
    v(offset + 14) = b14
  }

  /**
   * Sixteen-byte variant. Example: offset 16 in a length-32 array fills the upper half, indices 16
   * through 31.
   */
  def updateElements(offset: Int, v: Array[Byte], b0: Byte, b1: Byte, b2: Byte, b3: Byte, b4: Byte, b5: Byte, b6: Byte, b7: Byte, b8: Byte, b9: Byte, b10: Byte, b11: Byte, b12: Byte, b13: Byte, b14: Byte, b15: Byte): Unit = {
    require(offset >= 0)
    require(v.length >= offset + 16)
    v(offset + 0) = b0
    v(offset + 1) = b1
    v(offset + 2) = b2
    v(offset + 3) = b3
    v(offset + 4) = b4
    v(offset + 5) = b5
    v(offset + 6) = b6
    v(offset + 7) = b7
    v(offset + 8) = b8
    v(offset + 9) = b9
    v(offset + 10) = b10
    v(offset + 11) = b11
    v(offset + 12) = b12
    v(offset + 13) = b13
    v(offset + 14) = b14
    v(offset + 15) = b15
  }

  /**
   * Seventeen-byte variant. Argument bN again lands at offset + N, so b16 is the last byte stored.
   */
  def updateElements(offset: Int, v: Array[Byte], b0: Byte, b1: Byte, b2: Byte, b3: Byte, b4: Byte, b5: Byte, b6: Byte, b7: Byte, b8: Byte, b9: Byte, b10: Byte, b11: Byte, b12: Byte, b13: Byte, b14: Byte, b15: Byte, b16: Byte): Unit = {
    require(offset >= 0)
    require(v.length >= offset + 17)
    v(offset + 0) = b0
    v(offset + 1) = b1
    v(offset + 2) = b2
    v(offset + 3) = b3
    v(offset + 4) = b4
    v(offset + 5) = b5
    v(offset + 6) = b6
    v(offset + 7) = b7
    v(offset + 8) = b8
    v(offset + 9) = b9
    v(offset + 10) = b10
    v(offset + 11) = b11
    v(offset + 12) = b12
    v(offset + 13) = b13
    v(offset + 14) = b14
    v(offset + 15) = b15
    v(offset + 16) = b16
  }

  /**
   * Eighteen-byte variant, with the same check-then-store order and a required length of offset +
   * 18.
   */
  def updateElements(offset: Int, v: Array[Byte], b0: Byte, b1: Byte, b2: Byte, b3: Byte, b4: Byte, b5: Byte, b6: Byte, b7: Byte, b8: Byte, b9: Byte, b10: Byte, b11: Byte, b12: Byte, b13: Byte, b14: Byte, b15: Byte, b16: Byte, b17: Byte): Unit = {
    require(offset >= 0)
    require(v.length >= offset + 18)
    v(offset + 0) = b0
    v(offset + 1) = b1
    v(offset + 2) = b2
    v(offset + 3) = b3
    v(offset + 4) = b4
    v(offset + 5) = b5
    v(offset + 6) = b6
    v(offset + 7) = b7
    v(offset + 8) = b8
    v(offset + 9) = b9
    v(offset + 10) = b10
    v(offset + 11) = b11
    v(offset + 12) = b12
    v(offset + 13) = b13
    v(offset + 14) = b14
    v(offset + 15) = b15
    v(offset + 16) = b16
    v(offset + 17) = b17
  }

  /**
   * Nineteen-byte variant. Example: offset 1 into a length-20 array passes 20 >= 1 + 19 and leaves
   * only index 0 untouched.
   */
  def updateElements(offset: Int, v: Array[Byte], b0: Byte, b1: Byte, b2: Byte, b3: Byte, b4: Byte, b5: Byte, b6: Byte, b7: Byte, b8: Byte, b9: Byte, b10: Byte, b11: Byte, b12: Byte, b13: Byte, b14: Byte, b15: Byte, b16: Byte, b17: Byte, b18: Byte): Unit = {
    require(offset >= 0)
    require(v.length >= offset + 19)
    v(offset + 0) = b0
    v(offset + 1) = b1
    v(offset + 2) = b2
    v(offset + 3) = b3
    v(offset + 4) = b4
    v(offset + 5) = b5
    v(offset + 6) = b6
    v(offset + 7) = b7
    v(offset + 8) = b8
    v(offset + 9) = b9
    v(offset + 10) = b10
    v(offset + 11) = b11
    v(offset + 12) = b12
    v(offset + 13) = b13
    v(offset + 14) = b14
    v(offset + 15) = b15
    v(offset + 16) = b16
    v(offset + 17) = b17
    v(offset + 18) = b18
  }

  /**
   * Twenty-byte variant. Its required length is offset + 20.
   */
  def updateElements(offset: Int, v: Array[Byte], b0: Byte, b1: Byte, b2: Byte, b3: Byte, b4: Byte, b5: Byte, b6: Byte, b7: Byte, b8: Byte, b9: Byte, b10: Byte, b11: Byte, b12: Byte, b13: Byte, b14: Byte, b15: Byte, b16: Byte, b17: Byte, b18: Byte, b19: Byte): Unit = {
    require(offset >= 0)
    require(v.length >= offset + 20)
    v(offset + 0) = b0
    v(offset + 1) = b1
    v(offset + 2) = b2
    v(offset + 3) = b3
    v(offset + 4) = b4
    v(offset + 5) = b5
    v(offset + 6) = b6
    v(offset + 7) = b7
    v(offset + 8) = b8
    v(offset + 9) = b9
    v(offset + 10) = b10
    v(offset + 11) = b11
    v(offset + 12) = b12
    v(offset + 13) = b13
    v(offset + 14) = b14
    v(offset + 15) = b15
    v(offset + 16) = b16
    v(offset + 17) = b17
    v(offset + 18) = b18
    v(offset + 19) = b19
  }

  /**
   * Twenty-one-byte variant. Passing a shorter array throws before any byte is written.
   */
  def updateElements(offset: Int, v: Array[Byte], b0: Byte, b1: Byte, b2: Byte, b3: Byte, b4: Byte, b5: Byte, b6: Byte, b7: Byte, b8: Byte, b9: Byte, b10: Byte, b11: Byte, b12: Byte, b13: Byte, b14: Byte, b15: Byte, b16: Byte, b17: Byte, b18: Byte, b19: Byte, b20: Byte): Unit = {
    require(offset >= 0)
    require(v.length >= offset + 21)
    v(offset + 0) = b0
    v(offset + 1) = b1
    v(offset + 2) = b2
    v(offset + 3) = b3
    v(offset + 4) = b4
    v(offset + 5) = b5
    v(offset + 6) = b6
    v(offset + 7) = b7
    v(offset + 8) = b8
    v(offset + 9) = b9
    v(offset + 10) = b10
    v(offset + 11) = b11
    v(offset + 12) = b12
    v(offset + 13) = b13
    v(offset + 14) = b14
    v(offset + 15) = b15
    v(offset + 16) = b16
    v(offset + 17) = b17
    v(offset + 18) = b18
    v(offset + 19) = b19
    v(offset + 20) = b20
  }

  /**
   * Largest updateElements overload, for twenty-two bytes. Writing more bytes through these
   * methods takes several calls with advancing offsets, e.g. offset 0 and then offset 22.
   */
  def updateElements(offset: Int, v: Array[Byte], b0: Byte, b1: Byte, b2: Byte, b3: Byte, b4: Byte, b5: Byte, b6: Byte, b7: Byte, b8: Byte, b9: Byte, b10: Byte, b11: Byte, b12: Byte, b13: Byte, b14: Byte, b15: Byte, b16: Byte, b17: Byte, b18: Byte, b19: Byte, b20: Byte, b21: Byte): Unit = {
    require(offset >= 0)
    require(v.length >= offset + 22)
    v(offset + 0) = b0
    v(offset + 1) = b1
    v(offset + 2) = b2
    v(offset + 3) = b3
    v(offset + 4) = b4
    v(offset + 5) = b5
    v(offset + 6) = b6
    v(offset + 7) = b7
    v(offset + 8) = b8
    v(offset + 9) = b9
    v(offset + 10) = b10
    v(offset + 11) = b11
    v(offset + 12) = b12
    v(offset + 13) = b13
    v(offset + 14) = b14
    v(offset + 15) = b15
    v(offset + 16) = b16
    v(offset + 17) = b17
    v(offset + 18) = b18
    v(offset + 19) = b19
    v(offset + 20) = b20
    v(offset + 21) = b21
  }

  /**
   * Allocates a one-element array and fills it through updateElements at offset 0. Because the
   * array length equals the argument count, the require checks there pass for every make overload.
   */
  def make(b0: Byte): Array[Byte] = {
    // New JVM arrays start zero-filled, but the next call overwrites every slot, so no default
    // zero remains.
    val v = new Array[Byte](1)
    updateElements(0, v, b0)
    v
  }

  /**
   * Example: make(1, 2) returns a new array holding 1 at index 0 and 2 at index 1.
   */
  def make(b0: Byte, b1: Byte): Array[Byte] = {
    val v = new Array[Byte](2)
    updateElements(0, v, b0, b1)
    v
  }

  /**
   * Example: make(7, 8, 9) allocates length 3, and updateElements checks 3 >= 0 + 3 before storing
   * 7, 8 and 9.
   */
  def make(b0: Byte, b1: Byte, b2: Byte): Array[Byte] = {
    val v = new Array[Byte](3)
    updateElements(0, v, b0, b1, b2)
    v
  }

  /**
   * Four-byte constructor. Each call returns a distinct array, so changing one result does not
   * affect another.
   */
  def make(b0: Byte, b1: Byte, b2: Byte, b3: Byte): Array[Byte] = {
    val v = new Array[Byte](4)
    updateElements(0, v, b0, b1, b2, b3)
    v
  }

  def make(b0: Byte, b1: Byte, b2: Byte, b3: Byte, b4: Byte): Array[Byte] = {
    val v = new Array[Byte](5)
    updateElements(0, v, b0, b1, b2, b3, b4)
    v
  }

  /**
   * Six-byte constructor. Argument order is array order, with b0 at index 0 and b5 at index 5.
   */
  def make(b0: Byte, b1: Byte, b2: Byte, b3: Byte, b4: Byte, b5: Byte): Array[Byte] = {
    val v = new Array[Byte](6)
    updateElements(0, v, b0, b1, b2, b3, b4, b5)
    v
  }

  def make(b0: Byte, b1: Byte, b2: Byte, b3: Byte, b4: Byte, b5: Byte, b6: Byte): Array[Byte] = {
    val v = new Array[Byte](7)
    updateElements(0, v, b0, b1, b2, b3, b4, b5, b6)
    v
  }

  /**
   * Eight-byte constructor. It delegates to the eight-byte updateElements, whose bounds check
   * holds exactly at 8 >= 0 + 8.
   */
  def make(b0: Byte, b1: Byte, b2: Byte, b3: Byte, b4: Byte, b5: Byte, b6: Byte, b7: Byte): Array[Byte] = {
    val v = new Array[Byte](8)
    updateElements(0, v, b0, b1, b2, b3, b4, b5, b6, b7)
    v
  }

  def make(b0: Byte, b1: Byte, b2: Byte, b3: Byte, b4: Byte, b5: Byte, b6: Byte, b7: Byte, b8: Byte): Array[Byte] = {
    val v = new Array[Byte](9)
    updateElements(0, v, b0, b1, b2, b3, b4, b5, b6, b7, b8)
    v
  }

  /**
   * Ten-byte constructor, with the same allocate-then-fill pattern as the smaller overloads.
   */
  def make(b0: Byte, b1: Byte, b2: Byte, b3: Byte, b4: Byte, b5: Byte, b6: Byte, b7: Byte, b8: Byte, b9: Byte): Array[Byte] = {
    val v = new Array[Byte](10)
    updateElements(0, v, b0, b1, b2, b3, b4, b5, b6, b7, b8, b9)
    v
  }

  def make(b0: Byte, b1: Byte, b2: Byte, b3: Byte, b4: Byte, b5: Byte, b6: Byte, b7: Byte, b8: Byte, b9: Byte, b10: Byte): Array[Byte] = {
    val v = new Array[Byte](11)
    updateElements(0, v, b0, b1, b2, b3, b4, b5, b6, b7, b8, b9, b10)
    v
  }

  def make(b0: Byte, b1: Byte, b2: Byte, b3: Byte, b4: Byte, b5: Byte, b6: Byte, b7: Byte, b8: Byte, b9: Byte, b10: Byte, b11: Byte): Array[Byte] = {
    val v = new Array[Byte](12)
    updateElements(0, v, b0, b1, b2, b3, b4, b5, b6, b7, b8, b9, b10, b11)
    v
  }

  /**
   * Thirteen-byte constructor. The result has length 13 and no trailing unused slots.
   */
  def make(b0: Byte, b1: Byte, b2: Byte, b3: Byte, b4: Byte, b5: Byte, b6: Byte, b7: Byte, b8: Byte, b9: Byte, b10: Byte, b11: Byte, b12: Byte): Array[Byte] = {
    val v = new Array[Byte](13)
    updateElements(0, v, b0, b1, b2, b3, b4, b5, b6, b7, b8, b9, b10, b11, b12)
    v
  }

  def make(b0: Byte, b1: Byte, b2: Byte, b3: Byte, b4: Byte, b5: Byte, b6: Byte, b7: Byte, b8: Byte, b9: Byte, b10: Byte, b11: Byte, b12: Byte, b13: Byte): Array[Byte] = {
    val v = new Array[Byte](14)
    updateElements(0, v, b0, b1, b2, b3, b4, b5, b6, b7, b8, b9, b10, b11, b12, b13)
    v
  }

  def make(b0: Byte, b1: Byte, b2: Byte, b3: Byte, b4: Byte, b5: Byte, b6: Byte, b7: Byte, b8: Byte, b9: Byte, b10: Byte, b11: Byte, b12: Byte, b13: Byte, b14: Byte): Array[Byte] = {
    val v = new Array[Byte](15)
    updateElements(0, v, b0, b1, b2, b3, b4, b5, b6, b7, b8, b9, b10, b11, b12, b13, b14)
    v
  }

  /**
   * Sixteen-byte constructor. It allocates exactly 16 slots and fills indices 0 through 15.
   */
  def make(b0: Byte, b1: Byte, b2: Byte, b3: Byte, b4: Byte, b5: Byte, b6: Byte, b7: Byte, b8: Byte, b9: Byte, b10: Byte, b11: Byte, b12: Byte, b13: Byte, b14: Byte, b15: Byte): Array[Byte] = {
    val v = new Array[Byte](16)
    updateElements(0, v, b0, b1, b2, b3, b4, b5, b6, b7, b8, b9, b10, b11, b12, b13, b14, b15)
    v
  }

  def make(b0: Byte, b1: Byte, b2: Byte, b3: Byte, b4: Byte, b5: Byte, b6: Byte, b7: Byte, b8: Byte, b9: Byte, b10: Byte, b11: Byte, b12: Byte, b13: Byte, b14: Byte, b15: Byte, b16: Byte): Array[Byte] = {
    val v = new Array[Byte](17)
    updateElements(0, v, b0, b1, b2, b3, b4, b5, b6, b7, b8, b9, b10, b11, b12, b13, b14, b15, b16)
    v
  }

  def make(b0: Byte, b1: Byte, b2: Byte, b3: Byte, b4: Byte, b5: Byte, b6: Byte, b7: Byte, b8: Byte, b9: Byte, b10: Byte, b11: Byte, b12: Byte, b13: Byte, b14: Byte, b15: Byte, b16: Byte, b17: Byte): Array[Byte] = {
    val v = new Array[Byte](18)
    updateElements(0, v, b0, b1, b2, b3, b4, b5, b6, b7, b8, b9, b10, b11, b12, b13, b14, b15, b16, b17)
    v
  }

  /**
   * Nineteen-byte constructor. The array length and the updateElements arity both equal 19, which
   * keeps the length check satisfied.
   */
  def make(b0: Byte, b1: Byte, b2: Byte, b3: Byte, b4: Byte, b5: Byte, b6: Byte, b7: Byte, b8: Byte, b9: Byte, b10: Byte, b11: Byte, b12: Byte, b13: Byte, b14: Byte, b15: Byte, b16: Byte, b17: Byte, b18: Byte): Array[Byte] = {
    val v = new Array[Byte](19)
    updateElements(0, v, b0, b1, b2, b3, b4, b5, b6, b7, b8, b9, b10, b11, b12, b13, b14, b15, b16, b17, b18)
    v
  }

  def make(b0: Byte, b1: Byte, b2: Byte, b3: Byte, b4: Byte, b5: Byte, b6: Byte, b7: Byte, b8: Byte, b9: Byte, b10: Byte, b11: Byte, b12: Byte, b13: Byte, b14: Byte, b15: Byte, b16: Byte, b17: Byte, b18: Byte, b19: Byte): Array[Byte] = {
    val v = new Array[Byte](20)
    updateElements(0, v, b0, b1, b2, b3, b4, b5, b6, b7, b8, b9, b10, b11, b12, b13, b14, b15, b16, b17, b18, b19)
    v
  }

  def make(b0: Byte, b1: Byte, b2: Byte, b3: Byte, b4: Byte, b5: Byte, b6: Byte, b7: Byte, b8: Byte, b9: Byte, b10: Byte, b11: Byte, b12: Byte, b13: Byte, b14: Byte, b15: Byte, b16: Byte, b17: Byte, b18: Byte, b19: Byte, b20: Byte): Array[Byte] = {
    val v = new Array[Byte](21)
    updateElements(0, v, b0, b1, b2, b3, b4, b5, b6, b7, b8, b9, b10, b11, b12, b13, b14, b15, b16, b17, b18, b19, b20)
    v
  }

  /**
   * Largest make overload, for twenty-two bytes. Larger arrays have to be built another way, for
   * example by allocating them and calling updateElements several times.
   */
  def make(b0: Byte, b1: Byte, b2: Byte, b3: Byte, b4: Byte, b5: Byte, b6: Byte, b7: Byte, b8: Byte, b9: Byte, b10: Byte, b11: Byte, b12: Byte, b13: Byte, b14: Byte, b15: Byte, b16: Byte, b17: Byte, b18: Byte, b19: Byte, b20: Byte, b21: Byte): Array[Byte] = {
    val v = new Array[Byte](22)
    // Delegates to the twenty-two-byte updateElements, whose check 22 >= 0 + 22 holds exactly, so
    // every slot of v is written before it is returned.
    updateElements(0, v, b0, b1, b2, b3, b4, b5, b6, b7, b8, b9, b10, b11, b12, b13, b14, b15, b16, b17, b18, b19, b20, b21)
    v
  }
}
