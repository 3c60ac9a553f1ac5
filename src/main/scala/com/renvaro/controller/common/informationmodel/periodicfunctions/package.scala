/*
 * Declares the periodic functions package object, which defines no members.
 */
package com.renvaro.controller.common.informationmodel

package object periodicfunctions {

}
