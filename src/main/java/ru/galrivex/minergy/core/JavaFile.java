/*
 * A source file in a project, with its size and content hash. Its grouping key is the name hash
 * built from the group name, the project name and the file name. getFullName joins the project
 * name and the file name with "//" and also serves as toString.
 */
package ru.galrivex.minergy.core;

import java.beans.ConstructorProperties;

public class JavaFile {
    protected Project project;

    private final String name;
    private final int size;
    private final long hash;

    public static long getNameHash(Project project, String name) {
        // The hashCode values are ints, so the whole expression is computed in int arithmetic,
        // wraps on overflow, and is only then widened to long; the result therefore always lies in
        // int range.
        return (project.getGroup().getName().hashCode() * 31 + project.getName().hashCode()) * 31 + name.hashCode();
    }

    public long getNameHash() {
        return getNameHash(getProject(), name);
    }

    public String getFullName() {
        return getProject().getName() + "//" + getName();
    }

    public String getShortName() {
        // With no slash, lastIndexOf gives -1 and the whole name is returned; e.g. "a/b/C.java"
        // gives "C.java".
        int lastSlash = getName().lastIndexOf('/');
        return getName().substring(lastSlash + 1);
    }

    @Override
    public String toString() {
        return getFullName();
    }

    @ConstructorProperties({"project", "name", "size", "hash"})
    public JavaFile(Project project, String name, int size, long hash) {
        this.project = project;
        this.name = name;
        this.size = size;
        this.hash = hash;
    }

    public Project getProject() {
        return project;
    }

    public String getName() {
        return name;
    }

    public int getSize() {
        return size;
    }

    public long getHash() {
        return hash;
    }
}
