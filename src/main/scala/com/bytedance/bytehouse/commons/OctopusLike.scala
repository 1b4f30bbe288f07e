package com.bytedance.bytehouse.commons

import scala.annotation.tailrec
import scala.concurrent.duration._
import scala.util.{Random, Try}

import com.bytedance.bytehouse.commons.atomic.Atomic
import com.bytedance.bytehouse.commons.TimeUtils._
import com.bytedance.bytehouse.commons.Implicits._
import com.bytedance.bytehouse.commons.RetryUtils.{FiniteAttempt, FixedDelay}
import org.apache.logging.log4j.LogManager

trait OctopusLike[A <: AnyRef] extends CallByLambdaOperable0[A] with AutoCloseable {
  @transient private lazy val log = LogManager.getLogger(this.getClass)

  /////////////////////////////////////////////////////////
  // Muscles & Arms

  /** @note This method should be idempotent, and for each element in the result vector:
   *        1. It either is newly created or passes validation
   *        1. It is isolated from any other element (i.e. failure independently)
   *        1. It is functionally equivalent to any other element (i.e. functionality independently)
   */
  protected def generateArmMuscles(): Vector[A]

  /**
   * Each muscle sits in its own Atomic slot, so regeneration swaps contents while indices stay
   * valid.
   */
  @transient final protected lazy val armMuscles = generateArmMuscles().map(Atomic(_))

  /**
   * Arms refer to a slot index rather than a muscle, so they see regenerated muscles.
   */
  final def arms = Vector.tabulate(armMuscles.size) { i => new Octopus.Arm[A](i, this) }

  protected def opApply[U](init: A => Unit)(f: A => U)(x: A): U = {
    init(x)
    f(x)
  }

  final def opArm[U](armIdx: Int)(init: A => Unit)(f: A => U): U = {
    def retryOpWithSameArm() =  RetryUtils.retry(opRetryDelay, opAttempts, enableJitter = false) {
      armMuscles(armIdx).foreach(opApply(init)(f))
    }

    retryOpWithSameArm().recoverWith {
      case ex: Throwable =>
        log.error(s"[armIdx=$armIdx] Octopus Arm operation failed, start to regen Arm to retry " +
          s"for ${rebornAttempts.value} times.", ex)

        // Each attempt regenerates all muscles, then reruns the full same-arm retry.
        RetryUtils.retryWith(rebornDelay, rebornAttempts, enableJitter = true) {
          regenArmMuscles()
          retryOpWithSameArm()
        }
    }.getOrElseThrow { ex =>
      log.error(s"[armIdx=$armIdx] Operation still fail after ${rebornAttempts.value} attempts to regen Octopus Arm", ex)
      throw ex
    }
  }

  /////////////////////////////////////////////////////////
  // Op

  @transient private lazy val opMuscleIndices = Random.shuffle(armMuscles.indices.toVector)

  override final def op[U](init: A => Unit)(f: A => U): U = {

    @tailrec
    def opAttempt(availableMuscleIndices: Vector[Int]): U = {
      // Every muscle is tried once, in the shuffled order shared by all calls; none left means
      // failure.
      availableMuscleIndices.headOption match {
        case None => throw new RuntimeException("Octopus unable to operate with any muscle")
        case Some(i) =>
          try { armMuscles(i).foreach(opApply(init)(f)) }
          catch { case ex: Throwable =>
            val remainingMuscleIndices = availableMuscleIndices.tail
            log.error(s"Octopus operation failed; remaining attempts: ${remainingMuscleIndices.size}", ex)
            opAttempt(remainingMuscleIndices)
          }
      }
    }

    // Only after every muscle fails are muscles regenerated and the whole pass repeated.
    Try { opAttempt(opMuscleIndices) }.recoverWith { case ex: Throwable =>
      log.error(s"Octopus operation attempt failed; retry for ${rebornAttempts.value} more attempts", ex)
      RetryUtils.retry(rebornDelay, rebornAttempts, enableJitter = false) {
        regenArmMuscles()
        opAttempt(opMuscleIndices)
      }
    }.getOrElseThrow(ex => new RuntimeException("Octopus operation failed after retries", ex))
  }

  /////////////////////////////////////////////////////////
  // On-demand regeneration

  private val isRegeneratingArmMuscles = Atomic(false)

  protected val intervalCheckRegenArmMusclesStatus: FiniteDuration = 500.millis

  private def regenArmMuscles(): Unit = {
    // Only the caller that sets the flag from clear regenerates; others wait until it clears and
    // then return without regenerating.
    if (!isRegeneratingArmMuscles.compareAndSet(false, true)) {
      while (isRegeneratingArmMuscles()) { sleep(intervalCheckRegenArmMusclesStatus) }
    } else {
      try {
        // Existing muscles are closed before new ones are generated.
        close()

        val newMuscles = generateArmMuscles()
        if (newMuscles.size != armMuscles.size) {
          log.warn(s"Muscle amount changed: Before [${armMuscles.size}], After [${newMuscles.size}]")
        }

        // zip keeps the old slots: extra new muscles are closed and dropped, and missing ones leave
        // old muscles in place.
        for ((m, n) <- armMuscles.zip(newMuscles.take(armMuscles.size))) {
          m.transform { fromOldToNewMuscle(_, n) }
        }
        newMuscles.drop(armMuscles.size).foreach { case c: AutoCloseable => c.close() case _ => }
      } catch { case ex: Throwable =>
        log.error(s"regenArmMuscles fail with exception: ${ex.getMessage}")
        throw ex
      } finally {
        // Cleared in finally so waiting callers are released even when regeneration throws.
        isRegeneratingArmMuscles := false
      }
    }
  }

  /**
   * Default drops the old muscle; override to carry state over.
   */
  protected def fromOldToNewMuscle(oldMuscle: A, newMuscle: A): A = newMuscle

  /////////////////////////////////////////////////////////
  // Configurations

  /**
   * Configuration for `opArm`, which tries `f` on the same arm for a finite amount of times
   * before its muscles are regenerated.
   */
  protected val opRetryDelay: FixedDelay = Octopus.defaultOpRetryDelay
  protected val opAttempts: FiniteAttempt = Octopus.defaultOpAttempts

  /**
   * Configuration for retry after the muscles have been regenerated because an operation failed.
   *
   * In this trait, there are two places using this configuration. See [[op]] and [[opArm]].
   */
  protected val rebornDelay: FixedDelay = Octopus.defaultRebornDelay
  protected val rebornAttempts: FiniteAttempt = Octopus.defaultRebornAttempts

  /**
   * Regeneration calls this, so implementations release current muscles here.
   */
  override def close(): Unit = {}
}
