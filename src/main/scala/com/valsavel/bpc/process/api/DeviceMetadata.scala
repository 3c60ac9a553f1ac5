/*
 * Immutable set of descriptive device strings, with no validation or default values.
 */
package com.valsavel.bpc.process.api

case class DeviceMetadata(
                           systemName: String,
                           serialNumber: String,
                           softwareVersion: String,
                           manufacturer: String,
                           modelName: String)
