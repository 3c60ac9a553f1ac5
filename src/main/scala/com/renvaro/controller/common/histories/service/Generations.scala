package com.renvaro.controller.common.histories.service

import org.joda.time.Duration

trait Generations {

  def highestGeneration: Generation

  /**
   * Calculates the maximum generation which is included in the supplied index. e.g. for index 11 this is 2.
   *
   * @param index the index from which the maximum generation is derived
   * @return the maximum generation included in the index
   */
  def maxGenerationForIndex(index: Long): Generation

  def filterFor(generation: Generation)(index: Long): Boolean

  /**
   * Retrieves the preceding index to [[index]], which contains the requested generation inclusively.
   *
   * e.g.
   * searching the previous generation 2 element to index 10, will return 7
   * searching the previous generation 1 element to index 10, will return 9
   * searching the previous generation 0 element to index 10, will return 10
   *
   * @param generation the generation to inspect
   * @param index      the index to start searching from, decrementing this index by one
   * @return the Index \le index, where the value includes the given generation
   */
  def precedingIndexForGeneration(generation: Generation)(index: Long): Option[Long] =
    (index to 0L by -1L) find filterFor(generation)

  /**
   * Retrieves the following index to [[startIndex]], which contains the requested generation inclusively.
   *
   * e.g.
   * searching the next generation 2 element to index 0, will return 3
   * searching the next generation 1 element to index 0, will return 1
   * searching the next generation 0 element to index 0, will return 0
   *
   * @param generation the generation to inspect
   * @param startIndex the index to start searching from, incrementing this index by one
   * @return Index \ge startIndex, where the value includes the given generation
   */
  def nextIndexForGeneration(generation: Generation)(startIndex: Long): Long = {
    // The loop below ends only on a matching index, so a generation above highestGeneration is
    // rejected here before any scan.
    require(generation.value <= highestGeneration.value, s"Generation ${generation.value} must be less or equal " +
      s"to highest generation ${highestGeneration.value}")

    var testIndex = startIndex
    // With DefaultGenerations and a generation within range, the first match lies at most
    // 2^generation - 1 steps ahead.
    while (!filterFor(generation)(testIndex)) testIndex += 1L
    testIndex
  }

  /**
   * Counts doublings of samplingInterval while the doubled interval still fits into resolution, capped at
   * highestGeneration. For 1000 ms sampling and 4000 ms resolution, the doublings 2000 and 4000 fit,
   * giving generation 2. A resolution below the sampling interval gives 0.
   */
  def getGenerationForResolution(resolution: Duration, samplingInterval: Duration): Generation = {
    val s = samplingInterval.getMillis
    val r = resolution.getMillis
    if (r <= 0) {
      Generation(0)
    } else {
      var generationEstimation = 0
      var generationSamplingInterval = s
      // A zero samplingInterval never grows, so only the cap ends the loop and the result is
      // highestGeneration.
      while ((generationSamplingInterval << 1) <= r && generationEstimation < highestGeneration.value) {
        generationSamplingInterval <<= 1
        generationEstimation += 1
      }
      Generation(generationEstimation)
    }
  }

}
