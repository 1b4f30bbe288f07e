/*
 * Checks by reflection that the option object and the two meta adapters agree. Option keys must be
 * unique. Each adapter's MappingEntry members must be named after their external name. Every
 * external name in propNameAdapter must map to an existing option key.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse

import com.bytedance.bytehouse.flink.sdk.MetaAdapter.MappingEntry
import org.apache.flink.configuration.ConfigOption
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class ClickHouseConnectorMetaAdapterTest {

  /**
   * Invokes each public parameterless method of cls on obj whose return type fits tpe and keys the
   * results by method name; passing cls separately lets the abstract adapter class's methods run
   * on either adapter.
   */
  private def membersOf[T](obj: AnyRef, cls: Class[_], tpe: Class[T]): Map[String, T] =
    cls.getMethods.filter(m => m.getParameterCount == 0 && tpe.isAssignableFrom(m.getReturnType))
      .map(m => m.getName -> tpe.cast(m.invoke(obj))).toMap

  @Test def everyEntryMapsItsCamelCaseNameToItsOptionKey(): Unit = {
    val options = membersOf(ClickHouseConfigOptions, ClickHouseConfigOptions.getClass, classOf[ConfigOption[_]])
    val camelCaseOptions = options.filter(_._1.head.isLower)
    // One key scheme: no two options share a key
    assertEquals(camelCaseOptions.size, camelCaseOptions.values.map(_.key).toSet.size)
    assertEquals("cluster-name", ClickHouseConfigOptions.clusterName.key)

    assertEquals("bytehouse-ce", ByteHouseCeConnectorMetaAdapter.instanceName)
    for (adapter <- Seq(ClickHouseConnectorMetaAdapter, ByteHouseCeConnectorMetaAdapter)) {
      val entries = membersOf(adapter, classOf[AbstractClickHouseConnectorMetaAdapter], classOf[MappingEntry])
      entries.foreach { case (member, entry) => assertEquals(member, entry.externalName) }
      // No entry is left out of propNameAdapter
      assertEquals(entries.values.map(_.fromExternalToInternal).toMap, adapter.propNameAdapter)
      adapter.propNameAdapter.foreach { case (external, key) =>
        // An external name that is also an option name must map to that option's key, and any
        // other name must still map to some option's key.
        camelCaseOptions.get(external).foreach(option => assertEquals(option.key, key, external))
        assertTrue(camelCaseOptions.values.exists(_.key == key), key)
      }
      assertEquals(ClickHouseConfigOptions.table.key, adapter.propNameAdapter("tableName"))
      assertEquals(ClickHouseConfigOptions.isUpsert.key, adapter.propNameAdapter("enableUpsert"))
      assertEquals("bytehouse.ce.gateway.host", adapter.propNameAdapter("gatewayHost"))
    }
  }
}
