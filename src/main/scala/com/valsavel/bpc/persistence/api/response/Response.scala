/*
 * Reply messages for persistence operations, each tagged with the Uid it concerns; only
 * PersistedValues carries the IimBackup, and ValuesNotPersisted a reason.
 */
package com.valsavel.bpc.persistence.api.response

import com.valsavel.bpc.persistence.api.{IimBackup, Uid}

/**
 * Sealed, so the compiler checks that matches on replies cover every case.
 */
sealed trait Response

case class ValuesPersisted(uid: Uid) extends Response

case class ValuesNotPersisted(uid: Uid, reason: String) extends Response

case class FoundPersistedValues(uid: Uid) extends Response

case class PersistedValues(uid: Uid, backup: IimBackup) extends Response

case class ValuesDeleted(uid: Uid) extends Response

case class ValuesNotFound(uid: Uid) extends Response
