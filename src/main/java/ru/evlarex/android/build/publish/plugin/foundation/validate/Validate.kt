/*
 * Fails the build early unless the Android application plugin was applied first, as
 * ProjectExtensions reads its extension.
 */
package ru.evlarex.android.build.publish.plugin.foundation.validate

import org.gradle.api.GradleException
import org.gradle.api.Project

fun stopExecutionIfNotSupported(project: Project) {
  if (!project.plugins.hasPlugin("com.android.application")) {
    throw GradleException("Apply 'com.android.application' before this plugin")
  }
}
