/*
 * Checks the parallel batch runners on a four-thread pool. Every item from 1 to 1000 must be
 * executed exactly once across the executions, each execution id from 0 to 3 must be opened, and a
 * failure in `open` or `execute` must fail the whole run with its exception type.
 */
package com.bytedance.bytehouse.commons

import java.util.concurrent.{ConcurrentHashMap, Executors}
import java.util.concurrent.atomic.AtomicInteger

import scala.concurrent.ExecutionContext
import scala.jdk.CollectionConverters._

import com.bytedance.bytehouse.commons.DottedProgressPrintableUtils.NumberIterationsPerPrintDot
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class ParallelExecutionTest {

  /**
   * Each test shuts this pool down at its end, after the run it drives.
   */
  private val pool = Executors.newFixedThreadPool(4)
  private implicit val ec: ExecutionContext = ExecutionContext.fromExecutorService(pool)

  /**
   * Counts how often each value is reached, safely from several threads.
   */
  private def countOf(seen: ConcurrentHashMap[Long, AtomicInteger], x: Long): Unit =
    seen.computeIfAbsent(x, _ => new AtomicInteger).incrementAndGet()

  /**
   * Requires 1 to 1000 each seen exactly once, and execution ids 0 to 3 each opened.
   */
  private def assertEachOnce(seen: ConcurrentHashMap[Long, AtomicInteger], opened: ConcurrentHashMap[Long, AtomicInteger]): Unit = {
    assertEquals((1L to 1000L).toSet, seen.keySet.asScala.toSet)
    assertTrue(seen.values.asScala.forall(_.get == 1))
    assertEquals(Set(0L, 1L, 2L, 3L), opened.keySet.asScala.toSet)
  }

  @Test def parallelExecuteRunsEveryItemOnce(): Unit = {
    val next = new AtomicInteger(1)
    // `val a, b = expr` evaluates the initializer once for each name, so `seen` and `opened` are
    // two separate maps.
    val seen, opened = new ConcurrentHashMap[Long, AtomicInteger]()
    val closed = new AtomicInteger
    // The factory builds one executable per execution, four here.
    ParallelExecutionUtils.parallelExecute(4) { () =>
      new ParallelExecutionUtils.BatchExecutable[Long, Unit] {
        def open(execId: Int, numExecutions: Int): Unit = countOf(opened, execId.toLong)
        def fetchBatch(): Option[Iterator[Long]] = {
          // `getAndAdd(7)` gives each caller its own range, such as 1 to 7 and 8 to 14. The last
          // range, from 995, stops at 1000, and the next start, 1002, ends the batches.
          val begin = next.getAndAdd(7)
          if (begin > 1000) None else Some((begin.toLong to math.min(begin + 6, 1000).toLong).iterator)
        }
        def execute(x: Long): Unit = countOf(seen, x)
        def close(): Unit = closed.incrementAndGet()
      }
    }
    assertEachOnce(seen, opened)
    // Each of the four executables is closed once.
    assertEquals(4, closed.get)
    pool.shutdown()
  }

  @Test def dottedParallelExecuteRunsEveryIterationOnce(): Unit = {
    implicit val perDot: NumberIterationsPerPrintDot = NumberIterationsPerPrintDot(30)
    val seen, opened = new ConcurrentHashMap[Long, AtomicInteger]()
    // With a count of 1000 split over four executions, the runner hands out inclusive ranges that
    // together cover 1 to 1000. A dot is printed for every 30 iterations.
    DottedProgressPrintableUtils.parallelExecuteWithProgressPrinted[Long, Unit](1000, 4) { () =>
      new DottedProgressPrintableUtils.BatchExecutable[Long, Unit] {
        def open(execId: Int, numExecutions: Int): Unit = countOf(opened, execId.toLong)
        def fetchBatch(begin: Long, end: Long): Iterator[Long] = (begin to end).iterator
        def execute(i: Long, x: Long): Unit = countOf(seen, x)
        def close(): Unit = ()
      }
    }
    assertEachOnce(seen, opened)
    pool.shutdown()
  }

  @Test def aFailedTaskFailsTheRun(): Unit = {
    implicit val perDot: NumberIterationsPerPrintDot = NumberIterationsPerPrintDot(30)
    // Execution 1 throwing in `open` fails the run with the same exception type.
    assertThrows(classOf[IllegalStateException], () => ParallelExecutionUtils.parallelExecute(2) { () =>
      new ParallelExecutionUtils.BatchExecutable[Long, Unit] {
        def open(execId: Int, numExecutions: Int): Unit = if (execId == 1) throw new IllegalStateException("open")
        def fetchBatch(): Option[Iterator[Long]] = None
        def execute(x: Long): Unit = ()
        def close(): Unit = ()
      }
    })
    // The silent run still fails when the item 50 throws in `execute`.
    assertThrows(classOf[IllegalStateException], () => DottedProgressPrintableUtils.parallelExecuteWithProgressPrinted[Long, Unit](100, 2, isSilent = true) { () =>
      new DottedProgressPrintableUtils.BatchExecutable[Long, Unit] {
        def open(execId: Int, numExecutions: Int): Unit = ()
        def fetchBatch(begin: Long, end: Long): Iterator[Long] = (begin to end).iterator
        def execute(i: Long, x: Long): Unit = if (x == 50) throw new IllegalStateException("execute")
        def close(): Unit = ()
      }
    })
    pool.shutdown()
  }

}
