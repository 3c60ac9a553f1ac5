package com.renvaro.opcxmlda.messages

// opc 1.0 header: class SubscribeReplyItemList
case class SubscribeReplyItemList(
    // opc 1.0 header: ItemValue *pValue;
    // definition:the item value, quality and timestamp to be returned (see OPC DA ItemValue type).
    // presence: Required.
    items: Seq[SubscribeItemValue[_]] = Seq.empty,
    
    // opc 1.0 header: DWORD dwRevisedSamplingRate;
    // definition: The sampling interval of the subscription, in milliseconds. 
    // This value is returned only if the subscription's sampling interval was modified
    // by the server with respect to the dwSamplingInterval value received via 
    // the corresponding SubscribeRequestItemList element.

    // The server may have been forced to modify this value due to the value being 
    // requested being outside of the supported range, or the requested value was not 
    // a supported multiple of the server's base time source.
    // presence: Optional.
    revisedSamplingRate: Option[Int] = None    
)
