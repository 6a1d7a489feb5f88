/*
 * The build-script DSL root: a logging switch and two containers of named blocks. A variant's
 * output and changelog settings are looked up by name in these containers.
 */
package ru.evlarex.android.build.publish.plugin.foundation.extension

import org.gradle.api.NamedDomainObjectContainer
import org.gradle.api.provider.Property
import ru.evlarex.android.build.publish.plugin.foundation.config.ChangelogConfig
import ru.evlarex.android.build.publish.plugin.foundation.config.OutputConfig

/**
 * Its blocks are named after a variant, or `default`.
 */
abstract class BuildPublishFoundationExtension {

  abstract val verboseLogging: Property<Boolean>

  abstract val output: NamedDomainObjectContainer<OutputConfig>

  abstract val changelog: NamedDomainObjectContainer<ChangelogConfig>
}
