package com.bytedance.bytehouse.commons

import scala.concurrent.duration.Duration
import scala.concurrent.{Await, ExecutionContext, Future}

object ParallelExecutionUtils {

  /**
   * Parallelly and repeatedly run batch executions to exhaust [[BatchExecutable#fetchBatch]]
   * with a given parallelism and a [[BatchExecutable]] factory method.
   *
   * This method blocks the caller until all execution ends, and nonlinear control flows (e.g. return,
   * break, continue, etc) can not be used here.
   *
   * @param parallelism
   * [[parallelism]] concurrent executions will be started
   *
   * @param newExecutable
   * a factory method creating [[BatchExecutable]] instances
   *
   * @param execCtx
   * the thread pool on which the executions will be executed
   *
   */
  def parallelExecute[T, R](parallelism: Int)(newExecutable: () => BatchExecutable[T, R])(
    implicit execCtx: ExecutionContext
  ): Unit = {
    // Fails fast with IllegalArgumentException before any task is started; zero would otherwise
    // create no tasks and return at once.
    require(parallelism > 0,
      s"Parallelism must be positive: [Actual] $parallelism")

    // Runs until fetchBatch returns None; a source that never does keeps this task, and so the
    // caller, blocked forever.
    def iterate(exec: BatchExecutable[T, R]): Unit = exec.fetchBatch() match {
      case Some(batch) =>
        exec.executeBatch(batch)
        iterate(exec)
      case None =>
    }

    def concurrentTask(i: Int): Future[Unit] = Future {
      Using.resource(newExecutable()) { exec =>
        // Each executable gets its index in 0 until parallelism plus the total, for splitting the
        // source between tasks.
        exec.open(i, parallelism)
        exec.beforeAllBatches()
        iterate(exec)
        // Reached only if every batch finished without throwing.
        exec.afterAllBatches()
      }
    }

    // Every task is submitted before any is awaited, so they can run concurrently on execCtx.
    val tasks = Seq.tabulate(parallelism)(concurrentTask)
    tasks.foreach { f =>
      // Await.result rethrows the exception of a task that failed.
      Await.result(f, Duration.Inf)
    }
  }

  abstract class BatchExecutable[T, +R] extends AutoCloseable {

    /**
     * Wrapper of the constructor to pass in concurrency context.
     * Invoked in each concurrent task before any execution.
     */
    def open(execId: Int, numExecutions: Int): Unit

    /**
     * The method to fetch batches of data from a data source.
     * Invoked repeatedly in each concurrent task until it returns [[None]].
     *
     * If the data source is exhausted, [[fetchBatch]] should return [[None]].
     */
    def fetchBatch(): Option[Iterator[T]]

    /**
     * Callback to execute on each element of the fetched batch.
     */
    def execute(x: T): R

    /**
     * Callback to execute once before all executions.
     */
    def beforeAllBatches(): Unit = {}

    /**
     * Callback to execute before each execution.
     */
    def beforeEachBatch(xs: Iterator[T]): Unit = {}

    /**
     * [[executeBatch]] iterates through a fetched `Iterator[T]` by applying
     * [[beforeEachBatch]], [[execute]] on each element, and  [[afterEachBatch]] sequentially.
     *
     * This method is `final` because it should not be overridden.
     * To customize its behavior, override [[beforeEachBatch]], [[afterEachBatch]]
     * or [[execute]].
     *
     */
    final def executeBatch(xs: Iterator[T]): Unit = {
      // All three steps share one iterator. afterEachBatch sees it already exhausted, and anything
      // beforeEachBatch consumes is never passed to execute.
      beforeEachBatch(xs)
      xs foreach { x => execute(x) }
      afterEachBatch(xs)
    }

    /**
     * Callback to execute once after each execution.
     */
    def afterEachBatch(xs: Iterator[T]): Unit = {}

    /**
     * Callback to execute once all executions finish eventually.
     */
    def afterAllBatches(): Unit = {}

  }

}
