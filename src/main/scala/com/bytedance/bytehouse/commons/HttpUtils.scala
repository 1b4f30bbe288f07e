package com.bytedance.bytehouse.commons

import java.net.URI
import java.net.http.{HttpClient, HttpRequest}
import java.net.http.HttpResponse.BodyHandlers
import java.nio.charset.StandardCharsets.UTF_8

object HttpUtils {

  final case class HttpResponse(status: Int, content: String)

  private lazy val client: HttpClient = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build()

  /**
   * Sends a GET and returns the status and the body read as UTF-8, whatever the status.
   */
  def executeHttpGet(url: String, headers: Map[String, String]): HttpResponse = {
    val request = headers
      .foldLeft(HttpRequest.newBuilder(URI.create(url)).GET()) { case (b, (k, v)) => b.header(k, v) }
      .build()
    val response = client.send(request, BodyHandlers.ofString(UTF_8))
    HttpResponse(response.statusCode(), response.body())
  }

}
