/*
 * Holds two XML namespaces as URI and prefix pairs: one for the internal information model and one
 * for system symptom codes.
 */
package com.renvaro.controller.common.informationmodel.internalmodel

import com.renvaro.controller.utils.xml.XmlNamespace

object XMLNamespaces
{
  val internalInformationModel = XmlNamespace("http://www.vendor.example/xml/internalinformationmodel", "im")
  val systemSymptomCodes = XmlNamespace("http://www.vendor.example/xml/systemsymptomcodes", "ssc")
}
