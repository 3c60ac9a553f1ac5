package com.renvaro.controller.common.informationmodel.programming

import akka.actor.ActorRef
import akka.pattern.ask
import akka.util.Timeout
import com.renvaro.controller.common.informationmodel.constants.FunctionSubElements
import com.renvaro.controller.common.informationmodel.messages._
import com.renvaro.controller.common.informationmodel.programming.utils.Exceptions.{ReadFailedException, WriteFailedException}
import com.renvaro.controller.common.informationmodel.structure.CanonicalPath
import com.renvaro.controller.common.informationmodel.variables.{ValueOnly, ValueType, VariableMetadata, VariableValue}
import com.renvaro.controller.common.informationmodel.variables.ValidationReport.{Accepted, Clamped}

import scala.concurrent.{ExecutionContext, Future}

/**
 * Collection of useful helper function
 */
package object utils {

  /**
   * Writes a value to the variable with the given path
   * @param informationModelRoot the state request manager to send the write request to
   * @param path the canonical path of the variable
   * @param value the value to write
   * @return a future with the write response if the write was accepted or clamped
   */
  private[programming] def writeVarValue(informationModelRoot: ActorRef, path: CanonicalPath, value: VariableValue[_])(implicit ec: ExecutionContext, timeout: Timeout): Future[WriteResponse[_]] = {
    import Future.successful
    (informationModelRoot ? AddressedV2(path, DefaultSessionData(value.subjectId), Write(value))).flatMap {
      // The backticks pin the reply to the requested path. A reply for another path, or any report
      // other than Accepted or Clamped, falls to the failure case.
      case response @ WriteResponse(`path`, _, _, Accepted | Clamped) => successful(response)
      // Ask timeouts are not mapped here; they surface as Akka's AskTimeoutException, not
      // WriteFailedException.
      case r => Future.failed(new WriteFailedException(path, value, r))
    }
  }

  /**
   * Reads the enabled flag of the function with the given path
   * @param informationModelRoot the state request manager to send the read request to
   * @param functionPath the path of the functions, whose enabled flags is read
   * @return a future that is completed with the current enabled flag of the function, or a true if no enabled flag is defined for the function
   */
  private[programming] def readEnabled(informationModelRoot: ActorRef, functionPath: CanonicalPath)(implicit ec: ExecutionContext, timeout: Timeout): Future[Boolean] = {
    import FunctionSubElements.EnabledElement
    import SessionData.defaultSystem
    (informationModelRoot ? AddressedV2(functionPath / EnabledElement, defaultSystem, Read)).map {
      // Unlike the other helpers, the reply path is not checked. A reply matching neither case
      // fails the future with a MatchError.
      case ReadResponse(_, ValueOnly(ValueType.BooleanValueType(enabled))) => enabled
      case PathNotFound(_, _, _) => true // If there is no enabled flag, it is assumed to be enabled
    }
  }

  /**
   * Reads the value of the variable with the given path
   * @param informationModelRoot the state request manager from which to request the operation
   * @param path the canonical path of the variable
   * @return a future with the current value if the variable responds with one
   */
  private[programming] def readVarValue[A](informationModelRoot: ActorRef, path: CanonicalPath)(implicit ec: ExecutionContext, valueType: ValueType[A], timeout: Timeout): Future[VariableValue[A]] = {
    import Future.successful
    (informationModelRoot ? AddressedV2(path, SessionData.defaultSystem, Read)).flatMap {
      // Only a reply for the exact requested path is accepted, then cast to the requested value
      // type.
      case ReadResponse(`path`, v) => successful(v cast valueType)
      case r => Future.failed(new ReadFailedException(path, r))
    }
  }

  /**
   * Reads the metadata of the variable with the given path
   * @param informationModelRoot the state request manager from which to request the operation
   * @param path the canonical path of the variable
   * @return a future with the metadata if the variable responds with it
   */
  private[programming] def readVarMetadata[A](informationModelRoot: ActorRef, path: CanonicalPath)(implicit ec: ExecutionContext, valueType: ValueType[A], timeout: Timeout): Future[VariableMetadata[_]] = {
    import Future.successful
    (informationModelRoot ? AddressedV2(path, SessionData.defaultSystem, Browse)).flatMap {
      // Item info that is not VariableInfo, e.g. for a path that is no variable, ends in
      // ReadFailedException.
      case BrowseResponse(`path`, itemInfo: VariableInfo[_]) => successful(itemInfo.metadata)
      case r => Future.failed(new ReadFailedException(path, r))
    }
  }
}
