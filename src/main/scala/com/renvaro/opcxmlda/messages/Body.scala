/*
 * Wraps one Message; covariance makes a Body of any subtype a Body[Message].
 */
package com.renvaro.opcxmlda.messages

case class Body[+A <: Message](message: A)
