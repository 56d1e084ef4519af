/*
 * A named project inside a ProjectGroup. Its directory is the group's path with the project name
 * appended, and getPath builds a new File on each call.
 */
package ru.galrivex.minergy.core;

import java.beans.ConstructorProperties;
import java.io.File;

public class Project {
    protected ProjectGroup group;
    private final String name;

    public File getPath() {
        return new File(group.getPath(), name);
    }

    @ConstructorProperties({"group", "name"})
    public Project(ProjectGroup group, String name) {
        this.group = group;
        this.name = name;
    }

    public ProjectGroup getGroup() {
        return group;
    }

    public String getName() {
        return name;
    }
}
