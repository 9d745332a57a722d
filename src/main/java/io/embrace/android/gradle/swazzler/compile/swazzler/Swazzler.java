/*
 * Matches a class against each manifest directive and, on a hit, wraps the listed methods and
 * extends the constructors. Its result tells SwazzleExecutor whether the class must be written
 * out. A method is wrapped only when the class itself declares it concretely and has no
 * name$swazzled method yet, so swazzling the same class again leaves its methods as they are.
 */
package io.embrace.android.gradle.swazzler.compile.swazzler;

import io.embrace.android.gradle.swazzler.compile.manifest.SwazzleManifest;
import io.embrace.android.gradle.swazzler.plugin.SwazzlerException;
import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtConstructor;
import javassist.CtMethod;
import javassist.CtNewMethod;
import javassist.Modifier;
import javassist.NotFoundException;

/**
 * Rewrites classes with Javassist following the manifest's directives: a matching method keeps its original code
 * under a new private name, and gets the directive's body, which calls the hook and then the original
 * (the body's $.METHOD).
 */
public class Swazzler {

    static final String ORIGINAL_SUFFIX = "$swazzled";

    private final ClassPool classPool;
    private final SwazzleManifest manifest;

    public Swazzler(ClassPool classPool, SwazzleManifest manifest) {
        this.classPool = classPool;
        this.manifest = manifest;
    }

    /**
     * Applies every directive whose target type the class implements or extends.
     *
     * @return true if the class was changed
     */
    public boolean swazzle(CtClass ctClass) {
        boolean changed = false;
        // Interfaces are never rewritten, and a null manifest leaves every class unchanged.
        if (manifest == null || ctClass.isInterface()) {
            return false;
        }
        for (SwazzleManifest.Directive directive : manifest.getDirectives()) {
            if (!isTarget(ctClass, directive)) {
                continue;
            }
            try {
                for (SwazzleManifest.Method method : directive.methods) {
                    // |= does not short-circuit, so each method is tried even after an earlier one
                    // changed the class.
                    changed |= wrapMethod(ctClass, method);
                }
                if (directive.constructorPostBody != null) {
                    for (CtConstructor constructor : ctClass.getDeclaredConstructors()) {
                        // Added at the end of every declared constructor; each insertion counts as
                        // a change.
                        constructor.insertAfter(directive.constructorPostBody);
                        changed = true;
                    }
                }
            } catch (CannotCompileException | NotFoundException e) {
                throw new SwazzlerException("Failed to swazzle " + ctClass.getName() + " for " + directive.targetType, e);
            }
        }
        return changed;
    }

    private boolean isTarget(CtClass ctClass, SwazzleManifest.Directive directive) {
        try {
            CtClass target = classPool.get(directive.targetType);
            // subtypeOf can also throw NotFoundException when a supertype of the class is missing;
            // that case too counts as no match.
            return directive.isInterface ? ctClass.subtypeOf(target) : ctClass.subclassOf(target);
        } catch (NotFoundException e) {
            // the target type is not on the class path, so nothing can extend it
            return false;
        }
    }

    private boolean wrapMethod(CtClass ctClass, SwazzleManifest.Method method)
            throws CannotCompileException, NotFoundException {
        CtMethod original;
        try {
            // getMethod also finds inherited methods, which the declaring-class check below turns
            // away.
            original = ctClass.getMethod(method.name, method.signature);
        } catch (NotFoundException e) {
            return false;
        }
        String originalName = method.name + ORIGINAL_SUFFIX;
        if (original.getDeclaringClass() != ctClass || Modifier.isAbstract(original.getModifiers())
                || hasMethod(ctClass, originalName)) {
            return false;
        }
        original.setName(originalName);
        original.setModifiers(Modifier.setPrivate(original.getModifiers()));
        // For onResume, a body calling $.METHOD(x) compiles to one calling onResume$swazzled(x).
        // The body is a whole method declaration, and its name and parameters must match the
        // original so that existing callers reach it.
        ctClass.addMethod(CtNewMethod.make(method.body.replace("$.METHOD(", originalName + "("), ctClass));
        return true;
    }

    private static boolean hasMethod(CtClass ctClass, String name) {
        for (CtMethod m : ctClass.getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                return true;
            }
        }
        return false;
    }
}
