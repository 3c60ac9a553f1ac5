/*
 * Builds the definition of the Communication child that monitors one slave's link. The definition
 * is a domain of error counters, a last-reset timestamp, a quality indication and an alarm monitor
 * on that indication. The low-warn and low-alarm thresholds are read from application config once,
 * when the object is first used. Each apply call then assembles the variables through item and
 * appends pvAlarmMonitor after them.
 */
package com.renvaro.controller.common.informationmodel.internalmodel

import com.renvaro.controller.common.informationmodel.factory.ItemActorFactoryProvider._
import com.renvaro.controller.common.informationmodel.factory.AlarmMonitorDefinitionFactory
import com.renvaro.controller.common.informationmodel.logic.alarm.immutable.AlarmLimits
import com.renvaro.controller.common.informationmodel.structure.ChildReference
import com.renvaro.controller.common.informationmodel.structure.definition._
import com.renvaro.controller.common.informationmodel.structure.definition.immutable._
import com.renvaro.controller.common.informationmodel.symbollists.Quality
import com.renvaro.controller.common.informationmodel.variables._
import com.typesafe.config.ConfigFactory
import org.joda.time.DateTime

import InternalElements.CommunicationElements._

object CommunicationQualityDefinition{

  private[this] val internalModelKeyPath = "com.renvaro.controller.common.informationmodel.internalmodel"
  private[this] val comQualityLowWarnKey = s"$internalModelKeyPath.communication-quality-low-warn"
  private[this] val comQualityLowAlarmKey = s"$internalModelKeyPath.communication-quality-low-alarm"

  /**
   * getDouble throws when either key under internalModelKeyPath is missing or not numeric, so the
   * object then fails to initialise and no definition can be built.
   */
  private[this] val config = ConfigFactory.load()
  private[this] val CommunicationQualityLowWarn = config.getDouble(comQualityLowWarnKey)
  private[this] val CommunicationQualityLowAlarm = config.getDouble(comQualityLowAlarmKey)

  /**
   * initialCommunicationQuality seeds the PV item; the default 1.0 is the value the description
   * calls perfect communication. Every call creates fresh items, so LastReset holds the time of
   * that call and the alarm monitor is rebuilt as well.
   */
  def apply(initialCommunicationQuality: Double = 1.0): ChildDefinition={
    ChildDefinition(
      InternalElements.CommunicationElement,
      DomainDefinition("Slave related communication monitoring."
        , communicationElements(initialCommunicationQuality) :+ pvAlarmMonitor
      )(ImmutableDomainActorFactoryProvider)
    )
  }

  /**
   * Returns the six variables in a fixed order, and apply appends the alarm monitor after them.
   * Counters start at 0 as Long, every item starts with quality BadWaitingForInitialData, only
   * ErrorCount is writeable and only PV keeps history.
   */
  protected[this] def communicationElements(initialCommunicationQuality: Double) = {
    Seq(
      item(ErrorCountElement
        , 0l
        , "Total number of communication errors (timeout, CRC, etc.) for slave."
        , Quality.BadWaitingForInitialData
        , writeable = true
      )
      , item(
        TimeoutErrorCountElement
        , 0l
        , "Timeout error count for slave."
        , Quality.BadWaitingForInitialData
        , immediatePersistence = true
      )
      , item(
        ResponseErrorCountElement
        , 0l
        , "Response error count for slave."
        , Quality.BadWaitingForInitialData
        , immediatePersistence = true
      )
      , item(
        CRCErrorCountElement
        , 0l
        , "CRC error count for slave."
        , Quality.BadWaitingForInitialData
        , immediatePersistence = true
      )
      , item[DateTime](
        LastResetElement
        , DateTime.now
        , "Timestamp when the ErrorCount has last been set to zero."
        , Quality.BadWaitingForInitialData
        , immediatePersistence = true
      )
      , item(QualityIndicationElement
        , initialCommunicationQuality
        , "Artificial value between 0.0 and 1.0 indicating whether the AI module can communicate with the slave. 0.0: No communication possible. 1.0: Communication works perfectly. "
        , Quality.BadWaitingForInitialData
        , withHistory = true
      )
    )
  }

  /**
   * Only the last two AlarmLimits slots get values, the configured CommunicationQualityLowWarn and
   * CommunicationQualityLowAlarm; the first two stay None.
   */
  private[this] def pvAlarmMonitor = AlarmMonitorDefinitionFactory.processValueAlarmMonitorModel(
    AlarmLimits(None, None, Some(CommunicationQualityLowWarn), Some(CommunicationQualityLowAlarm))
    , VariableMetadata[Double]()
    , VariableMetadata[Double]()
    , Some(true)
    , None
  )

  /**
   * Wraps one value in a ChildDefinition. The flags go into the metadata, and a VariableValue
   * holds fromValue with the given quality. An implicit SimpleValueType[A] must be in scope for
   * each A used; here that means Long, DateTime and Double.
   */
  private[this] def item[A](childReference: ChildReference
                            , fromValue: A
                            , description: String
                            , quality: Quality.Symbol
                            , immediatePersistence: Boolean = false
                            , writeable: Boolean = false
                            , withHistory: Boolean = false)(implicit value: SimpleValueType[A])={
    // WithoutHistory is used for every item whose withHistory is false, the default.
    val history: HistoryKind[A] = if(withHistory) WithHistoryAvailable[A] else WithoutHistory

    ChildDefinition(
      childReference
      , VariableDefinition(
        VariableMetadata(
          description = description
          , immediatePersistence = immediatePersistence
          , writeable = writeable
          , historyKind = history
        )
        , VariableValue(fromValue, quality = quality)
      )
    )
  }
}
