/*
 * Holds the whole model in memory: project groups by name, projects by group and name, java files
 * by project and by content hash, and digests by file and by size and hash. storeMember is where
 * digests enter the indexes: it wraps the member body in a block and walks it recursively, adding
 * each nested digest to its file's list and to blockMap under its size and hash, paired with the
 * block that contains it. The store methods for types, blocks and digests only build objects and
 * keep nothing. Counts are recomputed on every call by walking groups, projects and files.
 */
package ru.galrivex.minergy.storage.memory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import ru.galrivex.minergy.core.BlockDigest;
import ru.galrivex.minergy.core.Digest;
import ru.galrivex.minergy.core.JavaFile;
import ru.galrivex.minergy.core.JavaMember;
import ru.galrivex.minergy.core.JavaType;
import ru.galrivex.minergy.core.Project;
import ru.galrivex.minergy.core.ProjectGroup;
import ru.galrivex.minergy.core.Storage;
import ru.galrivex.minergy.utils.Utils;

public class MemoryStorage implements Storage {

    /**
     * Descending order; MemoryBunchStorage also uses it for its size map.
     */
    public static final Comparator<Integer> REVERSE_INTEGER_COMPARATOR = new Comparator<Integer>() {
        @Override
        public int compare(Integer x, Integer y) {
            return - x.compareTo(y);
        }
    };
    private Map<String, ProjectGroup> groups = new HashMap<String, ProjectGroup>();
    /**
     * Keyed by group name, a colon and project name: group github with project owner/name gives
     * github:owner/name.
     */
    private Map<String, Project> projects = new HashMap<String, Project>();
    private List<JavaFile> javaFiles = new ArrayList<JavaFile>();

    private Map<ProjectGroup, List<Project>> groupProjectMap = new HashMap<ProjectGroup, List<Project>>();
    private Map<Project, List<JavaFile>> projectJavaFileMap = new HashMap<Project, List<JavaFile>>();
    private Map<JavaFile, List<Digest>> javaFileDigestMap = new HashMap<JavaFile, List<Digest>>();
    /**
     * Maps size, then hash, to the blocks that contain a digest of that size and hash; sizes
     * descend, so the largest digests are visited first.
     */
    private SortedMap<Integer, SortedMap<Long, List<BlockDigest>>> blockMap =
            new TreeMap<Integer, SortedMap<Long, List<BlockDigest>>>(REVERSE_INTEGER_COMPARATOR);


    @Override
    public ProjectGroup findProjectGroup(String name) {
        return groups.get(name);
    }

    @Override
    public ProjectGroup storeProjectGroup(String name) {
        // An existing group with the same name is replaced in the map without any check.
        ProjectGroup group = new ProjectGroup(name);
        groups.put(name, group);
        return group;
    }

    @Override
    public Project findProject(ProjectGroup group, String name) {
        return projects.get(group.getName() + ":" + name);
    }

    @Override
    public Project storeProject(ProjectGroup group, String name) {
        Project project = new Project(group, name);
        // Storing the same group and name twice keeps only the last project in this map but
        // appends both to the group's list, so the counts include both.
        projects.put(group.getName() + ":" + name, project);
        Utils.addValue(groupProjectMap, project.getGroup(), project);
        return project;
    }

    @Override
    public void remove(Project project) {
        // Removal is not supported, and this always throws.
        throw new UnsupportedOperationException();
    }

    @Override
    public List<Project> getProjects(ProjectGroup group) {
        List<Project> res = groupProjectMap.get(group);
        return res != null ? res : Collections.<Project>emptyList();
    }

    /**
     * Maps a content hash to every stored file with that hash, so files with equal content share
     * one list.
     */
    private Map<Long, List<JavaFile>> hashJavaFileMap = new HashMap<>();

    @Override
    public JavaFile storeJavaFile(Project project, String fileName, String packageName, int size, long hash) {
        JavaFile javaFile = new JavaFile(project, fileName, size, hash);
        Utils.addValue(hashJavaFileMap, hash, javaFile);
        javaFiles.add(javaFile);
        Utils.addValue(projectJavaFileMap, javaFile.getProject(), javaFile);
        return javaFile;
    }

    @Override
    public boolean isDuplicate(JavaFile javaFile) {
        // True when at least two stored files share this file's hash; the file must have been
        // stored first, since its list is read without a null check.
        List<JavaFile> javaFiles = hashJavaFileMap.get(javaFile.getHash());
        return  javaFiles.size() > 1;
    }

    @Override
    public List<JavaFile> getJavaFiles(Project project) {
        List<JavaFile> res = projectJavaFileMap.get(project);
        return res != null ? res : Collections.<JavaFile>emptyList();
    }

    @Override
    public JavaType storeType(JavaFile javaFile, String name) {
        return new JavaType(javaFile, name);
    }

    @Override
    public JavaMember storeMember(JavaType javaType, String name, BlockDigest body) {
        if (body != null) {
            List<Digest> digests = new ArrayList<Digest>();
            digests.add(body);
            BlockDigest block = storeBlock(body.getJavaFile(), digests, body.getStart(), body.getEnd(), body.getStartLine(), body.getEndLine(), body.getSize(), body.getHash());
            storeBlock(block);
        }
        return new JavaMember(javaType, name);
    }

    @Override
    public BlockDigest storeBlock(JavaFile javaFile, List<Digest> digests, int start, int end, int startLine, int endLine, int size, long hash) {
        // Builds the block without indexing it; in this class, only storeMember feeds blocks into
        // the maps.
        return new BlockDigest(javaFile, digests, start, end, startLine, endLine, size, hash);
    }

    @Override
    public Digest storeDigest(JavaFile javaFile, int start, int end, int startLine, int endLine, int size, long hashValue) {
        return new Digest(start, end, startLine, endLine, size, hashValue);
    }

    /**
     * Walks a block depth first: each child digest is recorded, and each child block is walked in
     * turn, so every nesting level reaches both the per-file list and blockMap.
     */
    protected void storeBlock(BlockDigest block) {
        JavaFile javaFile = block.getJavaFile();
        List<Digest> javaFileDigestList = javaFileDigestMap.get(javaFile);
        if (javaFileDigestList == null) {
            javaFileDigestList = new ArrayList<Digest>();
            javaFileDigestMap.put(javaFile, javaFileDigestList);
        }
        for (Digest digest : block) {
            storeBlock(javaFileDigestList, block, digest);
            if (digest.isBlock()) storeBlock((BlockDigest) digest);
        }
    }

    /**
     * Appends the digest to its file's list, which getDigestCount counts, and files the enclosing
     * block under the digest's size and hash, creating the inner map and list on first use.
     */
    private void storeBlock(List<Digest> javaFileDigestList, BlockDigest block, Digest digest) {
        javaFileDigestList.add(digest);
        int size = digest.getSize();
        SortedMap<Long, List<BlockDigest>> hashBlockMap = blockMap.get(size);
        if (hashBlockMap == null) {
            hashBlockMap = new TreeMap<Long, List<BlockDigest>>();
            blockMap.put(size, hashBlockMap);
        }
        long hash = digest.getHash();
        List<BlockDigest> blockList = hashBlockMap.get(hash);
        if (blockList == null) {
            blockList = new ArrayList<BlockDigest>();
            hashBlockMap.put(hash, blockList);
        }
        blockList.add(block);
    }

    @Override
    public Collection<ProjectGroup> getProjectGroups() {
        return groups.values();
    }

    @Override
    public Iterator<Integer> getDigestSizeIterator() {
        return blockMap.keySet().iterator();
    }

    @Override
    public Iterator<Long> getDigestHashIterator(int size) {
        // The size must come from getDigestSizeIterator, because an unknown size has no inner map.
        return blockMap.get(size).keySet().iterator();
    }

    @Override
    public List<BlockDigest> getBlocks(int size, long hash) {
        // Size and hash must both exist, as produced by the two iterators; the returned list is
        // the live one.
        return blockMap.get(size).get(hash);
    }

    @Override
    public void close() {
    }

    @Override
    public Collection<Long> getFileHashes() {
        // A live key set of the distinct content hashes; getJavaFiles(hash) gives the files behind
        // each one.
        return hashJavaFileMap.keySet();
    }

    @Override
    public List<JavaFile> getJavaFiles(long hash) {
        return hashJavaFileMap.get(hash);
    }

    @Override
    public int getProjectCount() {
        // Sums per group, which in turn sums per project, so each call walks all stored projects
        // again.
        int count = 0;
        for (ProjectGroup group : groups.values()) {
            count += getProjectCount(group);
        }
        return count;
    }

    @Override
    public int getJavaFileCount() {
        int count = 0;
        for (ProjectGroup group : groups.values()) {
            count += getJavaFileCount(group);
        }
        return count;
    }

    @Override
    public int getDigestCount() {
        int count = 0;
        // The digest total counts every nested digest that storeBlock recorded, across all files
        // reachable from the groups.
        for (ProjectGroup group : groups.values()) {
            count += getDigestCount(group);
        }
        return count;
    }

    @Override
    public int getProjectCount(ProjectGroup group) {
        List<Project> projectList = groupProjectMap.get(group);
        return projectList != null ? projectList.size() : 0;
    }

    @Override
    public int getJavaFileCount(ProjectGroup group) {
        List<Project> projectList = groupProjectMap.get(group);
        if (projectList == null) return 0;
        int value = 0;
        for (Project project : projectList) {
            value += getJavaFileCount(project);
        }
        return value;
    }

    @Override
    public int getDigestCount(ProjectGroup group) {
        List<Project> projectList = groupProjectMap.get(group);
        if (projectList == null) return 0;
        int value = 0;
        for (Project project : projectList) {
            value += getDigestCount(project);
        }
        return value;
    }

    @Override
    public int getJavaFileCount(Project project) {
        List<JavaFile> javaFileList = projectJavaFileMap.get(project);
        return javaFileList != null ? javaFileList.size() : 0;
    }

    @Override
    public int getDigestCount(Project project) {
        List<JavaFile> javaFileList = projectJavaFileMap.get(project);
        if (javaFileList == null) return 0;
        int value = 0;
        for (JavaFile javaFile : javaFileList) {
            value += getDigestCount(javaFile);
        }
        return value;
    }

    @Override
    public int getDigestCount(JavaFile javaFile) {
        List<Digest> digests = javaFileDigestMap.get(javaFile);
        return digests != null ? digests.size() : 0;
    }

    @Override
    public long getJavaFileSize() {
        return 0;
    }

    @Override
    public long getJavaFileSize(Project project) {
        return 0;
    }

    @Override
    public long getJavaFileSize(ProjectGroup group) {
        return 0;
    }
}
