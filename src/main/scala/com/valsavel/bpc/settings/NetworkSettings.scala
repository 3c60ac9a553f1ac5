/*
 * Reads and switches the eth0 network setup between DHCP and a static address by managing a
 * systemd-networkd drop-in file. Presence of the active config file means static addressing; DHCP
 * is turned on by renaming that file to an inactive name. Static settings are read first from the
 * active file, then from the inactive one, and otherwise from live interface data, the routing
 * table and resolv.conf. Every change ends with a restart of systemd-networkd, and failures are
 * logged rather than thrown.
 */
package com.valsavel.bpc.settings

import java.io.{File, IOException}
import java.net.{InterfaceAddress, NetworkInterface}

import com.renvaro.controller.utils.logging.Logger
import com.renvaro.controller.utils.net.NetworkUtils
import com.valsavel.bpc.settings.ConfigFileHelper._
import com.valsavel.bpc.settings.RemoteSettings._

import scala.collection.JavaConverters._
import scala.util.control.NonFatal
import scala.util.{Failure, Success, Try}

object NetworkSettings {
  private[this] val ConfigFilePath = "/etc/systemd/network/eth0.network.d/eth0.conf"
  private[this] val InactiveConfigFilePath = "/etc/systemd/network/eth0.network.d/eth0.conf~"
  private[this] val ResolveConfPath = "/etc/resolv.conf"

  private def computeConfig(state: ExtendedNetworkStats): Seq[String] = staticIpHeader ++ Seq(
    s"Address=${state.ipv4Addresses}/${state.netmask}",
    s"Gateway=${state.gateway}") ++
    Seq(state.dns1, state.dns2).filter(_.nonEmpty).map(dns => s"DNS=$dns")

  /**
   * Errors from the rename, the write or the restart are logged and never propagated to the
   * caller.
   */
  def applyState(newState: ManualNetworkState, logger: Logger): Unit = {

    if (newState.dhcpState.enabled) {
      Try {
        val configFile = new File(ConfigFilePath)
        // The file is renamed rather than deleted so the last manual values stay readable through
        // the inactive path.
        if (configFile.exists && !configFile.renameTo(new File(InactiveConfigFilePath)))
          throw new IOException(s"Rename of $ConfigFilePath returned false.")
      }
        .recover {
          case NonFatal(e) => logger.error(s"Unable to rename config file to $InactiveConfigFilePath.", e)
        }
    }
    else {
      val config = computeConfig(newState.extendedNetworkStats)
      logger.debug(s"Writing manual configuration to system:")
      config.foreach(x => logger.debug(x))

      ConfigFileHelper.writeConfigFile(ConfigFilePath, config)
        .recover {
          case NonFatal(e) => logger.error(s"Unable to write Network config file $ConfigFilePath.", e)

        }
    }
    // The daemon restart runs in both branches, even when the preceding rename or write failed.
    restartNetworkDaemon()
      .recover {
        case NonFatal(e) => logger.error(s"Unable to restart network daemon.", e)
      }
  }

  def getInitialState(logger: Logger): ManualNetworkState = {
    ManualNetworkState(DhcpSetting(getDhcpState), getExtendedNetworkState(logger))
  }

  /**
   * Anything that is not a regular file at the active path, including a missing file, counts as
   * DHCP enabled.
   */
  def getDhcpState: Boolean = !new File(ConfigFilePath).isFile

  private[this] def getEth0Interface(logger: Logger): Option[NetworkInterface] = Try {
    Option(NetworkInterface.getByName("eth0"))
  }.recover {
    // A lookup exception is logged and treated the same as the interface being absent.
    case NonFatal(e) => {
      logger.error("Error during readout of NetworkStats: ", e)
      None
    }
  }.toOption.flatten

  def getBasicNetworkStats(logger: Logger): BasicNetworkStats = {
    val ip = getIpv4InterfaceAddress(logger)
      .flatMap(address => NetworkUtils.readIPv4(address.getAddress))
      .getOrElse(Unknown)

    val mac = getEth0Interface(logger).flatMap(NetworkUtils.interfaceMac).getOrElse(Unknown)

    BasicNetworkStats(ip, mac)
  }

  private[this] val staticIpHeader = Seq(
    "[Match]",
    "Name=eth0",
    "",
    "[Network]",
    "DHCP=no")

  private[this] def readValueFromConfig(key: String, list: List[String]): Option[String] = {
    list.find(_.startsWith(key))
      .flatMap(_.split("=").lift(1))
  }

  private[this] def readValuesFromConfig(key: String, separator: String, list: List[String]): Seq[String] = {
    list.filter(_.startsWith(key))
      .flatMap(_.split(separator).lift(1))
  }

  private[this] def splitIp(ip:String):(Option[String], Option[String]) = {
    val split = ip.split("/")
    (split.lift(0), split.lift(1))
  }
  /**
   * This fails only if reading the file throws; keys missing from a readable file become empty
   * strings, so the system-state fallback is not triggered.
   */
  private[this] def getExtendedNetworkStateFromFile(file: String, logger: Logger): Try[ExtendedNetworkStats] = {
    Try(ConfigFileHelper.readConfig(file))
      .map { list =>

        val mac = ""
        val (ip, prefix)  = readValueFromConfig("Address", list).map(splitIp(_)) match {
          case Some((ipOpt,prefixOpt)) => (ipOpt.getOrElse(""), prefixOpt.getOrElse(""))
          case None => ("","")
        }
        val gateway = readValueFromConfig("Gateway", list).getOrElse("")

        // Every line starting with "DNS" is collected, and only the first two values are kept.
        val dns = readValuesFromConfig("DNS", "=", list)
        val dns1 = dns.headOption.getOrElse("")
        val dns2 = dns.lift(1).getOrElse("")

        ExtendedNetworkStats(mac, ip, gateway, prefix, dns1, dns2)
      }
  }

  private[this] def getExtendedNetworkStateFromSystemState(logger: Logger): ExtendedNetworkStats = {
    val basicNetworkStats = getBasicNetworkStats(logger)
    val dns = readDnsFromSystem(logger)

    ExtendedNetworkStats(basicNetworkStats.mac,
      basicNetworkStats.ipv4,
      getDefaultGateway,
      getPrefixLength(logger).toString,
      dns._1,
      dns._2
    )
  }

  /**
   * Files are tried in order: active path, inactive path, then the live system state.
   */
  def getExtendedNetworkState(logger: Logger): ExtendedNetworkStats = {
    getExtendedNetworkStateFromFile(ConfigFilePath, logger)
      .orElse(getExtendedNetworkStateFromFile(InactiveConfigFilePath, logger))
      .recover {
        case NonFatal(_) =>
          logger.warn(s"Unable to read extended network config from $ConfigFilePath and $InactiveConfigFilePath. " +
            s"Falling back to current system state.")
          getExtendedNetworkStateFromSystemState(logger)
      }
      .get
  }

  private[this] def getIpv4InterfaceAddress(logger: Logger): Option[InterfaceAddress] = {
    for {
      eth0 <- getEth0Interface(logger)
      // The first address on eth0 that parses as IPv4 is chosen, which skips IPv6 entries.
      address <- eth0.getInterfaceAddresses.asScala.find(address => NetworkUtils.readIPv4(address.getAddress).isDefined)
    } yield address
  }

  private[this] def getPrefixLength(logger: Logger): Int = getIpv4InterfaceAddress(logger).map(_.getNetworkPrefixLength.toInt).getOrElse(0)

  private[this] def getDefaultGateway: String = {
    import scala.sys.process._
    val routes: Option[String] = "ip route".lineStream
      .find(_.startsWith("default"))
      .flatMap(_.split(" ").lift(2))

    routes.getOrElse(Unknown)
  }

  private[this] def readDnsFromSystem(logger: Logger): (String, String) = Try(readConfig(ResolveConfPath))
    .map(readValuesFromConfig("nameserver", " ", _)) match {
    // Only the first two nameserver entries are kept, and missing ones become empty strings.
    case Success(p) => (p.headOption.getOrElse(""), p.lift(1).getOrElse(""))
    case Failure(e) =>
      logger.error("unable to read resolveConf", e)
      ("", "")
  }

  private[this] val NetworkRestartCommand = Seq("sudo", "systemctl", "restart", "systemd-networkd")

  private[this] def restartNetworkDaemon() = Try {
    import scala.sys.process._
    // Returns the exit code; the Try fails if the process cannot be started or exits nonzero.
    val exitCode = Process(NetworkRestartCommand).!
    // A nonzero exit status is turned into a failure, so the caller logs it like a launch error.
    if (exitCode != 0) throw new RuntimeException(s"Network daemon restart exited with code $exitCode.")
    exitCode
  }

}
