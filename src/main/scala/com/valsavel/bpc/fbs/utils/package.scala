/*
 * Asks the information model root actor for a variable's current value or its metadata at a typed
 * path, and checks the reply against the value type that path expects. Both helpers send an
 * addressed request under the default system session, using the caller's timeout and execution
 * context, and then map the reply future. A reply of the wrong message kind or the wrong value
 * type becomes a Left ReadFromIMException instead of a failed future. A timeout or failure of the
 * ask itself still fails the future, because map does not recover failures.
 */
package com.valsavel.bpc.fbs

import akka.actor.ActorRef
import akka.pattern._
import akka.util.Timeout
import com.renvaro.controller.common.informationmodel.binding.TypedPath
import com.renvaro.controller.common.informationmodel.messages.{Browse, BrowseResponse, AddressedV2, Read, ReadResponse, SessionData, VariableInfo}
import com.renvaro.controller.common.informationmodel.structure.Path
import com.renvaro.controller.common.informationmodel.variables.{VariableValue, VariableMetadata}

import scala.concurrent.{ExecutionContext, Future}

package object utils {

  private[fbs] def readVariableValueFromPath[A](informationModelRoot: ActorRef, typedPath: TypedPath[A])
                                               (implicit exec: ExecutionContext, timeout: Timeout): Future[Either[ReadFromIMException, VariableValue[A]]] = {

    val responseF = informationModelRoot ? AddressedV2(typedPath.path, SessionData.defaultSystem, Read)

    val expectedValueType = typedPath.valueType
    val typer = expectedValueType.typer

    responseF.map {
      case msg: ReadResponse[_] =>
        // The typer yields a VariableValue[A] only when the read value has the path's value type,
        // so a type mismatch gives None and an error naming the path the reply reports.
        typer.unapply(msg.value) match {
          case Some(variableValue) =>
            Right(variableValue)
          case None =>
            Left(new ReadFromIMException(msg.path, s"Unexpected variable value type from ${msg.path}.", Some(msg)))
        }
      // Any reply that is not a ReadResponse is attached to the exception as it was received.
      case x =>
        Left(new ReadFromIMException(typedPath.path, s"Could not read variableValue of $typedPath.", Some(x)))
    }
  }

  private[fbs] def readVariableMetaDataFromPath[A](informationModelRoot: ActorRef, typedPath: TypedPath[A])
                                                  (implicit exec: ExecutionContext, timeout: Timeout): Future[Either[ReadFromIMException, VariableMetadata[A]]] = {

    val responseF = informationModelRoot ? AddressedV2(typedPath.path, SessionData.defaultSystem, Browse)

    val expectedValueType = typedPath.valueType
    // This typer matches a VariableInfo by the value type in its metadata, so a variable of
    // another type yields None.
    val typer = expectedValueType.typerBy[VariableInfo](_.metadata.valueType)

    responseF.map {
      // Metadata can only come from a browse reply that describes a variable; other item kinds
      // fall to the catch-all case below.
      case msg@BrowseResponse(path: Path, itemInfo) =>
        itemInfo match {
          case info: VariableInfo[_] =>
            typer.unapply(info) match {
              case Some(variableInfo) =>
                Right(variableInfo.metadata)
              case None =>
                val actualValueType = info.metadata.valueType
                // Unlike the other errors, this one attaches no reply and instead names both the
                // actual and the expected value type.
                Left(new ReadFromIMException(path, s"Received wrong metadata type $actualValueType from path ${typedPath.path} but expected $expectedValueType"))
            }
          case _ =>
            Left(new ReadFromIMException(typedPath.path, s"Could not read variableMetadata of $typedPath.", Some(msg)))
        }
      case x =>
        Left(new ReadFromIMException(typedPath.path, s"Could not read variableMetadata of $typedPath.", Some(x)))
    }
  }
}
