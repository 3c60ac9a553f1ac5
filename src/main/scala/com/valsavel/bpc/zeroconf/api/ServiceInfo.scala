/*
 * An immutable value naming one service to advertise: its type, name, port and description.
 */
package com.valsavel.bpc.zeroconf.api

final case class ServiceInfo(serviceType: String, name: String, port: Int, description: String)
