/*
 * Defines a closed set of request messages for backup, backup check, restore and delete, addressed
 * either by canonical path or by uid.
 */
package com.valsavel.bpc.informationmodel.datamigration.api.request

import com.renvaro.controller.common.informationmodel.structure.CanonicalPath
import com.valsavel.bpc.persistence.api.Uid

/**
 * Being sealed, pattern matches on Request are checked for exhaustiveness against the four cases
 * declared here.
 */
sealed trait Request

final case class Backup(path: CanonicalPath) extends Request

final case class HasBackup(uid: Uid) extends Request

final case class Restore(path: CanonicalPath) extends Request

case class Delete(uid: Uid) extends Request
