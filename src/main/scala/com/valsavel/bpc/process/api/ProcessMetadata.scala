/*
 * Describes one process run and derives elapsed times from its timestamps, measured up to the stop
 * time or, while none is set, to the current UTC instant. The companion supplies an implicit
 * ordering by stop time, so sorting these values needs no explicit ordering.
 */
package com.valsavel.bpc.process.api

import com.renvaro.controller.common.informationmodel.auth.SubjectId
import com.renvaro.controller.common.informationmodel.structure.CanonicalPath
import com.renvaro.controller.utils.time.{DateTimeOrdering, JodaConvertibleDuration}
import com.valsavel.bpc.process.api.template.TemplateReference
import com.valsavel.bpc.symbollists.{ProcessState, ProcessType}
import com.valsavel.bpc.vvs.api.OrderNumber
import org.joda.time.{DateTime, DateTimeZone, Duration}

import scala.concurrent.duration._
import scala.language.postfixOps

case class ProcessMetadata(
                          name: String,
                          id: ProcessId,
                          owner: SubjectId,
                          processType: ProcessType.Symbol,
                          processState: ProcessState.Symbol,
                          basedOnTemplate: TemplateReference,
                          unitPath: CanonicalPath,
                          vesselVariantOrderNumber: OrderNumber,
                          startTime: DateTime,
                          inoculationTimeOpt: Option[DateTime],
                          stopTimeOpt: Option[DateTime]) {

  /**
   * Both times are compared as epoch milliseconds, so their time zones don't matter; for example,
   * a start at 10:00 and a stop at 12:30 give 9,000,000 ms. A process with no stop time gives a
   * new value on each call.
   */
  def runtime : Duration = {
    val referenceTime : DateTime = stopTimeOpt match {
      case Some(stopTime) => stopTime
      case None => DateTime.now(DateTimeZone.UTC)
    }

    JodaConvertibleDuration((referenceTime.getMillis - startTime.getMillis) millis).asJoda
  }

  final
  def cultivationDurationOpt : Option[Duration] = {
    val referenceTime : DateTime = stopTimeOpt match {
      case Some(stopTime) => stopTime
      case None => DateTime.now(DateTimeZone.UTC)
    }

    // The result is None when no inoculation time is recorded, whether or not a stop time exists.
    inoculationTimeOpt.map((dateTime) =>
      JodaConvertibleDuration((referenceTime.getMillis - dateTime.getMillis) millis).asJoda
    )
  }
}

object ProcessMetadata {

  /**
   * Any call that needs an implicit Ordering[ProcessMetadata], such as sorted, picks this one up.
   */
  implicit val DefaultOrdering = Orderings.ByStop

  object Orderings {
    // processes without a stop time come first, the rest by stop time, latest first
    val ByStop : Ordering[ProcessMetadata] = {
      Ordering.by[ProcessMetadata, Option[DateTime]](_.stopTimeOpt)(Ordering.Option(DateTimeOrdering.reverse))
    }
  }
}
