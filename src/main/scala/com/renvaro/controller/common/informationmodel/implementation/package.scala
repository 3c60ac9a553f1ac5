/*
 * An empty package object for the implementation package.
 */
package com.renvaro.controller.common.informationmodel

package object implementation {
}
