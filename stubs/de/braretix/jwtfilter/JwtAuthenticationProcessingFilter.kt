// Stand-in for the sign-in library's JWT filter (not available here). It accepts HS256 tokens
// signed with jwt.secret; the principal is the token's claims, the authorities its "roles" claim.
package de.braretix.jwtfilter

import com.fasterxml.jackson.databind.ObjectMapper
import jakarta.servlet.FilterChain
import jakarta.servlet.http.HttpServletRequest
import jakarta.servlet.http.HttpServletResponse
import java.security.MessageDigest
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.springframework.beans.factory.annotation.Value
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken
import org.springframework.security.core.authority.SimpleGrantedAuthority
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.security.web.util.matcher.RequestMatcher
import org.springframework.stereotype.Component
import org.springframework.web.filter.OncePerRequestFilter

@Component
class JwtAuthenticationProcessingFilter(@Value("\${jwt.secret}") secret: String) : OncePerRequestFilter() {

    private val key = SecretKeySpec(secret.toByteArray(), "HmacSHA256")
    private var ignoreFilterMatcher = RequestMatcher { false }
    private var allowCookieOnlyMatcher = RequestMatcher { false }

    fun applyIgnoreFilterMatcher(matcher: RequestMatcher) = apply { ignoreFilterMatcher = matcher }

    fun applyAllowCookieOnlyVerificationMatcher(matcher: RequestMatcher) = apply { allowCookieOnlyMatcher = matcher }

    override fun shouldNotFilter(request: HttpServletRequest) = ignoreFilterMatcher.matches(request)

    // An error page keeps the caller's authentication.
    override fun shouldNotFilterErrorDispatch() = false

    override fun doFilterInternal(request: HttpServletRequest, response: HttpServletResponse, chain: FilterChain) {
        val token = request.getHeader("Authorization")?.takeIf { it.startsWith("Bearer ") }?.substring(7)
            ?: request.cookies?.firstOrNull { it.name == "jwt" }?.value?.takeIf { allowCookieOnlyMatcher.matches(request) }
        token?.let { claims(it) }?.let { claims ->
            val roles = (claims["roles"] as? List<*>).orEmpty().map { SimpleGrantedAuthority(it.toString()) }
            SecurityContextHolder.getContext().authentication = UsernamePasswordAuthenticationToken(claims, token, roles)
        }
        chain.doFilter(request, response)
    }

    /** The claims of a token with a valid signature, else null. */
    private fun claims(token: String): Map<*, *>? {
        val signed = token.substringBeforeLast('.')
        val signature = Mac.getInstance("HmacSHA256").apply { init(key) }.doFinal(signed.toByteArray())
        val decoder = Base64.getUrlDecoder()
        return try {
            if (!MessageDigest.isEqual(signature, decoder.decode(token.substringAfterLast('.')))) null
            else ObjectMapper().readValue(decoder.decode(signed.substringAfter('.')), Map::class.java)
        } catch (e: IllegalArgumentException) {
            null
        }
    }
}
