package com.bytedance.bytehouse.flink.connector.clickhouse.shard

import com.bytedance.bytehouse.commons.Using
import com.bytedance.bytehouse.commons.net.{NetAddress, SchemedNetAddress}
import com.bytedance.bytehouse.flink.connector.clickhouse.ClickHouseConfig
import com.bytedance.bytehouse.flink.connector.clickhouse.jdbc.{ClickHouseJdbc, ClickHouseJdbcStatementOctopus}
import com.bytedance.bytehouse.jdbc.ResultSetUtils.{KeyValueColumns, ResultSetOps}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.TestInstance.Lifecycle
import org.junit.jupiter.api.{AfterAll, Test, TestInstance}
import stubs.clickhouse.StandInServer

import java.net.ServerSocket
import scala.jdk.CollectionConverters._

/** A two-shard cluster on 127.0.0.1 and 127.0.0.2; system.clusters names hosts only, so addressMapping adds the ports. */
@TestInstance(Lifecycle.PER_CLASS)
class ClickHouseShardDiscoveryTest {
  /**
   * Each port comes from binding a ServerSocket to port 0 and releasing it, so the server can bind
   * that port.
   */
  private val ports = Seq.fill(2)(Using.resource(new ServerSocket(0))(_.getLocalPort))
  private val hosts = Seq("127.0.0.1", "127.0.0.2")
  private val addresses = hosts.zip(ports).map { case (h, p) => NetAddress(h, p) }
  /**
   * Every server is given the full address list of c1, so each can list both shards.
   */
  private val servers = addresses.map(a => StandInServer.start(a.host, a.port, "c1", addresses.map(_.toString).asJava, "u", "p"))
  private val shards = addresses.map(_.schemedBy("clickhouse"))

  @AfterAll def stop(): Unit = servers.foreach(_.close())

  /**
   * The discovery service and the gateway port both point at the first server; password is a
   * parameter so a wrong one can be tried.
   */
  private def config(kind: String, password: String = "p", gateway: Option[String] = None) = ClickHouseConfig(
    shardDiscoveryKind = kind, shardDiscoveryServiceHost = hosts.head, shardDiscoveryServicePort = ports.head,
    addressMapping = addresses.map(a => a.host -> a.toString).toMap, apiAccountId = Some("a1"),
    gatewayHost = gateway, gatewayPort = Some(ports.head),
    clusterName = "c1", database = "default", tableName = "t", username = Some("u"), password = Some(password))

  private def urls(c: ClickHouseConfig) = new ClickHouseShardDiscovery(c).retrieveUrls()

  /** The address each arm's shard calls its own in system.clusters. */
  private def answeringShards(c: ClickHouseConfig) =
    // The rows from all arms are joined in arm order, so the result lines up with addresses.
    Using.resource(new ClickHouseJdbcStatementOctopus(None, new ClickHouseShardDiscovery(c).retrieveUrls _, ClickHouseJdbc.Config.by(c))) { o =>
      o.arms.indices.flatMap(i => o.opArm(i)(_ => ()) { s =>
        Using.resource(s().executeQuery("SELECT host_address, port FROM system.clusters WHERE is_local = 1"))(_.parsedBy(KeyValueColumns("host_address" -> "port")))
      })
    }

  @Test def systemClustersFindEveryShardAndEachArmQueriesItsOwn(): Unit = {
    val c = config("SYSTEM_CLUSTERS")
    assertEquals(shards, urls(c))
    assertEquals(addresses.map(a => a.host -> a.port.toString), answeringShards(c))
  }

  @Test def apiKindsFindEveryShardWithTheirOwnHeaders(): Unit = {
    for (kind <- Seq("API_CLUSTERS", "CE_API_CLUSTERS", "CE_SERVICE_GATEWAY", "DORADO_API_CLUSTERS"))
      assertEquals(shards, urls(config(kind)), kind)
    // CE_API_CLUSTERS authorizes with the user's own credentials, which the API checks.
    assertThrows(classOf[RuntimeException], () => urls(config("CE_API_CLUSTERS", password = "wrong")))
  }

  @Test def gatewayRoutesEveryShardThroughTheGateway(): Unit = {
    val c = config("CE_GATEWAY", gateway = Some(hosts.head))
    val gateway = Some(addresses.head)
    // Gateway discovery keeps each shard's own address and adds the first server as its gateway.
    assertEquals(shards.map(_.copy(gatewayAddress = gateway)), urls(c))
    // Both arms connect to the gateway, which forwards to the shard that custom_gw_force_ck_node names.
    assertEquals(addresses.map(a => a.host -> a.port.toString), answeringShards(c))
  }

  @Test def localIsTheServiceAddressMapped(): Unit =
    // LOCAL discovery returns only the mapped address of the service host, which is the first
    // shard.
    assertEquals(Seq(SchemedNetAddress("clickhouse", addresses.head)), urls(config("LOCAL")))
}
