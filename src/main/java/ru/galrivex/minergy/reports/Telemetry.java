/*
 * Implements the core Telemetry interface by printing progress to the console and recording
 * wall-clock durations in milliseconds. Stages are kept in a list for the report, and groups,
 * projects and Java files go into maps keyed by the object. The getTime methods read those maps
 * back and return 0 for anything not recorded. Each kind of event has a single start-time field,
 * so each start must reach its own finish before another start of the same kind. The verbosity
 * threshold comes from the system property minergy.telemetry.level and defaults to 1.
 */
package ru.galrivex.minergy.reports;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.galrivex.minergy.core.BlockDigest;
import ru.galrivex.minergy.core.Bunch;
import ru.galrivex.minergy.core.JavaFile;
import ru.galrivex.minergy.core.Project;
import ru.galrivex.minergy.core.ProjectGroup;

/**
 * Telemetry.
 */
public class Telemetry implements ru.galrivex.minergy.core.Telemetry {

    /**
     * Telemetry level of console output.
     */
    private static final int LEVEL = Integer.getInteger("minergy.telemetry.level", 1);
    /**
     * List of stages.
     */
    private List<Stage> stages = new ArrayList<>();
    /**
     * Start time.
     */
    private long startTime;
    /**
     * Stage start time.
     */
    private long stageStartTime;
    /**
     * Project group start time.
     */
    private long projectGroupStartTime;
    /**
     * Project start time.
     */
    private long projectStartTime;
    /**
     * Java file start time.
     */
    private long javaFileStartTime;
    /**
     * Total time.
     */
    private long totalTime;
    /**
     * Project group index.
     */
    private int projectGroupIndex;
    /**
     * Project index.
     */
    private int projectIndex;
    /**
     * Java file index.
     */
    private int javaFileIndex;
    /**
     * Map project group => time.
     */
    private Map<ProjectGroup, Long> projectGroupTimeMap = new HashMap<>();
    /**
     * Map project => time.
     */
    private Map<Project, Long> projectTimeMap = new HashMap<>();
    /**
     * Map java file => time.
     */
    private Map<JavaFile, Long> javaFileTimeMap = new HashMap<>();

    @Override
    public void start() {
        // startTime is the base for totalTime in finish, so getTime() returns 0 until finish has
        // run.
        startTime = System.currentTimeMillis();
        System.out.println("start");
    }

    @Override
    public void finish() {
        totalTime = System.currentTimeMillis() - startTime;
        System.out.println("finish, time: " + totalTime / 1000.0);
    }

    /**
     * A stage is printed only when its level is at or below the threshold, so at the default of 1
     * only level 0 and 1 stages appear; its duration is recorded in every case.
     */
    @Override
    public void stageStart(String name, int level) {
        stageStartTime = System.currentTimeMillis();
        if (level <= LEVEL) {
            System.out.println("start " + name);
        }
    }

    /**
     * The duration is measured from the most recent stageStart of any name, because all stages
     * share one start-time field.
     */
    @Override
    public void stageFinish(String name, int level) {
        long stageTime = System.currentTimeMillis() - stageStartTime;
        stages.add(new Stage(name, level, stageTime));
        if (level <= LEVEL) {
            System.out.println("finish " + name + ", time: " + stageTime / 1000.0);
        }
    }

    @Override
    public void projectGroupStart(ProjectGroup projectGroup) {
        projectGroupStartTime = System.currentTimeMillis();
        // The counter is 1-based and never reset, so the first group prints 1.
        projectGroupIndex++;
        if (LEVEL > 0) {
            System.out.println("start project group " + projectGroupIndex + " " + projectGroup.getName());
        }
    }

    @Override
    public void projectGroupFinish(ProjectGroup projectGroup) {
        long projectGroupTime = System.currentTimeMillis() - projectGroupStartTime;
        projectGroupTimeMap.put(projectGroup, projectGroupTime);
        if (LEVEL > 0) {
        }
    }

    @Override
    public void projectStart(Project project) {
        projectStartTime = System.currentTimeMillis();
        // projectIndex also keeps counting across groups: after three projects in one group, the
        // next group's first project prints 4.
        projectIndex++;
        if (LEVEL > 1) {
            System.out.println("start project " + projectIndex + " " + project.getName());
        }
    }

    @Override
    public void projectFinish(Project project) {
        long projectTime = System.currentTimeMillis() - projectStartTime;
        projectTimeMap.put(project, projectTime);
        if (LEVEL > 1) {
        }
    }

    @Override
    public void javaFileStart(JavaFile javaFile) {
        javaFileStartTime = System.currentTimeMillis();
        javaFileIndex++;
    }

    @Override
    public void javaFileFinish(JavaFile javaFile) {
        long javaFileTime = System.currentTimeMillis() - javaFileStartTime;
        javaFileTimeMap.put(javaFile, javaFileTime);
        if (LEVEL > 2) {
        }
    }

    /**
     * Blocks are printed only when the threshold is 4 or higher.
     */
    @Override
    public void blockFound(BlockDigest block) {
        if (LEVEL > 3) {
            System.out.println("block size: " + block.getSize() + ", count: " + block.getDigestCount() +
                    " file: " + block.getJavaFile().getName() + ", line: " + block.getStartLine());
        }
    }

    @Override
    public void bunchFound(Bunch bunch) {

    }

    @Override
    public long getTime() {
        return totalTime;
    }

    /**
     * Returns 0 rather than null for a group that never reached projectGroupFinish.
     */
    @Override
    public long getTime(ProjectGroup group) {
        Long time = projectGroupTimeMap.get(group);
        if (time == null) {
            return 0;
        }
        return time;
    }

    @Override
    public long getTime(Project project) {
        Long time = projectTimeMap.get(project);
        if (time == null) {
            return 0;
        }
        return time;
    }

    @Override
    public long getTime(JavaFile javaFile) {
        Long time = javaFileTimeMap.get(javaFile);
        if (time == null) {
            return 0;
        }
        return time;
    }

    /**
     * Returns the list itself, so stages recorded later also appear to the caller.
     */
    @Override
    public List<Stage> getStages() {
        return stages;
    }
}
