/*
 * Hooks APM instrumentation into an Android application build. apply first requires the Android
 * application plugin, then reads the "android" extension as an AppExtension. It hands that
 * extension and the project to the construct, traffic and trace services, in that order.
 */
package com.cloud.apm.plugin

import com.android.build.gradle.AppExtension
import com.cloud.apm.plugin.tasks.construct.ConstructService
import com.cloud.apm.plugin.tasks.trace.TraceService
import com.cloud.apm.plugin.tasks.traffic.TrafficService
import com.cloud.apm.plugin.utils.APMPluginErrorException
import org.gradle.api.Plugin
import org.gradle.api.Project

class APMPlugin : Plugin<Project> {

    companion object {
        const val TAG = "APM-Plugin"
    }

    override fun apply(project: Project) {
        println("${Const.PLUGIN_NAME}-${Const.PLUGIN_VERSION_NAME}-${Const.PLUGIN_VERSION_CODE} apply start!")

        // This check runs before the extension cast, because without the application plugin there
        // is no AppExtension to inject into, so a library-only project fails here with an error.
        if (!project.plugins.hasPlugin(Const.ANDROID_APP_PLUGIN_NAME)) {
            throw APMPluginErrorException("Android Application plugin is required.")
        }

        val extension = project.extensions.getByName("android") as AppExtension

        ConstructService().inject(extension, project)
        TrafficService().inject(extension, project)
        TraceService().inject(extension, project)
    }
}
