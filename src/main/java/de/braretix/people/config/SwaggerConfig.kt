/*
 * Spring configuration for the generated OpenAPI documentation. The class annotation declares an
 * OAuth2 authorization-code scheme named oauth2 with a single api scope. The OpenAPI bean requires
 * that scheme for every operation and sets the API title.
 */
package de.braretix.people.config

import de.braretix.people.authorization.AuthorizationContext
import io.swagger.v3.oas.annotations.enums.SecuritySchemeType
import io.swagger.v3.oas.annotations.security.OAuthFlow
import io.swagger.v3.oas.annotations.security.OAuthFlows
import io.swagger.v3.oas.annotations.security.OAuthScope
import io.swagger.v3.oas.annotations.security.SecurityScheme
import io.swagger.v3.oas.models.OpenAPI
import io.swagger.v3.oas.models.info.Info
import io.swagger.v3.oas.models.security.SecurityRequirement
import org.springdoc.core.utils.SpringDocUtils
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
@SecurityScheme(type = SecuritySchemeType.OAUTH2, name = "oauth2",
    flows = OAuthFlows(
        authorizationCode = OAuthFlow(
            authorizationUrl = "/toro/oauth/authorize",
            tokenUrl = "/toro/oauth/token",
            scopes = [OAuthScope(name = "api", description = "Access to all your data.")])))
class SwaggerConfig {

    companion object {
        /**
         * Runs once when the companion is initialized, so AuthorizationContext controller
         * parameters are left out of the documented request inputs.
         */
        init {
            SpringDocUtils.getConfig().addRequestWrapperToIgnore(AuthorizationContext::class.java)
        }
    }

    // The name passed to addList must match the scheme name in the class annotation.
    @Bean
    fun peopleAPIDocumentation(): OpenAPI = OpenAPI()
        .security(listOf(SecurityRequirement().addList("oauth2")))
        .info(Info().title("Just People - Public REST API"))
}
