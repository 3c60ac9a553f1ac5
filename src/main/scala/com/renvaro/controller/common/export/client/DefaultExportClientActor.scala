/*
 * Builds the concrete export client actor from an ExportClient, the export service actor and an
 * optional existing session to attach to, with all behaviour inherited from
 * AbstractExportClientActor.
 */
package com.renvaro.controller.common.export.client

import akka.actor.{ActorRef, Props}
import com.renvaro.controller.common.export.api.SessionId
import com.renvaro.controller.utils.akka.NameWithSequenceNumberSupport
import com.renvaro.controller.utils.logging.Logger

class DefaultExportClientActor private (
    val client: ExportClient,
    val exportService: ActorRef,
    attachToExistingSessionOpt: Option[SessionId])
    (implicit logger: Logger)
  extends AbstractExportClientActor(attachToExistingSessionOpt)

object DefaultExportClientActor extends NameWithSequenceNumberSupport {
  /**
   * The constructor is private, so this is the only way to create the actor, and Props takes the
   * construction as a by-name argument.
   */
  def props(client: ExportClient, exportService: ActorRef, attachExistingSessionOpt: Option[SessionId])
           (implicit logger: Logger ): Props = {
    Props(new DefaultExportClientActor(client, exportService, attachExistingSessionOpt))
  }
}
