/*
 * Shared constants for the plugin: its identity strings, the Android plugin ids, and the JVM
 * internal class names, method names and descriptors used when instrumenting bytecode, plus a
 * default package keep list and a builder for variant task names.
 */
package com.cloud.apm.plugin

object Const {

    // plugin
    const val PLUGIN_NAME = "APMPlugin"
    const val PLUGIN_VERSION_NAME = "2.0.15"
    const val PLUGIN_VERSION_CODE = "215"

    // android plugin
    const val ANDROID_APP_PLUGIN_NAME = "com.android.application"
    const val ANDROID_LIB_PLUGIN_NAME = "com.android.library"

    // asm
    const val APM_CONFIGURATION_FILE = "apm-sdk-config.json"
    const val APM_METHOD_ASSISTANT_CLASS = "com/cloud/apm/services/performance/utils/MethodAssistant"
    const val APM_METHOD_ASSISTANT_IN_METHOD = "enter"
    /**
     * JVM descriptor for a method that takes one int and returns void; the exit hook uses the same
     * shape.
     */
    const val APM_METHOD_ASSISTANT_IN_METHOD_DESC = "(I)V"
    const val APM_METHOD_ASSISTANT_OUT_METHOD = "exit"
    const val APM_METHOD_ASSISTANT_OUT_METHOD_DESC = "(I)V"

    const val APM_METHOD_ASSISTANT_WINDOW_FOCUS_METHOD = "at"
    /**
     * This descriptor takes an Activity and a boolean, matching the boolean argument of
     * onWindowFocusChanged below.
     */
    const val APM_METHOD_ASSISTANT_WINDOW_FOCUS_METHOD_DESC = "(Landroid/app/Activity;Z)V"


    const val APM_ON_WINDOW_FOCUS_METHOD =  "onWindowFocusChanged"
    const val APM_ON_WINDOW_FOCUS_METHOD_ARGS = "(Z)V"

    /**
     * Class names use slashes rather than dots, which is the internal-name form ASM works with.
     */
    const val APM_ACTIVITY_CLASS = "android/app/Activity"
    const val APM_V7_ACTIVITY_CLASS = "android/support/v7/app/AppCompatActivity"
    const val APM_V4_ACTIVITY_CLASS = "android/support/v4/app/FragmentActivity"
    const val APM_ANDROIDX_ACTIVITY_CLASS = "androidx/appcompat/app/AppCompatActivity"

    const val APM_PROPERTY_ASM_API_KEY = "com.cloud.apm.asmApi"
    private const val METHOD_ID_MAX = 0x000FFFFF
    /**
     * One below the private maximum, so the value is 0x000FFFFE.
     */
    const val METHOD_ID_DISPATCH = METHOD_ID_MAX - 1

    val UN_TRACE_CLASS = arrayOf("R.class", "R\$", "Manifest", "BuildConfig")

    /**
     * Each -keeppackage line names a slash-separated package prefix under a [package] section
     * header.
     */
    const val  DEFAULT_BLOCK_TRACE =
        "[package]\n" +
                "-keeppackage android/\n" +
                "-keeppackage androidx/\n" +
                "-keeppackage kotlin/\n" +
                "-keeppackage com/cloud/apm/plugin/\n" +
                "-keeppackage com/cloud/apm/\n" +
                "-keeppackage com/cloud/lts/\n"

    // Builds a variant task name from the flavor and build type, e.g. "freeDebug"
    val getTaskName: (flavorName: String?, buildTypeName: String?) -> String = { flavorName, buildTypeName ->
        (flavorName ?: "") + (buildTypeName ?: "").replaceFirstChar { it.uppercase() }
    }
}
