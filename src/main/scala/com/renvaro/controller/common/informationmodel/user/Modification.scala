/*
 * Pairs a SubjectId with a DateTime timestamp; equality compares both fields.
 */
package com.renvaro.controller.common.informationmodel.user

import com.renvaro.controller.common.informationmodel.auth.SubjectId
import org.joda.time.DateTime

case class Modification(subject: SubjectId, timestamp: DateTime)
