package com.renvaro.controller.remote.serializer


/**
 * A top-level private object, so it is visible only within the serializer package.
 */
private object ShapelessAkkaSerializer {
  /**
   * Public, unlike the ids, so it can be read from outside this object. It holds only the config
   * path, not the buffer size itself.
   */
  val BufferSizeConfigKey = "com.renvaro.controller.remote.serialization.bufferSize"

  /**
   * Every id below is a Short and must stay distinct from the others, since each one keys its own
   * Manifest. Reusing a number would give two message kinds the same id.
   */
  private val AddressedReadId: Short = 0
  private val AddressedWriteId: Short = 1
  private val AddressedBrowseId: Short = 2
  private val AddressedDestroyId: Short = 3
  private val AddressedRestoreId: Short = 4
  private val AddressedSubscribeId: Short = 5
  private val AddressedUnsubscribeId: Short = 6

  /**
   * Ids 7 and 8 are not assigned in this object, so the numbering jumps from 6 to 9.
   */
  private val WriteMultipleId: Short = 9
  private val WriteMultipleResultId: Short = 10
  private val SubscribeMultipleId: Short = 11
  private val UnsubscribeMultipleId: Short = 12
  private val ChangedMultipleId: Short = 13
  private val PathNotFoundId: Short = 14
  private val ReadResponseId: Short = 15
  private val ItemHasNoValueId: Short = 16
  private val ItemHasNoHistoryId: Short = 17
  private val WriteResponseId: Short = 18
  private val BrowseResponseId: Short = 19
  private val DestroySuccessId: Short = 20
  private val ChangedId: Short = 21
  private val CreateSuccessId: Short = 22
  private val CreateDuplicationId: Short = 23
  private val ChildrenImmutableId: Short = 24



  private val LoadEventId: Short = 25
  private val EventQueryId: Short = 26
  private val EventQueryResultId: Short = 27
  private val EventSubscriptionMessageId: Short = 28
  private val EventSubscriptionUpdateId: Short = 29
  private val AdjacentEventsMessageId: Short = 30
  private val BatchedAcknowledgementByQueryId: Short = 31
  private val BatchedAcknowledgementByQueryCompleteId: Short = 32
  private val AcknowledgementEventId: Short = 33
  private val EventId: Short = 34
  private val AddEventId: Short = 35
  private val EventAddedId: Short = 36

  private val ExportRequestId: Short = 37
  private val ExportResponseId: Short = 38

  private val HistoryRequestId: Short = 39
  private val HistoryResponseId: Short = 40
  
  private val CloudCredentialsId: Short = 41
  private val CloudAuthResultId: Short = 42

  private val CheckPrerequisitesId: Short = 43
  private val CloudPrerequisitesCheckResultId: Short = 44

  /**
   * Bound to the id rather than a literal, so its value is 44. A new id added after
   * CloudPrerequisitesCheckResultId leaves this at 44 unless it is rebound.
   */
  val LastCOPLAManifestID = CloudPrerequisitesCheckResultId



  /**
   * Every Manifest here pairs its id with 1 as the second argument.
   */
  private val AddressedReadVOneManifest = Manifest(AddressedReadId, 1)
  private val AddressedWriteVOneManifest = Manifest(AddressedWriteId, 1)
  private val AddressedBrowseVOneManifest = Manifest(AddressedBrowseId, 1)
  private val AddressedDestroyVOneManifest = Manifest(AddressedDestroyId, 1)
  private val AddressedRestoreVOneManifest = Manifest(AddressedRestoreId, 1)
  private val AddressedSubscribeVOneManifest = Manifest(AddressedSubscribeId, 1)
  private val AddressedUnsubscribeVOneManifest = Manifest(AddressedUnsubscribeId, 1)
  private val WriteMultipleVOneManifest = Manifest(WriteMultipleId, 1)
  private val WriteMultipleResultVOneManifest = Manifest(WriteMultipleResultId, 1)
  private val SubscribeMultipleVOneManifest = Manifest(SubscribeMultipleId, 1)
  private val UnsubscribeMultipleVOneManifest = Manifest(UnsubscribeMultipleId, 1)
  private val ChangedMultipleVOneManifest = Manifest(ChangedMultipleId, 1)
  private val PathNotFoundVOneManifest = Manifest(PathNotFoundId, 1)
  private val ReadResponseVOneManifest = Manifest(ReadResponseId, 1)
  private val ItemHasNoValueVOneManifest = Manifest(ItemHasNoValueId, 1)
  private val ItemHasNoHistoryVOneManifest = Manifest(ItemHasNoHistoryId, 1)
  private val WriteResponseVOneManifest = Manifest(WriteResponseId, 1)
  private val BrowseResponseVOneManifest = Manifest(BrowseResponseId, 1)
  private val DestroySuccessVOneManifest = Manifest(DestroySuccessId, 1)
  private val ChangedVOneManifest = Manifest(ChangedId, 1)
  private val CreateSuccessVOneManifest = Manifest(CreateSuccessId, 1)
  private val CreateDuplicationOneManifest = Manifest(CreateDuplicationId, 1)
  private val ChildrenImmutableVOneManifest = Manifest(ChildrenImmutableId, 1)
  private val LoadEventManifest = Manifest(LoadEventId, 1)
  private val EventQueryManifest = Manifest(EventQueryId, 1)
  private val EventQueryResultManifest = Manifest(EventQueryResultId, 1)
  private val EventSubscriptionMessageManifest = Manifest(EventSubscriptionMessageId, 1)
  private val EventSubscriptionUpdateManifest = Manifest(EventSubscriptionUpdateId, 1)
  private val AdjacentEventsMessageManifest = Manifest(AdjacentEventsMessageId, 1)
  private val BatchedAckByQueryManifest = Manifest(BatchedAcknowledgementByQueryId, 1)
  private val BatchedAckByQueryCompleteManifest = Manifest(BatchedAcknowledgementByQueryCompleteId, 1)
  private val AcknowledgementEventManifest = Manifest(AcknowledgementEventId, 1)
  private val EventManifest = Manifest(EventId, 1)
  private val AddEventManifest = Manifest(AddEventId, 1)
  private val EventAddedManifest = Manifest(EventAddedId, 1)
  private val ExportRequestManifest = Manifest(ExportRequestId, 1)
  private val ExportResponseManifest = Manifest(ExportResponseId, 1)

  private val HistoriesApiHistoryRequestManifest = Manifest(HistoryRequestId, 1)
  private val HistoriesApiHistoryResponseManifest = Manifest(HistoryResponseId, 1)
  
  private val CloudCredentialsManifest = Manifest(CloudCredentialsId, 1)
  private val CloudAuthResultManifest = Manifest(CloudAuthResultId, 1)

  private val CheckPrerequisitesManifest = Manifest(CheckPrerequisitesId, 1)
  private val CloudPrerequisitesCheckResultManifest = Manifest(CloudPrerequisitesCheckResultId, 1)
  
}
