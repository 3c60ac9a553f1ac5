/*
 * Builds the immutable information-model definition of an alarm notification channel. audibleAlarm
 * and visualAlarm pass a channel name and a child reference to genericAlarm. genericAlarm
 * assembles a domain of an enabled flag, a command, the channel state, an internal FSM string, a
 * pending-notification count and a suspend timer, then places it under that reference. The timer
 * set-point starts at the given duration; when it is not writeable, its constraint narrows to
 * exactly that duration.
 */
package com.renvaro.controller.common.informationmodel.factory

import com.renvaro.controller.common.informationmodel.constants.{ChannelElements, FunctionSubElements, NotificationElements}
import com.renvaro.controller.common.informationmodel.factory.DefinitionsFactory.{SimpleSPData, cmd, enabled, notificationChannelState}
import com.renvaro.controller.common.informationmodel.factory.ItemActorFactoryProvider.{ImmutableDomainActorFactoryProvider, variableActorFactoryProvider}
import com.renvaro.controller.common.informationmodel.structure.ChildReference
import com.renvaro.controller.common.informationmodel.structure.definition.immutable.DomainDefinition
import com.renvaro.controller.common.informationmodel.structure.definition.{ChildDefinition, VariableDefinition}
import com.renvaro.controller.common.informationmodel.symbollists.NotificationChannel._
import com.renvaro.controller.common.informationmodel.symbollists.Timer.TimerDisplayMode
import com.renvaro.controller.common.informationmodel.variables.ValueType.{DurationValueType, IntValueType, StringValueType}
import com.renvaro.controller.common.informationmodel.variables.VariableMetadata.Defaults.Constraint
import com.renvaro.controller.common.informationmodel.variables.{RejectionPolicy, VariableMetadata, VariableValue}
import com.renvaro.controller.utils.constraint.ValueRange
import org.joda.time.Duration

import com.renvaro.controller.utils.time.DurationIsNumeric

object NotificationChannelDomainsFactory {

  /**
   * With the default isWriteable of true, the suspend set-point keeps the default constraint; for
   * example audibleAlarm(d) yields a domain described as "Audible alarm for notifications." under
   * AudibleAlarmElement.
   */
  def audibleAlarm(suspendDuration: Duration, isWriteable: Boolean = true): ChildDefinition = {
    genericAlarm("audible", ChannelElements.AudibleAlarmElement, suspendDuration, isWriteable)
  }

  /**
   * Has the same structure as audibleAlarm; only the channel name text and the child reference
   * differ.
   */
  def visualAlarm(suspendDuration: Duration, isWriteable: Boolean = true): ChildDefinition = {
    genericAlarm("visual", ChannelElements.VisualAlarmElement, suspendDuration, isWriteable)
  }

  private def genericAlarm(channelName: String, alarmChildReference: ChildReference, suspendDuration: Duration, isWriteable: Boolean): ChildDefinition = {

    //TODO: Perhaps allow the notification channel factory to declare variables that are configurable or not...

    // A range holding only the given duration, used to pin the suspend timer when it is not writeable
    val constantRange = 
        // Minimum and maximum are both suspendDuration, so the only value inside this range is the
        // initial set-point; it is applied only when isWriteable is false.
        ValueRange[Duration](suspendDuration, suspendDuration)(DurationIsNumeric)
    // Text fields capitalize only the first letter of channelName, so "visual" gives the item name
    // "Visual Suspend Timer", while the set-point description keeps the lowercase name.
    def genericAlarmDomain: DomainDefinition = {
      DomainDefinition(
        description = s"${channelName.capitalize} alarm for notifications.",
        children = Seq(
          enabled(initialValue = true),
          cmd(cmdSymbolList = Cmd, initialValue = Cmd.Nothing),
          notificationChannelState(initialValue = State.Off),
          ChildDefinition(
            name = ChildReference("FSM"),
            item = VariableDefinition(
              VariableMetadata[String](description = "FSM State for internal debug use only.")(StringValueType),
              VariableValue("Off")(StringValueType)
            )
          ),
          ChildDefinition(
            name = NotificationElements.PendingCountElement,
            item = VariableDefinition(
              VariableMetadata[Int](description = "Pending notifications for this channel.")(IntValueType),
              VariableValue(0)(IntValueType)
            )
          ),
          TimerFunctionDefinition(
            functionName = FunctionSubElements.TimerFunctionElement,
            localizedItemName = s"${channelName.capitalize} Suspend Timer",
            spData = SimpleSPData(
              value = suspendDuration,
              metadata = VariableMetadata[Duration](
                description = s"The suspend timer set-point determines how long an $channelName alarm will be suspended.",
                constraint = if(isWriteable) Constraint else constantRange,
                validation = RejectionPolicy,
                writeable = isWriteable
              )(DurationValueType),
              initialRecentlyUsed = Seq.empty
            )(DurationValueType),
            initialEnabledValueOpt = None,
            displayMode = TimerDisplayMode.Down
          )()
        )
      )(ImmutableDomainActorFactoryProvider)
    }
    // The caller's reference decides where the domain sits, so audible and visual channels share
    // one layout under different elements.
    ChildDefinition(
      name = alarmChildReference,
      item = genericAlarmDomain
    )
  }

}
