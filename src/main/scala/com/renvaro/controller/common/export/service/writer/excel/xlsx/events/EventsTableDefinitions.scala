package com.renvaro.controller.common.export.service.writer.excel.xlsx.events

import scala.xml.Node

final class EventsTableDefinitions(private val numRows: Int) extends AnyVal {

  def tableOne: Node =
    <table xmlns="http://schemas.openxmlformats.org/spreadsheetml/2006/main" id="2" name="EventData" displayName="Event_Data" ref={ s"A1:L$numRows" } totalsRowShown="0">
      <autoFilter ref={ s"A1:L$numRows" }/>
      <tableColumns count="12">
        <tableColumn id="1" uniqueName="id" name="ID"/>
        <tableColumn id="2" uniqueName="timestamp" name="Timestamp (UTC)"/>
        <tableColumn id="3" uniqueName="priority" name="Priority"/>
        <tableColumn id="4" uniqueName="ns1:message" name="Message"/>
        <tableColumn id="5" uniqueName="context" name="Context"/>
        <tableColumn id="6" uniqueName="procedural_context" name="Procedural Context"/>
        <tableColumn id="7" uniqueName="subject" name="Subject"/>
        <tableColumn id="8" uniqueName="subclass" name="Subclass"/>
        <tableColumn id="9" uniqueName="kind" name="Kind"/>
        <tableColumn id="10" uniqueName="type_id" name="Type ID"/>
        <tableColumn id="11" uniqueName="visibility" name="Visibility"/>
        <tableColumn id="12" uniqueName="acknowledged_id" name="Acknowledged Id"/>
      </tableColumns>
      <tableStyleInfo name="TableStyleMedium2" showFirstColumn="0" showLastColumn="0" showRowStripes="1" showColumnStripes="0"/>
    </table>

  def tableTwo: Node =
    <table xmlns="http://schemas.openxmlformats.org/spreadsheetml/2006/main" id="3" name="NotificationData" displayName="Notification_Data" ref={ s"N1:O$numRows" } totalsRowShown="0">
      <autoFilter ref={ s"N1:O$numRows" }/>
      <tableColumns count="2">
        <tableColumn id="1" uniqueName="timestamp" name="Acknowledgement Timestamp (UTC)"/>
        <tableColumn id="2" uniqueName="subject" name="Acknowledgement Subject"/>
      </tableColumns>
      <tableStyleInfo name="TableStyleMedium2" showFirstColumn="0" showLastColumn="0" showRowStripes="1" showColumnStripes="0"/>
    </table>
}
