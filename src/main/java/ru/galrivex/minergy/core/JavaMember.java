/*
 * A named member belonging to a JavaType. The constructor throws NullPointerException with the
 * message "name" when the name is null; javaType may be null.
 */
package ru.galrivex.minergy.core;

import java.beans.ConstructorProperties;

import lombok.NonNull;

public class JavaMember {

    protected JavaType javaType;

    @NonNull
    protected final String name;

    @ConstructorProperties({"javaType", "name"})
    public JavaMember(JavaType javaType, @NonNull String name) {
        if (name == null) {
            throw new NullPointerException("name");
        }
        this.javaType = javaType;
        this.name = name;
    }

    public JavaType getJavaType() {
        return javaType;
    }

    @NonNull
    public String getName() {
        return name;
    }

}
