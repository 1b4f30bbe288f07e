package com.bytedance.bytehouse.commons

import java.nio.charset.StandardCharsets.UTF_8
import java.util.Base64

object Base64Utils {

  implicit final class Base64StringOps(private val s: String) extends AnyVal {
    /** The UTF-8 bytes, base64-encoded: `u:p` gives `dTpw`. */
    def toBase64: String = Base64.getEncoder.encodeToString(s.getBytes(UTF_8))
  }

}
