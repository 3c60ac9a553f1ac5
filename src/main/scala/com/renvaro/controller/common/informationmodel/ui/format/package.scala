/*
 * Exposes StringUiFormatter under the name NoOpStringFormatter throughout the format package.
 */
package com.renvaro.controller.common.informationmodel.ui

package object format {

  val NoOpStringFormatter = StringUiFormatter

}
