/*
 * The traffic inject hook leaves both the extension and the project unchanged.
 */
package com.cloud.apm.plugin.tasks.traffic

import com.android.build.gradle.AppExtension
import org.gradle.api.Project

class TrafficService {

    fun inject(extension: AppExtension, project: Project) {}
}
