/*
 * Stand-in for the instrument's PSoC boards (they are not here): a Modbus RTU slave simulator.
 * It serves the nine internal buses on pseudo-terminals made with socat, at the port names the
 * program opens (BpcDeviceRealm.SerialPort, e.g. DIR/ttyDM, DIR/ttySNS1), and answers FC03, FC06,
 * FC16 and the FC100 bootloader commands with CRC16. Absent units stay silent. Each board holds
 * the 40-register header and the register map of its internalmodbus-<deviceId>.xml resource.
 *
 * Usage: Boards [DIR [RESOURCES]]   (DIR defaults to /dev, RESOURCES to src/main/resources)
 */
package com.valsavel.stubs.boards

import java.io.{File, FileInputStream, FileOutputStream, InputStream, OutputStream}

import scala.collection.mutable
import scala.xml.XML

/** A board type: the device id and versions in its header, its PSoC id and its chip. */
final case class BoardType(deviceId: String, psocId: Int, iimVersion: String, swVersion: String, hwVersion: String,
                           siliconId: Int, siliconRev: Byte)

object BoardType {
  val DM   = BoardType("7600DM01", 0x10, "1.0", "0.9", "1.0", 0x2E123069, 0x00.toByte)
  val SNS  = BoardType("7600SNS1", 0x20, "1.0", "1.0", "1.0", 0x2E123069, 0x00.toByte)
  val BAY  = BoardType("7600BAY1", 0x30, "1.0", "1.0", "1.0", 0x2E123069, 0x00.toByte)
  val TSC  = BoardType("7600TSC1", 0x40, "1.0", "1.0", "1.0", 0x2E123069, 0x00.toByte)
  val TMFC = BoardType("7600TMF1", 0x50, "1.0", "1.0", "1.0", 0x2E123069, 0x00.toByte)
}

/** One variable of a register map. */
final case class Variable(context: String, name: String, vType: String, index: Int, persistentInSlave: Boolean, default: Seq[Int]) {
  def length: Int = Registers.length(vType)
}

object Registers {
  def length(vType: String): Int = vType match {
    case "int" | "unsignedInt" | "float" | "duration" | "durationSeconds" => 2
    case s if s.startsWith("string") => s.stripPrefix("string").toInt / 2
    case _ => 1
  }

  def fromFloat(f: Float): Seq[Int] = { val b = java.lang.Float.floatToIntBits(f); Seq((b >>> 16) & 0xFFFF, b & 0xFFFF) }
  def toFloat(regs: Seq[Int]): Float = java.lang.Float.intBitsToFloat((regs(0) << 16) | (regs(1) & 0xFFFF))
  def fromString(s: String, registers: Int): Seq[Int] =
    s.padTo(registers * 2, 0.toChar).take(registers * 2).grouped(2).map(p => (p(0) << 8) | p(1)).toSeq
  def fromVersion(v: String): Int = { val Array(ma, mi) = v.split('.'); (ma.toInt << 8) | mi.toInt }

  /** The registers of a value written as text in the XML (its defaultValue). */
  def parse(vType: String, text: String): Seq[Int] = vType match {
    case "float" => fromFloat(text.toFloat)
    case "int" | "unsignedInt" | "duration" | "durationSeconds" => val i = text.toLong.toInt; Seq((i >>> 16) & 0xFFFF, i & 0xFFFF)
    case "boolean" => Seq(if (text.toBoolean) 1 else 0)
    case "version" => Seq(fromVersion(text))
    case s if s.startsWith("string") => fromString(text, length(vType))
    case _ => Seq(text.toInt & 0xFFFF)
  }
}

/** The register maps of the internalmodbus-*.xml resources, by device id. */
object RegisterMaps {
  def load(resources: File): Map[String, Seq[Variable]] =
    Option(resources.listFiles).getOrElse(Array.empty[File]).toSeq
      .filter(f => f.getName.startsWith("internalmodbus-") && f.getName.endsWith(".xml")).map { file =>
        val model = XML.loadFile(file)
        val id = (model \ "modelinfo" \ "@id").text
        val variables = for {
          context <- model \ "context"
          v <- context \ "variable"
          if Set("implemented", "validated")((v \ "@implementationState").text)
        } yield {
          val vType = (v \ "@type").text.split(':').last
          Variable((context \ "@name").text, (v \ "@name").text, vType, (v \ "@index").text.toInt,
            (v \ "@persistency").text == "persistentInSlave",
            // a symbol's register value (registerDefault): the program's defaultValue would be the symbol's name
            ((v \ "@defaultValue") ++ (v \ "@registerDefault")).headOption.map(a => Registers.parse(vType, a.text)).getOrElse(Seq.fill(Registers.length(vType))(0)))
        }
        id -> variables
      }.toMap
}

/** The firmware files of /BootloaderManifest, so that a programmed image can be named by its version. */
final case class Firmware(psocId: Int, version: String, rows: Map[(Int, Int), Seq[Byte]])

object Firmware {
  def load(resources: File): Seq[Firmware] = {
    val manifest = new File(resources, "BootloaderManifest")
    if (!manifest.exists) Seq.empty
    else scala.io.Source.fromFile(manifest, "US-ASCII").getLines().filter(_.nonEmpty).map(_.split(';')).collect {
      case Array(psocId, version, uri, _) if new File(resources, uri).exists =>
        val lines = scala.io.Source.fromFile(new File(resources, uri), "US-ASCII").getLines().toList
        val rows = lines.drop(1).filter(_.startsWith(":")).map { l =>
          val bytes = l.drop(1).grouped(2).map(Integer.parseInt(_, 16).toByte).toSeq
          ((bytes(0) & 0xFF, ((bytes(1) & 0xFF) << 8) | (bytes(2) & 0xFF)), bytes.slice(5, bytes.length - 1))
        }.toMap
        Firmware(Integer.parseInt(psocId, 16), version, rows)
    }.toList
  }
}

/** One PSoC board: its header, register map and bootloader. */
final class Board(val unit: Int, val boardType: BoardType, serial: String, variables: Seq[Variable], firmwares: Seq[Firmware],
                  fitted: Map[(String, String), Int] = Map.empty) {
  import Board._

  private[this] val regs = mutable.Map[Int, Int]()
  private[this] val byContext: Map[String, Map[String, Variable]] = variables.groupBy(_.context).map { case (c, vs) => c -> vs.map(v => v.name -> v).toMap }
  private[this] var swVersion = boardType.swVersion
  private[this] var bootloading = false
  private[this] val flash = mutable.Map[(Int, Int), Seq[Byte]]()
  private[this] val pending = mutable.ArrayBuffer[Byte]()

  variables.foreach(v => store(v.index, v.default))
  writeHeader()   // the header's variables (Device, PSoC) keep the board's own values
  fitted.foreach { case ((context, name), x) => set(context, name, x) }

  private[this] def writeHeader(): Unit = {
    store(0, Registers.fromString(if (bootloading) BootloaderId else boardType.deviceId, 4))
    store(4, Seq(Registers.fromVersion(boardType.iimVersion)))
    store(6, Seq(Registers.fromVersion(swVersion)))
    store(8, Seq(Registers.fromVersion(boardType.hwVersion)))
    Seq(5, 7, 9, 10, 11, 27, 28, 29, 30, 31).foreach(regs(_) = 0)
    store(12, Registers.fromString(serial, 6))
    store(18, Registers.fromString("IT" + boardType.deviceId, 5))
    store(23, Registers.fromString("B0000001", 4))
    regs.getOrElseUpdate(CmdRegister, 0)
    regs.getOrElseUpdate(StateRegister, StateOn)
    store(34, Seq(boardType.psocId))
    store(35, Seq(0x0001, unit, 0x2E12, serial.hashCode & 0xFFFF))
    regs.getOrElseUpdate(39, 0)
  }

  private[this] def store(address: Int, values: Seq[Int]): Unit = values.zipWithIndex.foreach { case (v, i) => regs(address + i) = v & 0xFFFF }
  private[this] def load(v: Variable): Seq[Int] = (0 until v.length).map(i => regs(v.index + i))
  private[this] def variable(context: String, name: String): Option[Variable] = byContext.get(context).flatMap(_.get(name))
  private[this] def float(context: String, name: String): Option[Float] = variable(context, name).map(v => Registers.toFloat(load(v)))
  private[this] def setFloat(context: String, name: String, f: Float): Unit = variable(context, name).foreach(v => store(v.index, Registers.fromFloat(f)))
  private[this] def value(context: String, name: String): Option[Int] = variable(context, name).map(v => regs(v.index))
  private[this] def set(context: String, name: String, x: Int): Unit = variable(context, name).foreach(v => regs(v.index) = x)

  def has(address: Int, count: Int): Boolean = (address until address + count).forall(regs.contains)
  def read(address: Int, count: Int): Seq[Int] = synchronized { (address until address + count).map(regs) }

  /** Stores the written registers, then lets the board act on them. */
  def write(address: Int, values: Seq[Int]): Unit = synchronized {
    store(address, values)
    if (address <= CmdRegister && CmdRegister < address + values.length) { psocCommand(regs(CmdRegister)); regs(CmdRegister) = 0 }
    for (v <- variables if v.index >= address && v.index < address + values.length) written(v)
  }

  private[this] def psocCommand(cmd: Int): Unit = {
    cmd match {
      case 2 => regs(StateRegister) = StateOn                                          // Start (PSoCCmd: Nothing, Stop, Start, Reset ...)
      case 1 | 3 => regs(StateRegister) = StateOff                                     // Stop, Reset
      case 4 => bootloading = true; pending.clear(); writeHeader()                     // EnterBootloader
      case 5 => variables.filter(_.persistentInSlave).foreach(v => store(v.index, v.default)); regs(StateRegister) = StateOff // ClearEEPROM
      case 6 => regs(39) = StateOff
      case 7 => regs(39) = StateOn
      case _ =>
    }
  }

  /** Cmd to State, SP to PV and the calibration commands, within the variable's context. */
  private[this] def written(v: Variable): Unit = {
    val c = v.context
    val x = regs(v.index)
    v.name match {
      case "Cmd" if x != 0 =>
        if (isPump(c)) {
          if (x == CmdStart) setFloat(c, "VPV", 0f)
          set(c, "State", if (x == CmdStart) PumpContinuous else PumpOff)
        } else set(c, "State", if (x == CmdStart) StateOn else StateOff)
        regs(v.index) = 0
      case "CalCmd" if x != 0 =>
        set(c, "CalState", calibrate(c, x))
        regs(v.index) = 0
      case n if n.startsWith("Cmd") && x != 0 =>
        regs(v.index) = 0
      case n if n.endsWith("SP") && n != "VSP" =>
        variable(c, n.stripSuffix("SP") + "PV").filter(_.length == v.length).foreach(pv => store(pv.index, load(v)))
      case _ =>
    }
  }

  private[this] def isPump(context: String) = variable(context, "FCal").isDefined && variable(context, "VSP").isDefined

  /** Runs calibration command `cmd` (Cal.Cmd value) and gives the new Cal.State value. */
  private[this] def calibrate(c: String, cmd: Int): Int = cmd match {
    case CalCancel => CalIdle
    case CalDefault =>
      variables.filter(v => v.context == c && v.name.startsWith("Cal") && v.name != "CalCmd" && v.name != "CalState").foreach(v => store(v.index, v.default))
      CalIdle
    case n if isPump(c) && n == CalPoint0 =>
      // dispense VSP in volume mode; the state returns to Idle when the volume is reached
      setFloat(c, "VPV", 0f); set(c, "State", PumpContinuous); CalPoint0State
    case n if isPump(c) && n == CalPoint0 + 1 =>
      (float(c, "VPV"), float(c, "CalRef1"), float(c, "FCal")) match {
        case (Some(dispensed), Some(measured), Some(fCal)) if dispensed > 0 && measured > 0 =>
          val newFCal = fCal * measured / dispensed
          setFloat(c, "FCal", newFCal); setFloat(c, "CalRes1", newFCal); CalIdle
        case _ => CalError
      }
    case n if variable(c, "CalPar").isDefined =>
      (float(c, "CalRefT"), float(c, "PV"), float(c, "CalPar")) match {
        case (Some(ref), Some(pv), Some(par)) => setFloat(c, "CalPar", par + ref - pv); setFloat(c, "PV", ref); CalIdle // the new offset puts PV on the reference
        case _ => CalError
      }
    case n =>
      // a sensor: point 0 sets the offset, the other points the slope through CalRef0/Cal0
      val point = n - CalPoint0
      (float(c, "PVRaw"), float(c, s"CalRef$point"), float(c, "CalRef0"), float(c, "Cal0")) match {
        case (Some(raw), Some(ref), _, Some(offset)) if point == 0 =>
          val slope = float(c, "Cal1").filter(_ != 0f).getOrElse(1f)
          val newOffset = raw - ref / slope
          setFloat(c, "Cal0", newOffset); setFloat(c, "CalRes0", newOffset)
          float(c, "TCompPV").foreach(setFloat(c, "CalTPV0", _)); CalIdle
        case (Some(raw), Some(ref), Some(ref0), Some(offset)) if raw != offset =>
          val slope = (ref - ref0) / (raw - offset)
          setFloat(c, s"Cal$point", slope); setFloat(c, s"CalRes$point", slope)
          float(c, "TCompPV").foreach(setFloat(c, s"CalTPV$point", _)); CalIdle
        case _ => CalError
      }
  }

  /** Advances the running pumps by `seconds`: the flow (per minute) adds to the volumes. */
  def tick(seconds: Float): Unit = synchronized {
    for (c <- byContext.keys if isPump(c) && value(c, "State").contains(PumpContinuous)) {
      val flow = float(c, "FPV").getOrElse(0f) max float(c, "FSP").getOrElse(0f)
      val volume = flow * seconds / 60f
      float(c, "VPVTot").foreach(t => setFloat(c, "VPVTot", t + volume))
      if (value(c, "Mode").contains(ModeVolume) || value(c, "CalState").contains(CalPoint0State)) {
        val target = float(c, "VSP").getOrElse(0f)
        val done = float(c, "VPV").getOrElse(0f) + volume
        if (done >= target) {
          setFloat(c, "VPV", target); set(c, "State", PumpOff)
          if (value(c, "CalState").contains(CalPoint0State)) set(c, "CalState", CalIdle)
        } else setFloat(c, "VPV", done)
      }
    }
  }

  /** A bootloader command (FC100 payload without unit and function code); None for an unknown one. */
  def bootloader(command: Int, data: Array[Byte]): Option[Array[Byte]] = synchronized {
    def status(s: Int, payload: Byte*) = Some((Array(s.toByte, payload.length.toByte) ++ payload))
    if (!bootloading) None
    else command match {
      case 0x38 => // StartBootloading: silicon id, revision, bootloader version
        val id = boardType.siliconId
        status(Success, (id >>> 24).toByte, (id >>> 16).toByte, (id >>> 8).toByte, id.toByte, boardType.siliconRev, 1, 0, 0)
      case 0x32 => // GetFlashSize(array)
        if (data.length == 1 && data(0) == 0) status(Success, 0, 0, (LastRow >>> 8).toByte, LastRow.toByte) else status(ArrayIdError)
      case 0x37 => pending ++= data; status(Success) // SendData
      case 0x35 => pending.clear(); status(Success) // SyncBootloader
      case 0x34 | 0x39 | 0x3A if data.length < 3 => status(LengthError)
      case 0x34 | 0x39 | 0x3A =>
        val array = data(0) & 0xFF
        val row = ((data(1) & 0xFF) << 8) | (data(2) & 0xFF)
        if (array != 0) status(ArrayIdError)
        else if (row > LastRow) status(RowError)
        else command match {
          case 0x34 => flash.remove((array, row)); status(Success) // EraseRow
          case 0x39 => flash((array, row)) = (pending ++ data.drop(3)).toVector; pending.clear(); status(Success) // ProgramRow
          case _ => flash.get((array, row)) match { // VerifyRow: two's complement of the data sum
            case Some(bytes) => status(Success, (-bytes.map(_.toInt).sum).toByte)
            case None => status(RowError, 0)
          }
        }
      case 0x31 => status(Success, if (programmedImage.isDefined) 1 else 0) // VerifyApplication
      case 0x3B => // ExitBootloader: a valid image starts in state Off, else the board stays in the bootloader
        programmedImage.foreach { fw => swVersion = fw.version; bootloading = false; regs(StateRegister) = StateOff; writeHeader() }
        status(Success)
      case _ => status(CommandError)
    }
  }

  /** The firmware of the manifest whose rows the flash now holds, if any. */
  private[this] def programmedImage: Option[Firmware] =
    firmwares.find(fw => fw.psocId == boardType.psocId && fw.rows.nonEmpty && fw.rows.forall { case (k, bytes) => flash.get(k).contains(bytes.toVector) })
}

object Board {
  val BootloaderId = "7600BTLD"
  val CmdRegister = 32
  val StateRegister = 33
  val StateOff = 0; val StateOn = 1
  val CmdStart = 2                 // common.Cmd: Nothing, Stop, Start
  val PumpOff = 1; val PumpContinuous = 3 // PumpState: Unknown, Off, Idle, Continuous, Pulse, Error
  val ModeVolume = 1               // DispenseMode: Flow, Volume, Speed
  val CalCancel = 1; val CalDefault = 2; val CalPoint0 = 3 // common.CalCmd: Nothing, Cancel, Default, Cal0..
  val CalIdle = 0; val CalError = 1; val CalPoint0State = 3 // common.CalState: Idle, Error, Default, Cal0..
  val Success = 0; val LengthError = 3; val CommandError = 5; val ArrayIdError = 9; val RowError = 10
  val LastRow = 511
}

/** Modbus RTU framing for one bus: reads requests from `in`, answers on `out` for its boards. */
final class Bus(name: String, boards: Map[Int, Board], in: InputStream, out: OutputStream) extends Runnable {
  private[this] val buffer = mutable.ArrayBuffer[Byte]()

  def run(): Unit = {
    val chunk = new Array[Byte](512)
    var n = in.read(chunk)
    while (n >= 0) {
      buffer ++= chunk.take(n)
      processFrames()
      n = in.read(chunk)
    }
  }

  /** The length of the request at the start of the buffer, once enough of it is there. */
  private[this] def requestLength: Option[Int] = {
    def u(i: Int) = buffer(i) & 0xFF
    if (buffer.length < 2) None
    else u(1) match {
      case 3 | 6 => Some(8)
      case 16 => if (buffer.length >= 7) Some(9 + u(6)) else None
      case 23 => if (buffer.length >= 11) Some(13 + u(10)) else None
      case 100 => if (buffer.length >= 4) Some(6 + u(3)) else None
      case _ => Some(buffer.length)
    }
  }

  private[this] def processFrames(): Unit = {
    var length = requestLength
    while (length.exists(_ <= buffer.length)) {
      val frame = buffer.take(length.get).toArray
      if (Crc16(frame.dropRight(2)) sameElements frame.takeRight(2)) {
        buffer.remove(0, frame.length)
        answer(frame.dropRight(2))
      } else buffer.remove(0, 1) // resynchronise on the next byte
      length = requestLength
    }
  }

  private[this] def answer(request: Array[Byte]): Unit = {
    def u(i: Int) = request(i) & 0xFF
    def u16(i: Int) = (u(i) << 8) | u(i + 1)
    def regs(values: Seq[Int]) = values.flatMap(v => Seq((v >>> 8).toByte, v.toByte)).toArray
    val unit = u(0)
    val fc = u(1)
    boards.get(unit).foreach { board => // absent units stay silent
      def exception(code: Int) = Array((fc | 0x80).toByte, code.toByte)
      val response: Array[Byte] = fc match {
        case 3 =>
          val (address, count) = (u16(2), u16(4))
          if (count < 1 || count > 125) exception(3)
          else if (!board.has(address, count)) exception(2)
          else Array(3.toByte, (count * 2).toByte) ++ regs(board.read(address, count))
        case 6 =>
          if (!board.has(u16(2), 1)) exception(2) else { board.write(u16(2), Seq(u16(4))); request.slice(1, 6) }
        case 16 =>
          val (address, count) = (u16(2), u16(4))
          if (u(6) != count * 2) exception(3)
          else if (!board.has(address, count)) exception(2)
          else { board.write(address, (0 until count).map(i => u16(7 + 2 * i))); request.slice(1, 6) }
        case 23 =>
          val (readAddress, readCount, writeAddress, writeCount) = (u16(2), u16(4), u16(6), u16(8))
          if (!board.has(readAddress, readCount) || !board.has(writeAddress, writeCount)) exception(2)
          else {
            board.write(writeAddress, (0 until writeCount).map(i => u16(11 + 2 * i)))
            Array(23.toByte, (readCount * 2).toByte) ++ regs(board.read(readAddress, readCount))
          }
        case 100 =>
          board.bootloader(u(2), request.slice(4, 4 + u(3))).map(100.toByte +: _).getOrElse(exception(1))
        case _ => exception(1)
      }
      val frame = unit.toByte +: response
      // the answer comes no sooner than the request and the answer (with their CRCs) take on the boards' line
      val lineNanos = (request.length + frame.length + 4) * Bus.CharacterNanos
      Thread.sleep(lineNanos / 1000000, (lineNanos % 1000000).toInt)
      out.write(frame ++ Crc16(frame))
      out.flush()
    }
  }
}

object Bus {
  /** A character of 11 bits (8 data bits, 2 stop bits) at the 115200 baud of BpcSerialModbusSettings. */
  val CharacterNanos: Long = 11L * 1000000000L / 115200
}

/** The Modbus CRC16 (polynomial 0xA001, start 0xFFFF), low byte first. */
object Crc16 {
  def apply(bytes: Array[Byte]): Array[Byte] = {
    var crc = 0xFFFF
    for (b <- bytes) {
      crc ^= (b & 0xFF)
      for (_ <- 0 until 8) crc = if ((crc & 1) != 0) (crc >>> 1) ^ 0xA001 else crc >>> 1
    }
    Array(crc.toByte, (crc >>> 8).toByte)
  }
}

object Boards {
  type Fitted = Map[(String, String), Int]
  /**
   * The buses as BpcSerialModbusSettings and BpcMappings use them: port name, present units, their board type and
   * what is fitted to them (the sensor plugged into a universal sensor board, a big pump in drawer 1).
   */
  val Buses: Seq[(String, Map[Int, (BoardType, Fitted)])] = {
    import BoardType._
    val none: Fitted = Map.empty
    val sns: Map[Int, (BoardType, Fitted)] = Map(1 -> (SNS, Map(("Channel1", "SensorTechnology") -> 3)), 2 -> (SNS, Map(("Channel1", "SensorTechnology") -> 5)), 4 -> (SNS, none), 5 -> (SNS, none))
    val bay: Map[Int, (BoardType, Fitted)] = Map(4 -> (BAY, Map(("Drive1", "Type") -> 3, ("Pump2", "Available") -> 0)), 5 -> (BAY, none), 6 -> (BAY, none))
    val tsc = Map(1 -> (TSC, none), 2 -> (TSC, none), 3 -> (TSC, none))
    val tmfc = Map(1 -> (TMFC, none), 2 -> (TMFC, none))
    Seq("ttyDM" -> Map(1 -> (DM, none)), "ttySNS1" -> sns, "ttySNS2" -> sns, "ttyBAY1" -> bay, "ttyBAY2" -> bay,
      "ttyTSC1" -> tsc, "ttyTSC2" -> tsc, "ttyTMFC1" -> tmfc, "ttyTMFC2" -> tmfc)
  }

  def main(args: Array[String]): Unit = {
    val dir = new File(args.headOption.getOrElse("/dev"))
    val resources = new File(if (args.length > 1) args(1) else "src/main/resources")
    val maps = RegisterMaps.load(resources)
    val firmwares = Firmware.load(resources)
    dir.mkdirs()
    val socats = for ((port, units) <- Buses) yield {
      val link = new File(dir, port)
      val own = new File(dir, "." + port + ".board")
      Seq(link, own).foreach(_.delete())
      val socat = new ProcessBuilder("socat", s"pty,raw,echo=0,link=${link.getPath}", s"pty,raw,echo=0,link=${own.getPath}").inheritIO().start()
      (port, units, link, own, socat)
    }
    sys.addShutdownHook(socats.foreach(_._5.destroy()))
    for ((port, units, link, own, _) <- socats) {
      while (!link.exists || !own.exists) Thread.sleep(20)
      new FileInputStream(link) // held open, so socat keeps the pty when the program closes and reopens the port
      val boards = units.map { case (unit, (t, fitted)) =>
        unit -> new Board(unit, t, f"SN${port.stripPrefix("tty")}%s$unit%02d", maps.getOrElse(t.deviceId, Seq.empty), firmwares, fitted)
      }
      val bus = new Bus(port, boards, new FileInputStream(own), new FileOutputStream(own))
      val reader = new Thread(bus, "bus-" + port); reader.setDaemon(true); reader.start()
      val ticker = new Thread(() => while (true) { Thread.sleep(100); boards.values.foreach(_.tick(0.1f)) }, "tick-" + port)
      ticker.setDaemon(true); ticker.start()
    }
    println(s"boards ready in ${dir.getPath} (${maps.keys.toSeq.sorted.mkString(", ")})")
    socats.foreach(_._5.waitFor())
  }
}
