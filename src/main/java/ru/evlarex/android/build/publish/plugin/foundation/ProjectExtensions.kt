/*
 * Reads the version code and name from the application's defaultConfig. getByType throws when the
 * Android application extension is absent.
 */
package ru.evlarex.android.build.publish.plugin.foundation

import com.android.build.api.dsl.ApplicationExtension
import org.gradle.api.Project

private val Project.defaultConfig get() = extensions.getByType(ApplicationExtension::class.java).defaultConfig

fun Project.getDefaultVersionCode() = defaultConfig.versionCode

fun Project.getDefaultVersionName() = defaultConfig.versionName
