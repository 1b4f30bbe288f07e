/*
 * Blocks the calling thread for a Scala duration, cut to whole milliseconds.
 */
package com.bytedance.bytehouse.commons

import scala.concurrent.duration.FiniteDuration

object TimeUtils {

  def sleep(d: FiniteDuration): Unit = Thread.sleep(d.toMillis)

}
