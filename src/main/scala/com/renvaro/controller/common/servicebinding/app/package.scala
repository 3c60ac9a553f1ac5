/*
 * Exposes the AiAppWithWebServices companion object under a second name.
 */
package com.renvaro.controller.common.servicebinding

package object app {
  
  val AiAppWithSimpleWebServices = AiAppWithWebServices
  
}
