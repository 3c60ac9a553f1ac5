/*
 * Declares the internal event message and device-information records; both traits are sealed, so
 * only types in this file can extend them.
 */
package com.renvaro.controller.common.informationmodel.internalmodel.events

import com.renvaro.controller.common.informationmodel.events.Priority
import com.renvaro.controller.common.informationmodel.structure.Path
import com.renvaro.controller.utils.unsigned.{UShort, UInt}
import org.joda.time.DateTime

sealed trait Message
sealed trait Data

/**
 * Timestamped event carrying its context, code, priority and parameter data.
 */
final case class InternalEvent(id: UInt, timeStamp: DateTime, context: UInt, code: UInt, priority: Priority.Symbol,
                         visibility: UShort, parameterData: UInt, bufferCount: UShort) extends Message

/**
 * deviceId may be left out when constructing it.
 */
final case class DeviceInfo(contextPath: Path, componentIimDeviceId: String, iimVersion :String, swVersion :String, hwVersion :String, deviceId :String = "") extends Data
