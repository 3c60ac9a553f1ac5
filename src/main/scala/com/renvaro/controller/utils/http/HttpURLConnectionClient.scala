/*
 * Implements the HTTP client contract with the JDK's HttpURLConnection, running each blocking
 * request inside a Future on the caller's ExecutionContext. Both post and get open a connection
 * through createUrlConnection, set headers and method, then call readResponse, which picks the
 * body stream by status code and returns the text as an optional string.
 */
package com.renvaro.controller.utils.http

import java.io.{BufferedReader, InputStreamReader}
import java.net.{HttpURLConnection, URL}
import java.nio.charset.StandardCharsets

import com.renvaro.controller.utils.performance.Maybe
import com.renvaro.controller.utils.performance.Maybe.asOption

import scala.concurrent.{ExecutionContext, Future}

private[controller] object HttpURLConnectionClient extends HttpClient {
  import HttpClient._

  override def post(url: String, entity: String, headers: Map[String, String], contentType: String)
                   (implicit ec: ExecutionContext): Future[HttpResponse] = Future {

    // The length is counted in UTF-8 bytes, not characters, so "é" gives a Content-Length of 2.
    val entityBytes = entity.getBytes(StandardCharsets.UTF_8)
    val contentLength = String.valueOf(entityBytes.length)
    val conn = createUrlConnection(url)
    (headers + ("Content-Type" -> contentType) + ("Content-Length" -> contentLength)) foreach {
      x => conn.setRequestProperty(x._1, x._2)
    }
    conn.setRequestMethod("POST")
    conn.setDoOutput(true)
    // getOutputStream needs setDoOutput(true) first, otherwise it throws.
    conn.getOutputStream.write(entityBytes)

    readResponse(conn)
  }

  override def get(url: String, headers: Map[String, String], contentType: String)
                  (implicit ec: ExecutionContext): Future[HttpResponse] = Future {
    
    val conn = createUrlConnection(url)

    (headers + ("Content-Type" -> contentType)) foreach {
      x => conn.setRequestProperty(x._1, x._2)
    }
    conn.setRequestMethod("GET")

    readResponse(conn)
  }

  private[this] def createUrlConnection(url: String): HttpURLConnection = {
    val conn = new URL(url).openConnection().asInstanceOf[HttpURLConnection]
    conn.setConnectTimeout(60000)
    conn.setReadTimeout(120000)
    conn
  }

  private[this] def readResponse(conn: HttpURLConnection): HttpResponse = {
    // Statuses from 400 up read the error stream: 404 uses getErrorStream, while 204 uses
    // getInputStream.
    val streamToRead = if (conn.getResponseCode >= 400) conn.getErrorStream else conn.getInputStream
    // an error response without a body has no error stream
    if (streamToRead == null) {
      return HttpResponse(conn.getResponseCode, None)
    }
    val in = new BufferedReader(new InputStreamReader(streamToRead, StandardCharsets.UTF_8))
    val sb = new StringBuilder(1024)
    try {
      var line = in.readLine()
      // readLine strips line terminators, so a multi-line body comes back joined with no
      // separators.
      while (Maybe(line).isDefined) {
        sb.append(line)
        line = in.readLine()
      }
    } finally {
      in.close()
      streamToRead.close()
    }

    // An empty body, as with a 204, yields None rather than Some("").
    HttpResponse(conn.getResponseCode, if (sb.nonEmpty) Some(sb.toString) else None)
  }
}
