/*
 * Gives integration tests a server on a random port, direct database access through JdbcTemplate,
 * and an embedded Kafka broker. Tests write rows straight into the database and call the HTTP API
 * with tokens built here. call sends the token either as a bearer header or as a jwt cookie.
 * status and json are thin views of call's response, and json fails the test unless the status is
 * 200.
 */
package de.braretix.people

import com.fasterxml.jackson.databind.ObjectMapper
import java.util.Base64
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.junit.jupiter.api.Assertions.assertEquals
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.boot.test.web.client.TestRestTemplate
import org.springframework.http.HttpEntity
import org.springframework.http.HttpHeaders
import org.springframework.http.HttpMethod
import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.kafka.test.context.EmbeddedKafka

/** The started application, on the database and an embedded Kafka broker; a fresh tenant per test. */
@SpringBootTest(
    webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
    properties = ["spring.kafka.bootstrap-servers=\${spring.embedded.kafka.brokers}"]
)
/**
 * The broker creates this topic up front, and the bootstrap-servers property above points the
 * application at this broker's address.
 */
@EmbeddedKafka(topics = ["people.user-groups"])
abstract class ApiTest {
    @Autowired
    lateinit var rest: TestRestTemplate

    @Autowired
    lateinit var jdbc: JdbcTemplate

    val mapper = ObjectMapper()
    /**
     * JUnit makes a new instance for each test method by default, so every test draws its own
     * tenant and subject ids.
     */
    val tenant = uuid()
    val sub = uuid()

    fun uuid() = UUID.randomUUID().toString()

    /** An HS256 token of [sub] in [tenantId] holding [roles]. */
    fun token(vararg roles: String, secret: String = "change-me-people-development-secret", tenantId: String = tenant): String {
        // Every part of the token is base64url-encoded without padding, as JWTs are.
        val encoder = Base64.getUrlEncoder().withoutPadding()
        val claims = mapOf("sub" to sub, "tenant" to tenantId, "roles" to roles)
        // The signed input is the encoded header and the encoded claims joined by a dot. The
        // header names only the algorithm.
        val body = encoder.encodeToString("{\"alg\":\"HS256\"}".toByteArray()) + "." + encoder.encodeToString(mapper.writeValueAsBytes(claims))
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret.toByteArray(), "HmacSHA256")) }
        // The HMAC-SHA256 signature over that input becomes the third part. Passing another secret
        // yields a token that ConfigApiTest expects to be refused with 403.
        return body + "." + encoder.encodeToString(mac.doFinal(body.toByteArray()))
    }

    fun call(path: String, token: String? = null, method: HttpMethod = HttpMethod.GET, body: Any? = null, cookie: Boolean = false) =
        rest.exchange(path, method, HttpEntity(body, HttpHeaders().apply {
            // With cookie set, the token goes only into a jwt cookie and no Authorization header
            // is sent. Without a token, neither is sent.
            if (token != null && cookie) add("Cookie", "jwt=$token") else if (token != null) setBearerAuth(token)
        }), String::class.java)

    fun status(path: String, token: String? = null, method: HttpMethod = HttpMethod.GET, body: Any? = null) =
        call(path, token, method, body).statusCode.value()

    fun json(path: String, token: String? = null, method: HttpMethod = HttpMethod.GET, body: Any? = null) =
        call(path, token, method, body).let { assertEquals(200, it.statusCode.value(), it.body); mapper.readTree(it.body.orEmpty()) }
}
