/*
 * Lets another plugin's extension hook in per variant: it receives the project, the AGP variant
 * and that variant's changelog, version and output providers.
 */
package ru.evlarex.android.build.publish.plugin.core.api.extension

import com.android.build.api.variant.ApplicationVariant
import org.gradle.api.Project
import ru.evlarex.android.build.publish.plugin.core.enity.ExtensionInput

/**
 * An extension of another build-publish plugin, configured with each variant's inputs.
 */
interface BuildPublishConfigurableExtension {
  fun configure(project: Project, input: ExtensionInput, variant: ApplicationVariant)
}
