/*
 * An immutable span of a file, given by start and end offsets and start and end lines. toString
 * shows only the lines, e.g. "(3,9)".
 */
package ru.galrivex.minergy.core;

import java.beans.ConstructorProperties;

public class Region {
    private final int start;
    private final int end;
    private final int startLine;
    private final int endLine;

    public boolean contains(Region region) {
        // Compares offsets only, with both bounds inclusive: [10,50] is inside [0,100] and also
        // inside itself. Lines and files are not compared.
        return getStart() <= region.getStart() && region.getEnd() <= getEnd();
    }

    public String toString() {
        return "(" + startLine + "," + endLine + ")";
    }

    @ConstructorProperties({"start", "end", "startLine", "endLine"})
    public Region(int start, int end, int startLine, int endLine) {
        this.start = start;
        this.end = end;
        this.startLine = startLine;
        this.endLine = endLine;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public int getStartLine() {
        return startLine;
    }

    public int getEndLine() {
        return endLine;
    }
}
