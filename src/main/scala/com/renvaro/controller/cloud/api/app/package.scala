/*
 * Empty package object; it adds no members to the app package.
 */
package com.renvaro.controller.cloud.api

package object app{

}
