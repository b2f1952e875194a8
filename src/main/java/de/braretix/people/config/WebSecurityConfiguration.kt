package de.braretix.people.config

import com.google.common.collect.ImmutableList
import de.braretix.jwtfilter.JwtAuthenticationProcessingFilter
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.security.config.Customizer
import org.springframework.security.config.annotation.web.builders.HttpSecurity
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity
import org.springframework.security.config.http.SessionCreationPolicy
import org.springframework.security.web.SecurityFilterChain
import org.springframework.security.web.authentication.preauth.AbstractPreAuthenticatedProcessingFilter
import org.springframework.security.web.util.matcher.AntPathRequestMatcher
import org.springframework.security.web.util.matcher.OrRequestMatcher
import org.springframework.security.web.util.matcher.RequestMatcher

/**
 * This configuration class is used to define HTTP(S) Web security of the people web service.
 * It excludes some paths from the security requirements and applies JWT based security.
 */
@Configuration
@EnableWebSecurity
class WebSecurityConfiguration {

    companion object {
        /**
         * Used both to skip the JWT filter and to permit access. If the two uses go out of sync,
         * internal calls without a token would be refused.
         */
        private const val INTERNAL_API = "/internal/**"

        /**
         * Requests matching these paths may authenticate with the cookie alone, without the usual
         * additional check.
         */
        private val ALLOW_COOKIE_ONLY_AUTH: OrRequestMatcher = OrRequestMatcher(
            ImmutableList.of<RequestMatcher>(
                AntPathRequestMatcher("/api/profiles/export"),
            )
        )

        private val SWAGGER_RESOURCES: Array<String> = arrayOf(
            "/v3/api-docs/**",
            "/swagger-ui/**"
        )
    }

    /**
     * This bean defines the HTTP Security setup of the people web service.
     *
     * @param http http security configuration to be modified
     * @param authenticationProcessingFilter JWT filter added to the filter chain
     * @return the built security filter chain
     */
    @Bean
    fun securityFilterChain(
        http: HttpSecurity,
        authenticationProcessingFilter: JwtAuthenticationProcessingFilter
    ): SecurityFilterChain {
        val ignoreFilterMatcher: RequestMatcher = AntPathRequestMatcher(INTERNAL_API)
        authenticationProcessingFilter
            .applyIgnoreFilterMatcher { ignoreFilterMatcher.matches(it) }
            .applyAllowCookieOnlyVerificationMatcher(ALLOW_COOKIE_ONLY_AUTH)

        // Spring checks request rules in order, so the permitAll paths must be listed before
        // anyRequest(), which must stay last.
        return http
            .sessionManagement { it.sessionCreationPolicy(SessionCreationPolicy.STATELESS) } // No session → stateless
            .exceptionHandling(Customizer.withDefaults())
            .csrf { it.disable() }
            .anonymous(Customizer.withDefaults()) // provide anonymous authenticated session upon not finding any credentials
            .headers { it.cacheControl(Customizer.withDefaults()) }
            .authorizeHttpRequests {
                // These paths are reachable without credentials, and the anonymous authentication
                // configured above covers them.
                it.requestMatchers(*SWAGGER_RESOURCES, INTERNAL_API).permitAll() // swagger and internal API don't require auth
                it.anyRequest().fullyAuthenticated() // otherwise require authenticated
            }
            .addFilterAfter(authenticationProcessingFilter, AbstractPreAuthenticatedProcessingFilter::class.java)
            .build()
    }
}
