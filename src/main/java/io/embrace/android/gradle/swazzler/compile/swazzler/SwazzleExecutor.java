/*
 * Runs one class file through parse, rewrite and write, using a pool and Swazzler shared across
 * files. A class the smart-swazzling rules ignore is never handed to the Swazzler. Every class,
 * whether ignored, unchanged or rewritten, is reported to SmartSwazzlingManager under its jar
 * name, which is null through the two-argument overload.
 */
package io.embrace.android.gradle.swazzler.compile.swazzler;

import io.embrace.android.gradle.swazzler.plugin.SwazzlerException;
import io.embrace.android.gradle.swazzler.plugin.rules.SmartSwazzlingManager;
import javassist.ClassPool;
import javassist.CtClass;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

/**
 * Swazzles one class file: reads it into the class pool, lets the {@link Swazzler} rewrite it and, when it changed,
 * writes it under the destination root with its package path and its file name (encoded or not, as given). Each
 * class is recorded as swazzled or not for the smart-swazzling rules of its jar.
 */
public class SwazzleExecutor {

    private final ClassPool classPool;
    private final Swazzler swazzler;
    private final SmartSwazzlingManager smartSwazzlingManager;

    /**
     * With encoded file names, the extracted class files already carry their encoded names, which are kept.
     */
    public SwazzleExecutor(ClassPool classPool, Swazzler swazzler, Boolean encodeFileNames,
                           SmartSwazzlingManager smartSwazzlingManager) {
        this.classPool = classPool;
        this.swazzler = swazzler;
        this.smartSwazzlingManager = smartSwazzlingManager;
    }

    public boolean swazzleFile(File classFile, File destRoot) {
        return swazzleFile(classFile, destRoot, null);
    }

    /**
     * @return true if the class was rewritten and written under destRoot, false if nothing changed
     */
    public boolean swazzleFile(File classFile, File destRoot, String jarName) {
        CtClass ctClass = null;
        try (InputStream in = Files.newInputStream(classFile.toPath())) {
            ctClass = classPool.makeClass(in, false);
            // && stops early, so an ignored class is recorded as unswazzled exactly like one the
            // Swazzler left unchanged.
            boolean changed = !smartSwazzlingManager.isIgnoredClass(ctClass.getName()) && swazzler.swazzle(ctClass);
            if (!changed) {
                smartSwazzlingManager.addUnswazzledClass(jarName, classFile.getName());
                return false;
            }
            // A class with no package lands directly under destRoot; com.example.Foo goes to
            // destRoot/com/example/Foo.class.
            String packagePath = ctClass.getPackageName() == null ? "" : ctClass.getPackageName().replace('.', File.separatorChar);
            File dest = new File(new File(destRoot, packagePath), classFile.getName());
            dest.getParentFile().mkdirs();
            // Files.write creates the file or overwrites an earlier output for the same class.
            Files.write(dest.toPath(), ctClass.toBytecode());
            smartSwazzlingManager.addSwazzledClass(jarName, classFile.getName());
            return true;
        } catch (IOException | javassist.CannotCompileException e) {
            // The method declares no checked exception, so read and compile failures leave as a
            // SwazzlerException naming the file.
            throw new SwazzlerException("Failed to swazzle " + classFile, e);
        } finally {
            if (ctClass != null) {
                // Runs on every path once the class has been parsed, so the pool does not keep a
                // copy of each processed class.
                ctClass.detach();
            }
        }
    }
}
