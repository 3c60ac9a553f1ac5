/*
 * Holds the fixed child names that address the internal information model: model info, device
 * info, the Communication domain and its items, and the alarm elements. SerialPort turns serial
 * device paths into slash-free child names and back.
 */
package com.renvaro.controller.common.informationmodel.internalmodel

import com.renvaro.controller.common.informationmodel.structure.ChildReference

object InternalElements {

  /**
    * Maps serial port device paths to child names (slashes replaced by "__") and back.
    */
  object SerialPort{
    private[this] val SerialPortFileDescriptorPathSeparatorReplacement = "__"
    private[this] val Slash = "/"
    /**
     * Must match the whole id: one or more "/segment" parts made of letters, digits, '-' or '.'.
     * So "/dev/ttyUSB0" matches, while "COM3" or "/dev/tty_0" do not.
     */
    private[this] val ValidSerialPortPath = ("(?:\\" + Slash + "[a-zA-Z0-9\\-\\.]+)+").r
    /**
     * Inverse shape: one or more "__segment" parts of letters, digits, '-' or '.'.
     */
    private[this] val ValidSerialPortPathNodeName = ("(?:" + SerialPortFileDescriptorPathSeparatorReplacement + "[a-zA-Z0-9\\-\\.]+)+").r

    /**
     * A matching path has each "/" replaced by "__", so "/dev/ttyUSB0" becomes "__dev__ttyUSB0".
     * Any other id becomes the name unchanged.
     */
    def serialPortIdToChildReference(id: String): ChildReference = id match {
      case ValidSerialPortPath() => ChildReference(id.replaceAll(Slash, SerialPortFileDescriptorPathSeparatorReplacement))
      case _ => ChildReference(id)
    }

    /**
     * The reverse of serialPortIdToChildReference: "__dev__ttyUSB0" turns back into
     * "/dev/ttyUSB0". Names that do not fit the "__segment" shape are returned as they are.
     */
    def childReferenceToSerialPortId(elem: ChildReference): String = elem.nameAsString match {
      case ValidSerialPortPathNodeName() => elem.nameAsString.replaceAll(SerialPortFileDescriptorPathSeparatorReplacement, Slash)
      case _ => elem.nameAsString
    }
  }

  final val ModelInfoElement = ChildReference("ModelInfo")

  object DeviceInfoInfoElements {
    final val ProtocolSettingsElement = ChildReference("ProtocolSettings")
    final val InternalTransactionDelayTime = ChildReference("InterTransactionDelayTime")
  }

  final val CommunicationElement = ChildReference("Communication")

  object CommunicationElements {
    final val ErrorCountElement = ChildReference("ErrorCount")
    final val CRCErrorCountElement = ChildReference("CrcErrorCount")
    final val ResponseErrorCountElement = ChildReference("ResponseErrorCount")
    final val TimeoutErrorCountElement = ChildReference("TimeoutErrorCount")
    final val LastResetElement = ChildReference("LastReset")
    /**
     * The quality indication item is stored under the name PV.
     */
    final val QualityIndicationElement = ChildReference("PV")
    final val AlarmElement = ChildReference("Alarm")
  }

  final val AlarmStateElement = ChildReference("AlarmState")
  final val AlarmHighAlarmElement = ChildReference("AlarmHighAlarm")
  final val AlarmHighWarnElement = ChildReference("AlarmHighWarn")
  final val AlarmLowWarnElement = ChildReference("AlarmLowWarn")
  final val AlarmLowAlarmElement = ChildReference("AlarmLowAlarm")
  final val AlarmMinimumOffsetElement = ChildReference("AlarmMinimumOffset")
}
