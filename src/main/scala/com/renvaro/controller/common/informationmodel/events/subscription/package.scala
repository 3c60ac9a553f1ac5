/*
 * Declares an empty package object for the subscription package.
 */
package com.renvaro.controller.common.informationmodel.events

package object subscription {

}
