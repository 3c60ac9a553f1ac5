/*
 * Tracks request rates per remote address to support throttling decisions. It keeps one
 * MutableRequesterInformation per address in a mutable map. Each update records a request time in
 * seconds, creating or updating that address's entry, then drops entries idle longer than the
 * time-to-live. The greed checks compare weighted per-minute rates against a per-client limit and
 * against their sum.
 */
package com.renvaro.controller.servicebinding.spray.utils

import java.net.InetAddress
import akka.http.scaladsl.model.RemoteAddress

import scala.collection.mutable

object RequesterStore {
  def remoteAddress( ip : String ) : RemoteAddress = {
    RemoteAddress( InetAddress.getByName( ip ) )
  }
}

class RequesterStore( ttlMinutes : Double, maxPerMinute : Double, maxTotalPerMinute : Double, tau : Double ) {

  private[this] val requesters : mutable.Map[RemoteAddress,MutableRequesterInformation] = mutable.Map.empty

  /**
    * Remove clients that did not request for quite some time ...
    * @param now current time in seconds
    */
  private[utils] def purge( now : Double ) : Unit = {
    // For example, ttlMinutes = 2 and now = 1000 keep only entries whose last request is later
    // than 880 seconds.
    val purgeBeforeTime = now - 60.0D * ttlMinutes
    requesters.retain {
      case (_,info) => info.lastRequestTime > purgeBeforeTime
    }
  }

  private[this] def totalRequestPerMin() : Double = {
    requesters.values.map( _.weightedRatePerMin ).sum
  }

  /**
   * Throws NoSuchElementException for an address that was never updated or has since been purged.
   */
  def accumulatorForIp( ip : RemoteAddress ) : Double = requesters( ip ).accumulator

  def update( ip : RemoteAddress, timeS : Double ) : Unit = {

    if ( requesters contains ip ) {
      requesters(ip).update( timeS )
    } else {
      // A new entry starts with an accumulator of 0, so its weighted rate stays 0 until a second
      // request arrives.
      requesters += ip -> new MutableRequesterInformation(timeS,tau)
    }

    purge( timeS )

  }

  /**
   * An address with no entry counts as not greedy.
   */
  def clientTooGreedy( ip : RemoteAddress ) : Boolean = requesters.get( ip ).fold( false ){ info => info.weightedRatePerMin > maxPerMinute }

  def tooManyRequestInTotal() : Boolean = totalRequestPerMin() > maxTotalPerMinute

  private[utils] def numberOfClients() = requesters.size

  override def toString(): String = requesters.mkString("\n")
}
