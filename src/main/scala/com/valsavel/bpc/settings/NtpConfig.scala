/*
 * Maps an NtpState to and from ntpd's config file: applyState builds the lines, writes them and
 * restarts ntpd, and getStateFromConfig parses them back. Disabled auto time is stored by
 * prefixing each user and pool server line with '#', while the local clock server and restrict
 * lines are written in either case. applyState logs its failures instead of throwing them, and an
 * unreadable file makes getStateFromConfig return None.
 */
package com.valsavel.bpc.settings

import com.renvaro.controller.utils.logging.Logger
import com.valsavel.bpc.settings.RemoteSettings.{AutoTime, NtpServer}

import scala.sys.process._
import scala.util.{Failure, Success, Try}

object NtpConfig {
  private[this] val ConfigFile = "/etc/ntp.conf"
  private[this] val DefaultServers = Seq(
    "server 0.pool.ntp.org iburst",
    "server 1.pool.ntp.org iburst",
    "server 2.pool.ntp.org iburst",
    "server 3.pool.ntp.org iburst")
  private[this] val LocalServer = "server 127.127.1.0 iburst"
  private[this] val DefaultConfig = Seq(
    "restrict default limited kod nomodify notrap nopeer",
    "restrict uicontroller")
  private[this] val ntpdRestartCommand = Seq("sudo", "systemctl", "restart", "ntpd")

  private[this] def userServerFromName(name: String) = s"server $name iburst"

  /**
   * The restart runs only after a successful write, and both failure logs include the attempted
   * config.
   */
  def applyState(newState: NtpState)(implicit logger: Logger): Unit = {
    val config: Seq[String] = computeConfig(newState)
    logger.info(s"Performing config update for $newState...")
    ConfigFileHelper.writeConfigFile(ConfigFile, config) match {
      case Success(_) => {
        logger.info("Restarting ntpd...")
        restartNtpd() match {
          case Success(_) => logger.info("Restarted ntpd.")
          case Failure(e) => logger.error(s"Restart ntpd failed for $newState i.e. ${config.mkString("\n")}.", e)
        }
      }
      case Failure(e) => logger.error(s"Perform config update failed for $newState i.e. ${config.mkString("\n")}.", e)
    }
  }

  def getStateFromConfig(implicit logger: Logger): Option[NtpState] = {
    Try(ConfigFileHelper.readConfig(ConfigFile)).toOption.map(config => getStateFromString(config))
  }

  private[this] def getStateFromString(config: List[String])(implicit logger: Logger): NtpState = {
    val activeServer = readServers(config, "server")
    val inactiveServer = readServers(config, "#server")
    val server = {
      // With auto time on, the written file has the pool servers plus the local server as active
      // lines, so more than one means enabled; the head is the user entry when one was written.
      // With it off, only the local server stays active, so the first commented server is used.
      if(activeServer.length > 1) {
        activeServer.head
      } else {
        if(inactiveServer.nonEmpty) {
          inactiveServer.head
        } else {
          logger.error("NTP config file configuration error: Missing server entry\n" + config.mkString("\n"))
          NtpServer("")
        }
      }
    }
    val checkAutoTimeEnabled = AutoTime(activeServer.length > 1)
    NtpState(server, checkAutoTimeEnabled)
  }

  /**
   * Splits on single spaces and keeps lines whose first word equals filterStr exactly; '#server
   * 1.pool.ntp.org iburst' with '#server' gives NtpServer("1.pool.ntp.org"), and a line with no
   * second word gives an empty name.
   */
  private[this] def readServers(lines: Seq[String], filterStr: String): Seq[NtpServer] = {
    val linesWithWords = lines.map(x => x.split(" "))
    val filteredLinesWithWords = linesWithWords.filter(x => x.headOption.getOrElse("") == filterStr)
    filteredLinesWithWords.map(words => NtpServer(words.lift(1).getOrElse("")))
  }

  private[this] def computeConfig(ntpState: NtpState): Seq[String] = {
    val servers = {
      val userServers = {
        val serverName = ntpState.ntpServer.ntpServerName
        // skip the user entry when it is not a single word or is the same as the first default server
        if(serverName.nonEmpty && !serverName.exists(c => c.isWhitespace || c.isControl) &&
          userServerFromName(serverName) != DefaultServers.head) {
          Seq(userServerFromName(serverName))
        } else {
          Seq.empty
        }
      }
      // The user entry goes first so getStateFromString reads it back as the head.
      val allServers = userServers ++ DefaultServers
      if(!ntpState.autoTime.autoTime) {
        allServers.map(x => "#" + x)
      } else {
        allServers
      }
    }
    (servers :+ LocalServer) ++ DefaultConfig
  }

  private[this] def restartNtpd(): Try[Int] = {
    Try {
      // A nonzero exit becomes a Failure through the exception below.
      val exitCode = Process(ntpdRestartCommand).!
      if(exitCode != 0) {
        throw new IllegalStateException(s"ntpd restart exited with code $exitCode")
      }
      exitCode
    }
  }
}
