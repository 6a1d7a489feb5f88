/*
 * A build service that logs plugin messages. It logs at lifecycle level when verboseLogging is on
 * and at info level otherwise. The extension class only carries a provider of the service.
 */
package ru.evlarex.android.build.publish.plugin.core.logger

import org.gradle.api.logging.LogLevel
import org.gradle.api.logging.Logging
import org.gradle.api.provider.Property
import org.gradle.api.provider.Provider
import org.gradle.api.services.BuildService
import org.gradle.api.services.BuildServiceParameters
import javax.inject.Inject

abstract class LoggerService : BuildService<LoggerService.Params> {

  interface Params : BuildServiceParameters {
    val verboseLogging: Property<Boolean>
  }

  /**
   * Logs at lifecycle level, shown without --info, when verboseLogging is true.
   */
  fun info(message: String) = Logging.getLogger(LoggerService::class.java)
    .log(if (parameters.verboseLogging.getOrElse(false)) LogLevel.LIFECYCLE else LogLevel.INFO, message)
}

abstract class LoggerServiceExtension @Inject constructor(val service: Provider<LoggerService>)
