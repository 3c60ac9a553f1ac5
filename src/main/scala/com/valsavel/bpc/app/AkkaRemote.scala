package com.valsavel.bpc.app

/**
 * Local address the Akka remote interface of the instrument controller binds to
 */
object AkkaRemote {
  /**
   * Link-local IPv4 address, so it is reachable only on the directly attached network.
   */
  private[bpc] val Interface = "169.254.0.1"
}
