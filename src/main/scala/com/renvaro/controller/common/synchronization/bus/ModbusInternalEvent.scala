/*
 * Decodes a fixed-layout block of Modbus register values into an event record and converts it into
 * the internal event model. The companion's apply reads each field at a fixed register offset with
 * the register formatters, rebases the device's event time onto the local clock and builds the
 * case class; toInternalEvent then copies the fields across, with parameter becoming
 * parameterData.
 */
package com.renvaro.controller.common.synchronization.bus

import org.joda.time.DateTime

import com.renvaro.controller.modbus.api.RegisterValue
import com.renvaro.controller.common.informationmodel.internalmodel.events.InternalEvent
import com.renvaro.controller.utils.unsigned.{UShort, UInt}

import com.renvaro.controller.common.informationmodel.events
import events.Priority
import com.renvaro.controller.common.synchronization.formatter.modbus.RegistersFormatter._
import com.renvaro.controller.utils.time.DurationIsNumeric
import scala.collection.immutable.Seq
import scala.math.Numeric.Implicits._

/**
 * Struct for InternalEvent:
 * Systime: 2 registers
 * ID: UInt 2 registers
 * timestamp
 * context
 * code
 * priority
 * visibility
 * parameter
 * bufferCount
 */
private[bus] case class ModbusInternalEvent(
                                          id: UInt,
                                          timeStamp: DateTime,
                                          context: UInt,
                                          code: UInt,
                                          priority: Priority.Symbol,
                                          visibility: UShort,
                                          parameter: UInt,
                                          bufferCount: UShort
                                          ){

//convert to Internal event
private[bus] def toInternalEvent:InternalEvent = {
  new InternalEvent(
    id = id,
    timeStamp = timeStamp,
    context = context,
    code = code,
    priority = priority,
    visibility = visibility,
    parameterData = parameter,
    bufferCount = bufferCount
  )

}
  }

private[bus] object ModbusInternalEvent{

  /**
   * Register offsets: 0-1 hold the device system time, and each UInt or duration field spans two
   * registers while each UShort field spans one, so a full block reaches offset 14 and needs 15
   * registers.
   */
  private[this] val IdIndex = 2
  private[this] val TimeStampIndex = IdIndex + 2
  private[this] val ContextIndex = TimeStampIndex + 2
  private[this] val CodeIndexIndex = ContextIndex + 2
  private[this] val PriorityIndex = CodeIndexIndex + 2
  private[this] val VisibilityIndex = PriorityIndex + 1
  private[this] val ValueIndex = VisibilityIndex +1
  private[this] val BufferCountIndex = ValueIndex +2

  private[bus] def apply(registers:Seq[RegisterValue]): ModbusInternalEvent = {

    // Read from offset 0, the device's current time as a duration in seconds, used only to compute
    // the event's age below.
    val systemTime = fromRegisters(registers)(DurationSecondsFormatter).get
    val id = fromRegisters(registers.drop(IdIndex))(UIntFormatter).get
    val timeStamp = fromRegisters(registers.drop(TimeStampIndex))(DurationSecondsFormatter).get
    val context = fromRegisters(registers.drop(ContextIndex))(UIntFormatter).get
    val code = fromRegisters(registers.drop(CodeIndexIndex))(UIntFormatter).get
    // The single priority register is widened to Int before it is looked up through Priority.
    val priority = Priority(fromRegisters(registers.drop(PriorityIndex))(UShortFormatter).get.toInt)
    val visibility = fromRegisters(registers.drop(VisibilityIndex))(UShortFormatter).get
    val parameter = fromRegisters(registers.drop(ValueIndex))(UIntFormatter).get
    val bufferCount = fromRegisters(registers.drop(BufferCountIndex))(UShortFormatter).get

    // The event's age on the device clock: for example, a system time of 1000 s and a timestamp of
    // 940 s give 60 s.
    val diffDuration = infixNumericOps(systemTime)(DurationIsNumeric) - timeStamp
    // Subtracting that age from local now places the event in the controller's own time, so the
    // device and controller clocks need not agree.
    val eventTime = DateTime.now.minus(diffDuration)

    ModbusInternalEvent(
                         id = id,
                         timeStamp = eventTime,
                         context = context,
                         code = code,
                         priority= priority,
                         visibility=visibility,
                         parameter = parameter,
                         bufferCount=bufferCount
                       )
  }
}
