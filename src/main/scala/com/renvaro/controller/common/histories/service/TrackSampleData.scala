package com.renvaro.controller.common.histories.service

import com.renvaro.controller.common.informationmodel.symbollists.Quality
import org.joda.time.DateTime

/**
 * @param timestamp indicates the point in time when this sample was taken.
 * @param valueOpt contains the sampled value if there was one, otherwise None.
 * @param quality the reported quality for this particular sample.
 * @param generation the generation this sample belongs to.
 */
case class TrackSampleData(timestamp: DateTime, valueOpt: Option[_], quality: Quality.Symbol, generation: Generation)
