/*
 * Walks a directory tree of project groups, fetches or updates each project's repository as the
 * action flags allow, and records every Java file, type and method in Storage. Project groups are
 * the non-hidden subdirectories of the root; projects are found as .minergy property files, each
 * naming a checkout directory beside it. Each Java file is parsed with JDT, hashed by the sequence
 * of its node kinds, and, unless storage flags it as a duplicate, its top-level classes and enums
 * are indexed. Method bodies are walked with this class as visitor: a stack of digest lists
 * mirrors the AST nesting, and each node's structural hash is folded into its parent's level, with
 * block-bearing subtrees stored as BlockDigests. The current project, file, compilation unit and
 * type stack are instance fields set as processing descends, so one Indexer handles one tree at a
 * time.
 */
package ru.galrivex.minergy.indexer;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Stack;

import org.apache.commons.io.FileUtils;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.BodyDeclaration;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.EnumDeclaration;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jface.text.Document;

import ru.galrivex.minergy.core.BlockDigest;
import ru.galrivex.minergy.core.Digest;
import ru.galrivex.minergy.core.Hash;
import ru.galrivex.minergy.core.HashFactory;
import ru.galrivex.minergy.core.JavaFile;
import ru.galrivex.minergy.core.JavaType;
import ru.galrivex.minergy.core.Project;
import ru.galrivex.minergy.core.ProjectGroup;
import ru.galrivex.minergy.core.Storage;
import ru.galrivex.minergy.core.Telemetry;
import ru.galrivex.minergy.repos.RepositoryDownloader;

public class Indexer extends ASTVisitor {

  /**
   * Caps how many projects are processed across the whole run; the default 0 disables the cap,
   * since the check in processProjectDir applies only when the value is positive.
   */
  public static final int PROJECT_MAX_COUNT = Integer.getInteger("minergy.index.project.max", 0);

  /**
   * When set, every already indexed project is cleared and reindexed even if its repository was
   * neither updated nor downloaded.
   */
  public static final boolean REBUILD_INDEX = Boolean.getBoolean("minergy.indexer.rebuild");

  public static final String MINERGY_EXT = ".minergy";

  public static final String JAVA_EXT = ".java";

  /**
   * Hashes only the simple class names of all AST nodes in visit order, so two files whose trees
   * have the same node kinds in the same order get the same hash regardless of identifiers or
   * literals.
   */
  public class FileHashVisitor extends ASTVisitor {

    private final Hash javaFileHash = hashFactory.newHash();

    public long hash(CompilationUnit compilationUnit) {
      compilationUnit.accept(this);
      // value() also resets the accumulator, which lets the single visitor instance be reused for
      // every file.
      return javaFileHash.value();
    }

    @Override
    public void preVisit(ASTNode node) {
      javaFileHash.update(node.getClass().getSimpleName());
    }

  }

  public static final FileFilter DIR_FILE_FILTER = new FileFilter() {
    @Override
    public boolean accept(File file) {
      // Directories whose names start with a dot are skipped both when finding groups and when
      // recursing into projects and sources.
      return file.isDirectory() && !file.getName().startsWith(".");
    }
  };

  private static final FileFilter PROJECT_FILE_FILTER = new FileFilter() {
    @Override
    public boolean accept(File file) {
      return file.isFile() && file.getName().endsWith(MINERGY_EXT);
    }
  };

  private static final FileFilter JAVA_FILE_FILTER = new FileFilter() {
    @Override
    public boolean accept(File file) {
      return file.isFile() && file.getName().endsWith(JAVA_EXT);
    }
  };

  private final Storage storage;

  private final HashFactory hashFactory;

  private final Telemetry telemetry;

  private final boolean downloadAction;

  private final boolean updateAction;

  private final boolean indexAction;

  /**
   * Counts projects that reach the four-argument processProject, across all groups, for comparison
   * with PROJECT_MAX_COUNT.
   */
  private int projectCount;

  /**
   * processJavaFile derives each file's relative path from this project's group path and name.
   */
  private Project project;

  private JavaFile javaFile;

  /**
   * Needed by closeLevel to turn character offsets into line numbers.
   */
  private CompilationUnit compilationUnit;

  private String packageName;

  /**
   * Enclosing types of the method being processed; processMethod stores each member under the top
   * entry.
   */
  private Stack<JavaType> types = new Stack<>();

  private String javaMemberName;

  /**
   * One list per open AST node: each node collects its children's digests in its list, and closing
   * it adds its own digest to the list below.
   */
  private Stack<List<Digest>> digestStack = new Stack<>();

  private final ASTParser parser = ASTParser.newParser(AST.JLS4);

  private final Map<String, String> options = JavaCore.getOptions();

  {
    // Sources are parsed at the Java 1.5 source level.
    options.put(JavaCore.COMPILER_SOURCE, JavaCore.VERSION_1_5);
  }

  private FileHashVisitor fileHashVisitor;

  public Indexer(Storage storage, HashFactory hashFactory, Telemetry telemetry,
      boolean downloadAction, boolean updateAction, boolean indexAction) {
    this.storage = storage;
    this.hashFactory = hashFactory;
    this.telemetry = telemetry;
    this.downloadAction = downloadAction;
    this.updateAction = updateAction;
    this.indexAction = indexAction;
    // Created here rather than in a field initializer because the visitor's own field initializer
    // reads hashFactory, which is assigned just above.
    fileHashVisitor = new FileHashVisitor();
  }

  public void process(File dir) {
    for (File subdir : dir.listFiles(DIR_FILE_FILTER))
      processProjectGroup(subdir);
  }

  public void processProjectGroup(File groupDir) {
    String name = groupDir.getName();
    // Groups are looked up by directory name and created on first sight; the path is set on every
    // run because later name arithmetic depends on it.
    ProjectGroup projectGroup = storage.findProjectGroup(name);
    if (projectGroup == null)
      projectGroup = storage.storeProjectGroup(name);
    projectGroup.setPath(groupDir);
    telemetry.projectGroupStart(projectGroup);
    processProjectDir(projectGroup, groupDir);
    telemetry.projectGroupFinish(projectGroup);
  }

  public void processProjectDir(ProjectGroup projectGroup, File dir) {
    // Searching stops at the first directory level that holds .minergy files: subdirectories are
    // searched only when this directory had none.
    int currentDirProjectCount = 0;
    File[] files = dir.listFiles(PROJECT_FILE_FILTER);
    if (files == null) {
      System.err.println("pathname does not denote a directory, or if an I/O error occurs: " + dir);
      return ;
    }
    for (File file : files) {
      // Once the run-wide cap is reached, the remaining project files here are left unprocessed.
      if (PROJECT_MAX_COUNT > 0 && projectCount >= PROJECT_MAX_COUNT)
        return ;
      processProject(projectGroup, file);
      currentDirProjectCount++;
    }
    if (currentDirProjectCount > 0)
      return ;
    for (File file : dir.listFiles(DIR_FILE_FILTER)) {
      processProjectDir(projectGroup, file);
    }
  }

  public void processProject(ProjectGroup projectGroup, File projectFile) {
    Properties projectProperties = new Properties();
    // A project file that cannot be read is skipped without counting towards the cap.
    try (FileInputStream projectIn = new FileInputStream(projectFile)) {
      projectProperties.load(projectIn);
    } catch (IOException e) {
      System.err.println("Error loading project file: " + projectFile);
      return ;
    }
    // Mismatches only warn; processing continues with the group and name derived from the path.
    if (!projectGroup.getName().equals(projectProperties.getProperty("project.group"))) {
      System.err.println("Warning: Project group doesn't match!");
      System.err.println("Warning: project file: " + projectFile);
      System.err.println("Warning: project group in file: " + projectProperties.getProperty("project.group"));
      System.err.println("Warning: project group must be: " + projectGroup.getName());
    }

    String fileName = projectFile.getPath();
    // With group path data/apache and file data/apache/commons/io.minergy, the name becomes
    // commons/io after dropping the 12-character prefix and the 8-character extension.
    String projectName = fileName.substring(projectGroup.getPath().getPath().length() + 1);
    projectName = projectName.substring(0, projectName.length() - MINERGY_EXT.length());
    // Platform separators become '/', so names look the same on every OS.
    projectName = projectName.replace(System.getProperty("file.separator").charAt(0), '/');
    if (!projectName.equals(projectProperties.getProperty("project.name"))) {
      System.err.println("Warning: Project name doesn't match!");
      System.err.println("Warning: project file: " + projectFile);
      System.err.println("Warning: project name in file: " + projectProperties.getProperty("project.name"));
      System.err.println("Warning: project name must be: " + projectName);
    }

    // The checkout sits beside the project file, named as the file without its extension.
    File projectDir = new File(projectGroup.getPath(), projectName);
    boolean rebuildIndex = REBUILD_INDEX;
    // Existing checkouts are updated only with updateAction and missing ones downloaded only with
    // downloadAction; a download, or an update that returns true, forces a reindex.
    if (projectDir.exists()) {
      if (updateAction) {
        if (RepositoryDownloader.update(projectProperties.getProperty("project.repository.type"), projectDir)) {
          System.out.println(projectName + ": updated");
          rebuildIndex = true;
        }
      }
    } else {
      if (downloadAction) {
        RepositoryDownloader.download(projectProperties.getProperty("project.repository.type"),
            projectProperties.getProperty("project.repository"), projectDir.getPath());
        rebuildIndex = true;
      }
    }

    processProject(projectGroup, projectName, projectDir, rebuildIndex);
  }

  public void processProject(ProjectGroup projectGroup, String projectName, File projectDir, boolean rebuildIndex) {
    // Counted before the early returns, so projects that are already indexed and skipped still use
    // up the cap.
    projectCount++;
    project = storage.findProject(projectGroup, projectName);
    if (project != null) {
      // An indexed project is kept as it is unless a rebuild was requested or its repository
      // changed.
      if (!rebuildIndex)
        return ;
      System.out.println(projectName + ": clear index");
      // The old index is removed before the indexAction check, so a rebuild with indexing disabled
      // leaves the project unindexed.
      storage.remove(project);
    }

    if (!indexAction)
      return ;

    if (projectDir.exists()) {
      project = storage.storeProject(projectGroup, projectName);
      telemetry.projectStart(project);
      processJavaDir(projectDir);
      telemetry.projectFinish(project);
    } else {
      System.err.println("Directory not found: " + projectDir.getAbsolutePath());
      project = null;
    }
  }

  private void processJavaDir(File dir) {
    // A directory's files are indexed before its subdirectories, depth first.
    for (File file : dir.listFiles(JAVA_FILE_FILTER)) {
      processJavaFile(file);
    }
    for (File file : dir.listFiles(DIR_FILE_FILTER)) {
      processJavaDir(file);
    }
  }

  public void processJavaFile(File file) {
    // Skips the group path, a separator, the project name and another separator: group repos/g and
    // project a/b turn repos/g/a/b/src/X.java into src/X.java, starting at index 12.
    String fileName = file.getPath().substring(
        1 + project.getGroup().getPath().getPath().length() + 1 + project.getName().length());
    fileName = fileName.replace(System.getProperty("file.separator").charAt(0), '/');

    String source;
    try {
      source = FileUtils.readFileToString(file);
    } catch (IOException e) {
      System.err.println("Can't load file: " + file);
      return ;
    }

    Document document = new Document(source);
    // createAST resets the reused parser, so the source and options are set again for every file.
    parser.setSource(document.get().toCharArray());
    parser.setCompilerOptions(options);
    compilationUnit = (CompilationUnit) parser.createAST(null);

    // Files in the default package get an empty package name.
    packageName = compilationUnit.getPackage() != null ?
        compilationUnit.getPackage().getName().getFullyQualifiedName() : "";

    int javaFileSize = compilationUnit.getLength();

    // Computed before storing because storeJavaFile takes the hash; isDuplicate is then asked
    // about the stored record.
    long javaFileHash = fileHashVisitor.hash(compilationUnit);

    javaFile = storage.storeJavaFile(project, fileName, packageName, javaFileSize, javaFileHash);
    telemetry.javaFileStart(javaFile);
    boolean fileIsDuplicate = storage.isDuplicate(javaFile);
    if (!fileIsDuplicate) {
      // Only top-level classes, interfaces and enums are indexed; other kinds, such as annotation
      // type declarations, fall through the switch.
      for (Object obj : compilationUnit.types()) {
        ASTNode node = (ASTNode) obj;
        switch (node.getNodeType()) {
          case ASTNode.ENUM_DECLARATION:
            processEnum((EnumDeclaration) node);
            break;
          case ASTNode.TYPE_DECLARATION:
            processType((TypeDeclaration) node);
            break;
        }
      }
    }
    telemetry.javaFileFinish(javaFile);
  }

  /**
   * Prefixes the enclosing type names on the stack, bottom first, with no separator: with Outer on
   * the stack, Inner becomes OuterInner; with an empty stack the name is unchanged.
   */
  private String buildTypeName(String name) {
    StringBuilder res = new StringBuilder();
    for (JavaType type : types) {
      res.append(type.getName());
    }
    return res + name;
  }

  public void processType(TypeDeclaration type) {
    // Only methods declared directly in the type are processed; fields and member types are not
    // visited.
    types.push(storage.storeType(javaFile, buildTypeName(type.getName().getIdentifier())));
    for (MethodDeclaration method : type.getMethods()) {
      processMethod(method);
    }
    types.pop();
  }

  public void processEnum(EnumDeclaration enumDecl) {
    types.push(storage.storeType(javaFile, buildTypeName(enumDecl.getName().getIdentifier())));
    // Enum constants and non-method body declarations are skipped.
    for (Object obj : enumDecl.bodyDeclarations()) {
      BodyDeclaration bodyDecl = (BodyDeclaration) obj;
      switch (bodyDecl.getNodeType()) {
        case ASTNode.METHOD_DECLARATION:
          processMethod((MethodDeclaration) bodyDecl);
          break;
      }
    }
    types.pop();
  }

  public void processMethod(MethodDeclaration method) {
    javaMemberName = method.getName().getIdentifier();
    Block body = method.getBody();
    BlockDigest block = null;
    // Abstract and interface methods have no body and are stored with a null block.
    if (body != null) {
      // This outer level catches the body Block's digest; closeLevel(method) then finds the stack
      // empty and returns that digest.
      openLevel();
      body.accept(this);
      block = closeLevel(method);
    }
    storage.storeMember(types.peek(), javaMemberName, block);
  }

  @Override
  public void preVisit(ASTNode node) {
    // Every node inside the method body gets its own level, so once the body is walked the stack
    // is back to the level opened in processMethod.
    openLevel();
  }

  @Override
  public void postVisit(ASTNode node) {
    closeLevel(node);
  }

  private void openLevel() {
    digestStack.push(new ArrayList<>());
  }

  // Combines the child digests of a node into its own digest and adds it to the parent level;
  // nodes containing blocks are stored as block digests.
  private BlockDigest closeLevel(ASTNode root) {
    List<Digest> digests = digestStack.pop();
    // Reached only for the outer level opened in processMethod; its single entry is the body's
    // digest, always a BlockDigest because a method body is stored as a block even when empty.
    if (digestStack.size() == 0)
      return (BlockDigest) digests.get(0);
    // A depth of 1 after popping means root is the method body itself.
    boolean isMethodBody = digestStack.size() == 1;
    boolean isBlock = root instanceof Block;
    int start = root.getStartPosition();
    // end is one past the node's last character, and endLine is the line of that position.
    int end = start + root.getLength();
    int startLine = compilationUnit.getLineNumber(start);
    int endLine = compilationUnit.getLineNumber(end);
    // size counts the nodes in the subtree: 1 for root plus each child's size, so a node with
    // children of sizes 1 and 3 has size 5.
    int size = 1;
    // Sorting by hash makes the combined hash independent of the children's order, so two swapped
    // sibling statements hash the same.
    if (digests.size() > 1)
      Collections.sort(digests, Digest.HASH_COMPARATOR);
    // Seeded with the node kind, then fed each child hash in sorted order.
    Hash hash = hashFactory.newHash();
    hash.update(root.getClass().getSimpleName());
    for (Digest digest : digests) {
      hash.update(digest.getHash());
      size += digest.getSize();
      // A node with a block anywhere below it becomes a block itself, so block status propagates
      // up to the method body.
      if (digest.isBlock())
        isBlock = true;
    }
    long hashValue = hash.value();
    // Empty blocks other than the method body are stored as plain digests.
    if (isBlock && (digests.size() > 0 || isMethodBody)) {
      BlockDigest block = storage.storeBlock(javaFile, digests, start, end, startLine, endLine, size, hashValue);
      // Added to the parent's level so it enters the parent's hash.
      digestStack.peek().add(block);
      telemetry.blockFound(block);
      return block;
    } else {
      Digest digest = storage.storeDigest(javaFile, start, end, startLine, endLine, size, hashValue);
      digestStack.peek().add(digest);
      // Only processMethod uses the result, and it always gets a block, so plain digests return
      // null.
      return null;
    }
  }
}
