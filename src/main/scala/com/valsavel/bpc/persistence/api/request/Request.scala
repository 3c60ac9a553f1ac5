/*
 * Defines a sealed set of request messages, each keyed by a Uid; only PersistValues also carries
 * an IimBackup.
 */
package com.valsavel.bpc.persistence.api.request

import com.valsavel.bpc.persistence.api.{IimBackup, Uid}

sealed trait Request

case class PersistValues(uid: Uid, backup: IimBackup) extends Request

case class HasPersistedValues(uid: Uid) extends Request

case class RetrieveValues(uid: Uid) extends Request

case class DeleteValues(uid: Uid) extends Request
