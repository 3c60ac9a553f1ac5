package com.renvaro.controller.servicebinding.spray.utils

class MutableRequesterInformation( firstRequestTime : Double, tau : Double ) {
  /**
   * Starts at 1 because construction stands for the first request, which leaves the accumulator at
   * 0.
   */
  private[this] var _requestCount     : Long   = 1

  //The accumulator is the "weighted" request per second for the client.
  //Request that occurs right now has a weight 1, and the weight decrease exponentially with time.
  private[this] var _accumulator      : Double = 0.0
  private[this] var _lastRequestTimeS : Double = firstRequestTime
  private[this] var _currentFreq      : Double = 0.0 //Just for information

  def update( requestTimeS : Double ) : Unit = {
    val delta        : Double = requestTimeS - _lastRequestTimeS
    // Negative or tiny gaps are clamped to 0.01 s, so one update counts as at most 100 requests
    // per second.
    val guardedDelta : Double = math.max( 0.01, delta ) //At most 100 calls per second are counted

    _lastRequestTimeS = requestTimeS
    _currentFreq      = 1.0 / guardedDelta //Only for information

    // For example, with tau = 60 and a 1 s gap, alpha ≈ 0.0165, so the accumulator moves about
    // 1.65% toward 1/gap.
    val alpha : Double = 1.0 - math.exp( - guardedDelta / tau )

    _accumulator = ( 1.0 - alpha ) * _accumulator + alpha * _currentFreq

    incrementCount()

  }

  private[this] def incrementCount() : Unit = {
    // The count wraps to 0 one step before Long.MaxValue, so it never reaches that value.
    if ( _requestCount + 1 == Long.MaxValue ) {
      _requestCount = 0 //Reset to zero instead of overflowing
    } else {
      _requestCount += 1
    }
  }

  def accumulator         : Double = _accumulator
  def weightedRatePerMin  : Double = _accumulator * 60
  def lastRequestTime     : Double = _lastRequestTimeS
  def requestCount        : Long   = _requestCount

  override def toString(): String =
    "MutableRequesterInformation(" +
      s"requestCount = ${_requestCount}," +
      s"lastRequestTimeS = ${_lastRequestTimeS}," +
      s"accumulator = ${_accumulator}," +
      s"currentFreq = ${_currentFreq}," +
      s"weightedRatePerMin = ${weightedRatePerMin}" +
      s")"

}
