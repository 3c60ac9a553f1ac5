package com.renvaro.controller.common.histories.api.response

import com.renvaro.controller.utils.types.ProperSerializable;
import org.joda.time.DateTime;
import com.renvaro.controller.common.informationmodel.structure.CanonicalPath;

import com.renvaro.controller.common.histories.api.{Track, SampleValues}

import com.renvaro.controller.common.histories.api.request.Query;

/** Signals that the request was stopped before it completed. */
case object Stopped extends Response

/** Response containing historical data indexed by timestamp.
  *
  * @param values The historical data, one entry of [[com.renvaro.controller.common.histories.api.SampleValues]] per timestamp.
  * @param incomplete signals that at least one track providing data came back incomplete.
  */
case class SamplesByTimestamp(
	values:IndexedSeq[SampleValues],
	incomplete: Boolean) extends Response // end case class


/**
 * Response to a sample count request.
 *
 * @param count Count of samples matching the query.
 * @param queryOpt the query that was executed, if any.
 */
case class SampleCount(count: Int, queryOpt: Option[Query] = None) extends Response

/**
 * Sealed, so every direct subtype must be declared in this file, and the compiler can warn when a
 * match over Response misses a case.
 */
sealed trait Response extends ProperSerializable
/**
 * Not sealed, unlike Response and HistoryError, so classes in other files may implement it; a
 * match on Response can only cover these through the HistoricalData type itself.
 */
trait HistoricalData extends Response {
	/** The tracks in this historical data, keyed by canonical path. */
	def tracks: Map[CanonicalPath, Track[_]]

	/** Returns the sample values across this dataset around the given timestamp. */
	def aroundTimestamp(timestamp: DateTime): SampleValues
} // end trait HistoricalData

/** Subclasses are all error responses of one kind or another. */
sealed trait HistoryError extends Response

/** Error response signalling that a threshold was exceeded. */
case object ThresholdExceeded extends HistoryError

/** Error response signalling that the maximum sample size was exceeded. */
case object MaxSampleSizeExceeded extends HistoryError
