package com.renvaro.opcxmlda.messages

// opc 1.0 header: class SubscribeResponse
case class SubscribeResponse(
    // definition:result of service execution. 
    // presence: optional
    result: Option[ReplyBase] = None, 
    
    // presence: Optional
    rItemList: Option[SubscribeReplyItemList] = None,
    
    // presence: required an can only happen once.
    // always contains one element per error. 
    errors: Seq[OPCError] = Seq.empty,
    
    // opc 1.0 header: LPWSTR pServerSubHandle; 
    // desc: server's unique identifier for the created subscription. If the
    // subscription was created using the request parameter returnAllItems = false,
    // and no items could be successfully added to the subscription, phServerSubHandle 
    // is returned, but the subscription is not created. In this case, a valid 
    // server handle is not returned.
    
    // presence: Optional
    serverSubHandle: Option[String] = None
  ) extends Message {}
