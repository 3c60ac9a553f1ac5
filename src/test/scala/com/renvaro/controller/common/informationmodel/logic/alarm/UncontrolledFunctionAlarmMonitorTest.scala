/*
 * Starts the alarm monitor for a Temperature function against a probe that plays the information
 * model. The probe answers the monitor's one SubscribeMultiple with a first value for every
 * subscribed path, then raises the process value from 30 to 45. The test expects a
 * high-alarm-limit event whose context is the alarm path. It also expects a WriteMultiple that
 * sets the alarm state to AlarmHigh. The actor system is shut down in finally.
 */
package com.renvaro.controller.common.informationmodel.logic.alarm

import akka.actor.ActorSystem
import akka.testkit.{TestKit, TestProbe}
import com.renvaro.controller.common.informationmodel.events.{Event, Events}
import com.renvaro.controller.common.informationmodel.messages._
import com.renvaro.controller.common.informationmodel.structure.{ChildReference, Path}
import com.renvaro.controller.common.informationmodel.symbollists.Alarm
import com.renvaro.controller.common.informationmodel.variables.ValueType.{BooleanValueType, DoubleValueType, DurationValueType}
import com.renvaro.controller.common.informationmodel.variables.{VariableMetadata, VariableValue}
import org.joda.time.Duration
import org.junit.Assert._
import org.junit.Test

import scala.concurrent.duration._

class UncontrolledFunctionAlarmMonitorTest {

  @Test def pvAboveHighAlarmLimitRaisesAlarmEvent(): Unit = {
    implicit val system: ActorSystem = ActorSystem("alarm-test")
    try {
      val im = TestProbe()
      val functionPath = Path.empty / ChildReference("Temperature")
      system.actorOf(UncontrolledFunctionAlarmMonitor.props[Double](im.ref, functionPath, "Temperature", VariableMetadata[Double]()(DoubleValueType)))
      val subscribes = im.expectMsgType[SubscribeMultiple](5.seconds).targets.map(_.path)
      // Built on the same function path, so its path constants equal the paths the monitor
      // subscribed to.
      val paths = new AlarmPaths { val functionPath = Path.empty / ChildReference("Temperature"); val alarmPath = functionPath / ChildReference("AlarmMonitor") }
      // PV 30, both enable flags true and zero delay. The first three limit paths get 40, 35 and
      // 20, and any other path gets 10. The later PV of 45 is above each of these limits.
      def value(path: Path): VariableValue[_] = path match {
        case paths.FunctionPvPath => VariableValue(30.0)(DoubleValueType)
        case paths.AlarmEnabledPath | paths.FunctionEnabledPath => VariableValue(true)(BooleanValueType)
        case paths.AlarmDelayPath => VariableValue(Duration.ZERO)(DurationValueType)
        case p if p == paths.AlarmLimitPaths.head => VariableValue(40.0)(DoubleValueType)
        case p if p == paths.AlarmLimitPaths(1) => VariableValue(35.0)(DoubleValueType)
        case p if p == paths.AlarmLimitPaths(2) => VariableValue(20.0)(DoubleValueType)
        case _ => VariableValue(10.0)(DoubleValueType)
      }
      // im.sender() is the monitor, the last actor to message the probe. Each path gets a Changed
      // with no previous value.
      im.sender() ! ChangedMultiple(subscribes.map(p => Changed(p, None, value(p))))
      im.sender() ! ChangedMultiple(Seq(Changed(paths.FunctionPvPath, Some(value(paths.FunctionPvPath)), VariableValue(45.0)(DoubleValueType))))
      // Skips unrelated messages until the event with this type id arrives, within 5 s.
      val event = im.fishForMessage(5.seconds) { case e: Event => e.typeId == Events.pvHasReachedHighAlarmLimit.typeId; case _ => false }
      assertEquals(paths.AlarmPath, event.asInstanceOf[Event].context)
      // Waits up to 5 s for a WriteMultiple in which one write sets the alarm state to AlarmHigh.
      im.fishForMessage(5.seconds) {
        case WriteMultiple(writes) => writes.exists {
          case AddressedV2(paths.AlarmStatePath, _, Write(v: VariableValue[_])) => v.value == Alarm.State.AlarmHigh
          case _ => false
        }
        case _ => false
      }
    } finally TestKit.shutdownActorSystem(system)
  }
}
