/*
 * Runs iterations numbered from 1 up to a total and prints progress: a dot per block of
 * iterations, and after a fixed number of dots a tab, the percentage done and the count. The
 * sequential method walks the blocks in order. The parallel method starts one Future per unit of
 * parallelism, each with its own BatchExecutable, and they claim blocks from a shared atomic
 * watermark until it passes the total. A completed counter, printed under its own lock, drives the
 * dots and line breaks. After all tasks are awaited, the trailing dot and end mark for a partial
 * last block are printed.
 */
package com.bytedance.bytehouse.commons

import scala.concurrent.{Await, ExecutionContext, Future}
import scala.concurrent.duration.Duration

import atomic._
import AtomicMagnet.AtomicLongMagnet

object DottedProgressPrintableUtils {

  final case class NumberIterationsPerPrintDot(value: Int) extends AnyVal

  final case class NumberDotsPerLineBreak(value: Int) extends AnyVal

  object NumberDotsPerLineBreak {
    val default: NumberDotsPerLineBreak = NumberDotsPerLineBreak(10)
  }

  /**
   * Each parallel task calls open, then beforeAllBatches, then beforeEachBatch, executeBatch and
   * afterEachBatch for every block it claims, then afterAllBatches, inside Using.resource.
   */
  abstract class BatchExecutable[T, +R] extends AutoCloseable {
    def open(execId: Int, numExecutions: Int): Unit
    def fetchBatch(begin: Long, end: Long): Iterator[T]
    def execute(i: Long, x: T): R
    def beforeAllBatches(): Unit = ()
    def beforeEachBatch(begin: Long, end: Long): Unit = ()
    /**
     * zip stops at the shorter side, so if fetchBatch yields fewer items than the range, the
     * trailing indices are never executed.
     */
    final def executeBatch(begin: Long, end: Long): Unit =
      (fetchBatch(begin, end) zip (begin to end).iterator)
        .foreach { case (x, i) => execute(i, x) }
    def afterEachBatch(begin: Long, end: Long): Unit = ()
    def afterAllBatches(): Unit = ()
  }

  def executeWithProgressPrinted[R](numIterations: Long)(f: Long => R)(implicit
    numIterationsPerPrintDot: NumberIterationsPerPrintDot,
    numDotsPerLineBreak: NumberDotsPerLineBreak = NumberDotsPerLineBreak.default
  ): Unit = {
    val numIterationsPerLineBreak: Int =
      numIterationsPerPrintDot.value * numDotsPerLineBreak.value
    // With 25 iterations and 10 per dot, the blocks are 1-10, 11-20 and 21-25.
    def iterate(begin: Long): Unit = if (begin <= numIterations) {
      val end = math.min(begin + numIterationsPerPrintDot.value - 1, numIterations)
      (begin to end).foreach(f)
      val suffix: Option[String] =
        // This test runs before the end test, so a total that is a multiple of the line width gets
        // only the line-break mark.
        if (end % numIterationsPerLineBreak == 0)
          Some(markLineBreak(end, numIterations) + "\n")
        else if (end == numIterations)
          Some(markDanglingEnd(end) + "\n")
        else None
      print(" ." + suffix.getOrElse(""))
      iterate(begin = end + 1)
    }
    iterate(begin = 1)
  }

  def parallelExecuteWithProgressPrinted[T, R](
    numIterations: Long,
    parallelism: Int,
    isSilent: Boolean = false
  )(
    newExecutable: () => BatchExecutable[T, R]
  )(implicit
    execCtx: ExecutionContext,
    numIterationsPerPrintDot: NumberIterationsPerPrintDot,
    numDotsPerLineBreak: NumberDotsPerLineBreak = NumberDotsPerLineBreak.default
  ): Unit = {
    require(parallelism > 0, s"Parallelism must be positive: [Actual] $parallelism")
    val numIterationsPerLineBreak: Int =
      numIterationsPerPrintDot.value * numDotsPerLineBreak.value
    val watermark = Atomic(1L)
    val numCompleted = Atomic(0L)
    def iterate(watermark: AtomicLong, exec: BatchExecutable[T, R]): Unit = {
      // getAndAdd gives each task a distinct block start; once a start exceeds the total, that
      // task stops.
      val begin = watermark.getAndAdd(numIterationsPerPrintDot.value)
      if (begin <= numIterations) {
        val end = math.min(begin + numIterationsPerPrintDot.value - 1, numIterations)
        exec.beforeEachBatch(begin, end)
        exec.executeBatch(begin, end)
        exec.afterEachBatch(begin, end)
        if (!isSilent) {
          val batchSize = end - begin + 1
          printDot(batchSize)
        }
        iterate(watermark, exec)
      }
    }
    // Only full batches print a dot here; a partial last batch gets its dot at the end
    def printDot(batchSize: Long): Unit =
      if (batchSize == numIterationsPerPrintDot.value) {
        // Adding and printing under one lock keeps each line-break mark next to its own count.
        numCompleted.synchronized {
          val completed = numCompleted.addAndGet(batchSize)
          val suffix: Option[String] =
            if (completed % numIterationsPerLineBreak == 0)
              Some(markLineBreak(completed, numIterations) + "\n")
            else None
          print(" ." + suffix.getOrElse(""))
        }
      }
    def newTask(i: Int): Future[Unit] = Future {
      Using.resource(newExecutable()) { exec =>
        exec.open(i, parallelism)
        exec.beforeAllBatches()
        iterate(watermark, exec)
        exec.afterAllBatches()
      }
    }
    Seq.tabulate(parallelism)(newTask)
      .foreach(Await.result(_, Duration.Inf))
    // With 25 iterations and 10 per dot, block 21-25 printed no dot, so one is added here, and 25
    // is not a multiple of 100, so the end mark follows.
    if (!isSilent && numIterations % numIterationsPerPrintDot.value != 0)
      print(" .")
    if (!isSilent && numIterations % numIterationsPerLineBreak != 0)
      println(markDanglingEnd(numIterations))
  }

  private def markLineBreak(count: Long, total: Long): String =
    "\t" + markProgress(count, total)

  private def markDanglingEnd(count: Long): String =
    " " + markProgress(count, count)

  private def markProgress(count: Long, total: Long): String =
    // 50 of 200 formats as " 25.0% | 50".
    f"${100.0 / total * count}%5.01f%% | $count%,d"
}
