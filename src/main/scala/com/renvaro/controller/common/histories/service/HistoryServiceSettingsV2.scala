package com.renvaro.controller.common.histories.service

import org.joda.time.{DateTime, Duration}

/**
  * The settings of the history service.
  */
trait HistoryServiceSettingsV2 {

  /**
    * A vector containing the minimum age of each generation.
    */
  def lifeTimeGenerations: Vector[Duration]

  /**
    * The sampling interval of the first generation
    */
  def samplingInterval: Duration


  private[this] lazy val lifeTimeGenerationsMillis = lifeTimeGenerations.map(_.getMillis()).toList
  /**
   * Generation n samples every 2^n times samplingInterval: 1000 ms gives 1000, 2000 and 4000 ms
   * for three generations.
   */
  private[this] lazy val sampleIntervalsOfGenerations: Seq[Long] = {
    val si = samplingInterval.getMillis
    (lifeTimeGenerationsMillis.indices.map ( index => {
      (1 << index) * si
    }))
  }

  /**
    * Returns an estimation of how many samples this service will have in the given range
    * @param minimumGeneration smallest generation of data we want to query, if this is higher than the generation of
    *                          the sample, we have an upper limit what this method should return
    * @param fromTimestamp border
    * @param untilTimestamp other border
    * @param baseTimestamp the timestamp which we should use as the base for our calculations.
    * @return an estimation of the number of samples of for the given range.
    */
  final def estimateSamplesInInterval(minimumGeneration: Generation, fromTimestamp: DateTime, untilTimestamp: DateTime, baseTimestamp: DateTime = org.joda.time.DateTime.now()): Long = {
    // Timestamps become ages relative to baseTimestamp, so the earlier fromTimestamp gets the
    // larger age.
    val fromAsAgeMillis : Long = baseTimestamp.getMillis - fromTimestamp.getMillis
    val untilAsAgeMillis: Long = baseTimestamp.getMillis - untilTimestamp.getMillis
    val sampleIntervalForMinGen = (1 << minimumGeneration.value) * samplingInterval.getMillis
    (0l :: lifeTimeGenerationsMillis).zipWithIndex.sliding(2).map {
      case Seq((youngerBorder, idxY), (elderlyBorder, _)) => {
        // Opposite half-open ends keep a border age in exactly one window for each bound.
        val fromIsInWindow  = youngerBorder < fromAsAgeMillis && fromAsAgeMillis <= elderlyBorder
        val untilIsInWindow = youngerBorder <= untilAsAgeMillis && untilAsAgeMillis < elderlyBorder

        val millis = if (fromIsInWindow && untilIsInWindow) {
          // begin and end inside
          fromAsAgeMillis - untilAsAgeMillis
        } else if (fromIsInWindow) {
          // from is the range, but until is older
          fromAsAgeMillis - youngerBorder
        } else if (untilIsInWindow) {
          // from is elder and until is in range
          elderlyBorder - untilAsAgeMillis
        } else if (youngerBorder > untilAsAgeMillis && elderlyBorder < fromAsAgeMillis) {
          // range fully covers our requested window
          elderlyBorder - youngerBorder
        } else {
          // range is younger or elder then our request window config, so we have no hits in this sample
          0l
        }

        // The coarser interval wins, so minimumGeneration caps the count; integer division
        // truncates, so 3000 ms over 2000 ms counts 1.
        val sampleInterval = sampleIntervalsOfGenerations(idxY) max sampleIntervalForMinGen
        val frequency = millis / sampleInterval
        frequency
      }
    }.sum
  }
}
