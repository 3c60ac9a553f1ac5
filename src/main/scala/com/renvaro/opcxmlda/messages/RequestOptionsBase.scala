/*
 * Exposes the fields of an optional RequestOptions as request properties: the handle and locale
 * stay optional, while the three return flags become false whenever no options are given.
 */
package com.renvaro.opcxmlda.messages

abstract class RequestOptionsBase extends RequestBase with Message {
    def options: Option[RequestOptions]

    override def clientRequestHandle = options.flatMap {_.clientRequestHandle}
    override def localeID            = options.flatMap {_.localeID}
    def returnErrorText = options.map {_.returnErrorText}.getOrElse(default = false)
    def returnItemTime  = options.map {_.returnItemTime}.getOrElse(default = false)
    def returnItemPath  = options.map {_.returnItemPath}.getOrElse(default = false)
}
