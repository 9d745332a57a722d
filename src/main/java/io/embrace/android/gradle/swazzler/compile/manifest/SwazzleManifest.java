/*
 * Turns the configured directive maps into typed Directive and Method objects for the Swazzler,
 * one per directive in the configured order, and exposes them read-only. Each map names its target
 * under an interface or class key and lists the methods to wrap by name, descriptor and body. It
 * may also hold an init map whose post-body is added after every constructor.
 */
package io.embrace.android.gradle.swazzler.compile.manifest;

import io.embrace.android.gradle.swazzler.config.Config;
import io.embrace.android.gradle.swazzler.config.swazzle.SwazzleDirective;
import io.embrace.android.gradle.swazzler.config.swazzle.SwazzleDirectivesConfigKt;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The directives the Javassist swazzler applies: for each target type (an "interface" its classes implement, or a
 * "class" and its subclasses), the methods to wrap with a hook and the optional constructor post-body.
 */
public class SwazzleManifest implements Serializable {

    private final List<Directive> directives;

    SwazzleManifest(List<Directive> directives) {
        this.directives = directives;
    }

    public static SwazzleManifest buildManifest(Config config) {
        List<Directive> directives = new ArrayList<>();
        for (SwazzleDirective directive : SwazzleDirectivesConfigKt.getSwazzleDirectives()) {
            directives.add(Directive.from(directive.getDirective()));
        }
        // Read-only, so getDirectives callers cannot add or reorder directives, though each
        // Directive's method list stays a mutable ArrayList.
        return new SwazzleManifest(Collections.unmodifiableList(directives));
    }

    public List<Directive> getDirectives() {
        return directives;
    }

    /** One directive: the target type, whether it is an interface, the wrapped methods and the post-body. */
    public static class Directive implements Serializable {
        public final String targetType;
        public final boolean isInterface;
        public final List<Method> methods;
        public final String constructorPostBody;

        Directive(String targetType, boolean isInterface, List<Method> methods, String constructorPostBody) {
            this.targetType = targetType;
            this.isInterface = isInterface;
            this.methods = methods;
            this.constructorPostBody = constructorPostBody;
        }

        @SuppressWarnings("unchecked")
        static Directive from(Map<String, ?> map) {
            // Only the presence of the interface key counts: a map with both keys becomes an
            // interface directive and its class value is ignored.
            boolean isInterface = map.containsKey("interface");
            String targetType = (String) map.get(isInterface ? "interface" : "class");
            List<Method> methods = new ArrayList<>();
            // A methods list is required: without one this loop throws NullPointerException, and a
            // value of another type throws ClassCastException.
            for (Map<String, String> method : (List<Map<String, String>>) map.get("methods")) {
                // Missing name, signature or body keys leave that field null; a signature is a JVM
                // descriptor such as (Landroid/os/Bundle;)V.
                methods.add(new Method(method.get("name"), method.get("signature"), method.get("body")));
            }
            Map<String, String> init = (Map<String, String>) map.get("init");
            // Without an init map the post-body is null, which the Swazzler reads as no
            // constructor change.
            return new Directive(targetType, isInterface, methods, init == null ? null : init.get("post-body"));
        }
    }

    /** A wrapped method: its name and JVM descriptor, and the new body that calls the original through $.METHOD. */
    public static class Method implements Serializable {
        public final String name;
        public final String signature;
        public final String body;

        Method(String name, String signature, String body) {
            this.name = name;
            this.signature = signature;
            this.body = body;
        }
    }
}
