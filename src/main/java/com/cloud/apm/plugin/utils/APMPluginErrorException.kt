/*
 * A Gradle build failure that carries only a message, thrown for plugin setup errors such as a
 * missing Android application plugin.
 */
package com.cloud.apm.plugin.utils

import org.gradle.api.GradleException

class APMPluginErrorException(message: String) : GradleException(message)
