package com.renvaro.controller.common.histories.service

import scala.math.Ordering.Implicits._

case class HistoryQualityState private(
  generations: Generations,
  highestGenerationWithAllSamplesGood: Generation,
  private val highestGoodGeneration: Generation,
  private val previousTimeIndex: Long
) {
	/**
	 * Update the HistoryQualityState given a new sample
	 * @param timeIndex - time of the sample
	 * @param isQualityGood - information wether all values in the sample are associated with Quality "good"
	 * @return Updated HistoryQualityState
 	 */
	def updated(timeIndex: Long, isQualityGood: Boolean): HistoryQualityState = {
		require(timeIndex > previousTimeIndex, "Time indexes must be increasing in successive calls.")
		// A skipped time index or a bad sample breaks the run, and both generations reset to
		// bottom.
		if (isQualityGood && timeIndex == (previousTimeIndex + 1)) {
			val curMaxGen = generations.maxGenerationForIndex(timeIndex)
			val newHighestGoodGeneration = (highestGoodGeneration max curMaxGen)
			// This uses the good generation from before this sample. So a generation counts only
			// once two consecutive good samples reach it. Example: with curMaxGen 3 on both
			// samples, the first gives min(-1,3) = -1, and the second gives min(3,3) = 3.
			val newHighestGenerationWithAllGood = (highestGoodGeneration min curMaxGen) max highestGenerationWithAllSamplesGood
			copy(highestGenerationWithAllSamplesGood = newHighestGenerationWithAllGood, highestGoodGeneration = newHighestGoodGeneration, previousTimeIndex = timeIndex)
		}
		else {
			HistoryQualityState(generations, HistoryQualityState.bottomGeneration, HistoryQualityState.bottomGeneration, timeIndex)
		}
	}
}

object HistoryQualityState {
	/**
	 * -1 stands for "no generation yet" and is below any reachable generation.
	 */
	private val bottomGeneration = Generation(-1)

	def apply(generations: Generations): HistoryQualityState = {
		// previousTimeIndex -1 means a good sample at index 0 continues the run.
		HistoryQualityState(generations, bottomGeneration, bottomGeneration, -1)
	}
}
