package com.renvaro.controller.common.informationmodel.device

import com.renvaro.controller.common.informationmodel.structure.Attachment

/**
 * Static general information of a device or component; the defined options become children of its
 * General domain.
 */
final case class GeneralInformation(description: String = "General information.",
                                    documents: Seq[Attachment] = Seq.empty,
                                    manufacturerOpt: Option[String] = None,
                                    typeIdOpt: Option[String] = None,
                                    modelNameOpt: Option[String] = None,
                                    serialNumberOpt: Option[String] = None,
                                    hardwareVersionOpt: Option[String] = None,
                                    softwareRevisionOpt: Option[String] = None,
                                    manualOpt: Option[Attachment] = None,
                                    dateOfManufactureOpt: Option[String] = None,
                                    deviceClass: Option[String] = None,
                                    documentation: Option[String] = None,
                                    website: Option[String] = None)

/** Reserved: the geographical location is not modelled in this version. */
final case class GeographicalLocation()
