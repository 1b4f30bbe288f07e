/*
 * Checks how `OctopusLike.op` falls back. A failed muscle is replaced by another muscle of the
 * same generation, and once all three fail the octopus is closed and regenerated. This repeats up
 * to two reborn attempts, and an arm stays on its own muscle index. Counters record generations,
 * closes and calls.
 */
package com.bytedance.bytehouse.commons

import scala.concurrent.duration.Duration

import com.bytedance.bytehouse.commons.RetryUtils.{FiniteAttempt, FixedDelay}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class OctopusLikeTest {

  /**
   * The generation and id let a test decide which muscle works and see which one answered.
   */
  final class Muscle(val generation: Int, val id: Int)

  /** Muscles fail where `works(generation, id)` is false. */
  final class TestOctopus(works: (Int, Int) => Boolean) extends OctopusLike[Muscle] {
    var generations = 0
    var closes = 0
    var calls = 0
    /**
     * Zero delays keep the retries instant, and two reborn attempts allow three generations in
     * all.
     */
    override protected val opRetryDelay: FixedDelay = FixedDelay(Duration.Zero)
    override protected val rebornDelay: FixedDelay = FixedDelay(Duration.Zero)
    override protected val rebornAttempts: FiniteAttempt = FiniteAttempt(2)
    override protected def generateArmMuscles(): Vector[Muscle] = {
      generations += 1
      Vector.tabulate(3)(new Muscle(generations, _))
    }
    override def close(): Unit = closes += 1
    def use(m: Muscle): (Int, Int) = {
      calls += 1
      if (works(m.generation, m.id)) (m.generation, m.id) else throw new IllegalStateException(s"broken ${m.id}")
    }
  }

  @Test def opMovesToAnotherMuscleBeforeRegenerating(): Unit = {
    val o = new TestOctopus((_, id) => id == 1)
    var inits = 0
    // Muscle 0 fails and muscle 1 succeeds. The initializer runs before each use, so its count
    // matches the calls.
    assertEquals((1, 1), o.op(_ => inits += 1, o.use))
    // A success within the first generation means no regeneration and no close.
    assertEquals((1, 0), (o.generations, o.closes))
    assertEquals(o.calls, inits)
  }

  @Test def opRegeneratesAfterEveryMuscleFailed(): Unit = {
    val o = new TestOctopus((gen, _) => gen == 2)
    assertEquals(2, o.op(_ => ())(o.use)._1)
    // All three muscles of generation 1 fail, then it is closed once and regenerated, and
    // generation 2's first muscle works: 3 + 1 calls.
    assertEquals((2, 1, 4), (o.generations, o.closes, o.calls))
  }

  @Test def opGivesUpAfterTheRebornAttempts(): Unit = {
    val o = new TestOctopus((_, _) => false)
    val ex = assertThrows(classOf[RuntimeException], () => o.op(_ => ())(o.use))
    // The final failure wraps the octopus's own message as its cause.
    assertEquals("Octopus unable to operate with any muscle", ex.getCause.getMessage)
    // The first generation plus two reborn attempts make 3 generations, each trying 3 muscles, so
    // 9 calls.
    assertEquals((3, 9), (o.generations, o.calls))
  }

  @Test def armRetriesItsOwnMuscleThenRegenerates(): Unit = {
    val o = new TestOctopus((gen, id) => gen == 2 || id != 2)
    // Arm 2 retries only its own muscle, then uses index 2 of the next generation.
    assertEquals((2, 2), o.arms(2).op(_ => ())(o.use))
    // opAttempts (3) on generation 1, then one success on generation 2
    assertEquals((2, 4), (o.generations, o.calls))
  }

}
