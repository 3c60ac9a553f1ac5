/*
 * Below maxRetries, logs the message (with the cause if present) and calls retryOp with the count.
 * At or above the limit, it throws instead. The fatal variant throws FatalErrorException carrying
 * the message and cause.
 */
package com.renvaro.controller.utils

import com.renvaro.controller.utils.environment.FatalErrorException
import com.renvaro.controller.utils.logging.Logger

object RetryOrThrow {
  def apply[A](currentRetries: Int, maxRetries: Int, msg: String, exOpt: Option[Throwable] = None)(retryOp: Int => A)
    (exceptionToThrow : => Exception)(implicit logger: Logger): A = {
    if(currentRetries < maxRetries) {
      exOpt.fold(logger.error(msg))(ex => logger.error(msg, ex))
      // The count is passed unchanged, so retryOp must increment it to reach the limit.
      retryOp(currentRetries)
    } else {
      throw exceptionToThrow
    }
  }
}

object RetryOrThrowFatal {
  def apply[A](currentRetries: Int, maxRetries: Int, msg: String, exOpt: Option[Throwable] = None)(retryOp: Int => A)
    (implicit logger: Logger): A = {
    RetryOrThrow(currentRetries, maxRetries, msg, exOpt)(retryOp)(
      exOpt.fold[FatalErrorException](new FatalErrorException(msg)) { ex =>
        new FatalErrorException(msg, ex)
      }
    )
  }

}
