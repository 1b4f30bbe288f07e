package com.bytedance.bytehouse.commons

import java.time.LocalTime
import java.util.Optional

import scala.reflect.ClassTag
import scala.util.matching.Regex
import scala.util.{Failure, Success, Try}

object Implicits {

  implicit final class RegexOps(private val r: Regex) extends AnyVal {
    /** True when the whole of `s` matches. */
    def matches(s: String): Boolean = r.pattern.matcher(s).matches()
  }

  implicit final class OptionAsJava[T](private val o: Option[T]) extends AnyVal {
    def asJava: Optional[T] = scala.jdk.javaapi.OptionConverters.toJava(o)
  }

  implicit final class QuotedStringOps(private val s: String) extends AnyVal {
    /** Trims, then drops one pair of enclosing quotes (', " or `): `'abc'` gives `abc`. */
    def removeQuotesIfExists: String = {
      val t = s.trim
      if (t.length >= 2 && "'\"`".indexOf(t.head) >= 0 && t.last == t.head) t.substring(1, t.length - 1)
      else t
    }
  }

  implicit final class TryOps[T](private val t: Try[T]) extends AnyVal {
    /** The value, or throws what `f` makes of the failure. */
    def getOrElseThrow(f: Throwable => Throwable): T = t match {
      case Success(v)  => v
      case Failure(ex) => throw f(ex)
    }
  }

  implicit final class LocalTimeOps(private val t: LocalTime) extends AnyVal {
    /** Milliseconds since midnight, as Flink stores TIME: 00:00:01.5 gives 1500. */
    def toMillisOfDay: Int = (t.toNanoOfDay / 1000000L).toInt
  }

  implicit final class AnyCastOps(private val x: Any) {

    /**
     * The value boxed as AnyRef. Without this overload, `x.as` where a `Try[AnyRef]` is expected
     * would infer `T = Nothing`.
     */
    def as: Try[AnyRef] = as[AnyRef]

    /** Checked cast; a boxed primitive matches its primitive type, e.g. `java.lang.Integer` as `Int`. */
    def as[T](implicit tag: ClassTag[T]): Try[T] = x match {
      case tag(t) => Success(t)
      case _ => Failure(new ClassCastException(
        s"${Option(x).map(_.getClass.getName).orNull} cannot be cast to ${tag.runtimeClass.getName}"))
    }

    /** Any JVM number or numeric string as a BigDecimal. */
    def asBigDecimal: Try[BigDecimal] = Try {
      x match {
        case d: java.math.BigDecimal => BigDecimal(d)
        case d: BigDecimal           => d
        case i: java.math.BigInteger => BigDecimal(new java.math.BigDecimal(i))
        case i: BigInt               => BigDecimal(i)
        case n: Byte                 => BigDecimal(n.toInt)
        case n: Short                => BigDecimal(n.toInt)
        case n: Int                  => BigDecimal(n)
        case n: Long                 => BigDecimal(n)
        case n: Float                => BigDecimal.decimal(n)
        case n: Double               => BigDecimal(n)
        case s: String               => BigDecimal(s.trim)
        case _ => throw new ClassCastException(
          s"${Option(x).map(_.getClass.getName).orNull} cannot be converted to BigDecimal")
      }
    }
  }

}
