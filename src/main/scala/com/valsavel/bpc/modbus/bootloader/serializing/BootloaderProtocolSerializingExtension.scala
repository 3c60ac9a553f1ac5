/*
 * Adds bootloader protocol handling to Modbus RTU serialization: a BootloaderRequest gets a
 * bootloader serializer, and every other request falls through to the default component. On the
 * master side, one shared serializer is picked by the request's command code. It writes the
 * bootloader function code and then the command, and it sizes the expected reply from that
 * command's result length. On the slave side, a deserializer is built per unit address and command
 * code; it reads the command and writes back the result. Each of the nine command codes pairs one
 * command serializer with one result serializer from CommandSerializing and ResultSerializing.
 */
package com.valsavel.bpc.modbus.bootloader.serializing

import com.renvaro.controller.modbus.api.{Request, UnitAddress}
import com.renvaro.controller.modbus.serial.rtu.Constants._
import com.renvaro.controller.modbus.serialization.DefaultSerialModbusRtuSerializingComponent
import com.renvaro.controller.modbus.serialization.AppliedMasterTransactionSerializing
import com.renvaro.controller.modbus.serialization.{SerialModbusRtuSerializingComponent, InvariantAppliedMasterTransactionSerializing, ResponseSerializer, ResponseDeserializer, MasterTransactionSerializing, SlaveTransactionSerializing, Serializing}

import com.valsavel.bpc.modbus.bootloader.BootloaderTransaction.{BootloaderResponse, BootloaderRequest, BootloaderFunctionCode}
import com.valsavel.bpc.modbus.bootloader.{CommandResult, Command, CommandCode}
import com.valsavel.bpc.modbus.bootloader.CommandResult.resultLength

import java.io.{InputStream, OutputStream}

/**
 * Extends serialization component, so it can handle the Bootloader protocol.
 */
object BootloaderProtocolSerializingExtension extends SerialModbusRtuSerializingComponent {

  /**
   * Every bootloader serializer is returned under this alias, so it can be combined with the
   * default component's partial function.
   */
  type TransactionSerialization = AppliedMasterTransactionSerializing[Request]

  /**
   * The bootloader case is tried first, so a BootloaderRequest never reaches the default
   * serializers. If neither partial function is defined for a request, the standard
   * PartialFunction contract applies: isDefinedAt is false, and apply throws a MatchError.
   */
  override def appliedTransactionSerializerByRequest: PartialFunction[Request, TransactionSerialization] = bootloaderTransactionSerializerByRequest orElse DefaultSerialModbusRtuSerializingComponent.appliedTransactionSerializerByRequest

  /**
   * This is a def, so each call builds a new partial function; it is defined only for
   * BootloaderRequest.
   */
  private[this] def bootloaderTransactionSerializerByRequest: PartialFunction[Request, TransactionSerialization] = {
    // Binds the request to the master serializer chosen for its command code. If the code is
    // illegal, the chosen serializer throws while this case runs.
    case r: BootloaderRequest ⇒ InvariantAppliedMasterTransactionSerializing(r)(bootloaderRequestMasterSerializing(r))
  }

  /**
   * Returns one of the shared Master instances, so requests with the same command code reuse one
   * serializer.
   */
  private[this] def bootloaderRequestMasterSerializing(request: BootloaderRequest) = {
    import CommandCode._
    import Master._
    request.command.commandCode match {
      case VerifyApplicationChecksum ⇒ VerifyApplicationChecksumSerializing
      case GetFlashSize              ⇒ GetFlashSizeSerializing
      case VerifyRow                 ⇒ VerifyRowSerializing
      case ProgramRow                ⇒ ProgramRowSerializing
      case EraseRow                  ⇒ EraseRowSerializing
      case SyncBootloader            ⇒ SyncBootloaderSerializing
      case SendData                  ⇒ SendDataSerializing
      case StartBootloading          ⇒ StartBootloadingSerializing
      case ExitBootloader            ⇒ ExitBootloaderSerializing
      // Any code outside the nine handled ones is rejected, and its raw byte value is put into the
      // message.
      case illegal                   ⇒ throw new IllegalArgumentException("Illegal bootloader command code: " + illegal.byteValue)
    }
  }

  /**
   * Unlike the master path, this builds a new deserializer on every call, because the unit address
   * is stored in it. It is visible to the whole serializing package.
   */
  private[serializing] def bootloaderRequestSlaveSerializing(unitAddress: UnitAddress, commandCode: CommandCode) = {
    import CommandCode._
    import Slave._
    commandCode match {
      case VerifyApplicationChecksum ⇒ verifyApplicationChecksumSerializing(unitAddress)
      case GetFlashSize              ⇒ getFlashSizeSerializing(unitAddress)
      case VerifyRow                 ⇒ verifyRowSerializing(unitAddress)
      case ProgramRow                ⇒ programRowSerializing(unitAddress)
      case EraseRow                  ⇒ eraseRowSerializing(unitAddress)
      case SyncBootloader            ⇒ syncBootloaderSerializing(unitAddress)
      case SendData                  ⇒ sendDataSerializing(unitAddress)
      case StartBootloading          ⇒ startBootloadingSerializing(unitAddress)
      case ExitBootloader            ⇒ exitBootloaderSerializing(unitAddress)
      case illegal                   ⇒ throw new IllegalArgumentException("Illegal bootloader command code: " + illegal.byteValue)
    }
  }

  object Master {

    /**
     * These serializers hold no per-request state, so one instance per command is shared by all
     * requests. The existential types let commands with different types share one declared type.
     */
    val VerifyApplicationChecksumSerializing: BootloaderRequestSerializing[_ <: Command, _ <: CommandResult] = new BootloaderRequestSerializing(CommandSerializing.VerifyApplicationChecksumSerializing, ResultSerializing.VerifyApplicationChecksumSerializing)
    val GetFlashSizeSerializing: BootloaderRequestSerializing[_ <: Command, _ <: CommandResult] = new BootloaderRequestSerializing(CommandSerializing.GetFlashSizeSerializing, ResultSerializing.GetFlashSizeSerializing)
    val VerifyRowSerializing: BootloaderRequestSerializing[_ <: Command, _ <: CommandResult] = new BootloaderRequestSerializing(CommandSerializing.VerifyRowSerializing, ResultSerializing.VerifyRowSerializing)
    val ProgramRowSerializing: BootloaderRequestSerializing[_ <: Command, _ <: CommandResult] = new BootloaderRequestSerializing(CommandSerializing.ProgramRowSerializing, ResultSerializing.ProgramRowSerializing)
    val EraseRowSerializing: BootloaderRequestSerializing[_ <: Command, _ <: CommandResult] = new BootloaderRequestSerializing(CommandSerializing.EraseRowSerializing, ResultSerializing.EraseRowSerializing)
    val SyncBootloaderSerializing: BootloaderRequestSerializing[_ <: Command, _ <: CommandResult] = new BootloaderRequestSerializing(CommandSerializing.SyncBootloaderSerializing, ResultSerializing.SyncBootloaderSerializing)
    val SendDataSerializing: BootloaderRequestSerializing[_ <: Command, _ <: CommandResult] = new BootloaderRequestSerializing(CommandSerializing.SendDataSerializing, ResultSerializing.SendDataSerializing)
    val StartBootloadingSerializing: BootloaderRequestSerializing[_ <: Command, _ <: CommandResult] = new BootloaderRequestSerializing(CommandSerializing.StartBootloadingSerializing, ResultSerializing.StartBootloadingSerializing)
    val ExitBootloaderSerializing: BootloaderRequestSerializing[_ <: Command, _ <: CommandResult] = new BootloaderRequestSerializing(CommandSerializing.ExitBootloaderSerializing, ResultSerializing.ExitBootloaderSerializing)

    /**
     * Only one transaction's framing is handled here: the function code, the command and the
     * result. The command and result formats come from the two injected serializers.
     */
    final class BootloaderRequestSerializing[C <: Command, R <: CommandResult](commandSerializing: Serializing[C], resultSerializing: Serializing[R]) extends MasterTransactionSerializing[BootloaderRequest, BootloaderResponse] {
      /**
       * For example, with a one-byte function code and a command whose result length is 4, the
       * reply counted here is 5 bytes. Only the function code and result are counted.
       */
      override def expectedResponseLength(request: BootloaderRequest): Int = FunctionCodeLength + resultLength(request.command.commandCode)

      override def serializeTo(request: BootloaderRequest, out: OutputStream): Unit = {
        // The function code is written before the command bytes, so the reply size above counts it
        // too.
        Serializing.functionCode.serializeTo(BootloaderFunctionCode, out)
        // The cast is needed because the request holds its command as a plain Command, while the
        // serializer is typed to the subtype C. The command code and the chosen serializer are
        // expected to match.
        commandSerializing.asInstanceOf[Serializing[Command]].serializeTo(request.command, out)
      }

      /**
       * Each call returns a new deserializer that wraps the same result serializer.
       */
      override def responseDeserializer: ResponseDeserializer[BootloaderResponse] = new BootloaderResponseSerializing(resultSerializing)
    }

    final class BootloaderResponseSerializing[R <: CommandResult](resultSerializing: Serializing[R]) extends ResponseDeserializer[BootloaderResponse] {
      /**
       * Only the result is read from the stream; what it yields is wrapped as the response.
       */
      override def deserializeFrom(in: InputStream): BootloaderResponse = BootloaderResponse(resultSerializing.deserializeFrom(in))
    }

  }

  object Slave {

    /**
     * The unit address is not read from the stream. It is stored here and stamped onto every
     * request this instance deserializes.
     */
    final class BootloaderRequestDeserializing[C <: Command, R <: CommandResult](val unitAddress: UnitAddress, commandSerializing: Serializing[C], resultSerializing: Serializing[R]) extends SlaveTransactionSerializing[BootloaderRequest, BootloaderResponse] {
      /**
       * The command serializer reads the command body, and the stored unit address is paired with
       * it.
       */
      override def deserializeFrom(in: InputStream): BootloaderRequest = BootloaderRequest(unitAddress, commandSerializing.deserializeFrom(in))

      /**
       * This is a val, so one response serializer is built per instance and reused for every
       * reply.
       */
      override val responseSerializer: ResponseSerializer[BootloaderResponse] = new BootloaderResponseSerializing(resultSerializing)
    }

    final class BootloaderResponseSerializing[R <: CommandResult](resultSerializing: Serializing[R]) extends ResponseSerializer[BootloaderResponse] {
      /**
       * The cast lets the response's result, typed as a plain CommandResult, go to the serializer
       * typed to R. It is valid when the response belongs to the same command.
       */
      override def serializeTo(value: BootloaderResponse, out: OutputStream): Unit = resultSerializing.asInstanceOf[Serializing[CommandResult]].serializeTo(value.result, out)
    }

    /**
     * The slave factories below follow one pattern: each pairs the unit address with the command
     * and result serializers of a single command code.
     */
    def verifyApplicationChecksumSerializing(unitAddress: UnitAddress): BootloaderRequestDeserializing[_ <: Command, _ <: CommandResult] = new BootloaderRequestDeserializing(unitAddress, CommandSerializing.VerifyApplicationChecksumSerializing, ResultSerializing.VerifyApplicationChecksumSerializing)

    def getFlashSizeSerializing(unitAddress: UnitAddress): BootloaderRequestDeserializing[_ <: Command, _ <: CommandResult] = new BootloaderRequestDeserializing(unitAddress, CommandSerializing.GetFlashSizeSerializing, ResultSerializing.GetFlashSizeSerializing)

    def verifyRowSerializing(unitAddress: UnitAddress): BootloaderRequestDeserializing[_ <: Command, _ <: CommandResult] = new BootloaderRequestDeserializing(unitAddress, CommandSerializing.VerifyRowSerializing, ResultSerializing.VerifyRowSerializing)

    def programRowSerializing(unitAddress: UnitAddress): BootloaderRequestDeserializing[_ <: Command, _ <: CommandResult] = new BootloaderRequestDeserializing(unitAddress, CommandSerializing.ProgramRowSerializing, ResultSerializing.ProgramRowSerializing)

    def eraseRowSerializing(unitAddress: UnitAddress): BootloaderRequestDeserializing[_ <: Command, _ <: CommandResult] = new BootloaderRequestDeserializing(unitAddress, CommandSerializing.EraseRowSerializing, ResultSerializing.EraseRowSerializing)

    def syncBootloaderSerializing(unitAddress: UnitAddress): BootloaderRequestDeserializing[_ <: Command, _ <: CommandResult] = new BootloaderRequestDeserializing(unitAddress, CommandSerializing.SyncBootloaderSerializing, ResultSerializing.SyncBootloaderSerializing)

    def sendDataSerializing(unitAddress: UnitAddress): BootloaderRequestDeserializing[_ <: Command, _ <: CommandResult] = new BootloaderRequestDeserializing(unitAddress, CommandSerializing.SendDataSerializing, ResultSerializing.SendDataSerializing)

    def startBootloadingSerializing(unitAddress: UnitAddress): BootloaderRequestDeserializing[_ <: Command, _ <: CommandResult] = new BootloaderRequestDeserializing(unitAddress, CommandSerializing.StartBootloadingSerializing, ResultSerializing.StartBootloadingSerializing)

    def exitBootloaderSerializing(unitAddress: UnitAddress): BootloaderRequestDeserializing[_ <: Command, _ <: CommandResult] = new BootloaderRequestDeserializing(unitAddress, CommandSerializing.ExitBootloaderSerializing, ResultSerializing.ExitBootloaderSerializing)

  }

}
