/*
 * Produces readable class names, writing array types as their component name plus brackets rather
 * than the JVM array descriptor.
 */
package com.renvaro.controller.utils

object ClassName {
  def decentCanonical(clazz:Class[_]):String = {
    if(clazz.isArray) {
      // For a String array of arrays this recurses twice, giving java.lang.String[][].
      s"${decentCanonical(clazz.getComponentType)}[]"
    } else {
      clazz.getName
    }
  }

  def simple(clazz:Class[_]):String = {
    val decentCano = decentCanonical(clazz)
    val idx = decentCano.lastIndexOf(".")
    (idx == -1) match {
      case true => decentCano
      case false  => decentCano.substring(idx+1)
    }
  }
}
