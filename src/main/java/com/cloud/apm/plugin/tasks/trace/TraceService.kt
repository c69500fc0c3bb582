/*
 * Registers an ASM instrumentation for every Android variant and decides class by class whether to
 * instrument. For each instrumented class it reads the whole class into a tree, rewrites each
 * method body, and then replays the result to the next visitor. One counter is shared by all
 * classes and gives every method with code its own id, so the enter and exit calls of a method
 * carry the same number.
 */
package com.cloud.apm.plugin.tasks.trace

import com.android.build.api.instrumentation.*
import com.android.build.api.variant.AndroidComponentsExtension
import com.android.build.gradle.AppExtension
import com.cloud.apm.plugin.Const
import org.gradle.api.Project
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.Opcodes.*
import org.objectweb.asm.tree.*
import java.util.concurrent.atomic.AtomicInteger

class TraceService {

    fun inject(extension: AppExtension, project: Project) {
        project.extensions.getByType(AndroidComponentsExtension::class.java).onVariants {
            // InstrumentationScope.ALL applies the transform to dependency classes as well as to
            // the project's own classes.
            it.instrumentation.transformClassesWith(TraceTransform::class.java, InstrumentationScope.ALL) {}
        }
    }
}

/**
 * Wraps each method in MethodAssistant.enter(id)/exit(id); an Activity's onWindowFocusChanged(Z)V
 * first calls MethodAssistant.at(this, hasFocus).
 */
abstract class TraceTransform : AsmClassVisitorFactory<InstrumentationParameters.None> {

    companion object {
        private val methodId = AtomicInteger()
        /**
         * Only lines that begin with the -keeppackage directive count, and the text after the
         * first space is used as-is as a prefix of slash-separated class names.
         */
        private val keptPackages = Const.DEFAULT_BLOCK_TRACE.lines()
            .filter { it.startsWith("-keeppackage ") }.map { it.substringAfter(' ') }
        private val activities = arrayOf(Const.APM_ACTIVITY_CLASS, Const.APM_V7_ACTIVITY_CLASS,
            Const.APM_V4_ACTIVITY_CLASS, Const.APM_ANDROIDX_ACTIVITY_CLASS)
    }

    override fun isInstrumentable(classData: ClassData): Boolean {
        // Class names arrive dot-separated, so com.a.B becomes com/a/B with the file name B.class.
        // Both are matched by prefix, against the kept packages and against the excluded
        // class-file names.
        val name = classData.className.replace('.', '/')
        val file = name.substringAfterLast('/') + ".class"
        return keptPackages.none { name.startsWith(it) } && Const.UN_TRACE_CLASS.none { file.startsWith(it) }
    }

    override fun createClassVisitor(classContext: ClassContext, nextClassVisitor: ClassVisitor): ClassVisitor =
        object : ClassNode(instrumentationContext.apiVersion.get()) {
            override fun visitEnd() {
                // The rewrite runs only after the whole class has been read into the tree, and the
                // edited tree is then replayed downstream.
                transform(this)
                accept(nextClassVisitor)
            }
        }

    fun transform(node: ClassNode) {
        for (method in node.methods) {
            val insns = method.instructions
            // Abstract and native methods have no instructions, so they get neither an id nor any
            // calls.
            if (insns.size() == 0) continue
            val id = methodId.incrementAndGet()
            // Adds operand stack room for the arguments that the inserted calls push.
            method.maxStack += 2
            // filter builds a separate list first, so inserting into the instruction list does not
            // disturb this iteration. IRETURN through RETURN covers every return opcode.
            insns.filter { it.opcode in IRETURN..RETURN || it.opcode == ATHROW }.forEach {
                insns.insertBefore(it, call(
                    Const.APM_METHOD_ASSISTANT_OUT_METHOD, Const.APM_METHOD_ASSISTANT_OUT_METHOD_DESC, LdcInsnNode(id)))
            }
            insns.insert(call(Const.APM_METHOD_ASSISTANT_IN_METHOD, Const.APM_METHOD_ASSISTANT_IN_METHOD_DESC, LdcInsnNode(id)))
            // This call is also inserted at the list head, after the enter call was placed there,
            // so at runs before enter.
            if (node.superName in activities && method.name == Const.APM_ON_WINDOW_FOCUS_METHOD &&
                method.desc == Const.APM_ON_WINDOW_FOCUS_METHOD_ARGS) {
                insns.insert(call(Const.APM_METHOD_ASSISTANT_WINDOW_FOCUS_METHOD,
                    Const.APM_METHOD_ASSISTANT_WINDOW_FOCUS_METHOD_DESC, VarInsnNode(ALOAD, 0), VarInsnNode(ILOAD, 1)))
            }
        }
    }

    /**
     * Each load is emitted in the order given, followed by a static call into the assistant class.
     */
    private fun call(name: String, desc: String, vararg loads: AbstractInsnNode) = InsnList().apply {
        loads.forEach { add(it) }
        add(MethodInsnNode(INVOKESTATIC, Const.APM_METHOD_ASSISTANT_CLASS, name, desc, false))
    }
}
