package ru.evlarex.android.build.publish.plugin.core.util

import org.gradle.api.Project

/**
 * Build services are shared by the whole build: the name is made unique to the project.
 */
fun Project.serviceName(name: String) = "$name$path"
