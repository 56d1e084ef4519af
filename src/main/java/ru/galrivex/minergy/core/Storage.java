/*
 * Storage for the scanned tree: project groups hold projects, projects hold Java files, and files
 * hold types, members, digests and block digests. The store methods create and return the stored
 * object, and the find methods look up an existing one. The count and size methods total over the
 * whole store, a group, a project or a file.
 */
package ru.galrivex.minergy.core;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public interface Storage {
    public ProjectGroup findProjectGroup(String name);
    public ProjectGroup storeProjectGroup(String name);
    public Project findProject(ProjectGroup projectGroup, String name);
    public Project storeProject(ProjectGroup projectGroup, String name);
    public void remove(Project project);
    /**
     * Stores the file along with its package name, size and structural hash; isDuplicate may use
     * the size and hash to match equal files.
     */
    public JavaFile storeJavaFile(Project project, String name, String packageName, int size, long hash);
    public boolean isDuplicate(JavaFile javaFile);
    public JavaType storeType(JavaFile javaFile, String name);
    /**
     * A member is stored together with a block digest, which links it to a span of its file.
     */
    public JavaMember storeMember(JavaType javaType, String name, BlockDigest block);
    public BlockDigest storeBlock(JavaFile javaFile, List<Digest> digests, int start, int end, int startLine, int endLine, int size, long hash);
    public Digest storeDigest(JavaFile javaFile, int start, int end, int startLine, int endLine, int size, long hash);
    public Collection<ProjectGroup> getProjectGroups();
    public List<Project> getProjects(ProjectGroup projectGroup);
    public List<JavaFile> getJavaFiles(Project project);
    /**
     * These look up files by the hash given to storeJavaFile, returning every file stored under
     * one hash value.
     */
    public Collection<Long> getFileHashes();
    public List<JavaFile> getJavaFiles(long hash);
    /**
     * Together with the next two methods, this lets a caller walk each digest size, then each hash
     * stored under that size, and fetch the blocks that have both.
     */
    public Iterator<Integer> getDigestSizeIterator();
    public Iterator<Long> getDigestHashIterator(int size);
    public List<BlockDigest> getBlocks(int blockSize, long blockHash);
    public int getProjectCount();
    public int getJavaFileCount();
    public int getDigestCount();
    public int getProjectCount(ProjectGroup projectGroup);
    public int getJavaFileCount(ProjectGroup projectGroup);
    public int getDigestCount(ProjectGroup projectGroup);
    public int getJavaFileCount(Project project);
    public int getDigestCount(Project project);
    public long getJavaFileSize();
    public long getJavaFileSize(Project project);
    public long getJavaFileSize(ProjectGroup projectGroup);
    public int getDigestCount(JavaFile javaFile);
    public void close();
}
