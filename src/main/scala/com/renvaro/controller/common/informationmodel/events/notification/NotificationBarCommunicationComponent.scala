/*
 * Declares the hooks a notification bar implementation must provide: starting and stopping the
 * bar, and replacing its set of ContextMapping entries. Only the initial mappings have a default,
 * which is an empty sequence.
 */
package com.renvaro.controller.common.informationmodel.events.notification

trait NotificationBarCommunicationComponent {

  //##########################################################################
  //
  // Lifecycle
  //
  //##########################################################################

  protected[this] def initNotificationBar(): Unit

  /**
   * Abstract like initNotificationBar, so each mixing class decides what shutting down involves.
   */
  protected[this] def shutdownNotificationBar(): Unit

  //##########################################################################
  //
  // ContextMapping Handling
  //
  //##########################################################################
  protected[this] def updateContextMappings(newMappings: scala.collection.immutable.Seq[ContextMapping]): Unit

  //The initial context mappings
  protected[this] def initialContextMappings: scala.collection.immutable.Seq[ContextMapping] = scala.collection.immutable.Seq.empty
}
