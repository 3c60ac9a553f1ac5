package com.valsavel.bpc.fbs

import akka.actor.{Actor, ActorRef, Props}
import akka.util.Timeout
import akka.pattern.ask
import com.renvaro.controller.common.informationmodel.messages._
import com.renvaro.controller.common.informationmodel.structure.{CanonicalPath, Path}
import com.renvaro.controller.common.informationmodel.variables.ValueType.StringValueType
import com.renvaro.controller.common.informationmodel.variables.{ValueOnly, ValueType, VariableValue}
import com.renvaro.controller.utils.akka.AkkaLogging
import com.renvaro.controller.utils.concurrent.FutureFailureLogging
import com.renvaro.controller.utils.constraint.ValueRange
import com.renvaro.controller.utils.types.ADT
import com.valsavel.bpc.constants.{BpcElements, BpcPaths}
import com.valsavel.bpc.fbs.api.range.RangeSource
import com.valsavel.bpc.fbs.api.range.ValueRangeUtils._
import com.valsavel.bpc.fbs.range.DefaultRangeSource
import com.valsavel.bpc.vvs.api.{OrderNumber, VesselVariant, VesselVariantSelectionProvider}

import scala.concurrent.{ExecutionContext, Future}

object DynamicRangeHandler {
  final case class Params[V: Ordering : ValueType](/**
                                                    * Reference to the root of the information model
                                                    */
                                                   informationModelRoot: ActorRef,
                                                   /**
                                                    * The definition of the range sources that are coupled to the vessel variant
                                                    */
                                                   vesselVariantSources: Map[Path, Seq[RangeSource[VesselVariant, V]]],
                                                   /**
                                                    * The definition of the range sources that are coupled the information model
                                                    */
                                                   imSources: Map[Path, Seq[RangeSource.InformationModel[V]]],
                                                   /**
                                                    * Determines the vessel variant
                                                    */
                                                   vesselVariantSelectionProvider: VesselVariantSelectionProvider,
                                                   /**
                                                    * Path to the process root
                                                    */
                                                   processPath: CanonicalPath) extends ADT {
    def props(implicit timeout: Timeout): Props = DynamicRangeHandler.props(this)
  }

  def props[V: Ordering : ValueType](params: Params[V])(implicit timeout: Timeout): Props = {
    Props(new DynamicRangeHandler[V](params))
  }

  case class UnsupportedRangeSourceException(source: RangeSource[_, _]) extends Exception(s"Unsupported RangeSource Implementation: $source.")

  /**
    * Merges the given Maps. Entries with the same key are "concatenated".
    */
  private def merge[V: Ordering](left: Map[Path, Seq[RangeSource[_, V]]], right: Map[Path, Seq[RangeSource[_, V]]]): Map[Path, Seq[RangeSource[_, V]]] = {
    // For keys present in both maps, the left-hand sources come first.
    val tmp: Seq[(Path, Seq[RangeSource[_, V]])] = left.toSeq ++ right
    tmp.groupBy(_._1).mapValues(_.flatMap(_._2))
  }
}

class DynamicRangeHandler[V: Ordering : ValueType] private (params: DynamicRangeHandler.Params[V])(implicit timeout: Timeout) extends Actor with AkkaLogging {

  // Message handling is implemented as a sequence of asynchronous operations.
  //
  // - Reacting to either changed range limits (min,max updates from the IM)
  //   or changed vessel variants (new orderNumber) is a asynchronous activity
  //   that needs to be completed in the order of arrival.
  // - Use Futures to schedule asynchronous task. Chain them to manage dependencies and keep ordering.
  // - Become new behavior to update this chain of futures when message registered message is received.
  implicit private[this] val exec: ExecutionContext = context.system.dispatcher

  private[this] val VesselVariantOrderNumberPath: CanonicalPath = params.processPath / BpcElements.VesselKitElement / BpcElements.OrderNumberElement

  private[this] val vesselAffectedSourcesByTargetPath: Map[Path, Seq[RangeSource[_, V]]] = {
    // This holds the vessel sources plus the IM sources of the same targets, so a new variant is
    // still intersected with the IM limits. Targets that have only IM sources are left alone.
    DynamicRangeHandler.merge(params.vesselVariantSources, params.imSources.filterKeys(params.vesselVariantSources.contains))
  }

  /**
   * No variant is known yet, and the completed future lets the first update start immediately.
   */
  override def receive: Receive = behavior(None, Future.successful(()))

  // This runs in the constructor, so the subscriptions are sent again whenever the actor is
  // recreated.
  subscribeSources()

  private[this] def subscribeSources(): Unit = {
    params.informationModelRoot ! AddressedV2(VesselVariantOrderNumberPath, SessionData.defaultSystem, Subscribe())

    for {
      (_, rangeSources) <- params.imSources
      (minPath, maxPath) <- rangeSources.map { case DefaultRangeSource.InformationModel(min, max) => (min.path, max.path) }.distinct
    } {
      logger.info(s"Subscribing to $minPath, $maxPath")
      params.informationModelRoot ! SubscribeMultiple(Seq(AddressedV2(minPath, SessionData.defaultSystem, Subscribe()), AddressedV2(maxPath, SessionData.defaultSystem, Subscribe())))
    }
  }

  private[this] def behavior(currentVesselVariantOrderNumberOpt: Option[OrderNumber], lastChange: Future[Unit]): Receive = {
    behaviorForRanges(currentVesselVariantOrderNumberOpt, lastChange) orElse errorHandling
  }

  private[this] def behaviorForRanges(currentVesselVariantOrderNumberOpt: Option[OrderNumber], lastChange: Future[Unit]): Receive = {
    // VesselVariantOrderNumberPath starts with a capital letter, so it is matched by equality; a
    // lowercase name would bind any path and match every Changed message.
    case Changed(VesselVariantOrderNumberPath, _, ValueOnly(StringValueType(newOrderNumber))) =>
      // update affected range limits when orderNumber changes
      if (!currentVesselVariantOrderNumberOpt.contains(newOrderNumber)) {
        // The new order number is stored at once, but its update runs only after all earlier
        // updates finish. A repeat of the current order number starts nothing.
        context.become(behavior(Some(newOrderNumber), lastChange.flatMap(_ => updateRangesForNewVesselVariant(newOrderNumber))))
      }

    case ChangedMultiple(responses) =>
      // update affected range limits when limits change
      currentVesselVariantOrderNumberOpt.fold(
        logger.debug("Vessel variant not yet available.")
      )(
        orderNumber => context.become(behavior(currentVesselVariantOrderNumberOpt, lastChange.flatMap(_ => updateRangesForNewLimit(responses.map(_.path), orderNumber))))
      )
  }

  private[this] def errorHandling: Receive = {
    // Only logged: nothing re-subscribes, so the affected updates stop.
    case SubscriptionTerminated(terminated) => logger.warn(s"Subscription to $terminated has been terminated.")
    // This must stay before the general PathNotFound case, or that case would catch the order
    // number path too.
    case PathNotFound(VesselVariantOrderNumberPath, _, _) => logger.error("Vessel variant order number is mandatory here, but could not be found.")
    case msg@PathNotFound(_, _, _) => logger.error(s"The target path of this range source will NOT be updated! $msg")
  }

  private[this] def updateRangesForNewLimit(changedPaths: Seq[Path], currentOderNumber: OrderNumber): Future[Unit] = {
    updateRanges(currentOderNumber, determinePathAffectedSources(changedPaths))
  }

  private[this] def updateRangesForNewVesselVariant(newOrderNumber: String): Future[Unit] = {
    updateRanges(newOrderNumber, vesselAffectedSourcesByTargetPath)
  }

  private[this] def updateRanges(orderNumber: String, filteredSources: Map[Path, Seq[RangeSource[_, V]]]): Future[Unit] = {

    val future = for {
      vesselVariant <- params.vesselVariantSelectionProvider.variantForOrderNumber(orderNumber)
      targetRanges <- calculateRanges(vesselVariant, filteredSources)
      // All target writes are sent concurrently. One failed or timed-out write fails the combined
      // future.
      responses <- Future.sequence {
        targetRanges.map {
          case (valuePath, resultRange) => writeTargetRange(valuePath, resultRange)
        }
      }
    } yield {
      responses
    }

    future.onSuccessWithFailureOrUnhandledSuccessLogged("Range adjustment failed") {
      case responses => logger.info(s"All affected ranges have been adjusted: ${responses.flatMap(response => response.responses.map(_.path)).mkString(", ")}.")
    }

    // failures are swallowed so that changes chained after this one still run
    future.transform(_ => (), t => t) recover {
      case _: Throwable => ()
    }
  }

  /**
   * Min and max are written in one WriteMultiple. The ask fails on timeout, and mapTo fails if the
   * reply has another type.
   */
  private[this] def writeTargetRange(valuePath: Path, resultRange: ValueRange[V]): Future[WriteMultipleResult] = {
    logger.info(s"Writing new dynamic range for $valuePath => $resultRange")
    (params.informationModelRoot ? WriteMultiple(Seq(
      AddressedV2(BpcPaths.minPath(valuePath), SessionData.defaultSystem, Write(VariableValue(resultRange.min))),
      AddressedV2(BpcPaths.maxPath(valuePath), SessionData.defaultSystem, Write(VariableValue(resultRange.max)))
    ))).mapTo[WriteMultipleResult]
  }

  private[this] def calculateRanges(vesselVariant: VesselVariant, filteredSources: Map[Path, Seq[RangeSource[_, V]]]): Future[Iterable[(Path, ValueRange[V])]] = {
    Future.sequence {
      filteredSources.map {
        case (valuePath, sources) =>
          Future.sequence(sources.map {
            case source: DefaultRangeSource.Vessel[V] =>
              source.rangeFuture(vesselVariant)
            case source: DefaultRangeSource.InformationModel[V] =>
              source.rangeFuture(params.informationModelRoot)
            // A single unsupported source fails the whole update for every target in this batch.
            case other => Future.failed(DynamicRangeHandler.UnsupportedRangeSourceException(other))
          }) map {
            // Every source for one target is intersected into a single range. An empty source list
            // makes reduceLeft throw, which fails this future.
            ranges => valuePath -> ranges.reduceLeft(_ intersect _)
          }
      }
    }
  }

  /**
    * Using all known sources, determine those that are affected by the changed paths
    *
    * @param changedPaths list of paths of range limits whose values have been changed
    * @return the affected sources by their target path
    */
  private[this] def determinePathAffectedSources(changedPaths: Seq[Path]): Map[Path, Seq[RangeSource[_, V]]] = {

    // A whole target entry is kept if any of its sources reads a changed limit, so all of that
    // target's sources are recalculated together.
    val filteredIM = params.imSources filter {
      case (_, sources) => sources.exists { source =>
        changedPaths.contains(source.minPath.path) || changedPaths.contains(source.maxPath.path)
      }
    }

    // add the vessel affected sources
    DynamicRangeHandler.merge(filteredIM, params.vesselVariantSources.filterKeys(filteredIM.contains))
  }
}
