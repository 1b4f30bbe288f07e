/*
 * Builds a fixed set of element batches once, then serves stored batches at random.
 */
package com.bytedance.bytehouse.commons

import java.util.concurrent.ThreadLocalRandom

import scala.collection.immutable
import scala.util.Random

abstract class BatchPool[+T](val batchSize: Int, val poolSize: Int) {

  private val random: Random = new Random(ThreadLocalRandom.current())

  // Initialize batches
  private val pool: immutable.Vector[List[T]] =
    // Runs in the constructor: batchSize 3 and poolSize 2 make 6 generateElement calls.
    immutable.Vector.fill(poolSize)(List.fill(batchSize)(generateElement()))

  /**
   * Repeat picks return the same stored list; poolSize must be positive, since nextInt rejects
   * zero.
   */
  final def nextBatch: List[T] = pool(random.nextInt(poolSize))

  protected def generateElement(): T

}

object BatchPool {

  def apply[T](batchSize: Int, poolSize: Int) (f : () => T): BatchPool[T] =
    new BatchPool[T](batchSize, poolSize) {
      override def generateElement(): T = f()
    }

}
