/*
 * Stand-in for the cloud's authentication and device-association HTTPS services (they are not here).
 * One local HTTPS server (self-signed certificate for localhost, made with keytool on first start):
 *   POST /connect/token            OAuth2 password grant (form): checks grant_type, client_id, client_secret,
 *                                  username and password; 200 {"access_token","token_type"} or 400/401 {"error"}.
 *   POST /api/v1/association       checks "Authorization: Bearer <token issued above>" (else 401) and a JSON body
 *                                  with non-empty "deviceId" and "deviceIdToken" (else 400); 200 on success.
 * Every request and its answer is printed. The program trusts the server with
 * -Djavax.net.ssl.trustStore=KEYSTORE -Djavax.net.ssl.trustStorePassword=changeit.
 *
 * Usage: CloudServices [PORT [KEYSTORE [CLIENT_ID:CLIENT_SECRET [USER:PASSWORD...]]]]
 *   defaults: 8443, stubs/target/cloud-services.p12, bpc-device:bpc-device-secret (as in cloud.conf), service:service
 */
package com.valsavel.stubs.cloud

import java.io.{File, FileInputStream}
import java.net.{InetSocketAddress, URLDecoder}
import java.nio.charset.StandardCharsets.UTF_8
import java.security.{KeyStore, SecureRandom}
import java.util.Base64
import javax.net.ssl.{KeyManagerFactory, SSLContext}

import com.sun.net.httpserver.{HttpExchange, HttpsConfigurator, HttpsServer}

import scala.collection.mutable
import scala.io.Source

object CloudServices {
  val Password = "changeit"

  def main(args: Array[String]): Unit = {
    val port = args.lift(0).map(_.toInt).getOrElse(8443)
    val keystore = new File(args.lift(1).getOrElse("stubs/target/cloud-services.p12"))
    val Array(clientId, clientSecret) = args.lift(2).getOrElse("bpc-device:bpc-device-secret").split(":", 2)
    val users = (if (args.length > 3) args.drop(3).toSeq else Seq("service:service")).map(_.split(":", 2)).map(a => a(0) -> a(1)).toMap
    val server = start(port, keystore, clientId, clientSecret, users)
    println(s"CloudServices listening on https://localhost:${server.getAddress.getPort} (keystore ${keystore.getAbsolutePath})")
  }

  def start(port: Int, keystore: File, clientId: String, clientSecret: String, users: Map[String, String]): HttpsServer = {
    if (!keystore.exists()) createKeystore(keystore)
    val ks = KeyStore.getInstance("PKCS12")
    val in = new FileInputStream(keystore)
    try ks.load(in, Password.toCharArray) finally in.close()
    val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm)
    kmf.init(ks, Password.toCharArray)
    val ssl = SSLContext.getInstance("TLS")
    ssl.init(kmf.getKeyManagers, null, new SecureRandom())

    val issuedTokens = mutable.Set.empty[String]
    val server = HttpsServer.create(new InetSocketAddress("localhost", port), 0)
    server.setHttpsConfigurator(new HttpsConfigurator(ssl))

    server.createContext("/connect/token", (ex: HttpExchange) => {
      val form = parseForm(body(ex))
      val (status, answer) =
        if (ex.getRequestMethod != "POST") (405, """{"error":"invalid_request"}""")
        else if (!Option(ex.getRequestHeaders.getFirst("Content-Type")).exists(_.startsWith("application/x-www-form-urlencoded"))) (400, """{"error":"invalid_request"}""")
        else if (form.get("client_id").contains(clientId) && form.get("client_secret").contains(clientSecret)) {
          if (!form.get("grant_type").contains("password")) (400, """{"error":"unsupported_grant_type"}""")
          else if (form.get("username").exists(u => users.get(u).exists(form.get("password").contains))) {
            val token = jwt(form("username"))
            issuedTokens.synchronized(issuedTokens += token)
            (200, s"""{"access_token":"$token","token_type":"Bearer","expires_in":3600}""")
          } else (400, """{"error":"invalid_grant","error_description":"invalid username or password"}""")
        } else (401, """{"error":"invalid_client"}""")
      reply(ex, s"token request for user ${form.getOrElse("username", "")}", status, answer)
    })

    server.createContext("/api/v1/association", (ex: HttpExchange) => {
      val text = body(ex)
      val bearer = Option(ex.getRequestHeaders.getFirst("Authorization")).filter(_.startsWith("Bearer ")).map(_.drop(7))
      val deviceId = jsonString(text, "deviceId")
      val deviceIdToken = jsonString(text, "deviceIdToken")
      val (status, answer) =
        if (ex.getRequestMethod != "POST") (405, "")
        else if (!bearer.exists(t => issuedTokens.synchronized(issuedTokens(t)))) (401, """{"error":"not authorized"}""")
        else if (deviceId.forall(_.isEmpty) || deviceIdToken.forall(_.isEmpty)) (400, """{"error":"deviceId and deviceIdToken required"}""")
        else (200, s"""{"deviceId":"${deviceId.get}","associated":true}""")
      reply(ex, s"association of device ${deviceId.getOrElse("")}", status, answer)
    })
    server.start()
    server
  }

  private def createKeystore(file: File): Unit = {
    Option(file.getAbsoluteFile.getParentFile).foreach(_.mkdirs())
    val keytool = new File(new File(System.getProperty("java.home"), "bin"), "keytool").getPath
    val rc = new ProcessBuilder(keytool, "-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048",
      "-validity", "3650", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
      "-storetype", "PKCS12", "-keystore", file.getPath, "-storepass", Password, "-keypass", Password)
      .inheritIO().start().waitFor()
    require(rc == 0, s"keytool failed with $rc")
  }

  private def body(ex: HttpExchange): String = Source.fromInputStream(ex.getRequestBody, "UTF-8").mkString

  private def parseForm(s: String): Map[String, String] =
    s.split("&").filter(_.contains("=")).map { kv =>
      val Array(k, v) = kv.split("=", 2)
      URLDecoder.decode(k, "UTF-8") -> URLDecoder.decode(v, "UTF-8")
    }.toMap

  private def jsonString(json: String, field: String): Option[String] =
    ("\"" + field + "\"\\s*:\\s*\"([^\"]*)\"").r.findFirstMatchIn(json).map(_.group(1))

  // header.payload.signature, each base64url: the characters AuthJwt accepts
  private def jwt(user: String): String = {
    def enc(s: String) = Base64.getUrlEncoder.withoutPadding.encodeToString(s.getBytes(UTF_8))
    // The signature is 32 random bytes, not an HMAC-SHA256 over header and payload as the HS256
    // header declares, so no key can verify it. The association endpoint accepts a token only by
    // finding it in issuedTokens, and it keeps accepting it for as long as the server runs, even
    // after the exp time written into the payload.
    val sig = new Array[Byte](32)
    new SecureRandom().nextBytes(sig)
    Seq(enc("""{"alg":"HS256","typ":"JWT"}"""), enc(s"""{"sub":"$user","exp":${System.currentTimeMillis / 1000 + 3600}}"""),
      Base64.getUrlEncoder.withoutPadding.encodeToString(sig)).mkString(".")
  }

  private def reply(ex: HttpExchange, what: String, status: Int, answer: String): Unit = {
    println(s"${ex.getRequestMethod} ${ex.getRequestURI}: $what -> $status $answer")
    val bytes = answer.getBytes(UTF_8)
    ex.getResponseHeaders.set("Content-Type", "application/json")
    ex.sendResponseHeaders(status, if (bytes.isEmpty) -1 else bytes.length)
    if (bytes.nonEmpty) ex.getResponseBody.write(bytes)
    ex.close()
  }
}
