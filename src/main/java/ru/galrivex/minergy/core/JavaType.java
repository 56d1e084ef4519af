/*
 * Pairs a type name, fixed at construction, with its JavaFile, which sits in a protected,
 * non-final field that subclasses can reach and reassign.
 */
package ru.galrivex.minergy.core;

import java.beans.ConstructorProperties;

public class JavaType {
    protected JavaFile javaFile;
    private final String name;

    @ConstructorProperties({"javaFile", "name"})
    public JavaType(JavaFile javaFile, String name) {
        this.javaFile = javaFile;
        this.name = name;
    }

    public JavaFile getJavaFile() {
        return javaFile;
    }

    public String getName() {
        return name;
    }
}
