/*
 * Wraps one Message; covariance makes a Header of any subtype a Header[Message].
 */
package com.renvaro.opcxmlda.messages

case class Header[+A <: Message](message: A)
