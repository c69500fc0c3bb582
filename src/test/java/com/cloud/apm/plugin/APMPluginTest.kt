/*
 * Exercises the plugin through Gradle test fixtures. Applying it without the Android application
 * plugin fails. Applying it after that plugin puts the configuration file into assets. The trace
 * transform wraps methods and reports window focus.
 */
package com.cloud.apm.plugin

import com.android.build.gradle.AppExtension
import com.cloud.apm.plugin.tasks.trace.TraceTransform
import com.cloud.apm.plugin.utils.APMPluginErrorException
import org.gradle.testfixtures.ProjectBuilder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.objectweb.asm.ClassReader
import org.objectweb.asm.tree.ClassNode
import org.objectweb.asm.tree.MethodInsnNode
import java.io.File

class APMPluginTest {

    /**
     * The compiled bytecode of this class has a constructor and a focus callback whose signature
     * matches the transform's activity hook.
     */
    class Focus { fun onWindowFocusChanged(hasFocus: Boolean) {} }

    @Test
    fun refusesProjectWithoutAndroidApplication() {
        val failure = assertThrows(Exception::class.java) {
            ProjectBuilder.builder().build().pluginManager.apply("com.cloud.apm")
        }
        // Gradle wraps exceptions raised while applying a plugin, so the plugin's own error
        // appears as the cause.
        assertEquals("Android Application plugin is required.",
            assertInstanceOf(APMPluginErrorException::class.java, failure.cause).message)
    }

    @Test
    fun shipsConfigurationInAssets(@TempDir dir: File) {
        File(dir, Const.APM_CONFIGURATION_FILE).writeText("{}")
        val project = ProjectBuilder.builder().withProjectDir(dir).build()
        project.pluginManager.apply("com.android.application")
        project.pluginManager.apply("com.cloud.apm")
        val assets = project.extensions.getByType(AppExtension::class.java).sourceSets.getByName("main").assets
        // The generated directory is added after the default ones, so it is the last source
        // directory.
        assertEquals("{}", File(assets.srcDirs.last(), Const.APM_CONFIGURATION_FILE).readText())
    }

    @Test
    fun wrapsMethodsAndReportsFocus() {
        val node = ClassNode().also { ClassReader(Focus::class.java.name).accept(it, 0) }
        node.superName = Const.APM_ACTIVITY_CLASS
        // The abstract transform is created through Gradle's object factory, and transform is
        // called directly without running a build.
        ProjectBuilder.builder().build().objects.newInstance(TraceTransform::class.java).transform(node)
        val calls = node.methods.map { it.instructions.filterIsInstance<MethodInsnNode>().map(MethodInsnNode::name) }
        // The constructor yields enter, the super constructor call, then exit. The focus method
        // yields at before enter because at was inserted at the head last.
        assertEquals(listOf(listOf("enter", "<init>", "exit"), listOf("at", "enter", "exit")), calls)
    }
}
