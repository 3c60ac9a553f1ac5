/*
 * Bundles the requested items with list-level options: item path, request type, deadband, sampling
 * rate and a buffering flag.
 */
package com.renvaro.opcxmlda.messages

import com.renvaro.controller.utils.xml.ExpandedName

/**
 * With every default taken, the list has no items, no options set and buffering off.
 */
case class SubscribeItemRequestList(items: Seq[SubscribeRequestItem] = Seq.empty,
                                     itemPath: Option[String] = None,
                                     reqType: Option[ExpandedName] = None,
                                     deadBand: Option[Float] = None,
                                     requestedSamplingRate: Option[Int] = None,
                                     enableBuffering: Boolean = false)
