/*
 * Reads MAC and non-loopback IPv4 addresses for each network interface, converts between netmasks
 * and prefix lengths, and probes an NTP server with one request. The string and sequence helpers
 * all start from interfacePropertiesLookup, which lists the interfaces again on every call, so
 * nothing is cached between calls.
 */
package com.renvaro.controller.utils.net

import java.net.{DatagramPacket, DatagramSocket, InetAddress, NetworkInterface}

import com.renvaro.controller.utils.io.IOUtils.withCloseable

import scala.collection.JavaConverters._
import scala.concurrent.blocking
import scala.util.matching.Regex

object NetworkUtils {

  case class InterfaceProperties(macAddress: String = "", // aa:bb:cc:dd:ee:ff
                                 ipv4Addresses: Seq[String] = Seq.empty, // aaa.bbb.ccc.ddd
                                 gateway: String = "",
                                 netmask: String = "",
                                 dns1: String = "",
                                 dns2: String = ""
                                ) {

    /**
     * Fields are joined with single spaces and then trimmed, so empty trailing fields vanish, but
     * an empty gateway between filled fields still leaves a double space.
     */
    override def toString: String = s"$macAddress${ipv4Addresses.headOption.fold("")(s => s" $s")} $gateway $dns1".trim

  }

  /**
   * Each of the four octets must be 0-255, so IPv6 text such as fe80::1 does not match.
   */
  val IPv4Address: Regex = "^((?:(?:[01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}(?:[01]?\\d\\d?|2[0-4]\\d|25[0-5]))$".r

  def interfaceMacAddresses: String = {
    interfacePropertiesLookup.map { case (ifaceName: String, properties: InterfaceProperties) =>
      s"$ifaceName - ${properties.macAddress}"
    }.mkString(",")
  }

  def interfaceIpAddresses: String = {
    interfacePropertiesLookup.map { case (ifaceName: String, properties: InterfaceProperties) =>
      s"$ifaceName - ${properties.ipv4Addresses.mkString(",")}"
    }.mkString(";")
  }

  def ipAddresses: Seq[String] = interfacePropertiesLookup.values.flatMap(_.ipv4Addresses).toSeq

  def macAddresses: Seq[String] = interfacePropertiesLookup.values.map(_.macAddress).toSeq

  /**
   * The lookup only fills in macAddress and ipv4Addresses. An interface whose name or hardware
   * address is null yields None and is dropped. If two interfaces share a name, toMap keeps the
   * later one.
   */
  def interfacePropertiesLookup: Map[String, InterfaceProperties] = {
    NetworkInterface.getNetworkInterfaces.asScala.map {
      ni =>
        val addresses = ni
          .getInetAddresses.asScala
          .filter(a => !a.isLoopbackAddress)

        (ni, addresses)
    }.flatMap { case (ni, addresses) =>
      for {
        interfaceName <- interfaceName(ni)
        interfaceMac <- interfaceMac(ni)
        ipv4Addresses = addresses.toSeq.flatMap(readIPv4)
        interfaceProperties = InterfaceProperties(macAddress = interfaceMac, ipv4Addresses = ipv4Addresses)
      } yield (interfaceName, interfaceProperties)
    }.toMap
  }

  def interfaceName(interface: NetworkInterface): Option[String] = Option(interface.getName)

  def interfaceMac(interface: NetworkInterface): Option[String] = Option(interface.getHardwareAddress).map(new MacAddress(_).toString)

  def readIPv4(address: InetAddress): Option[String] =
    address.getHostAddress.toUpperCase match {
      case IPv4Address(ip4Address) => Some(ip4Address)
      case _ => None
    }

  /*******************/
  /* Subnet handling */
  /*******************/
  val SubnetMaskPattern: Regex = new Regex(
    "^(((255\\.){3}(255|254|252|248|240|224|192|128|0+))|" +
      "((255\\.){2}(255|254|252|248|240|224|192|128|0+)\\.0)|" +
      "((255\\.)(255|254|252|248|240|224|192|128|0+)(\\.0+){2})|" +
      "((255|254|252|248|240|224|192|128|0+)(\\.0+){3}))$")

  def convertSubnetmaskToPrefixLength(netmask: InetAddress): Int = {
    val netmaskBytes = netmask.getAddress
    var cidr = 0
    var zero = false

    for (b <- netmaskBytes) {
      var mask = 0x80 // 1000 0000
      for (i <- 0 until 8) {
        val result = b & mask
        if (result == 0) {
          zero = true
        }
        else if (zero) {
          throw new IllegalArgumentException(s"Invalid netmask [${netmask.toString}]")
        }
        else {
          cidr += 1
        }
        mask >>>= 1
      }
    }
    cidr
  }

  def convertPrefixlengthToSubnetmask(prefix: Int): String = {

    // arithmetic shift fills the upper prefix bits with ones
    val mask = if (prefix == 0) 0 else Integer.MIN_VALUE >> (prefix - 1)
    val p1 = (mask >>> 24) & 0xff
    val p2 = (mask >>> 16) & 0xff
    val p3 = (mask >>> 8) & 0xff
    val p4 = (mask >>> 0) & 0xff

    s"$p1.$p2.$p3.$p4"
  }

  /*****************/
  /* NTP Handling  */
  /*****************/
  private val NTP_PACKET_SIZE = 48
  private val NTP_PORT = 123
  private val NTP_MODE_CLIENT = 3
  private val NTP_VERSION = 3

  /**
   * Returns true once any datagram arrives. If no reply comes within 10 seconds, receive throws
   * instead of returning false.
   */
  def ntpCheck(ntpServer: String): Boolean = {
    val reqTimeout = 10000

    withCloseable(new DatagramSocket) { socket =>
      val ntpAddress = InetAddress.getByName(ntpServer)
      val buf = new Array[Byte](NTP_PACKET_SIZE)
      val requestPacket = new DatagramPacket(buf, buf.length)
      socket.setSoTimeout(reqTimeout)
      // The mode goes in the low three bits and the version in bits 3-5, so 3 | (3 << 3) = 27.
      buf(0) = (NTP_MODE_CLIENT | (NTP_VERSION << 3)).toByte
      val requestDatagram = new DatagramPacket(buf, buf.length, ntpAddress, NTP_PORT)

      socket.send(requestDatagram)
      // The reply is written into the same buf that held the request. blocking tells the execution
      // context that this thread may wait.
      blocking(socket.receive(requestPacket))

      true
    }
  }

  final class MacAddress(val mac: Array[Byte]) extends AnyVal {
    override def toString: String = {
      val buf = new StringBuilder
      for (idx <- mac.indices) {
        val m = mac(idx)
        // The %x format treats a negative byte as unsigned, so -1 prints as ff.
        buf.append(f"$m%02x:")
      }
      // This drops the trailing colon; an empty array gives "".
      if (buf.nonEmpty) buf.deleteCharAt(buf.length - 1)
      buf.toString
    }
  }

}
