/*
 * Declares an empty package object for the prerequisites package, adding nothing.
 */
package com.renvaro.controller.cloud.api

package object prerequisites {

}
