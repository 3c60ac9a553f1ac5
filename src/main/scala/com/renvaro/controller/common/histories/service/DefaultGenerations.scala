package com.renvaro.controller.common.histories.service

/**
  * Describes the generation of consecutive index values. The generation of an index is the number of consecutive
  * one bits in it, counted from the least significant bit and limited to the highest generation.
  *
  * MSB                              LSB
  * 0            ...0       00000000  v = Generation 0
  * 0            ...0       00000001  v = Generation 1
  * 0            ...0       00000010  v = Generation 0
  * 0            ...0       00000011  v = Generation 2
  * 0            ...0       00000100  v = Generation 0
  * ...                     ........
  *
  * Other example:
  * 0            ...0       00000111  v = Generation 3
  * 0            ...0       00001000  v = Generation 0
  * 0            ...0       00001001  v = Generation 1
  */
class DefaultGenerations(val generationCount: Int) extends Generations {
  // The upper bound of 31 keeps every shift below within an Int.
  require(generationCount >= 1 && generationCount <= 31, "generationCount must be between 1 and 31 (inclusively)")

  /**
   * Returns the maximum existing generation, zero based
   */
  override val highestGeneration: Generation = Generation(generationCount - 1)

  /**
   * Table size is 2^highestGeneration. With generationCount 4 the highest generation is 3, so the
   * table has 8 entries.
   */
  val maxGenerationLength: Int = 1 << highestGeneration.value

  /**
   * Sets the low i bits to one, e.g. mask(3) = 7 (binary 111).
   */
  @inline private[this] def mask(i: Int): Int = (1 << i) - 1

  private[this] val oneBits: Array[Byte] = {

    def matches(in: Int)(i: Int): Boolean = {
      val m = mask(in)
      (i & m) == m
    }

    // this algorithm is inherently slow, however it will be called only once at startup time,
    // and will evaluate 2^generationCount * generationCount entries. For a generationCount of 16
    // this is 1,048,576 entries,  For a generationCount of 20, this is 20,971,520 entries.
    // thus at 10ns per iteration, its worst case runtime will be 0.2 seconds. Acceptable.
    def evaluate(b: Int, i: Int): Byte = b match {
      // Steps down from the highest generation until the low bitCount bits of i are all ones.
      // bitCount 0 has an empty mask and always matches, so the recursion ends there. With highest
      // generation 3, i = 3 (011) gives 2 and i = 7 gives 3.
      case bitCount if !matches(bitCount)(i) && b != 0 => evaluate(bitCount - 1, i)
      case bitCount => bitCount.toByte
    }

    val highestGenerationValue = highestGeneration.value

    def fasterOnes(i: Int): Byte = evaluate(highestGenerationValue, i)

    Array.tabulate[Byte](maxGenerationLength)(fasterOnes)
  }

  /**
   * The mask is non-negative, so the masked index stays inside the table even for negative
   * indices.
   */
  private[this] val indexMask = mask(highestGeneration.value)

  def maxGenerationForIndex(index: Long): Generation = {
    val maskedIndex: Long = index & indexMask // equivalent to modulo maxGenerationLength, but faster
    Generation(oneBits(maskedIndex.toInt))
  }

  /**
   * Generation 0 accepts every index.
   */
  def filterFor(generation: Generation)(index: Long): Boolean =
    maxGenerationForIndex(index).includes(generation)

}
