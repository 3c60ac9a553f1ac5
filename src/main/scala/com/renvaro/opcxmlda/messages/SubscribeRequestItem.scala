/*
 * Carries the settings for one item of a subscribe request as an immutable value.
 */
package com.renvaro.opcxmlda.messages

import com.renvaro.controller.utils.xml.ExpandedName

/**
 * Only reqType has no default; any other field left out stays None, with deadBand at 0 and
 * buffering off.
 */
case class SubscribeRequestItem(itemPath: Option[String]=None,
                                reqType: ExpandedName,
                                itemName: Option[String]=None,
                                clientItemHandle:Option[String]=None,
                                deadBand: Float=0,
                                requestedSamplingRate: Option[Int]=None,
                                enableBuffering:Boolean=false)
