/*
 * Announces service descriptors over multicast DNS through JmDNS on a single network interface.
 * The companion's implicit conversion turns each API descriptor into a JmDNS one. The agent
 * creates its JmDNS instance lazily on the first register, unregister or unregisterAll call, and
 * shutdown closes that instance so that a later call creates a fresh one.
 */
package com.valsavel.bpc.zeroconf.impl.jmdns

import java.net.InetAddress
import javax.jmdns

import com.renvaro.controller.utils.logging.Logger
import com.valsavel.bpc.zeroconf.api.{ServiceInfo, ZeroconfAgent}

object JmDNSZeroconfAgent {

  implicit final class ServiceInfoConversion(private val apiServiceInfo: ServiceInfo) extends AnyVal {
    def toJmDnsServiceInfo: javax.jmdns.ServiceInfo = jmdns.ServiceInfo.create(
      apiServiceInfo.serviceType,
      apiServiceInfo.name,
      apiServiceInfo.port,
      apiServiceInfo.description)
  }

}

import com.valsavel.bpc.zeroconf.impl.jmdns.JmDNSZeroconfAgent.ServiceInfoConversion

/**
  * Zeroconf implementation based on `JmDNS` library.
  *
  * @param interface interface used for announcing
  * @param logger    logger for tracing announcing activity
  */
final class JmDNSZeroconfAgent(val interface: InetAddress)(implicit val logger: Logger) extends ZeroconfAgent {
  /**
   * Stays empty until the first register, unregister or unregisterAll call; shutdown sets it back
   * to None.
   */
  private[this] var jmdnsOpt = Option.empty[javax.jmdns.JmDNS]

  /**
   * Throws NoSuchElementException if ensureInit has not yet run, which is why every public call
   * except shutdown invokes ensureInit first.
   */
  private[this] def jmdns = jmdnsOpt.get

  private[this] def ensureInit() {
    if (jmdnsOpt.isEmpty) {
      val jmdns = javax.jmdns.JmDNS.create(interface, null)
      jmdnsOpt = Option(jmdns)
      logger.info(s"JmDNS is up announcing on interface IP: ${jmdns.getInetAddress}")
    }
  }

  override def register(serviceInfo: ServiceInfo) {
    ensureInit()
    logger.info(s"Registering $serviceInfo on interface IP: ${jmdns.getInetAddress}")
    jmdns.registerService(serviceInfo.toJmDnsServiceInfo)
  }

  override def unregister(serviceInfo: ServiceInfo) {
    ensureInit()
    logger.info(s"Unregistering $serviceInfo on interface IP: ${jmdns.getInetAddress}")
    jmdns.unregisterService(serviceInfo.toJmDnsServiceInfo)
  }

  override def unregisterAll() {
    ensureInit()
    logger.info(s"Unregistering all registered services on interface IP: ${jmdns.getInetAddress}")
    jmdns.unregisterAllServices()
  }

  def shutdown(): Unit = {
    // Closing the instance stops its announcing, and clearing the option lets ensureInit create a
    // new instance on the next call.
    jmdnsOpt.foreach(_.close())
    jmdnsOpt = None
  }

}
