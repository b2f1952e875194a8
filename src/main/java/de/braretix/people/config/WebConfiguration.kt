/*
 * Lets controller methods declare an AuthorizationContext parameter by registering this class as
 * an argument resolver. It also exposes the Guava Jackson module as a bean, which Spring Boot's
 * auto-configured ObjectMapper picks up. resolveArgument builds the context from the
 * authentication held in the current thread's security context.
 */
package de.braretix.people.config

import com.fasterxml.jackson.datatype.guava.GuavaModule
import de.braretix.people.authorization.AuthorizationContext
import de.braretix.people.model.ProfileId
import de.braretix.people.model.TenantId
import de.braretix.permission.client.model.Role
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.core.MethodParameter
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.web.bind.support.WebDataBinderFactory
import org.springframework.web.context.request.NativeWebRequest
import org.springframework.web.method.support.HandlerMethodArgumentResolver
import org.springframework.web.method.support.ModelAndViewContainer
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer

/**
 * Fills every controller parameter of type AuthorizationContext from the request's token, and
 * lets Jackson write Guava collections.
 */
@Configuration
class WebConfiguration : WebMvcConfigurer, HandlerMethodArgumentResolver {

    @Bean
    fun guavaModule() = GuavaModule()

    /**
     * Without this registration, Spring MVC would never call supportsParameter, and
     * AuthorizationContext parameters could not be bound.
     */
    override fun addArgumentResolvers(resolvers: MutableList<HandlerMethodArgumentResolver>) {
        resolvers.add(this)
    }

    /**
     * Matches the exact class only, not its subtypes.
     */
    override fun supportsParameter(parameter: MethodParameter) =
        parameter.parameterType == AuthorizationContext::class.java

    override fun resolveArgument(
        parameter: MethodParameter,
        mavContainer: ModelAndViewContainer?,
        webRequest: NativeWebRequest,
        binderFactory: WebDataBinderFactory?
    ): AuthorizationContext {
        val authentication = SecurityContextHolder.getContext().authentication
        // The principal must be a claims map: tenant gives the tenant and sub gives the profile.
        // Each authority string is parsed into a Role, and duplicates collapse in the set.
        val claims = authentication.principal as Map<*, *>
        return AuthorizationContext(
            TenantId(claims["tenant"].toString()),
            ProfileId(claims["sub"].toString()),
            authentication.authorities.map { Role.parse(it.authority) }.toSet()
        )
    }
}
