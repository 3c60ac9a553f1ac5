package com.valsavel.bpc

import java.io.{BufferedReader, File, InputStreamReader}

import com.typesafe.config.ConfigFactory

/**
 * Test helper: starts the boards' stand-in (stubs/boards) once per JVM on pseudo-terminals in a
 * folder of its own, and points the program's serial ports (BpcDeviceRealm.SerialPort) at it.
 * Call start() before anything touches BpcDeviceRealm.
 */
object BoardStandIn {
  lazy val directory: File = {
    val dir = new File(System.getProperty("java.io.tmpdir"), "bpc-boards-" + ProcessHandle.current.pid)
    val process = new ProcessBuilder("stubs/boards", dir.getPath, "src/main/resources").redirectErrorStream(true).start()
    sys.addShutdownHook(process.destroy())
    val out = new BufferedReader(new InputStreamReader(process.getInputStream))
    var line = out.readLine()
    while (line != null && !line.contains("boards ready")) line = out.readLine()
    require(line != null, "the boards' stand-in did not start")
    new Thread(() => while (out.readLine() != null) {}).start()
    System.setProperty("com.valsavel.bpc.modbus.serialPortDirectory", dir.getPath + "/")
    ConfigFactory.invalidateCaches()
    dir
  }

  def start(): File = directory
}
