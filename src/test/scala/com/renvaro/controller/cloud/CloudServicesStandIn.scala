/*
 * Walks up from the working directory to the first folder that holds stubs/run, and launches that
 * script as a child process that serves CloudServices on the given port with a PKCS12 keystore.
 * The constructor blocks until the process prints its ready line. It then makes every later
 * HttpsURLConnection in this JVM trust that keystore. Callers must call stop to end the process.
 */
package com.renvaro.controller.cloud

import java.io.{BufferedReader, File, FileInputStream, InputStreamReader}
import java.security.KeyStore
import javax.net.ssl.{HttpsURLConnection, SSLContext, TrustManagerFactory}

/**
 * Starts the stand-in of the cloud's authentication and association services (stubs/, CloudServices)
 * as a process on the given port and makes this JVM's HTTPS connections trust its certificate.
 */
final class CloudServicesStandIn(port: Int) {
  /**
   * takeWhile ends the walk at the filesystem root, where getParentFile gives null. If no folder
   * holds stubs/run, find yields None and get throws NoSuchElementException.
   */
  private[this] val root = Iterator.iterate(new File(".").getCanonicalFile)(_.getParentFile)
    .takeWhile(_ != null).find(d => new File(d, "stubs/run").isFile).get
  private[this] val keystore = new File(root, "stubs/target/cloud-services.p12")
  private[this] val process = new ProcessBuilder(new File(root, "stubs/run").getPath,
    "com.valsavel.stubs.cloud.CloudServices", port.toString, keystore.getPath)
    .directory(root).redirectErrorStream(true).start()

  locally {
    val out = new BufferedReader(new InputStreamReader(process.getInputStream))
    // Each readLine blocks. If the process exits before printing the line, readLine returns null,
    // the iterator ends, and sys.error throws.
    Iterator.continually(out.readLine()).takeWhile(_ != null).find(_.contains("CloudServices listening"))
      .getOrElse(sys.error("the cloud services stand-in did not start"))
    val trusted = KeyStore.getInstance("PKCS12")
    val in = new FileInputStream(keystore)
    try trusted.load(in, "changeit".toCharArray) finally in.close()
    val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm)
    tmf.init(trusted)
    val ssl = SSLContext.getInstance("TLS")
    ssl.init(null, tmf.getTrustManagers, null)
    // This default is process-wide and also applies to HTTPS connections that other tests open
    // afterwards.
    HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory)
  }

  val baseUri = s"https://localhost:$port"

  def stop(): Unit = { process.destroy(); process.waitFor() }
}
