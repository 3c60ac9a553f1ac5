/*
 * Supplies value ranges as futures, either by reading two bounds from an information model through
 * an actor or by computing them directly from a vessel variant. Each concrete source only provides
 * a minimum and a maximum future, and the shared trait combines them into a ValueRange. Vessel
 * holds ready-made ranges for temperature and agitation.
 */
package com.valsavel.bpc.fbs.range

import akka.actor.ActorRef
import akka.util.Timeout
import com.renvaro.controller.common.informationmodel.binding.TypedPath
import com.renvaro.controller.utils.constraint.ValueRange
import com.valsavel.bpc.fbs.api.range.RangeSource
import com.valsavel.bpc.fbs.utils.readVariableValueFromPath
import com.valsavel.bpc.vvs.api.VesselVariant

import scala.concurrent.{ExecutionContext, Future}

/**
 * Sealed, so its only implementations are InformationModel and the SimpleSource family in the
 * companion.
 */
sealed trait DefaultRangeSource[S, V] extends RangeSource[S, V] {
  implicit def ordering: Ordering[V]

  protected[this] def minFuture(source: S)(implicit executionContext: ExecutionContext, timeout: Timeout): Future[V]

  protected[this] def maxFuture(source: S)(implicit executionContext: ExecutionContext, timeout: Timeout): Future[V]

  /**
   * The max future is requested only after the min future completes, so the two reads run one
   * after the other; if the min read fails, max is never requested and the range future fails too.
   */
  override final def rangeFuture(source: S)(implicit executionContext: ExecutionContext, timeout: Timeout): Future[ValueRange[V]] = for {
    min <- minFuture(source)
    max <- maxFuture(source)
  } yield ValueRange(min = min, max = max)
}

object DefaultRangeSource {

  final case class InformationModel[V](override val minPath: TypedPath[V], override val maxPath: TypedPath[V])(implicit override val ordering: Ordering[V]) extends DefaultRangeSource[ActorRef, V] with RangeSource.InformationModel[V] {

    /**
     * Both bounds are read by their typed paths under the given root actor, and only the value
     * inside the Right result is kept.
     */
    override protected[this] def minFuture(informationModelRoot: ActorRef)(implicit executionContext: ExecutionContext, timeout: Timeout): Future[V] =
      readVariableValueFromPath(informationModelRoot, minPath).map { case Right(vv) => vv.value }

    override protected[this] def maxFuture(informationModelRoot: ActorRef)(implicit executionContext: ExecutionContext, timeout: Timeout): Future[V] =
      readVariableValueFromPath(informationModelRoot, maxPath).map { case Right(vv) => vv.value }
  }

  /**
   * Bounds are plain functions of the source, so both futures are already completed.
   */
  sealed trait SimpleSource[S, V] extends DefaultRangeSource[S, V] {
    def min: S => V

    def max: S => V

    override protected[this] def minFuture(source: S)(implicit executionContext: ExecutionContext, timeout: Timeout): Future[V] =
      Future.successful(min(source))

    override protected[this] def maxFuture(source: S)(implicit executionContext: ExecutionContext, timeout: Timeout): Future[V] =
      Future.successful(max(source))
  }

  final class Vessel[V](
                         override val min: VesselVariant => V,
                         override val max: VesselVariant => V
                       )(implicit override val ordering: Ordering[V]) extends SimpleSource[VesselVariant, V]

  object Vessel {
    /**
     * The minimum comes from the tempering constellation's calculation and the maximum from the
     * vessel family.
     */
    val Temperature = new Vessel(
      _.temperingConstellation.minimumTemperatureCalculation.minimumTemperatureAssumedForMSP,
      _.vesselFamily.maxTemperature
    )

    // Unbounded where the vessel gives no recommendation
    val Agitation = new Vessel(
      _.agitation.recommendedMinOpt.getOrElse(Double.MinValue),
      _.agitation.recommendedMaxOpt.getOrElse(Double.MaxValue)
    )
  }

}
