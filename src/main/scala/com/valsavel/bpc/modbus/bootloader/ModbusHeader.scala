/*
 * Describes the 40-register Modbus header map: identity fields under Device, and a PSoC block with
 * command, state, id, unique-id and production-access registers at fixed addresses. Command and
 * state symbols each carry an integer code that becomes a RegisterValue for writing. The State and
 * Id extractors turn raw 16-bit register reads back into typed values, giving None for unknown
 * codes or out-of-range numbers.
 */
package com.valsavel.bpc.modbus.bootloader

import com.renvaro.controller.modbus.api.{ModbusRegistersFormatter, RegisterAddress, RegisterValue}
import com.renvaro.controller.utils.ClassName
import com.renvaro.controller.utils.unsigned.UShort
import com.renvaro.controller.utils.bool.Implicits._

import scala.collection.immutable.Seq

// Register map of the Modbus header (registers 0-39)
object ModbusHeader extends IimValueRegisters(RegisterAddress(0), 40) {

  sealed trait SymbolLike { me =>
    /**
     * For a nested object whose class name ends like State$Off$, init drops the trailing $ and the
     * substring after the last remaining $ leaves Off.
     */
    override def toString = {
      val objectName = ClassName.simple(me.getClass).init
      objectName.substring(objectName.lastIndexOf('$') + 1)
    }
    def value: Int
    def registerValue: RegisterValue = RegisterValue(value)
  }

  sealed abstract class State(val value: Int) extends SymbolLike
  object State {
    object Off    extends State(0)
    object On     extends State(1)
    object Error  extends State(2)
  }

  object Device {
    /**
     * Starts at the header's own Address, so the device id occupies the first four registers.
     */
    val DeviceId      = IimValueRegisters(Address,          4)
    val IimVersion    = IimValueRegisters(RegisterAddress( 4),1)
    val SwVersion     = IimValueRegisters(RegisterAddress( 6),1)
    val HwVersion     = IimValueRegisters(RegisterAddress( 8),1)
    val SerialNumber  = IimValueRegisters(RegisterAddress(12),6)
    val ItemNumber    = IimValueRegisters(RegisterAddress(18),5)
    val BatchNumber   = IimValueRegisters(RegisterAddress(23),4)
  }

  object PSoC {

    sealed abstract class Cmd(val value: Int) extends SymbolLike
    object Cmd extends IimValueRegisters(RegisterAddress( 32), 1 ){
      object Nothing                  extends Cmd(  0 )
      object Start                    extends Cmd(  1 )
      object Stop                     extends Cmd(  2 )
      object Reset                    extends Cmd(  3 )
      object EnterBootloader          extends Cmd(  4 )
      object ClearEEPROM              extends Cmd(  5 )
      object DisableProductionAccess  extends Cmd(  6 )
      object EnableProductionAccess   extends Cmd(  7 )
    }

    object State extends IimValueRegisters(RegisterAddress( 33), 1 ){
      /**
       * Aliases of the shared State codes, so callers can write PSoC.State.Off next to this
       * register's address.
       */
      val Off: ModbusHeader.State   = ModbusHeader.State.Off
      val On: ModbusHeader.State    = ModbusHeader.State.On
      val Error: ModbusHeader.State = ModbusHeader.State.Error

      object FromInt {
        /**
         * Only codes 0, 1 and 2 match; any other integer, such as 5, fails the pattern.
         */
        def unapply(value: Int) = value match {
          case 0 => Some(Off)
          case 1 => Some(On)
          case 2 => Some(Error)
          case _ => None
        }
      }

      object FromRegisters {
        def unapply(registers: Seq[RegisterValue]) = parse(registers)
        def parse(registers: Seq[RegisterValue]) = {
          // take Length keeps only the first register, so a longer read starting at register 33
          // still parses; an unknown code gives None.
          ModbusRegistersFormatter.parse16BitUInteger(registers take Length) flatMap {
            case FromInt(state) => Some(state)
            case _ => None
          }
        }
      }
    }

    final case class Id(private val underlying: Int) extends AnyVal {
      def value: Int = underlying
      def registerValue: RegisterValue = RegisterValue(value)
    }

    object Id extends IimValueRegisters(RegisterAddress( 34), 1 ) {

      object FromInt {
        /**
         * The option helper from the bool implicits yields Some(Id(value)) only when value lies
         * within the UShort range, otherwise None.
         */
        def unapply(value: Int) = (value >= UShort.MinValue.intValue && value <= UShort.MaxValue.intValue) option Id(value)
      }

      object FromRegisters {
        def unapply(registers: Seq[RegisterValue]) = parse(registers)
        def parse(registers: Seq[RegisterValue]) = {
          ModbusRegistersFormatter.parse16BitUInteger(registers) flatMap {
            case FromInt(id) => Some(id)
            case _ => None
          }
        }
      }
    }

    object UniqueId {
      val High    =  IimValueRegisters(RegisterAddress( 35), 2 )
      val Low     =  IimValueRegisters(RegisterAddress( 37), 2 )
      /**
       * High at 35 plus Low at 37 give a length of 2 + 2 = 4, covering registers 35 to 38.
       */
      val Address = High.Address
      val Length  = High.Length + Low.Length
    }

    object ProductionAccessState extends IimValueRegisters(RegisterAddress( 39), 1 ){
      /**
       * Production access reports the same Off, On and Error codes as the PSoC state register.
       */
      val Off: ModbusHeader.State   = ModbusHeader.State.Off
      val On: ModbusHeader.State    = ModbusHeader.State.On
      val Error: ModbusHeader.State = ModbusHeader.State.Error
    }

  }

}
