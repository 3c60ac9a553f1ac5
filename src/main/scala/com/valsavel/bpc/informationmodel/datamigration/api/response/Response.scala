/*
 * Result messages for backup, restore, IIM version-check and delete outcomes; every case carries a
 * Uid, and five also carry the CanonicalPath concerned.
 */
package com.valsavel.bpc.informationmodel.datamigration.api.response

import com.renvaro.controller.common.informationmodel.structure.CanonicalPath
import com.valsavel.bpc.persistence.api.Uid

/**
 * Sealed, so all subtypes live in this file and the compiler can check that matches on Response
 * are exhaustive.
 */
sealed trait Response {
  def uid: Uid
}

final case class BackedUp(path: CanonicalPath, uid: Uid) extends Response

/**
 * The reason field holds a free-text failure description.
 */
final case class BackupFailed(path: CanonicalPath, uid: Uid, reason: String) extends Response

final case class RestoreFailed(path: CanonicalPath, uid: Uid, reason: String) extends Response

final case class Restored(path: CanonicalPath, uid: Uid) extends Response

final case class NoIimVersionChange(path: CanonicalPath, uid: Uid) extends Response

final case class BackupAvailable(uid: Uid) extends Response

final case class BackupNotAvailable(uid: Uid) extends Response

final case class Deleted(uid: Uid) extends Response
