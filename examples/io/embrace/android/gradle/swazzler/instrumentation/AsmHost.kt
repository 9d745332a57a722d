/*
 * Applies the ASM visitor factories a variant registered to class files held in memory. The
 * factories are built once, on first use, from the variant's registrations. Each instrument call
 * records its classes so that ClassData lookups for superclasses and interfaces can find them,
 * falling back to the classpath. A class is rewritten only when some in-scope factory accepts its
 * ClassData, and all accepting factories are then chained into one ClassWriter. entryHooks helps
 * callers read what the rewrite added.
 */
package io.embrace.android.gradle.swazzler.instrumentation

import com.android.build.api.instrumentation.AsmClassVisitorFactory
import com.android.build.api.instrumentation.ClassContext
import com.android.build.api.instrumentation.ClassData
import com.android.build.api.instrumentation.FramesComputationMode
import com.android.build.api.instrumentation.InstrumentationParameters
import com.android.build.api.instrumentation.InstrumentationScope
import com.android.build.api.variant.Variant
import org.gradle.api.Project
import org.objectweb.asm.AnnotationVisitor
import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.ClassWriter
import org.objectweb.asm.Opcodes
import org.objectweb.asm.tree.ClassNode
import org.objectweb.asm.tree.MethodInsnNode
import java.io.File
import java.lang.reflect.ParameterizedType

/**
 * The host's part of AGP's ASM instrumentation for one variant, and no more: creates each factory the
 * plugin registered on the variant through Gradle's object factory, with the parameters the plugin
 * configured, and runs it over class files, as AGP's class transform does.
 */
class AsmHost(private val project: Project, private val variant: Variant) {

    /** Class files by internal name, for the hierarchy lookups of [ClassData]. */
    private val known = mutableMapOf<String, ByteArray>()

    /** Each registered factory with its scope. */
    private val factories: List<Pair<InstrumentationScope, AsmClassVisitorFactory<*>>> by lazy {
        // These are read lazily on the first instrument call, after the build has configured the
        // variant. Each parameters object's type comes from the factory's generic interface, found
        // by parametersType.
        variant.instrumentation.registrations.map { registration ->
            val params = project.objects.newInstance(parametersType(registration.factoryClass))
            registration.parametersConfig(params)
            @Suppress("UNCHECKED_CAST")
            val factory = project.objects.newInstance(registration.factoryClass) as AsmClassVisitorFactory<InstrumentationParameters>
            factory.parameters.set(params)
            // This is the same ASM API level that the visitors in this host use.
            factory.instrumentationContext.apiVersion.set(Opcodes.ASM9)
            registration.scope to factory
        }
    }

    /**
     * Instruments the class files [classes] (relative path to bytes) of the project, or of a
     * [dependency] (only for factories of scope ALL), returning what to write in the same places.
     */
    fun instrument(classes: Map<String, ByteArray>, dependency: Boolean = false): Map<String, ByteArray> {
        // Every class of the call goes into known before any class is instrumented. known is never
        // cleared, so lookups find classes from this call and from earlier ones.
        classes.forEach { (path, bytes) -> known[path.removeSuffix(".class")] = bytes }
        // For a dependency only ALL-scope factories apply; project classes go through every
        // factory.
        val inScope = factories.filter { !dependency || it.first == InstrumentationScope.ALL }.map { it.second }
        return classes.mapValues { (_, bytes) -> instrument(bytes, inScope) }
    }

    private fun instrument(bytes: ByteArray, factories: List<AsmClassVisitorFactory<*>>): ByteArray {
        val reader = ClassReader(bytes)
        // The bytes come back unchanged when the class can't be read back under its own name, that
        // is, when its path doesn't match its internal name and the classpath doesn't have it.
        val classData = loadClassData(reader.className.replace('/', '.')) ?: return bytes
        val applied = factories.filter { it.isInstrumentable(classData) }
        // When nothing applies, the very same array is returned, so a caller can see that the
        // class was left as it was.
        if (applied.isEmpty()) return bytes
        val context = object : ClassContext {
            override val currentClassData = classData
            override fun loadClassData(className: String) = this@AsmHost.loadClassData(className)
        }
        // A null mode counts as COPY_FRAMES and keeps the frames as read (flags 0); any other mode
        // makes ClassWriter compute them.
        val copyFrames = variant.instrumentation.framesComputationMode in listOf(null, FramesComputationMode.COPY_FRAMES)
        val writer = ClassWriter(if (copyFrames) 0 else ClassWriter.COMPUTE_FRAMES)
        // foldRight wraps from the end, so for [A, B] the chain is A, then B, then the writer, and
        // the first factory in the list sees each event first.
        val visitor = applied.foldRight(writer as ClassVisitor) { factory, next -> factory.createClassVisitor(context, next) }
        reader.accept(visitor, 0)
        return writer.toByteArray()
    }

    /**
     * Walks the class and its superclasses but checks only the interfaces each one declares
     * directly; throws when none of them is AsmClassVisitorFactory.
     */
    private fun parametersType(factoryClass: Class<*>): Class<out InstrumentationParameters> {
        var type: Class<*>? = factoryClass
        while (type != null) {
            type.genericInterfaces.filterIsInstance<ParameterizedType>()
                .firstOrNull { it.rawType == AsmClassVisitorFactory::class.java }
                ?.let {
                    @Suppress("UNCHECKED_CAST")
                    return it.actualTypeArguments[0] as Class<out InstrumentationParameters>
                }
            type = type.superclass
        }
        error("$factoryClass is not an AsmClassVisitorFactory")
    }

    private fun readerOf(internalName: String): ClassReader? {
        // Classes recorded by instrument come first, and the classpath is searched only for names
        // that weren't recorded.
        val bytes = known[internalName]
            ?: javaClass.classLoader.getResourceAsStream("$internalName.class")?.use { it.readBytes() }
            ?: return null
        return ClassReader(bytes)
    }

    /**
     * Adds the class's interfaces, their interfaces, and those of its superclasses. An interface
     * already in into is not walked again, but superclasses always are.
     */
    private fun allInterfaces(internalName: String, into: MutableSet<String>) {
        val reader = readerOf(internalName) ?: return
        reader.interfaces.forEach { if (into.add(it)) allInterfaces(it, into) }
        reader.superName?.let { allInterfaces(it, into) }
    }

    private fun loadClassData(className: String): ClassData? {
        val internalName = className.replace('.', '/')
        val reader = readerOf(internalName) ?: return null
        val annotations = mutableListOf<String>()
        // SKIP_CODE is enough here, because only class-level annotations are collected.
        reader.accept(object : ClassVisitor(Opcodes.ASM9) {
            override fun visitAnnotation(descriptor: String, visible: Boolean): AnnotationVisitor? {
                // A descriptor such as Lfoo/Bar; becomes foo.Bar.
                annotations += descriptor.removePrefix("L").removeSuffix(";").replace('/', '.')
                return null
            }
        }, ClassReader.SKIP_CODE)
        // The chain starts at the direct superclass and stops after the first class that can't be
        // read; that class is still listed. For example, A extending an unreadable B gives [B].
        val superClasses = generateSequence(reader.superName) { readerOf(it)?.superName }.toList()
        val interfaces = linkedSetOf<String>().also { allInterfaces(internalName, it) }
        return object : ClassData {
            override val className = className
            override val classAnnotations = annotations
            override val interfaces = interfaces.map { it.replace('/', '.') }
            override val superClasses = superClasses.map { it.replace('/', '.') }
        }
    }
}

/**
 * The hook calls at the start of each method of [bytes]: "method(descriptor)" to "Owner.hook(descriptor)",
 * for static calls into the SDK made before anything but loads.
 */
fun entryHooks(bytes: ByteArray): Map<String, String> {
    // Opcodes up to ALOAD are constant pushes and local loads, and labels and line numbers have
    // opcode -1. So the first instruction above ALOAD is the method's first real action, and it
    // counts only when it calls into the embracesdk package. Methods without code, or with any
    // other first action, are left out.
    val node = ClassNode().also { ClassReader(bytes).accept(it, 0) }
    return node.methods.mapNotNull { method ->
        val first = method.instructions.firstOrNull { it.opcode > Opcodes.ALOAD }
        (first as? MethodInsnNode)?.takeIf { it.owner.startsWith("io/embrace/android/embracesdk/") }
            ?.let { "${method.name}${method.desc}" to "${it.owner.replace('/', '.')}.${it.name}${it.desc}" }
    }.toMap()
}

/** Class files under [dir] by path relative to it. */
fun classFiles(dir: File): Map<String, ByteArray> =
    dir.walkTopDown().filter { it.isFile && it.name.endsWith(".class") }
        .associate { it.relativeTo(dir).invariantSeparatorsPath to it.readBytes() }.toSortedMap()
