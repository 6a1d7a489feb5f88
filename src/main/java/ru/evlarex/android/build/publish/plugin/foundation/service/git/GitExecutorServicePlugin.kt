/*
 * Registers one git-running build service per project and exposes its provider through an
 * extension. Tasks find that provider by type and call exec, which runs git in the root project's
 * directory and returns trimmed output or throws.
 */
package ru.evlarex.android.build.publish.plugin.foundation.service.git

import org.gradle.api.GradleException
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.provider.Provider
import org.gradle.api.services.BuildService
import org.gradle.api.services.BuildServiceParameters
import ru.evlarex.android.build.publish.plugin.core.util.serviceName
import javax.inject.Inject

abstract class GitExecutorServicePlugin : Plugin<Project> {

  override fun apply(project: Project) {
    // registerIfAbsent returns the existing service when the name is already registered. So
    // applying twice keeps one service, and this block runs only on the first registration.
    val service = project.gradle.sharedServices
      .registerIfAbsent(project.serviceName("gitExecutorService"), GitExecutorService::class.java) {
        it.parameters.rootDirectory.set(project.rootProject.layout.projectDirectory)
      }
    project.extensions.create("gitExecutorServiceExtension", GitExecutorServiceExtension::class.java, service)
  }
}

abstract class GitExecutorServiceExtension @Inject constructor(val service: Provider<GitExecutorService>)

abstract class GitExecutorService : BuildService<GitExecutorService.Params> {

  interface Params : BuildServiceParameters {
    val rootDirectory: DirectoryProperty
  }

  /**
   * Runs `git <args>` in the root project's directory: its output trimmed, or a GradleException.
   */
  fun exec(vararg args: String): String {
    val process = ProcessBuilder("git", *args).directory(parameters.rootDirectory.get().asFile).start()
    // stdout is read to its end before waitFor, so the process is not left blocked on a full
    // output pipe.
    val output = process.inputStream.reader().readText()
    if (process.waitFor() != 0) {
      throw GradleException("git ${args.joinToString(" ")} failed: ${process.errorStream.reader().readText()}")
    }
    return output.trim()
  }
}
