// Stand-in for the host IDE's project: the container of the plug-in's project services; opening one runs the
// postStartupActivity entries of plugin.xml, as the host does.
package com.intellij.openapi.project

import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.components.pluginXml
import com.intellij.openapi.startup.ProjectActivity
import kotlinx.coroutines.runBlocking

class Project private constructor(val name: String) : ComponentManager("projectService") {
  override fun injectables(): List<Any> = listOf(this)

  override fun toString(): String = "Project($name)"

  companion object {
    fun open(name: String): Project = Project(name).also { project ->
      for (activity in pluginXml("postStartupActivity")) {
        // Each activity runs to its end on the caller's thread before open returns, unlike the
        // platform, which runs startup activities in background coroutines after the project
        // opens.
        runBlocking { (project.newInstance(Class.forName(activity)) as ProjectActivity).execute(project) }
      }
    }
  }
}
