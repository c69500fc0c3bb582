/*
 * Copies the APM configuration file into a generated build folder, then registers that folder as
 * an extra assets directory of the main source set.
 */
package com.cloud.apm.plugin.tasks.construct

import com.android.build.gradle.AppExtension
import com.cloud.apm.plugin.Const
import org.gradle.api.Project

class ConstructService {

    fun inject(extension: AppExtension, project: Project) {
        val assets = project.file("build/generated/apm/assets")
        project.copy { it.from(Const.APM_CONFIGURATION_FILE).into(assets) }
        extension.sourceSets.getByName("main").assets.srcDir(assets)
    }
}
