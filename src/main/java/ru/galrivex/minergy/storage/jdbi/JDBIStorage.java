/*
 * Stores the source model (project groups, projects, files, types, members, trees of code digests,
 * and bunches of matching blocks) in an SQL database through JDBI v2, and reads it back. One
 * handle is opened in the constructor, and every query and statement is prepared there once. Inner
 * subclasses of the core types carry database ids and fetch their parent object only when first
 * asked, through getGroup, getProject, getJavaFile or getJavaType. Those lookups check id-keyed
 * maps before querying, and the row mappers fill the same maps, so each id yields one shared
 * instance. Digest trees are built in memory by storeBlock and storeDigest and are written only
 * when storeMember saves a member body. addBlock links digests by the ids set during that write,
 * so those digests must be saved through storeMember first.
 */
package ru.galrivex.minergy.storage.jdbi;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.skife.jdbi.v2.DBI;
import org.skife.jdbi.v2.Handle;
import org.skife.jdbi.v2.Query;
import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.Update;
import org.skife.jdbi.v2.tweak.ResultSetMapper;
import org.skife.jdbi.v2.util.IntegerMapper;
import org.skife.jdbi.v2.util.LongMapper;

import ru.galrivex.minergy.core.BlockDigest;
import ru.galrivex.minergy.core.Bunch;
import ru.galrivex.minergy.core.BunchBlock;
import ru.galrivex.minergy.core.BunchStorage;
import ru.galrivex.minergy.core.Digest;
import ru.galrivex.minergy.core.JavaFile;
import ru.galrivex.minergy.core.JavaMember;
import ru.galrivex.minergy.core.JavaType;
import ru.galrivex.minergy.core.Project;
import ru.galrivex.minergy.core.ProjectGroup;
import ru.galrivex.minergy.core.Storage;

/**
 * Implements both the model storage and the bunch storage on one connection. Each query field is
 * reused on every call by binding fresh values for its named parameters.
 */
public class JDBIStorage implements Storage, BunchStorage {
  /**
   * Read once, when the class is loaded, and passed to DBI as its connection string, so the
   * property must be set before this class is first used.
   */
  private static final String DB_CONNECTION = System.getProperty("minergy.db");
  
  private final DBI dbi;
  /**
   * Opened in the constructor and held until close. Every prepared query below belongs to it, so
   * none can run after close.
   */
  private final Handle handle;
  
  /**
   * The mappers are inner classes, so they read and fill this storage's id caches when they turn
   * rows into objects.
   */
  private final JDBIProjectGroupMapper groupMapper;
  private final JDBIProjectMapper projectMapper;
  private final JDBIJavaFileMapper fileMapper;
  private final JDBIJavaTypeMapper typeMapper;
  private final JDBIMemberMapper memberMapper;
  private final JDBIBunchMapper bunchMapper;
  private final JDBIBunchBlockMapper bunchBlockMapper;

  private final Query<Map<String, Object>> selectGroups;
  private final Query<Map<String, Object>> selectGroupWithId;
  private final Query<Map<String, Object>> selectGroupWithName;
  private final Update insertGroup;

  private final Query<Map<String, Object>> selectProject;
  private final Query<Map<String, Object>> selectProjectWithId;
  private final Query<Map<String, Object>> selectProjectsWithGroup;
  private final Update insertProject;
  private final Update removeProject;

  private final Query<Map<String, Object>> selectFileWithId;
  private final Query<Map<String, Object>> selectFilesWithProject;
  private final Update insertFile;
  /**
   * Matches on hash and size together, so two files with the same hash but different sizes are not
   * counted as copies.
   */
  private final Query<Map<String, Object>> countFileWithHash;

  private final Query<Map<String, Object>> selectPackage;
  private final Update insertPackage;

  private final Query<Map<String, Object>> selectTypeWithId;
  private final Update insertType;

  private final Query<Map<String, Object>> selectMemberWithId;
  private final Update insertMember;

  private final Query<Map<String, Object>> selectBlockWithId;
  private final Query<Map<String, Object>> selectBlocksWithBunchId;
  private final Query<Map<String, Object>> selectDigestsWithBlockId;
  private final Update insertDigest;

  /**
   * Inserts a new bunch with a file_hash of 0. addBlock overwrites that value with the bunch's own
   * file hash after each block it adds.
   */
  private final Update insertBunch;
  private final Update updateBunchFileHash;
  private final Query<Map<String, Object>> selectBunchSizes;
  private final Query<Map<String, Object>> selectBunchWithSize;
  private final Query<Map<String, Object>> selectBunchWithSizeHash;
  /**
   * These two queries group bunches by file_hash and compare the sum of their sizes: the first
   * lists those sums, the second finds the hashes that have a given sum.
   */
  private final Query<Map<String, Object>> selectFileBunchHashSizes;
  private final Query<Map<String, Object>> selectFileBunchHashesBySize;
  private final Query<Map<String, Object>> selectBunchesWithFileHash;
  private final Query<Map<String, Object>> selectBunchesWithFileId;

  private final Update insertBlock;
  private final Update insertBlockDigest;
  
  private final Query<Map<String, Object>> selectDigestSizes;
  private final Query<Map<String, Object>> selectDigestHashesWithSize;
  private final Query<Map<String, Object>> selectBlocksWithDigestSizeHash;
  
  private final Query<Map<String, Object>> selectBunchFileHashes;
  private final Update removeBunchWithId;

  /**
   * A project group that also holds its row id, which the queries for projects, counts and sizes
   * bind as group_id.
   */
  public class JDBIProjectGroup extends ProjectGroup {
    private final int id;
    
    public JDBIProjectGroup(int id, String name) {
      super(name);
      this.id = id;
    }
    
    public int getId() {
      return id;
    }
  }

  /**
   * Returns the cached group for the row's id, or creates and caches one if there is none, so
   * repeated queries give the same instance. Once an id is cached, the name in later rows is
   * ignored.
   */
  public class JDBIProjectGroupMapper implements ResultSetMapper<JDBIProjectGroup> {
    @Override
    public JDBIProjectGroup map(int index, ResultSet rs, StatementContext context)
        throws SQLException {
      int id = rs.getInt("id");
      String name = rs.getString("name");
      JDBIProjectGroup group = groups.get(id);
      if (group == null) {
        group = new JDBIProjectGroup(id, name);
        groups.put(id, group);
      }
      return group;
    }
  }

  /**
   * Holds the group's id next to the group reference, so a project read from a row can exist
   * before its group has been loaded.
   */
  public class JDBIProject extends Project {
    private final int id;
    private final int groupId;
    
    public JDBIProject(int id, int groupId, JDBIProjectGroup group, String name) {
      super(group, name);
      this.id = id;
      this.groupId = groupId;
    }
    
    /**
     * The mapper creates projects with a null group, so the first call loads the group by id and
     * stores it in the inherited field. Later calls return that stored group.
     */
    @Override
    public ProjectGroup getGroup() {
      if (group == null)
        group = JDBIStorage.this.getGroup(groupId);
      return group;
    }
    
    public int getId() {
      return id;
    }

    public int getGroupId() {
      return groupId;
    }
  }
  
  /**
   * The group is left null, so listing projects does not query the group table for each row. The
   * getGroup override fills it in on demand.
   */
  public class JDBIProjectMapper implements ResultSetMapper<JDBIProject> {
    @Override
    public JDBIProject map(int index, ResultSet rs, StatementContext context) throws SQLException {
      int id = rs.getInt("id");
      int groupId = rs.getInt("group_id");
      String name = rs.getString("name");
      JDBIProject project = projects.get(id);
      if (project == null) {
        project = new JDBIProject(id, groupId, null, name);
        projects.put(id, project);
      }
      return project;
    }
  }
  
  /**
   * Keeps the project id for the on-demand lookup in getProject, because the mapper creates files
   * with no project.
   */
  public class JDBIJavaFile extends JavaFile {
    private final int id;
    private final int projectId;

    public JDBIJavaFile(int id, int projectId, Project project, String fileName,
        int size, long hash) {
      super(project, fileName, size, hash);
      this.id = id;
      this.projectId = projectId;
    }
    
    @Override
    public Project getProject() {
      if (project == null)
        project = JDBIStorage.this.getProject(projectId);
      return project;
    }

    public int getId() {
      return id;
    }
    
    public int getProjectId() {
      return projectId;
    }
  }
  
  /**
   * Reads size and hash from the row, as well as the name. Caching by id means a file just saved
   * by storeJavaFile is returned as that same object.
   */
  public class JDBIJavaFileMapper implements ResultSetMapper<JDBIJavaFile> {
    @Override
    public JDBIJavaFile map(int index, ResultSet rs, StatementContext context) throws SQLException {
      int id = rs.getInt("id");
      int projectId = rs.getInt("project_id");
      String name = rs.getString("name");
      int size = rs.getInt("size");
      long hash = rs.getLong("hash");
      JDBIJavaFile file = files.get(id);
      if (file == null) {
        file = new JDBIJavaFile(id, projectId, null, name, size, hash);
        files.put(id, file);
      }
      return file;
    }
  }
  
  /**
   * Same on-demand pattern one level down: the file is resolved from fileId through getJavaFile on
   * first access.
   */
  public class JDBIJavaType extends JavaType {
    private final int id;
    private final int fileId;
    
    public JDBIJavaType(int id, int fileId, JavaFile file, String name) {
      super(file, name);
      this.id = id;
      this.fileId = fileId;
    }
    
    @Override
    public JavaFile getJavaFile() {
      if (javaFile == null)
        javaFile = JDBIStorage.this.getJavaFile(fileId);
      return javaFile;
    }
    
    public int getId() {
      return id;
    }

    public int getFileId() {
      return fileId;
    }
  }
  
  /**
   * Creates types with a null file and caches them by id, as the other mappers do.
   */
  public class JDBIJavaTypeMapper implements ResultSetMapper<JDBIJavaType> {
    @Override
    public JDBIJavaType map(int index, ResultSet rs, StatementContext context) throws SQLException {
      int id = rs.getInt("id");
      int fileId = rs.getInt("file_id");
      String name = rs.getString("name");
      JDBIJavaType type = types.get(id);
      if (type == null) {
        type = new JDBIJavaType(id, fileId, null, name);
        types.put(id, type);
      }
      return type;
    }
  }
  
  /**
   * A member resolves its type through getJavaType when first asked. Only the id and name come
   * from the member row.
   */
  public class JDBIJavaMember extends JavaMember {
    private final int id;
    private final int typeId;
    
    public JDBIJavaMember(int id, int typeId, JavaType type, String name) {
      super(type, name);
      this.id = id;
      this.typeId = typeId;
    }
    
    @Override
    public JavaType getJavaType() {
      if (javaType == null)
        javaType = JDBIStorage.this.getJavaType(typeId);
      return javaType;
    }
    
    public int getId() {
      return id;
    }
  }
  
  /**
   * Only id, type_id and name are read. The member's digest_id column is not used to rebuild a
   * body.
   */
  public class JDBIMemberMapper implements ResultSetMapper<JDBIJavaMember> {
    @Override
    public JDBIJavaMember map(int index, ResultSet rs, StatementContext context) throws SQLException {
      int id = rs.getInt("id");
      int typeId = rs.getInt("type_id");
      String name = rs.getString("name");
      JDBIJavaMember member = members.get(id);
      if (member == null) {
        member = new JDBIJavaMember(id, typeId, null, name);
        members.put(id, member);
      }
      return member;
    }
  }
  
  /**
   * Passes a null file to the superclass and resolves it from fileId later. The id can change
   * because it is unknown until storeDigest inserts the row, or until getBlocks sets it from a
   * query.
   */
  public class JDBIBlockDigest extends BlockDigest {
    private int id;
    private final int fileId;
    
    public JDBIBlockDigest(int fileId, List<Digest> digests, int start, int end, int startLine, int endLine,
        int size, long hash) {
      super(null, digests, start, end, startLine, endLine, size, hash);
      this.fileId = fileId;
    }
    
    @Override
    public JavaFile getJavaFile() {
      if (javaFile == null)
        javaFile = JDBIStorage.this.getJavaFile(fileId);
      return javaFile;
    }
    
    public int getId() {
      return id;
    }
    
    public void setId(int id) {
      this.id = id;
    }

    public int getFileId() {
      return fileId;
    }
  }
  
  /**
   * Carries no file or parent of its own. Its id stays 0 until storeDigest writes it or
   * createDigest reads it, and addBlock depends on that id being set.
   */
  public class JDBIDigest extends Digest {
    private int id;
    
    public JDBIDigest(int start, int end, int startLine, int endLine, int size, long hash) {
      super(start, end, startLine, endLine, size, hash);
    }
    
    public int getId() {
      return id;
    }
    
    public void setId(int id) {
      this.id = id;
    }
  }
  
  /**
   * A bunch row with its id, size and hash. Its block list is filled by load() only when the bunch
   * is created by the mapper.
   */
  public class JDBIBunch extends Bunch {
    private final int id;
    
    public JDBIBunch(int id, int size, long hash) {
      super(size, hash);
      this.id = id;
    }
    
    /**
     * Blocks, with their digests, are read from the database once when the mapper first creates
     * the bunch. A bunch made by storeBunch starts with no blocks loaded.
     */
    protected void load() {
      for (BunchBlock block: selectBlocksWithBunchId.bind("bunch_id", getId())
          .map(bunchBlockMapper).list()) {
        blockList.add(block);
      }
      // Sorted as the memory storage reads bunches back, so that every run shows one order.
      sort(BunchBlock.COMPARATOR);
    }
    
    public int getId() {
      return id;
    }
  }
  
  /**
   * Loads the blocks only when the bunch is first created. A cached bunch is returned as it
   * stands, including a bunch made by storeBunch, which has no blocks loaded.
   */
  public class JDBIBunchMapper implements ResultSetMapper<JDBIBunch> {
    @Override
    public JDBIBunch map(int index, ResultSet rs, StatementContext context) throws SQLException {
      int id = rs.getInt("id");
      int size = rs.getInt("size");
      long hash = rs.getLong("hash");
      JDBIBunch bunch = bunches.get(id);
      if (bunch == null) {
        bunch = new JDBIBunch(id, size, hash);
        // Loading runs one query for the bunch's blocks, and then each block runs its own digest
        // query. So the first read of a bunch with n blocks costs n + 1 queries.
        bunch.load();
        bunches.put(id, bunch);
      }
      return bunch;
    }
  }
  
  /**
   * A bunch member block that keeps its file id and row id. It can be built from in-memory digests
   * for addBlock, or from a block row.
   */
  public class JDBIBunchBlock extends BunchBlock {
    private int id;
    private final int fileId;
    
    /**
     * The file must be a JDBIJavaFile, because the cast takes its id from it. The block's own id
     * stays 0 until addBlock inserts the row and sets it.
     */
    public JDBIBunchBlock(JavaFile javaFile, List<Digest> digests) {
      super(javaFile, digests);
      fileId = ((JDBIJavaFile)javaFile).getId();
    }
    
    /**
     * Loads the block's digests through block_digest, in start order, from the digest cache.
     */
    public JDBIBunchBlock(int id, int fileId, int start, int end, int startLine, int endLine) {
      super(start, end, startLine, endLine);
      this.id = id;
      this.fileId = fileId;
      // The digest list is built here rather than passed to the superclass. Digests come through
      // createDigest, so a digest shared with other blocks is the same object.
      digests = new ArrayList<>();
      for (Map<String, Object> row : selectDigestsWithBlockId.bind("block_id", id).list()) {
        digests.add(createDigest(row));
      }
    }
    
    /**
     * The row-based constructor never sets the file, so the first call loads it by fileId.
     */
    @Override
    public JavaFile getJavaFile() {
      if (javaFile == null)
        javaFile = JDBIStorage.this.getJavaFile(fileId);
      return javaFile;
    }

    public int getId() {
      return id;
    }
    
    public void setId(int id) {
      this.id = id;
    }
    
    public int getFileId() {
      return fileId;
    }
  }
  
  /**
   * Unlike the other mappers, this one caches nothing. Each row builds a new block and runs its
   * digest query, and the bunch holds on to these blocks.
   */
  public class JDBIBunchBlockMapper implements ResultSetMapper<JDBIBunchBlock> {
    @Override
    public JDBIBunchBlock map(int index, ResultSet rs, StatementContext context)
        throws SQLException {
      int id = rs.getInt("id");
      int fileId = rs.getInt("file_id");
      int start = rs.getInt("start");
      int end = rs.getInt("end");
      int startLine = rs.getInt("start_line");
      int endLine = rs.getInt("end_line");
      return new JDBIBunchBlock(id, fileId, start, end, startLine, endLine);
    }
  }
  
  /**
   * These caches are keyed by database id. Field initializers fill them in before the constructor
   * body runs, so the mappers made at the end of the constructor can use them. Nothing in this
   * class removes entries.
   */
  private final Map<Integer, JDBIProjectGroup> groups = new HashMap<>();
  private final Map<Integer, JDBIProject> projects = new HashMap<>();
  private final Map<Integer, JDBIJavaFile> files = new HashMap<>();
  private final Map<Integer, JDBIJavaType> types = new HashMap<>();
  private final Map<Integer, JDBIJavaMember> members = new HashMap<>();
  private final Map<Integer, JDBIBlockDigest> blocks = new HashMap<>();
  /**
   * Used by createDigest, so the same digest row reached through several blocks or queries maps to
   * one object.
   */
  private final Map<Integer, JDBIDigest> digests = new HashMap<>();
  private final Map<Integer, JDBIBunch> bunches = new HashMap<>();

  /**
   * These file, count and sum queries are also prepared once in the constructor and reused.
   */
  private final Query<Map<String, Object>> selectFileHashes;
  private final Query<Map<String, Object>> selectFilesWithHash;
  private final Query<Map<String, Object>> countProjects;
  private final Query<Map<String, Object>> countFiles;
  private final Query<Map<String, Object>> countDigests;
  private final Query<Map<String, Object>> countProjectsWithGroup;
  private final Query<Map<String, Object>> countFilesWithGroup;
  private final Query<Map<String, Object>> countDigestsWithGroup;
  private final Query<Map<String, Object>> countFilesWithProject;
  private final Query<Map<String, Object>> countDigestsWithProject;
  private final Query<Map<String, Object>> sumFileSize;
  private final Query<Map<String, Object>> sumFileSizeWithProject;
  private final Query<Map<String, Object>> sumFileSizeWithGroup;
  private final Query<Map<String, Object>> countDigestsWithFile;

  /**
   * Opens the connection, prepares every query and statement on the one handle, and then creates
   * the mappers.
   */
  public JDBIStorage() {
    dbi = new DBI(DB_CONNECTION);
    handle = dbi.open();
    
    // Backticks quote the identifiers. The table named group needs them because GROUP is a
    // reserved word in SQL.
    selectGroups = handle.createQuery("SELECT * FROM `group`");
    selectGroupWithId = handle.createQuery("SELECT * FROM `group` WHERE `id`= :id");
    selectGroupWithName = handle.createQuery("SELECT `id` FROM `group` WHERE `name`= :name");
    insertGroup = handle.createStatement("INSERT INTO `group`(`name`) VALUES (:name)");
    
    selectProject = handle
        .createQuery("SELECT `id` FROM `project` WHERE `group_id`= :group_id AND `name`= :name");
    selectProjectWithId = handle.createQuery("SELECT * FROM `project` WHERE `id`= :id");
    selectProjectsWithGroup = handle.createQuery("SELECT * FROM `project` WHERE `group_id`= :group_id");
    insertProject = handle
        .createStatement("INSERT INTO `project`(`group_id`,`name`) VALUES (:group_id,:name)");
    removeProject = handle.createStatement("DELETE FROM `project` WHERE `id`= :id");
    
    selectFileWithId = handle.createQuery("SELECT * FROM `file` WHERE `id`= :id");
    selectFilesWithProject = handle.createQuery("SELECT * FROM `file` WHERE `project_id`= :project_id");
    // name_hash is computed from the project and file name by JavaFile.getNameHash. package_id
    // comes from getPackageId, which may insert the package.
    insertFile = handle
        .createStatement(
            "INSERT INTO `file`(`project_id`,`name`,`package_id`,`size`,`hash`,`name_hash`) "
              + "VALUES (:project_id,:name,:package_id,:size,:hash,:name_hash)");
    countFileWithHash = handle
        .createQuery("SELECT COUNT(`id`) FROM `file` WHERE `hash`=:hash AND `size`=:size");
    
    selectPackage = handle.createQuery("SELECT `id` FROM `package` WHERE `name`= :name");
    insertPackage = handle.createStatement("INSERT INTO `package`(`name`) VALUES (:name)");
    
    selectTypeWithId = handle.createQuery("SELECT * FROM `type` WHERE `id`= :id");
    insertType = handle
        .createStatement("INSERT INTO `type`(`name`,`file_id`) VALUES (:name,:file_id)");
    
    insertMember = handle
        .createStatement("INSERT INTO `member`(`name`,`type_id`,`digest_id`) "
            + "VALUES (:name,:type_id,:digest_id)");
    selectMemberWithId = handle.createQuery("SELECT * FROM `member` WHERE `id`= :id");
    
    selectBlockWithId = handle.createQuery("SELECT * FROM `digest` WHERE `id`= :id");
    selectBlocksWithBunchId = handle.createQuery("SELECT * FROM `block` WHERE `bunch_id`= :bunch_id");
    // Each column is aliased with a digest_ prefix, so createDigest can read rows from this query
    // and from selectBlocksWithDigestSizeHash with the same keys.
    selectDigestsWithBlockId = handle.createQuery("SELECT `digest`.`id` AS `digest_id`,"
        + "`digest`.`start` AS `digest_start`,`digest`.`end` AS `digest_end`,"
        + "`digest`.`start_line` AS `digest_start_line`,`digest`.`end_line` AS `digest_end_line`,"
        + "`digest`.`size` AS `digest_size`,`digest`.`hash` AS `digest_hash` "
        + "FROM `block_digest`,`digest` WHERE `block_digest`.`digest_id`= `digest`.`id` "
        + "AND `block_digest`.`block_id`= :block_id ORDER BY `digest`.`start`");
    // parent_id is bound as SQL NULL for a root digest. Child digests carry the id of their
    // enclosing block digest.
    insertDigest =
        handle
            .createStatement("INSERT INTO `digest`(`parent_id`,`file_id`,`start`,`end`," +
                "`start_line`,`end_line`,`size`,`hash`) VALUES (:parent_id,:file_id,:start,:end," +
                ":start_line,:end_line,:size,:hash)");
    
    insertBunch = handle.createStatement("INSERT INTO `bunch`(`size`,`hash`,`file_hash`) VALUES (:size,:hash,0)");
    updateBunchFileHash = handle.createStatement("UPDATE `bunch` SET `file_hash`= :file_hash WHERE `id`= :id");
    // Returns one row per bunch, largest size first, so the same size repeats. getBunchSizes
    // removes the repeats.
    selectBunchSizes = handle.createQuery("SELECT `size` FROM `bunch` ORDER BY `size` DESC");
    selectBunchWithSize = handle.createQuery("SELECT * FROM `bunch` WHERE `size`= :size");
    selectBunchWithSizeHash = handle
        .createQuery("SELECT * FROM `bunch` WHERE `size`= :size AND `hash`= :hash");
    // Adds up the sizes of the bunches that share a file_hash. For example, bunches of sizes 40
    // and 60 under one hash give 100, and each distinct total is listed once, largest first.
    selectFileBunchHashSizes = handle.createQuery("SELECT DISTINCT SUM(`size`) FROM `bunch` GROUP BY" +
    		" `file_hash` ORDER BY SUM(`size`) DESC");
    selectFileBunchHashesBySize = handle
        .createQuery("SELECT `file_hash` FROM "
            + "(SELECT SUM(`size`) AS `file_bunch_size`,`file_hash` FROM `bunch` "
            + "GROUP BY `file_hash`) AS `file_bunch` WHERE `file_bunch_size`= :size");
    selectBunchesWithFileHash = handle.createQuery(
        "SELECT * FROM `bunch` WHERE `file_hash`= :file_hash");
    // For each bunch with at least one block in the file, returns the bunch columns and the
    // smallest block start within that file.
    selectBunchesWithFileId = handle.createQuery("SELECT `bunch`.*,MIN(`block`.`start`) AS `block_start` "
        + "FROM `bunch`,`block` WHERE `block`.`bunch_id`= `bunch`.`id` AND `block`.`file_id`= :file_id "
        + "GROUP BY `bunch`.`id`");

    insertBlock =
        handle.createStatement("INSERT INTO `block`(`bunch_id`," +
            "`file_id`,`start`,`end`,`start_line`,`end_line`) VALUES " +
            "(:bunch_id,:file_id,:start,:end,:start_line,:end_line)");
    insertBlockDigest =
        handle
            .createStatement("INSERT INTO `block_digest`(`block_id`,`digest_id`) VALUES (:block_id,:digest_id)");
    
    // Together with the next query, this lets callers walk digests by size from largest down, and
    // then by each distinct hash within one size.
    selectDigestSizes = handle
        .createQuery("SELECT DISTINCT `size` FROM `digest` ORDER BY `size` DESC");
    selectDigestHashesWithSize = handle
        .createQuery("SELECT DISTINCT `hash` FROM `digest` WHERE `size`= :size");
    // Each row pairs a block with one of its child digests; top-level digests without a parent
    // are returned as their own single child. Rows come ordered by block, then in the order the
    // digests were stored.
    selectBlocksWithDigestSizeHash = handle
        .createQuery("SELECT `block`.`id` AS `id`,`block`.`file_id` AS `file_id`,"
              + "`block`.`start` AS `block_start`,`block`.`end` AS `block_end`,"
              + "`block`.`start_line` AS `block_start_line`,"
              + "`block`.`end_line` AS `block_end_line`,"
              + "`block`.`size` AS `block_size`,"
              + "`block`.`hash` AS `block_hash`,"
              + "`digest`.`id` AS `digest_id`,"
              + "`digest`.`parent_id` AS `digest_parent_id`,"
              + "`digest`.`start` AS `digest_start`,"
              + "`digest`.`end` AS `digest_end`,"
              + "`digest`.`start_line` AS `digest_start_line`,"
              + "`digest`.`end_line` AS `digest_end_line`,"
              + "`digest`.`size` AS `digest_size`,"
              + "`digest`.`hash` AS `digest_hash`"
              + "FROM `digest` AS `block`, `digest` "
              + "WHERE "
              + "   (     `block`.`id` = `digest`.`parent_id`   AND `block`.`id` IN "
              + "(SELECT `block`.`id` FROM `digest` AS `block`,`digest` "
              + "WHERE     `block`.`id` = `digest`.`parent_id`"
              + " AND `digest`.`size`= :size"
              + " AND `digest`.`hash`= :hash                                ) )       OR (     `block`.`id` = `digest`.`id`"
              + " AND `block`.`parent_id` IS NULL   AND `block`.`id` IN "
              + "(SELECT `block`.`id` FROM `digest` AS `block`,`digest` "
              + "WHERE     `block`.`id` = `digest`.`id`"
              + " AND `block`.`parent_id` IS NULL"
              + " AND `digest`.`size`= :size"
              + " AND `digest`.`hash`= :hash                               ))"
              + " ORDER BY `block`.`id`,`digest`.`id`");
    // Each distinct file hash appears once here. getJavaFiles(long) then returns every file row
    // that has that hash.
    selectFileHashes = handle.createQuery("SELECT DISTINCT `hash` FROM `file`");
    selectFilesWithHash = handle.createQuery("SELECT * FROM `file` WHERE `hash`= :hash");
    
    selectBunchFileHashes = handle.createQuery("SELECT DISTINCT `file_hash` FROM `bunch`");
    removeBunchWithId = handle.createStatement("DELETE FROM `bunch` WHERE `id`= :id");
    
    countProjects = handle.createQuery("SELECT COUNT(*) FROM `project`");
    countFiles = handle.createQuery("SELECT COUNT(*) FROM `file`");
    countDigests = handle.createQuery("SELECT COUNT(*) FROM `digest`");
    countProjectsWithGroup = handle
        .createQuery("SELECT COUNT(*) FROM `project` WHERE `group_id`= :group_id");
    // Joins file to project so that files are counted across all projects of one group.
    countFilesWithGroup = handle
        .createQuery("SELECT COUNT(*) FROM `file`,`project`"
               + " WHERE `project_id`= `project`.`id` AND `group_id`= :group_id");
    // Counts only digests that a member row points to through digest_id, which are member bodies.
    // Nested child digests have no member row and are not counted.
    countDigestsWithGroup = handle
        .createQuery("SELECT COUNT(*) FROM `digest`,`member`,`type`,`file`,`project`"
           + " WHERE `digest`.`id` = `member`.`digest_id`"
           + " AND `member`.`type_id`=`type`.`id`"
           + " AND `type`.`file_id`= `file`.`id`"
           + " AND `file`.`project_id` = `project`.`id`"
           + " AND `project`.`group_id`= :group_id");
    countFilesWithProject = handle.createQuery("SELECT COUNT(*) FROM `file` WHERE `project_id`= :project_id");
    // The same member-body count as the group version, limited to one project's files.
    countDigestsWithProject = handle
        .createQuery("SELECT COUNT(*) FROM `digest`,`member`,`type`,`file`"
           + " WHERE `digest`.`id` = `member`.`digest_id` "
           + " AND `member`.`type_id`=`type`.`id`"
           + " AND `type`.`file_id`= `file`.`id`"
           + " AND `file`.`project_id` = :project_id");
    sumFileSize = handle.createQuery("SELECT SUM(`size`) FROM `file`");
    sumFileSizeWithProject = handle.createQuery("SELECT SUM(`size`) FROM `file` WHERE `project_id`= :project_id");
    sumFileSizeWithGroup = handle
        .createQuery("SELECT SUM(`size`) FROM `file`,`project` WHERE `project_id`= `project`.`id` "
         + "AND `project`.`group_id`= :group_id");
    countDigestsWithFile = handle
        .createQuery("SELECT COUNT(*) FROM `digest`,`block`,`member`,`type`,`file` "
                   + "WHERE `block_id`= `block`.`id` AND `block`.`member_id`=`member`.`id` "
                   + "AND `member`.`type_id`=`type`.`id` AND `type`.`file_id`= :file_id");
    
    // The mappers are made last. They are inner classes that read the caches, which already exist
    // at this point.
    groupMapper = new JDBIProjectGroupMapper();
    projectMapper = new JDBIProjectMapper();
    fileMapper = new JDBIJavaFileMapper();
    typeMapper = new JDBIJavaTypeMapper();
    memberMapper = new JDBIMemberMapper();
    bunchMapper = new JDBIBunchMapper();
    bunchBlockMapper = new JDBIBunchBlockMapper();
  }

  /**
   * Returns null when no group has the name. A found group is a new object and is not placed in
   * the groups cache.
   */
  @Override
  public ProjectGroup findProjectGroup(String name) {
    Integer id = selectGroupWithName.bind("name", name).map(IntegerMapper.FIRST).first();
    if (id == null)
      return null;
    return new JDBIProjectGroup(id, name);
  }

  /**
   * The generated key of the insert becomes the group's id. The group is not cached, so a later
   * getGroup with this id queries again.
   */
  @Override
  public ProjectGroup storeProjectGroup(String name) {
    int id = insertGroup.bind("name", name).executeAndReturnGeneratedKeys(IntegerMapper.FIRST)
        .first();
    return new JDBIProjectGroup(id, name);
  }

  public JDBIProjectGroup getGroup(int id) {
    JDBIProjectGroup group = groups.get(id);
    if (group == null)
      group = selectGroupWithId.bind("id", id).map(groupMapper).first();
    return group;
  }
  
  /**
   * The group must be a JDBIProjectGroup, because its id is bound as group_id. Returns null when
   * the group has no project with that name.
   */
  @Override
  public Project findProject(ProjectGroup projectGroup, String name) {
    JDBIProjectGroup group = (JDBIProjectGroup) projectGroup;
    Integer id = selectProject.bind("group_id", group.getId()).bind("name", name)
        .map(IntegerMapper.FIRST).first();
    if (id == null)
      return null;
    return new JDBIProject(id, group.getId(), group, name);
  }

  /**
   * Builds the project with its group already set, so getGroup on it needs no query.
   */
  @Override
  public Project storeProject(ProjectGroup projectGroup, String name) {
    JDBIProjectGroup group = (JDBIProjectGroup) projectGroup;
    int id = insertProject.bind("group_id", group.getId()).bind("name", name)
        .executeAndReturnGeneratedKeys(IntegerMapper.FIRST).first();
    return new JDBIProject(id, group.getId(), group, name);
  }

  /**
   * Deletes only the project row with that id. Any cached JDBIProject for that id stays in the
   * projects map.
   */
  @Override
  public void remove(Project project) {
    removeProject.bind("id", ((JDBIProject)project).getId()).execute();
  }
  
  /**
   * Checks the cache first and queries only on a miss. Returns null when there is no row, since
   * first() gives null for an empty result.
   */
  public JDBIProject getProject(int id) {
    JDBIProject project = projects.get(id);
    if (project == null)
      project = selectProjectWithId.bind("id", id).map(projectMapper).first();
    return project;
  }

  /**
   * The raw List.class container lets a list of JDBIProject be returned as List<Project>. The
   * mapper supplies cached instances wherever they exist.
   */
  @Override
  public List<Project> getProjects(ProjectGroup group) {
    return selectProjectsWithGroup.bind("group_id", ((JDBIProjectGroup)group).getId()).map(projectMapper)
        .list(List.class);
  }

  /**
   * Resolves or creates the package before inserting the file, because the file row stores the
   * package id.
   */
  @Override
  public JavaFile storeJavaFile(Project project, String fileName, String packageName, int size,
      long hash) {
    int packageId = getPackageId(packageName);
    JDBIProject p = (JDBIProject) project;
    int id = insertFile.bind("project_id", p.getId()).bind("package_id", packageId)
        .bind("name", fileName).bind("size", size).bind("hash", hash)
        .bind("name_hash", JavaFile.getNameHash(project, fileName))
        .executeAndReturnGeneratedKeys(IntegerMapper.FIRST).first();
    JDBIJavaFile javaFile = new JDBIJavaFile(id, p.getId(), p, fileName, size, hash);
    // Caching the new file means types, blocks and mapper reads that refer to this id all use this
    // object.
    files.put(id, javaFile);
    return javaFile;
  }
  
  /**
   * The file is assumed to be stored already, so its own row counts once. For example, two stored
   * files with equal hash and size give a count of 2 and return true, while a single file gives 1
   * and returns false.
   */
  @Override
  public boolean isDuplicate(JavaFile javaFile) {
    int count = countFileWithHash.bind("hash", javaFile.getHash()).bind("size", javaFile.getSize())
        .map(IntegerMapper.FIRST).first();
    return count > 1;
  }

  public JDBIJavaFile getJavaFile(int id) {
    JDBIJavaFile file = files.get(id);
    if (file == null)
      file = selectFileWithId.bind("id", id).map(fileMapper).first();
    return file;
  }

  @Override
  public List<JavaFile> getJavaFiles(Project project) {
    return selectFilesWithProject.bind("project_id", ((JDBIProject)project).getId()).map(fileMapper)
        .list(List.class);
  }

  /**
   * Looks the package up by name and inserts it only when there is no row. So the first file in a
   * package creates its row, and later files reuse that id.
   */
  public int getPackageId(String packageName) {
    Integer id = selectPackage.bind("name", packageName).map(IntegerMapper.FIRST).first();
    if (id == null) {
      id = insertPackage.bind("name", packageName).executeAndReturnGeneratedKeys(IntegerMapper.FIRST).first();
    }
    return id.intValue();
  }

  /**
   * The new type is returned with its file set, but it is not added to the types cache.
   */
  @Override
  public JavaType storeType(JavaFile javaFile, String name) {
    JDBIJavaFile file = (JDBIJavaFile) javaFile;
    int id = insertType.bind("name", name).bind("file_id", file.getId())
        .executeAndReturnGeneratedKeys(IntegerMapper.FIRST).first();
    return new JDBIJavaType(id, file.getId(), javaFile, name);
  }
  
  /**
   * Cache first, then a query by id through the caching mapper. Returns null when there is no row.
   */
  public JavaType getJavaType(int id) {
    JDBIJavaType type = types.get(id);
    if (type == null)
      type = selectTypeWithId.bind("id", id).map(typeMapper).first();
    return type;
  }

  /**
   * When there is a body, the whole digest tree is written first, with no parent, and its root id
   * becomes the member's digest_id. With no body, blockId stays 0 and is bound as NULL.
   */
  @Override
  public JavaMember storeMember(JavaType javaType, String name, BlockDigest body) {
    int blockId = body != null ? storeBlockDigest(body, 0, ((JDBIJavaFile) javaType.getJavaFile()).getId())
        : 0;
    JDBIJavaType type = (JDBIJavaType) javaType;
    int id = insertMember.bind("type_id", type.getId())
        .bind("name", name)
        .bind("digest_id", blockId != 0 ? Integer.valueOf(blockId) : null)
        .executeAndReturnGeneratedKeys(IntegerMapper.FIRST).first();
    return new JDBIJavaMember(id, type.getId(), javaType, name);
  }
  
  /**
   * Same lookup pattern as the other getters: cache, then query, then null if there is no row.
   */
  public JavaMember getJavaMember(int id) {
    JDBIJavaMember member = members.get(id); 
    if (member == null)
      member = selectMemberWithId.bind("id", id).map(memberMapper).first();
    return member;
  }

  /**
   * Writes the tree parent first, so each child can be given its parent's generated id. For
   * example, block B with a child digest d and a child block C holding e inserts B, then d and C
   * under B, then e under C, and returns B's id.
   */
  protected int storeBlockDigest(BlockDigest block, int parentId, int fileId) {
    int id = storeDigest(block, parentId, fileId);
    for (Digest digest : block) {
      if (digest.isBlock())
        storeBlockDigest((BlockDigest) digest, id, fileId);
      else
        storeDigest(digest, id, fileId);
    }
    return id;
  }
  
  /**
   * The row is inserted first, and its generated id is stored on the object. The casts require
   * objects made by this storage's storeBlock and storeDigest factories.
   */
  protected int storeDigest(Digest digest, int parentId, int fileId) {
    int id = insertDigest
        .bind("parent_id", parentId != 0 ? Integer.valueOf(parentId) : null)
        .bind("file_id", fileId)
        .bind("start", digest.getStart())
        .bind("end", digest.getEnd())
        .bind("start_line", digest.getStartLine())
        .bind("end_line", digest.getEndLine())
        .bind("size", digest.getSize())
        .bind("hash", digest.getHash())
        .executeAndReturnGeneratedKeys(IntegerMapper.FIRST).first();
    if (digest.isBlock())
      ((JDBIBlockDigest) digest).setId(id);
    else
      ((JDBIDigest) digest).setId(id);
    return id;
  }

  /**
   * Only builds the object in memory, with the file's id for later lookup. No row is written until
   * a member body containing it is stored.
   */
  @Override
  public BlockDigest storeBlock(JavaFile javaFile, List<Digest> digests, int start, int end,
      int startLine, int endLine, int size, long hashValue) {
    return new JDBIBlockDigest(((JDBIJavaFile) javaFile).getId(), digests, start, end, startLine,
        endLine, size, hashValue);
  }

  /**
   * Keeps only the position, size and hash. The file id is supplied when the block that contains
   * the digest is written.
   */
  @Override
  public Digest storeDigest(JavaFile javaFile, int start, int end, int startLine, int endLine,
      int size, long hashValue) {
    return new JDBIDigest(start, end, startLine, endLine, size, hashValue);
  }

  /**
   * Every group row goes through the caching mapper, so groups already in the cache are returned
   * as the same instances.
   */
  @Override
  public Collection<ProjectGroup> getProjectGroups() {
    return selectGroups.map(groupMapper).list(List.class);
  }

  /**
   * Sizes come largest first, with each size once, as the query orders and de-duplicates them.
   */
  @Override
  public Iterator<Integer> getDigestSizeIterator() {
    return selectDigestSizes.map(IntegerMapper.FIRST).iterator();
  }

  @Override
  public Iterator<Long> getDigestHashIterator(int size) {
    return selectDigestHashesWithSize.bind("size", size).map(LongMapper.FIRST).iterator();
  }

  /**
   * Rebuilds each matching block and its child digests from joined rows. For example, rows for
   * block ids 7, 7 and 9 give block 7 with two digests and block 9 with one.
   */
  @Override
  public List<BlockDigest> getBlocks(int size, long hash) {
    List<BlockDigest> blocks = new ArrayList<>();
    int blockId = 0;
    int fileId = 0;
    List<Digest> digests = null;
    int start = 0;
    int end = 0;
    int startLine = 0;
    int endLine = 0;
    // The query orders rows by block id, so a new block id closes the block gathered so far. A
    // zero id is never a generated key, so the first row always opens a block without emitting
    // one.
    for (Map<String, Object> row: selectBlocksWithDigestSizeHash.bind("size", size)
        .bind("hash", hash).list()) {
      int id = (Integer)row.get("id");
      if (id != blockId) {
        // digests is null only before the first row, so nothing is emitted at the first change of
        // id.
        if (digests != null) {
          // The fields still hold the values of the block that has just ended, because they are
          // overwritten only after this emit.
          JDBIBlockDigest block =
              new JDBIBlockDigest(fileId, digests, start, end, startLine, endLine, size, hash); 
          block.setId(blockId);
          blocks.add(block);
        }
        blockId = id;
        fileId = (Integer)row.get("file_id");
        digests = new ArrayList<>();
        start = (Integer)row.get("block_start");
        end = (Integer)row.get("block_end");
        startLine = (Integer)row.get("block_start_line");
        endLine = (Integer)row.get("block_end_line");
        // The size and hash parameters are reused to hold each block's own values. The query was
        // bound once, in the loop header, so reassigning them does not change the query.
        size = (Integer)row.get("block_size");
        hash = (Long)row.get("block_hash");
      }
      // Every row adds exactly one child digest. A top-level digest row repeats the block's own
      // columns, so the block gets itself as its single child.
      digests.add(createDigest(row));
    }
    // Emits the last block, which has no following id change. An empty result leaves digests null
    // and returns an empty list.
    if (digests != null) {
      JDBIBlockDigest block =
        new JDBIBlockDigest(fileId, digests, start, end, startLine, endLine, size, hash); 
      block.setId(blockId);
      blocks.add(block);
    }
    return blocks;
  }
  
  /**
   * Reuses a digest already cached under the row's digest_id. Otherwise it builds one from the
   * digest_-prefixed columns, sets its id and caches it.
   */
  private JDBIDigest createDigest(Map<String, Object> row) {
    int digestId = (Integer)row.get("digest_id");
    JDBIDigest digest = digests.get(digestId);
    if (digest != null)
      return digest;
    digest = new JDBIDigest(
        (Integer)row.get("digest_start"),
        (Integer)row.get("digest_end"),
        (Integer)row.get("digest_start_line"),
        (Integer)row.get("digest_end_line"),
        (Integer)row.get("digest_size"),
        (Long)row.get("digest_hash"));
    digest.setId(digestId);
    digests.put(digestId, digest);
    return digest;
  }

  /**
   * Closes the single handle, after which every prepared query of this storage is unusable.
   */
  @Override
  public void close() {
    handle.close();
  }

  @Override
  public Collection<Long> getFileHashes() {
    return selectFileHashes.map(LongMapper.FIRST).list();
  }

  @Override
  public List<JavaFile> getJavaFiles(long hash) {
    // Returns every file whose content hash matches, across all projects, as cached instances
    // where they exist.
    return selectFilesWithHash.bind("hash", hash).map(fileMapper).list(List.class);
  }

  /**
   * Whole-table counts, each read as the single value of a one-row result.
   */
  @Override
  public int getProjectCount() {
    return countProjects.map(IntegerMapper.FIRST).first();
  }

  @Override
  public int getJavaFileCount() {
    return countFiles.map(IntegerMapper.FIRST).first();
  }

  @Override
  public int getDigestCount() {
    return countDigests.map(IntegerMapper.FIRST).first();
  }

  /**
   * The next three methods narrow the counts to one group through its project rows.
   */
  @Override
  public int getProjectCount(ProjectGroup group) {
    return countProjectsWithGroup.bind("group_id", ((JDBIProjectGroup)group).getId())
        .map(IntegerMapper.FIRST).first();
  }

  @Override
  public int getJavaFileCount(ProjectGroup group) {
    return countFilesWithGroup.bind("group_id", ((JDBIProjectGroup)group).getId())
        .map(IntegerMapper.FIRST).first();
  }

  @Override
  public int getDigestCount(ProjectGroup group) {
    return countDigestsWithGroup.bind("group_id", ((JDBIProjectGroup)group).getId())
        .map(IntegerMapper.FIRST).first();
  }

  @Override
  public int getJavaFileCount(Project project) {
    return countFilesWithProject.bind("project_id", ((JDBIProject)project).getId()).map(IntegerMapper.FIRST)
        .first();
  }

  @Override
  public int getDigestCount(Project project) {
    return countDigestsWithProject.bind("project_id", ((JDBIProject)project).getId()).map(IntegerMapper.FIRST)
        .first();

  }

  /**
   * Adds up the stored size column of every file. The next two methods limit the sum to one
   * project or one group.
   */
  @Override
  public long getJavaFileSize() {
    return sumFileSize.map(LongMapper.FIRST).first();
  }

  @Override
  public long getJavaFileSize(Project project) {
    return sumFileSizeWithProject.bind("project_id", ((JDBIProject)project).getId())
        .map(LongMapper.FIRST).first();
  }

  @Override
  public long getJavaFileSize(ProjectGroup group) {
    return sumFileSizeWithGroup.bind("group_id", ((JDBIProjectGroup)group).getId())
        .map(LongMapper.FIRST).first();
  }

  @Override
  public int getDigestCount(JavaFile javaFile) {
    return 0;
  }

  @Override
  public Bunch alreadyBunched(BlockDigest b1, BlockDigest b2) {
    return null;
  }

  @Override
  public void addBunch(BlockDigest b1, BlockDigest b2, Bunch bunch) {
  }

  /**
   * Returns the first bunch with this size and hash, or null if none. A bunch new to the cache has
   * its blocks loaded at this point.
   */
  @Override
  public Bunch findBunch(int size, long hash) {
    return selectBunchWithSizeHash.bind("size", size).bind("hash", hash).map(bunchMapper)
        .first();
  }

  /**
   * The row starts with file_hash 0 and the bunch starts with no blocks. It is cached so that
   * later reads by id return this object.
   */
  @Override
  public Bunch storeBunch(int size, long hash) {
    int id = insertBunch.bind("size", size).bind("hash", hash)
        .executeAndReturnGeneratedKeys(IntegerMapper.FIRST).first();
    JDBIBunch bunch = new JDBIBunch(id, size, hash);
    bunches.put(id, bunch);
    return bunch;
  }

  /**
   * The in-memory bunch decides first. If it rejects the block, nothing is written and null is
   * returned.
   */
  @Override
  public BunchBlock addBlock(Bunch bunch, JavaFile javaFile, List<Digest> digests) {
    JDBIBunchBlock block = new JDBIBunchBlock(javaFile, digests);
    if (!bunch.addBlock(block, javaFile))
      return null;
    int bunchId = ((JDBIBunch)bunch).getId();
    // The block's range runs from the first digest's start to the last digest's end. For example,
    // digests at 10–20 and 30–45 store start 10 and end 45, so the list must be non-empty and
    // ordered by position.
    int last = digests.size() - 1;
    int blockId = insertBlock.bind("bunch_id", bunchId).bind("file_id", ((JDBIJavaFile)javaFile).getId())
        .bind("start", digests.get(0).getStart()).bind("end", digests.get(last).getEnd())
        .bind("start_line", digests.get(0).getStartLine()).bind("end_line", digests.get(last).getEndLine())
        .executeAndReturnGeneratedKeys(IntegerMapper.FIRST).first();
    block.setId(blockId);
    for (Digest digest: digests) {
      // Links each digest through the id storeDigest gave it, so the digests must already have
      // been written through storeMember.
      insertBlockDigest.bind("block_id", blockId).bind("digest_id", ((JDBIDigest)digest).getId()).execute();
    }
    // Runs after the in-memory add, so the stored file_hash matches the bunch's blocks, including
    // the one just added.
    updateBunchFileHash.bind("id", bunchId).bind("file_hash", bunch.getFileHash()).execute();
    return block;
  }

  @Override
  public Integer[] getBunchSizes() {
    // The query lists a size once per bunch; each is kept once, in its order.
    LinkedHashSet<Integer> sizes = new LinkedHashSet<>(selectBunchSizes.map(IntegerMapper.FIRST).list());
    return sizes.toArray(new Integer[sizes.size()]);
  }

  @Override
  public Collection<? extends Bunch> getBunches(int size) {
    // Mapping through bunchMapper gives one shared instance per bunch id, and loads the blocks of
    // any bunch not yet cached.
    return selectBunchWithSize.bind("size", size).map(bunchMapper).list();
  }

  @Override
  public Collection<Integer> getFileBunchSizes() {
    return selectFileBunchHashSizes.map(IntegerMapper.FIRST).list();
  }

  @Override
  public List<Long> getFileBunchHashes(int size) {
    // Returns the file hashes whose bunches add up to exactly this size, which pairs with the
    // totals from getFileBunchSizes.
    return selectFileBunchHashesBySize.bind("size", size).map(LongMapper.FIRST).list();
  }

  @Override
  public List<Bunch> getBunches(long fileHash) {
    return selectBunchesWithFileHash.bind("file_hash", fileHash).map(bunchMapper).list(List.class);
  }

  @Override
  public Iterator<Long> getBunchFileHashIterator() {
    // Walks each distinct file_hash that appears on bunch rows.
    return selectBunchFileHashes.map(LongMapper.FIRST).iterator();
  }

  @Override
  public void removeBunch(Bunch bunch) {
    // Deletes only the bunch row. A cached JDBIBunch for that id stays in the bunches map.
    removeBunchWithId.bind("id", ((JDBIBunch)bunch).getId()).execute();
  }

  @Override
  public SortedMap<Integer, Bunch> getBunches(JavaFile javaFile) {
    // The smallest start of a bunch's blocks in the file maps to the bunch.
    SortedMap<Integer, Bunch> res = new TreeMap<>();
    // list() is called only to run the mapping. The lambda's result is discarded, and if two
    // bunches share a smallest start, the later row replaces the earlier in the map.
    selectBunchesWithFileId.bind("file_id", ((JDBIJavaFile) javaFile).getId())
        .map((index, rs, context) -> res.put(rs.getInt("block_start"), bunchMapper.map(index, rs, context)))
        .list();
    return res;
  }
}
