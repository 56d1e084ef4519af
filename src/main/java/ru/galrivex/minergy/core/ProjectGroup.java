/*
 * Names a project group. The name is fixed at construction, while the folder path stays null until
 * setPath assigns it.
 */
package ru.galrivex.minergy.core;

import java.beans.ConstructorProperties;
import java.io.File;

public class ProjectGroup {
    private final String name;
    private File path;

    @ConstructorProperties({"name"})
    public ProjectGroup(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public File getPath() {
        return path;
    }

    public void setPath(File path) {
        this.path = path;
    }
}
