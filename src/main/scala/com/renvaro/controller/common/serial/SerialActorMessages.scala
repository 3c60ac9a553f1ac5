/*
 * Message types for a serial-port actor, covering opening with optional line settings, receive
 * tuning, sending and receiving bytes, control-signal changes and status, and closing.
 */
package com.renvaro.controller.common.serial

import com.renvaro.controller.utils.text.Implicits._

object SerialActorMessages {

  case class Open(id: String, settingsOption: Option[Settings])
  case class Settings(baud: Int, dataBits: Int, parity: Parity.Value, stopBits: StopBits.Value)
  case class OpenFailed(message: String)

  /**
   * Bad values throw IllegalArgumentException from require at construction; for example minBytes
   * 10 with maxBytes 5 fails.
   */
  case class ReceiveSettings(minBytes: Int = 1, maxBytes: Int = 1024, timeoutMillis: Option[Double] = Some(100.0)) {
    require(minBytes > 0)
    require(maxBytes > 0)
    require(minBytes <= maxBytes)
    // None passes because it is read as 0.0, so only a negative Some is rejected.
    require(timeoutMillis.getOrElse(0.0) >= 0.0)
  }

  case class RequestDCESignalNotifications(signals: Set[DCEControlSignal])

  case class ReceivedData(bytes: Array[Byte]) {
    /**
     * Overridden because an array's default toString shows its identity, not its bytes.
     */
    override def toString(): String = {
      s"ReceivedData(${bytes.asHexString})"
    }
  }

  case class SendData(bytes: Array[Byte]) {
    override def toString(): String = {
      s"SendData(${bytes.asHexString})"
    }
  }

  case class DCESignalChanged(signal: DCEControlSignal, enabled: Boolean)
  case class SetSignal(signal: DTEControlSignal, enabled: Boolean)

  case class DTESignalStatus(signal: DTEControlSignal, enabled: Boolean)
  case class DCESignalsStatus(signals: Set[DCEControlSignal])

  case object Close
  case object Closed

}
