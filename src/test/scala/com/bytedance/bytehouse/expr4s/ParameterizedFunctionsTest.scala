/*
 * Checks the min, max and average functions of fixed arity N: the name joins the base with N,
 * applyToAny takes exactly N arguments (avg of 1, 2, 0, 3 is 6 / 4 = 1.5), and a wrong count or
 * MaxN(2) is rejected.
 */
package com.bytedance.bytehouse.expr4s

import com.bytedance.bytehouse.expr4s.ParameterizedFunctions.{AvgN, MaxN, MinN}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class ParameterizedFunctionsTest {

  @Test
  def minMaxAvgOfNNumbers(): Unit = {
    assertEquals("min3", new MinN(3).name)
    assertEquals(-2.0, new MinN(3).applyToAny(1.0, -2.0, 3.0))
    assertEquals(3.0, new MaxN(3).applyToAny(1.0, -2.0, 3.0))
    assertEquals(1.5, new AvgN(4).applyToAny(1.0, 2.0, 0.0, 3.0))
    assertThrows(classOf[IllegalArgumentException], () => new AvgN(3).applyToAny(1.0, 2.0))
    assertThrows(classOf[IllegalArgumentException], () => new MaxN(2))
  }
}
