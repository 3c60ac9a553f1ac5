/*
 * Builds named actor Props for logic actors from installed function paths, one per path ending in
 * a stirrer or EGC element. Each is named by a prefix plus the path element third from the end.
 * Other paths are logged and dropped, and a duplicate name fails an assertion.
 */
package com.valsavel.bpc.sync

import akka.actor.{ActorRef, Props}
import com.renvaro.controller.common.informationmodel.InformationModelComponent
import com.renvaro.controller.common.informationmodel.events.EventSink
import com.renvaro.controller.common.informationmodel.events.backends.ForwarderEventSinkComponent
import com.renvaro.controller.common.informationmodel.logic.CommonLogic
import com.renvaro.controller.common.informationmodel.structure.{*::, CanonicalPath, Path}
import com.renvaro.controller.utils.collection.SeqUtils.assertNoDuplicates
import com.renvaro.controller.utils.logging.{DefaultLogging, LoggerFactory}
import com.renvaro.controller.utils.math.NumericPrecision
import com.valsavel.bpc.realm.BpcDeviceRealm.{EGC, Stirrer}
import com.valsavel.bpc.realm.BpcUnitRealm

class BpcLogic(
                val informationModelRoot: ActorRef,
                val unitRealm: BpcUnitRealm)(
                implicit val loggerFactory: LoggerFactory)
  extends CommonLogic
    with InformationModelComponent
    with ForwarderEventSinkComponent
    with DefaultLogging {

  /**
   * Implicit sink for any calls here that take an EventSink implicitly.
   */
  implicit val eventSink: EventSink = ForwarderEventSink()

  def logicActorProps(installedFunctions: Seq[CanonicalPath]): Map[String, Props] = {
    val props = {
      installedFunctions.flatMap({
        case keyFunction@(_ *:: Stirrer.StirrerElement) =>
          // init twice drops the last two elements, so for path A/B/C/StirrerElement the name is
          // RecentlyUsedStirrer_ followed by B's string form.
          Seq("RecentlyUsedStirrer_" + keyFunction.init.init.last.toString -> recentlyUsedActorProps(keyFunction, Path.empty, NumericPrecision(0.1)))

        case keyFunction@(_ *:: EGC.EGCElement) =>
          Seq("RecentlyUsedEGC_" + keyFunction.init.init.last.toString -> recentlyUsedActorProps(keyFunction, Path.empty, NumericPrecision(0.1)))

        case keyFunction =>
          logger.warn("Unexpected keyFunction: " + keyFunction)
          Seq.empty

      })
    }

    // Checked before toMap, which would otherwise keep just one entry for a repeated name.
    assertNoDuplicates(props.unzip._1)()

    props.toMap
  }
}
