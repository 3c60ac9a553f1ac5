/*
 * Models bootloader exchanges as a Modbus request that carries a unit and a command, with its
 * response type fixed to a command-result wrapper.
 */
package com.valsavel.bpc.modbus.bootloader

import com.renvaro.controller.modbus.api.{FunctionCode, Request, Response, UnitAddress}

object BootloaderTransaction {
  val BootloaderFunctionCode = FunctionCode(100.toByte)

  case class BootloaderRequest(unit: UnitAddress, command: Command) extends Request {
    override type Resp = BootloaderResponse
  }

  case class BootloaderResponse(result: CommandResult) extends Response

}
