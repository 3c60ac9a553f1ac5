/*
 * Reads a version string and both halves of a silicon id from the information model actor. The
 * three asks run concurrently under the caller's implicit timeout. Their replies become MetaData
 * whose Uid is the silicon id's hex string.
 */
package com.valsavel.bpc.informationmodel.datamigration

import akka.actor.ActorRef
import akka.pattern.ask
import akka.util.Timeout
import com.renvaro.controller.common.informationmodel.constants.device.{CommonInternalElements, ComponentElements}
import com.renvaro.controller.common.informationmodel.constants.BaseElements
import com.renvaro.controller.common.informationmodel.messages._
import com.renvaro.controller.common.informationmodel.structure.{CanonicalPath, Path}
import com.renvaro.controller.common.informationmodel.variables.{ValueOnly, ValueType}
import com.renvaro.controller.utils.version.ShortVersion
import com.valsavel.bpc.informationmodel.BpcInternalElements
import com.valsavel.bpc.persistence.api.Uid
import com.valsavel.bpc.utils.psoc.SiliconId

import scala.concurrent.{ExecutionContext, Future}

object MetaDataRetrieval {

  case class MetaData(uid: Uid, iimVersion: ShortVersion)

  final private[datamigration] def start(rootPath: CanonicalPath, informationModelRoot: ActorRef)(implicit timeout: Timeout, executionContext: ExecutionContext): Future[MetaData] = {

    val SiliconIdLowPath = rootPath / ComponentElements.PSoCElement / BpcInternalElements.SiliconIdLowElement
    val SiliconIdHighPath = rootPath / ComponentElements.PSoCElement / BpcInternalElements.SiliconIdHighElement
    val IimVersionPath = rootPath / BaseElements.DeviceElement / CommonInternalElements.IimVersionElement

    // Future.traverse keeps the replies in this sequence's order, which the three-element pattern
    // below relies on.
    Future.traverse(Seq[Path](IimVersionPath, SiliconIdHighPath, SiliconIdLowPath)) {
      path => informationModelRoot ? AddressedV2(path, SessionData.defaultSystem, Read)
    }.map {
      // Capitalised path names act as constants here, so each reply must carry exactly its path
      // and value kind; anything else throws a MatchError and fails the future.
      case Seq(
      ReadResponse(IimVersionPath, ValueOnly(ValueType.StringValueType(iimVersion))),
      ReadResponse(SiliconIdHighPath, ValueOnly(ValueType.UIntValueType(highValue))),
      ReadResponse(SiliconIdLowPath, ValueOnly(ValueType.UIntValueType(lowValue)))) =>
        // The unsigned high and low values are widened to Long before building the silicon id.
        MetaData(Uid(SiliconId(
          highValue.toLong,
          lowValue.toLong).hexString), ShortVersion(iimVersion))
    }
  }
}
