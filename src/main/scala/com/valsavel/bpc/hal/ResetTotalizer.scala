/*
 * Resets flow totalizers to zero by asking the information-model actor to write 0.0 to a totalizer
 * variable, using the default system session. One method covers a pump's volume totalizer and
 * another covers a mass-flow-controller channel's VPVTot variable. The whole-realm method fans out
 * to every gas channel and every pump of a realm and joins the replies into one future.
 */
package com.valsavel.bpc.hal

import akka.actor.{ActorRef, ActorRefFactory}
import akka.pattern.ask
import akka.util.Timeout
import com.renvaro.controller.common.informationmodel.messages._
import com.renvaro.controller.common.informationmodel.variables.{VariableValue, ValueType}
import com.valsavel.bpc.hal.api.paths.MFCPaths
import com.valsavel.bpc.pump.api.paths.PumpPaths
import com.valsavel.bpc.realm.{BpcUnitRealm, Position}

import scala.concurrent.Future

object ResetTotalizer {

  /**
   * Addresses the write to the pump's VolumeTotalizer path. The future fails with an ask timeout
   * if no reply arrives within internalAskTimeout.
   */
  def ofPump(pumpPaths: PumpPaths, informationModelRoot: ActorRef)(implicit internalAskTimeout: Timeout, actorRefFactory: ActorRefFactory): Future[WriteResponse[Double]] = {
    val path = pumpPaths.VolumeTotalizer.path
    // This implicit session is also passed explicitly as the message's session data.
    implicit val data = SessionData.defaultSystem
    locally {
      // The ask result is narrowed by mapTo. A reply of another class fails the future with a
      // ClassCastException. The Double type parameter is erased, so it is not checked.
      informationModelRoot ? AddressedV2[Write[Double]](path, data, Write(VariableValue(0.0)(ValueType.DoubleValueType)))
    }.mapTo[WriteResponse[Double]]
  }

  def ofMFCChannel(mfcChannel: MFCPaths.Channel, informationModelRoot: ActorRef)(implicit internalAskTimeout: Timeout, actorRefFactory: ActorRefFactory): Future[WriteResponse[Double]] = {
    val path = mfcChannel.VPVTot.path
    implicit val data = SessionData.defaultSystem
    locally {
      informationModelRoot ? AddressedV2[Write[Double]](path, data, Write(VariableValue(0.0)(ValueType.DoubleValueType)))
    }.mapTo[WriteResponse[Double]]
  }

  /**
   * Combines the channel and pump futures in order: all MFC channels first, then the pumps.
   * Future.sequence fails as soon as any single write fails.
   */
  final def ofCompleteRealm(bpcUnitRealm: BpcUnitRealm, informationModelRoot: ActorRef)(implicit internalAskTimeout: Timeout, actorRefFactory: ActorRefFactory): Future[Seq[WriteResponse[Double]]] = {
    import actorRefFactory.dispatcher
    // The imported dispatcher supplies the ExecutionContext that Future.sequence needs.
    val mfcPaths = MFCPaths(Position.fromBpcUnitRealm(bpcUnitRealm))

    Future.sequence {
        locally {
          // Two controllers times four channels (co2, o2, n2, air) gives eight channel resets.
          // These are followed by one reset per pump that allForPositionForMSP returns for the
          // position.
          Seq(mfcPaths.submerse, mfcPaths.overlay).flatMap { mfc =>
            Seq(
              mfc.co2,
              mfc.o2,
              mfc.n2,
              mfc.air
            ).map { channel => ResetTotalizer.ofMFCChannel(channel, informationModelRoot) }
          }
        } ++
        PumpPaths.allForPositionForMSP(Position.fromBpcUnitRealm(bpcUnitRealm)).map { pumpPaths =>
          ResetTotalizer.ofPump(pumpPaths, informationModelRoot)
        }
    }
  }
}
