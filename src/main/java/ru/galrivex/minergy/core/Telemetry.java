/*
 * Timing and progress hooks for a run. start and finish bracket the whole run, stageStart and
 * stageFinish bracket named stages at a given level, and the group, project and file start and
 * finish pairs bracket each item that getTime reports on. blockFound and bunchFound report
 * results.
 */
package ru.galrivex.minergy.core;

import java.beans.ConstructorProperties;
import java.util.List;

public interface Telemetry {
    void start();
    void finish();
    void stageStart(String name, int level);
    void stageFinish(String name, int level);
    List<Stage> getStages();
    void projectGroupStart(ProjectGroup projectGroup);
    void projectGroupFinish(ProjectGroup projectGroup);
    void projectStart(Project project);
    void projectFinish(Project project);
    void javaFileStart(JavaFile javaFile);
    void javaFileFinish(JavaFile javaFile);
    void blockFound(BlockDigest block);
    void bunchFound(Bunch bunch);

    long getTime();
    long getTime(ProjectGroup projectGroup);
    long getTime(Project project);
    long getTime(JavaFile javaFile);

    /**
     * A stage's name, level and time, fixed at construction and returned in the list from
     * getStages.
     */
    static class Stage {
        private final String name;
        private final int level;
        private final long time;

        @ConstructorProperties({"name", "level", "time"})
        public Stage(String name, int level, long time) {
            this.name = name;
            this.level = level;
            this.time = time;
        }

        public String getName() {
            return name;
        }

        public int getLevel() {
            return level;
        }

        public long getTime() {
            return time;
        }
    }
}
