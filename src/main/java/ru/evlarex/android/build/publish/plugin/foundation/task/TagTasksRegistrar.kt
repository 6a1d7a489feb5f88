/*
 * Registers each variant's tasks lazily and wires them together. The snapshot task writes a
 * properties file that every TagSnapshotTask reads through a provider, and each compute task
 * writes one value to its own file. The git-using tasks get the shared service. Each function
 * returns the TaskProvider, which the caller can wire further.
 */
package ru.evlarex.android.build.publish.plugin.foundation.task

import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.TaskProvider
import ru.evlarex.android.build.publish.plugin.core.enity.BuildVariant
import ru.evlarex.android.build.publish.plugin.foundation.service.git.GitExecutorServiceExtension

object TagTasksRegistrar {

  fun registerGetLastTagSnapshotTask(project: Project, params: LastTagSnapshotTaskParams) =
    project.register<GetLastTagSnapshotTask>("getLastTagSnapshot", params.buildVariant, null) {
      // The function argument shadows the task's property of the same name, so the property needs
      // this.
      this.params.set(params)
      gitExecutorService.set(usesGit(project))
    }

  fun registerComputeVersionCodeTask(project: Project, params: ComputeVersionCodeParams) =
    project.register<ComputeVersionCodeTask>("computeVersionCode", params.buildVariant, params.tagTaskProvider) {
      this.params.set(params)
    }

  fun registerComputeVersionNameTask(project: Project, params: ComputeVersionNameParams) =
    project.register<ComputeVersionNameTask>("computeVersionName", params.buildVariant, params.tagTaskProvider) {
      this.params.set(params)
    }

  fun registerComputeApkOutputFileNameTask(project: Project, params: ComputeApkOutputFileNameParams) =
    project.register<ComputeApkOutputFileNameTask>("computeApkOutputFileName", params.buildVariant, params.tagTaskProvider) {
      this.params.set(params)
    }

  // AGP's transform wires its directories.
  fun registerRenameApkTask(project: Project, params: RenameApkTaskParams) =
    project.register<RenameApkTask>("renameApk", params.buildVariant, null) {
      apkOutputFileNameProvider.set(params.apkOutputFileNameProvider)
    }

  /**
   * No setup beyond register, which already points snapshotFile at the snapshot task's file.
   */
  fun registerPrintLastIncreasedTagTask(project: Project, params: PrintLastIncreasedTagTaskParams) =
    project.register<PrintLastIncreasedTagTask>("printLastIncreasedTag", params.buildVariant, params.tagTaskProvider) {}
}

object ChangelogTasksRegistrar {

  fun registerGenerateChangelogTask(project: Project, params: GenerateChangelogTaskParams) =
    project.register<GenerateChangelogTask>("generateChangelog", params.buildVariant, params.tagTaskProvider) {
      this.params.set(params)
      gitExecutorService.set(usesGit(project))
      // This replaces the default file that register set for every ComputeValueTask, because
      // configure runs after that step. The name comes from a function of the variant name: in the
      // tests, debug gives changelogs/debug.md.
      outputFile.set(
        project.layout.buildDirectory.file(
          params.changelogFileNameProvider.map { "changelogs/${it(params.buildVariant.name)}" },
        ),
      )
    }
}

/**
 * Registers `<verb><Variant>`, writing build/buildPublish/<variant>/<verb>.
 */
private inline fun <reified T : Task> Project.register(
  verb: String,
  buildVariant: BuildVariant,
  tagTaskProvider: Provider<GetLastTagSnapshotTask>?,
  crossinline configure: T.() -> Unit,
): TaskProvider<T> = tasks.register(verb + buildVariant.name.replaceFirstChar { it.uppercase() }, T::class.java) { task ->
  val file = layout.buildDirectory.file("buildPublish/${buildVariant.name}/$verb")
  if (task is GetLastTagSnapshotTask) task.snapshotFile.set(file)
  if (task is ComputeValueTask) task.outputFile.set(file)
  // flatMap carries the snapshot task's dependency along with its file, so Gradle runs that task
  // first. Callers must pass a non-null tagTaskProvider for every TagSnapshotTask type.
  if (task is TagSnapshotTask) task.snapshotFile.set(tagTaskProvider!!.flatMap { it.snapshotFile })
  // Runs last, so the caller's settings override the defaults set above.
  task.configure()
}

/**
 * git's state is no declared input, so a task that uses git always runs.
 */
private fun Task.usesGit(project: Project) =
  project.extensions.getByType(GitExecutorServiceExtension::class.java).service.also {
    // Declaring the service use tells Gradle that this task needs the shared service while it
    // runs.
    usesService(it)
    outputs.upToDateWhen { false }
  }
