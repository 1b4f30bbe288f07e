/*
 * Checks the Atomic wrappers: the numeric get-then-change and change-then-get calls, reference
 * transforms, compare-and-set, and that concurrent transforms from four threads lose no update.
 */
package com.bytedance.bytehouse.commons.atomic

import java.util.concurrent.Executors

import scala.concurrent.{Await, ExecutionContext, Future}
import scala.concurrent.duration._

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class AtomicTest {

  @Test def numberTransformationsReturnOldOrNewValue(): Unit = {
    val l: AtomicLong = Atomic(10L)
    // Traced from 10: addAndGet(5) gives 15, getAndAdd(3) returns 15 and leaves 18,
    // getAndIncrement returns 18 and leaves 19, incrementAndGet gives 20, getAndDecrement returns
    // 20 and leaves 19, get reads 19, and decrementAndGet and apply() both give 18.
    assertEquals(Seq(15L, 15L, 18L, 20L, 20L, 19L, 18L, 18L),
      Seq(l.addAndGet(5), l.getAndAdd(3), l.getAndIncrement(), l.incrementAndGet(),
        l.getAndDecrement(), l.get(), l.decrementAndGet(), l()))
    val i: AtomicInt = Atomic(0)
    i := 41
    assertEquals((41, 42), (i.getAndIncrement(), i()))
  }

  @Test def referenceAndBooleanTransforms(): Unit = {
    val s = Atomic("a")
    assertEquals("ab", s.transformAndGet(_ + "b"))
    assertEquals(2, s.transformAndExtract(x => (x.length, x + "c")))
    assertEquals("abc", s.getAndSet("z"))
    assertEquals(1, s.foreach(_.length))
    val b: AtomicBoolean = Atomic(false)
    assertTrue(b.compareAndSet(false, true))
    assertFalse(b.compareAndSet(false, true))
  }

  @Test def concurrentIncrementsAreNotLost(): Unit = {
    val pool = Executors.newFixedThreadPool(4)
    implicit val ec: ExecutionContext = ExecutionContext.fromExecutorService(pool)
    val n = Atomic(0)
    val tasks = Seq.fill(4)(Future((1 to 5000).foreach(_ => n.transform(_ + 1))))
    tasks.foreach(Await.result(_, 30.seconds))
    pool.shutdown()
    // 4 tasks of 5000 increments must total 20000, and any lost read-modify-write would leave
    // less.
    assertEquals(20000, n())
  }

}
