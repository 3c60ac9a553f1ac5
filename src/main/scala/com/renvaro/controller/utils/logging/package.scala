package com.renvaro.controller.utils

/**
 * Logging Component
 *
 * Have a look at the components in logging to get a full list.
 */
package object logging { /* package object for scaladoc only */ }
