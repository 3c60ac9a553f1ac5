/*
 * Backup metadata: information-model version plus the backup's timestamp.
 */
package com.valsavel.bpc.persistence.api

import com.renvaro.controller.utils.version.ShortVersion
import org.joda.time.DateTime

case class Header(iimVersion: ShortVersion, timestamp: DateTime)
