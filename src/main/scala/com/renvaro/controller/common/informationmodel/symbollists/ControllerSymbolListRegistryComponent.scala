/*
 * Gathers the controller's symbol lists into one registry. The trait extends the registry
 * component trait, and its nested class supplies the full set by overriding all on the abstract
 * base registry. The set draws on lists from this package and on Channel, Priority and EventKind
 * from the auth and events packages.
 */
package com.renvaro.controller.common.informationmodel.symbollists

import com.renvaro.controller.common.informationmodel.auth.authentication.Channel
import com.renvaro.controller.common.informationmodel.events.EventKind
import com.renvaro.controller.common.informationmodel.events.Priority
import com.renvaro.controller.common.informationmodel.variables.{AbstractSymbolListRegistry, SymbolList, SymbolListRegistryComponent}

trait ControllerSymbolListRegistryComponent extends SymbolListRegistryComponent {
  class ControllerSymbolListRegistry extends AbstractSymbolListRegistry {
    /**
     * The result is a Set, so order carries no meaning and a list named twice is held once. A new
     * symbol list has to be added here to be part of this set.
     */
    override def all: Set[SymbolList] = Set(
      ActiveProgramState,
      AggregateAlarmState,
      Alarm.Mode,
      Alarm.State,
      Availability,
      Booking.Priority,
      Booking.State,
      Cal.Cmd,
      Cal.State,
      Channel,
      CleanMode,
      Cmd,
      ComState,
      Device.State,
      Priority,
      EventVisibility,
      EventKind,
      HistoryKind,
      InspectionState,
      Lid.Cmd,
      Lid.State,
      Limit,
      MaintenanceState,
      Mode,
      NotificationChannel.Cmd,
      NotificationChannel.State,
      NotificationChannel.Type,
      OperationalReadiness,
      ProductionAccess.Cmd,
      ProductionAccess.State,
      Program.State,
      QualitativeQuantification,
      QualificationStatus,
      Quality,
      RecurringTaskResult,
      State,
      SubState,
      SupplyState,
      Timer.TimerDisplayMode,
      UnitState,
      ProvisioningState,
      CertificateState,
      ConnectionState
    )
  }
}
