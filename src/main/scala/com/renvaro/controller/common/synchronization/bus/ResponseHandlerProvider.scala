/*
 * Declares the handler factories that transactions use to interpret replies: write
 * acknowledgements for a path, reads confirming written register values, multi-path reads from one
 * slave, poll-group reads, and a per-slave exception handler.
 */
package com.renvaro.controller.common.synchronization.bus

import com.renvaro.controller.common.informationmodel.structure.Path
import com.renvaro.controller.modbus.api.{RegisterValue, UnitAddress}
import PollingManagerActor.PollGroup

private[bus] trait ResponseHandlerProvider {
  private[bus] def handleWriteResponse(path: Path): PrioritizedTransaction.ResponseHandler

  private[bus] def handleWriteConfirmReadResponse(path: Path, written: Seq[RegisterValue]): PrioritizedTransaction.ResponseHandler

  private[bus] def handleMultiReadResponse(slaveId: UnitAddress, paths: IndexedSeq[Path]): PrioritizedTransaction.ResponseHandler

  private[bus] def handlePollResponse(group: PollGroup): PrioritizedTransaction.ResponseHandler

  private[bus] def customExceptionHandler(slaveId: UnitAddress): PrioritizedTransaction.ExceptionResponseHandler
}
