package com.bytedance.bytehouse.jdbc

import com.bytedance.bytehouse.commons.OctopusLike
import com.bytedance.bytehouse.commons.Properties.PropertiesType
import com.bytedance.bytehouse.commons.net.SchemedNetAddress
import com.clickhouse.client.{ClickHouseRequest, ClickHouseRequestManager}
import org.apache.logging.log4j.{Level, LogManager}

import java.sql.{Connection, Driver, SQLException}
import scala.reflect.ClassTag
import scala.util.Try

/**
 * An octopus whose muscles are JDBC objects, one per shard URL that `getShardUrls` returns. Each
 * muscle opens its connection through the driver `D` on first use, so a failed operation moves to
 * another shard, or regenerates the muscles (looking the shard URLs up again), as [[OctopusLike]]
 * does.
 */
trait JdbcOctopus[A <: AutoCloseable, D <: Driver] extends OctopusLike[A] with JdbcAddressBuilder {
  @transient private lazy val log = LogManager.getLogger(getClass)

  protected val jdbcConfig: JdbcOctopus.Config
  protected val getShardUrls: () => Seq[SchemedNetAddress]
  protected val driverMagnet: JdbcOctopus.DriverMagnet[D]

  /** The muscle of one shard over its lazily opened connection. */
  protected def muscleOf(connection: LazyConnection): A

  @transient @volatile private var musclesGenerated = false

  override protected def generateArmMuscles(): Vector[A] = {
    val muscles = getShardUrls().toVector.map(url => muscleOf(new LazyConnection(() => connect(url))))
    musclesGenerated = true
    muscles
  }

  private def connect(url: SchemedNetAddress): Connection = {
    val uri = jdbcUriOf(url, jdbcConfig.database)
    val props = jdbcProperties(url)
    log.log(jdbcConfig.jdbcLogLevel, s"Connecting to $uri with ${jdbcConfig.copyWith(props).desensitizedProperties}")
    val driverProps = new java.util.Properties()
    props.foreach { case (k, v) => driverProps.setProperty(k, String.valueOf(v)) }
    val connection = Option(driverMagnet().connect(uri.toString, driverProps))
      .getOrElse(throw new SQLException(s"The driver does not accept $uri"))
    // The query ID prefix applies to drivers that carry a ClickHouse request (query IDs are theirs).
    for (prefix <- jdbcConfig.queryIdPrefix if connection.isWrapperFor(classOf[ClickHouseRequest[_]])) {
      connection.unwrap(classOf[ClickHouseRequest[_]]).manager(new ClickHouseRequestManager {
        override def createQueryId(): String = prefix + super.createQueryId()
      })
    }
    connection
  }

  /** Closes the muscles opened so far; none are generated only to be closed. */
  override def close(): Unit = if (musclesGenerated) {
    for (muscle <- armMuscles) {
      Try(muscle.foreach(_.close())).failed.foreach(ex => log.warn("Failed to close a JDBC muscle", ex))
    }
  }
}

object JdbcOctopus {

  trait Config extends Serializable {
    val database: String
    val queryIdPrefix: Option[String]
    val jdbcLogLevel: Level
    /** The driver properties every connection is opened with. */
    val properties: PropertiesType
    /** The properties as they may be logged. */
    def desensitizedProperties: PropertiesType
    def copyWith(newProps: PropertiesType): Config
  }

  /** Creates the driver `D` that opens an octopus's connections. */
  final class DriverMagnet[D <: Driver](tag: ClassTag[D]) extends Serializable {
    def apply(): D = tag.runtimeClass.getDeclaredConstructor().newInstance().asInstanceOf[D]
  }

  /** Imported where an octopus is constructed: a driver class is constructed by its no-argument constructor. */
  trait MagnetAsConstructor {
    implicit def driverMagnetOf[D <: Driver](implicit tag: ClassTag[D]): DriverMagnet[D] = new DriverMagnet(tag)
  }
}
