package com.renvaro.opcxmlda.messages

/**
 * Covariant in A, so an item of any value type fits where a wider type is expected, as in a reply
 * list of mixed types. Both fields default to None, so an item with neither field set is still
 * valid.
 */
case class SubscribeItemValue[+A](
    // opc 1.0 header: ValueType *pValue;
    // definition:the item value, quality and timestamp to be returned (see OPC DA ItemValue type).
    // The ValueType is used to return the item's value, quality and timestamp.
    // The ValueType can return the standard Variant types, which are defined in the CoreTypes section.
    // In addition the ValueType can return XML data which is defined in the XMLValueTypes section.
    // presence: Optional.
    itemValue: Option[ItemValue[A]] = None, 
    // opc 1.0 header: DWORD dwRevisedSamplingRate;
    // definition:The sampling interval of the item, in milliseconds. This value is returned only
    // when the item's sampling interval was modified by the server with respect to the value
    // received via the corresponding pSamplingRateList element in the SubscribeRequestItemList.
    // The server may have been forced to modify this value due to the value being requested 
    // being outside of the supported range, or the requested value was not a supported multiple
    // of the server's base time source. If dwSamplingRate was reflected in the reply,
    // then dwRevisedSamplingRate has the same value.
    // presence: Optional.
    revisedSamplingRate: Option[Int] = None
)
