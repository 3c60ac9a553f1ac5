/*
 * Declares an empty package object for the informationmodel package.
 */
package com.renvaro.controller.common

package object informationmodel {
}
