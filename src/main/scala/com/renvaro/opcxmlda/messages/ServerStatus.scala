/*
 * Status record carried in GetStatusResponse; startTime is the only field a caller must supply.
 */
package com.renvaro.opcxmlda.messages

import org.joda.time.DateTime

/**
 * Omitted fields default to no info, the single locale "en" and interface version
 * XmlDaVersion_1_0.
 */
case class ServerStatus(statusInfo: Option[String] = None,
                        vendorInfo: Option[String] = None,
                        supportedLocaleIDs: Seq[String] = Seq("en"),
                        supportedInterfaceVersions: Seq[InterfaceVersion.Value] = Seq(InterfaceVersion.XmlDaVersion_1_0),
                        startTime: DateTime,
                        productVersion: Option[String] = None
                       )
