package com.renvaro.controller.common.informationmodel.device

import com.renvaro.controller.common.informationmodel.symbollists.QualificationStatus
import com.renvaro.controller.common.informationmodel.structure.Path

/**
  * Maintenance relevant information regarding a device
  * Model created on basis of information model document.
  * @param qualifiedStatusOpt                 Technical readiness of this Device for commands \(possible range: [0,99])
  * @param disqualifyAfterHWChangeOpt         Shall qualification be set to 0 if a HW change of this Device is detected?
  * @param disqualifyAfterSWChangeOpt         Shall qualification be set to 0 if a SW change of this Device is detected?
  * @param disqualifyOnLowDeviceHealthOpt     Shall qualification be set to 0 if a "Device Health" falls below 80?
  * @param keyRecurringTasks                  Key recurring tasks for Device (e.g., replacement of O2 sensor)
  * @param keyPreventiveMaintenances          Key preventive maintenances for Device (e.g., sterilization)
  * @param supportsDeviceCycles               If this is set True, the cycle counter is available.
  * @param cycleNameOpt                       Describes one cycle for the output (e.g., Autoclave).
  * @param cyclesNameOpt                      Describes one cycle for the output (e.g., Autoclaves).
  */
case class MaintenanceAndQualification(qualifiedStatusOpt: Option[QualificationStatus.Symbol] = None,
                                       disqualifyAfterHWChangeOpt: Option[Boolean] = None,
                                       disqualifyAfterSWChangeOpt: Option[Boolean] = None,
                                       disqualifyOnLowDeviceHealthOpt: Option[Boolean] = None,
                                       keyRecurringTasks: Seq[Path] = Seq.empty,
                                       keyPreventiveMaintenances: Seq[Path] = Seq.empty,
                                       supportsDeviceCycles: Boolean = false,
                                       cycleNameOpt: Option[String] = None,
                                       cyclesNameOpt: Option[String] = None) {
  /*
  The Array "Key recurring tasks" conatins the full IDs (Paths?) of tasks
  that should be prominently shown to the user,
  e.g. for a pH Sensor this would be the id of the Alarm "Repalce Sensor".

  The Array "Key preventive Maintenances" contains the full IDs (Paths?) of
  FMC constructs. E.g. for a System a pm routine sshould be running every
  3 month: 6470 - 6560 h.
  */

  require(if (supportsDeviceCycles) cycleNameOpt.isDefined && cyclesNameOpt.isDefined else true,
    "Device supports cycles but cycleName or cyclesName is not defined.")

  // Any disqualification setting that is present needs a qualified status to act on, so
  // construction fails otherwise. The check is isDefined, not the flag's value, so Some(false)
  // counts too: disqualifyAfterSWChangeOpt = Some(false) with qualifiedStatusOpt = None throws
  // IllegalArgumentException. With all three settings None, any qualified status is accepted,
  // including None. Like the cycle-name check above, this runs on every construction, copy()
  // included, so clearing qualifiedStatusOpt via copy fails while any of these settings is still
  // present.
  require(if (disqualifyAfterHWChangeOpt.isDefined || disqualifyAfterSWChangeOpt.isDefined ||
    disqualifyOnLowDeviceHealthOpt.isDefined) qualifiedStatusOpt.isDefined else true,
    "QualifiedStatus must be defined due to disqualification settings.")
}
