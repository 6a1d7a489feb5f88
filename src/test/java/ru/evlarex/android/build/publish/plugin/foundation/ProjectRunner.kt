/**
 * Plays Gradle's part, as no Gradle launcher is served: evaluates a project's build.gradle with
 * ProjectBuilder and runs tasks after those they depend on, but AGP's: they need the Android SDK.
 */
package ru.evlarex.android.build.publish.plugin.foundation

import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.internal.TaskInternal
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.api.internal.tasks.TaskExecutionOutcome
import org.gradle.testfixtures.ProjectBuilder
import org.gradle.util.GradleVersion
import java.io.File
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.util.Properties
import java.util.zip.ZipFile
import kotlin.system.exitProcess

/**
 * `<project dir> <task>...`; it exits itself, as AGP leaves a thread running.
 */
fun main(args: Array<String>) {
  // A thrown failure becomes exit code 1 after its stack trace is printed.
  val result = runCatching { runTasks(File(args[0]), *args.drop(1).toTypedArray()) }
  result.exceptionOrNull()?.printStackTrace()
  exitProcess(if (result.isSuccess) 0 else 1)
}

fun runTasks(projectDir: File, vararg taskNames: String): Project {
  val project = evaluate(projectDir)
  val done = mutableSetOf<Task>()
  fun run(task: Task) {
    // AGP's tasks are skipped, and done makes each task run once even when several others depend
    // on it.
    if (task.javaClass.name.startsWith("com.android") || !done.add(task)) return
    // Dependencies run first, depth first, before the task's own actions.
    task.taskDependencies.getDependencies(task).forEach(::run)
    // Gradle would create output parent directories itself; the task actions here write into them
    // directly.
    task.outputs.files.forEach { it.parentFile.mkdirs() }
    // Afterwards the task is marked executed, since Gradle refuses to read a value mapped from a
    // task's output before that task has completed.
    task.actions.forEach { it.execute(task) }
    (task as TaskInternal).state.setOutcome(TaskExecutionOutcome.EXECUTED)
  }
  // Named tasks run in the given order and share done, so a task already run is not repeated.
  taskNames.forEach { run(project.tasks.getByName(it)) }
  return project
}

fun evaluate(projectDir: File): Project {
  // Gradle finds its home from the jar of its classes, with a link to it for each of its modules.
  val jar = File(Project::class.java.protectionDomain.codeSource.location.toURI()).toPath()
  Files.createDirectories(jar.resolveSibling("plugins"))
  ZipFile(jar.toFile()).use { zip ->
    zip.entries().asSequence().filter { it.name.endsWith("-classpath.properties") }.forEach { entry ->
      val runtime = Properties().apply { zip.getInputStream(entry).use(::load) }.getProperty("runtime", "")
      // Each module gets a link named after it and the current Gradle version, plus links for its
      // runtime entries, all pointing at the one jar.
      val module = entry.name.removeSuffix("-classpath.properties") + "-${GradleVersion.current().version}.jar"
      (runtime.split(",").filter { it.isNotBlank() } + module).forEach {
        // Links left by an earlier run are kept, so repeated evaluations share them.
        try {
          Files.createSymbolicLink(jar.resolveSibling(it), jar.fileName)
        } catch (exception: FileAlreadyExistsException) {
        }
      }
    }
  }
  // A fixed Gradle user home under the temp directory is reused across runs.
  val project = ProjectBuilder.builder().withProjectDir(projectDir).withName(projectDir.name)
    .withGradleUserHomeDir(File(System.getProperty("java.io.tmpdir"), "runner-gradle-home")).build()
  (project as ProjectInternal).evaluate()
  return project
}
