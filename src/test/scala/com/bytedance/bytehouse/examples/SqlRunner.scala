package com.bytedance.bytehouse.examples

import org.apache.flink.table.api.{EnvironmentSettings, ResultKind, TableEnvironment}

import java.nio.file.{Files, Paths}
import scala.collection.JavaConverters._

/**
 * Runs the SQL statements of a file in a local Flink TableEnvironment, printing what queries
 * return: `SqlRunner [--batch] [--conf key=value]... file.sql`. A statement ends with `;` at the
 * end of a line; lines starting with `--` are left out.
 */
object SqlRunner {

  def main(args: Array[String]): Unit = {
    val (options, files) = args.toList.foldLeft((List.empty[String], List.empty[String])) {
      case ((opts, fs), arg) if arg.startsWith("--") || opts.headOption.contains("--conf") => (arg :: opts, fs)
      case ((opts, fs), arg) => (opts, arg :: fs)
    }
    require(files.size == 1, "Usage: SqlRunner [--batch] [--conf key=value]... file.sql")
    val settings = if (options.contains("--batch")) EnvironmentSettings.inBatchMode() else EnvironmentSettings.inStreamingMode()
    val tEnv = TableEnvironment.create(settings)
    options.reverse.sliding(2).collect { case List("--conf", kv) => kv.split("=", 2) }
      .foreach { case Array(k, v) => tEnv.getConfig.set(k.trim, v.trim) }

    val text = Files.readAllLines(Paths.get(files.head)).asScala.filterNot(_.trim.startsWith("--")).mkString("\n")
    for (statement <- text.split("(?m);\\s*$").map(_.trim).filter(_.nonEmpty)) {
      println(s"> $statement")
      val result = tEnv.executeSql(statement)
      if (statement.toUpperCase.startsWith("INSERT")) result.await()
      else if (result.getResultKind == ResultKind.SUCCESS_WITH_CONTENT) result.print()
    }
  }
}
