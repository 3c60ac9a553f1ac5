/*
 * Tests the SQLite immediate persistence component: saving persistent variables, saving over them,
 * restoring them, and reporting the start to the information model. withComponent points the
 * database storage path at a new temporary directory through the configuration. It then creates
 * the component with a TestProbe as the information model and terminates the actor system after
 * the body. Each test first waits for the component's first message to the probe, which the tests
 * take as the sign that the database has been created.
 */
package com.renvaro.controller.persistence.immediate

import java.nio.file.Files

import akka.actor.ActorSystem
import akka.testkit.TestProbe
import com.renvaro.controller.common.informationmodel.auth.UnknownSubjectId
import com.renvaro.controller.common.informationmodel.logic.SystemInitializationActor.ImmediatePersistenceInitialized
import com.renvaro.controller.common.informationmodel.messages.{BrowseResponse, DomainInfo}
import com.renvaro.controller.common.informationmodel.patterns.DevicePattern
import com.renvaro.controller.common.informationmodel.structure.Path
import com.renvaro.controller.common.informationmodel.symbollists.ControllerSymbolListRegistryComponent
import com.renvaro.controller.common.informationmodel.variables.{DefaultValueTypeRegistryComponent, ValueType, VariableValue}
import com.renvaro.controller.utils.akka.AkkaLoggingComponent
import com.renvaro.controller.utils.environment.ThrowingFatalErrorRaiseComponent
import com.typesafe.config.ConfigFactory
import org.junit.Assert._
import org.junit.Test

/** Immediate persistence as SQLiteJDBCSlickImmediatePersistenceComponent joins it: values saved, then restored. */
class ImmediatePersistenceTest {

  /** Runs body against the component, started on a new database, and the probe standing in for the model. */
  private def withComponent(name: String)(body: (SQLiteJDBCSlickImmediatePersistenceComponent, TestProbe) => Unit): Unit = {
    val dir = Files.createTempDirectory("immediate").toFile
    // Only the storage path is overridden; every other setting falls back to the loaded
    // configuration.
    val config = ConfigFactory.parseString(
      s"""com.renvaro.controller.persistence.ImmediatePersistenceDatabase.storagePath = "${dir.getPath}"""")
      .withFallback(ConfigFactory.load())
    val system = ActorSystem(name, config)
    try {
      val informationModel = TestProbe()(system)
      // The component is completed with the symbol list and value type registries it needs, given
      // here as lazy vals.
      val component = new SQLiteJDBCSlickImmediatePersistenceComponent(system, informationModel.ref)
        with ThrowingFatalErrorRaiseComponent with ControllerSymbolListRegistryComponent with DefaultValueTypeRegistryComponent
        with AkkaLoggingComponent {
        lazy val symbolListRegistry = new ControllerSymbolListRegistry
        lazy val valueTypeRegistry = new DefaultValueTypeRegistry
      }
      body(component, informationModel)
    } finally system.terminate()
  }

  @Test def valuesAreSavedAndRestored(): Unit = withComponent("ImmediatePersistenceTest") { (component, informationModel) =>
    // The actor has created the database once it browses the model.
    informationModel.expectMsgType[AnyRef]

    val setpoint = Path("unit/setpoint")
    val name = Path("unit/name")
    component.immediatePersistenceDao.savePersistentVariables(Seq(
      setpoint -> VariableValue(42)(ValueType.IntValueType, UnknownSubjectId),
      name -> VariableValue("reactor")(ValueType.StringValueType, UnknownSubjectId)))
    // A second save for setpoint alone replaces 42 with 43 and leaves the stored name untouched.
    component.immediatePersistenceDao.savePersistentVariables(Seq(
      setpoint -> VariableValue(43)(ValueType.IntValueType, UnknownSubjectId)))

    // Both paths are restored. setpoint keeps its Int value type next to the newer value, which
    // shows that saving replaces the value rather than adding a second entry.
    val restored = component.immediatePersistenceDao.loadPersistentVariables.toMap
    assertEquals(Set(setpoint, name), restored.keySet)
    assertEquals(43, restored(setpoint).value)
    assertEquals(ValueType.IntValueType, restored(setpoint).valueType)
    assertEquals("reactor", restored(name).value)
  }

  /** A sequence saved over a stored one leaves none of the old elements behind. */
  @Test def sequenceSavedAgainReplacesItsElements(): Unit = withComponent("ImmediatePersistenceSeqTest") { (component, informationModel) =>
    import component.driver.api._
    informationModel.expectMsgType[AnyRef]

    val levels = Path("unit/levels")
    val dao = component.immediatePersistenceDao
    // The first save stores three elements and the second stores two under the same path.
    dao.savePersistentVariables(Seq(levels -> VariableValue(Seq(1, 2, 3))(ValueType.IntValueType.seqType, UnknownSubjectId)))
    dao.savePersistentVariables(Seq(levels -> VariableValue(Seq(4, 5))(ValueType.IntValueType.seqType, UnknownSubjectId)))

    assertEquals(Seq(4, 5), dao.loadPersistentVariables.toMap.apply(levels).value)
    // Counts every row in the Int element table. A result of 2 shows that the rows for 1, 2 and 3
    // were removed, not merely overwritten in part.
    assertEquals(2, component.executeBlockingQuery(dao.ValuePersistence(ValueType.IntValueType).tableQuery.length.result))
  }

  /** A model holding no immediately persistent variable still reports the start as done. */
  @Test def startWithoutPersistentVariablesIsReported(): Unit = withComponent("ImmediatePersistenceStartTest") { (_, informationModel) =>
    informationModel.expectMsgType[AnyRef]
    // Answers the browse with a domain that has no children, so there is nothing to restore; the
    // component must still send ImmediatePersistenceInitialized.
    informationModel.reply(BrowseResponse(Path.empty, DomainInfo("", Nil, DevicePattern)))
    informationModel.expectMsgType[ImmediatePersistenceInitialized]
  }
}
