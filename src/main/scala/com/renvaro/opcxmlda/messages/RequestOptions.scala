/*
 * Groups request settings: an optional locale and client handle, five return flags that default to
 * false, and an optional Joda-Time deadline that defaults to None.
 */
package com.renvaro.opcxmlda.messages

import org.joda.time.DateTime

/**
 * Only localeID and clientRequestHandle lack defaults, so every caller must pass them, even as
 * None.
 */
case class RequestOptions(localeID: Option[String],
                          clientRequestHandle: Option[String],
                          returnErrorText: Boolean = false,
                          returnDiagnosticInfo: Boolean = false,
                          returnItemTime: Boolean = false,
                          returnItemPath: Boolean = false,
                          returnItemName: Boolean = false,
                          requestDeadline: Option[DateTime] = None) extends RequestBase
