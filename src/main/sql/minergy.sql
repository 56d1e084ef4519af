-- Minergy's MariaDB schema: the tables and columns that JDBIStorage's statements name.
-- What hangs under a project goes with it (ON DELETE CASCADE), so remove(project) drops its index.

CREATE TABLE `group` (
  `id` INT AUTO_INCREMENT PRIMARY KEY,
  `name` VARCHAR(255) NOT NULL
);

CREATE TABLE `project` (
  `id` INT AUTO_INCREMENT PRIMARY KEY,
  `group_id` INT NOT NULL,
  `name` VARCHAR(255) NOT NULL,
  FOREIGN KEY (`group_id`) REFERENCES `group` (`id`) ON DELETE CASCADE
);

CREATE TABLE `package` (
  `id` INT AUTO_INCREMENT PRIMARY KEY,
  `name` VARCHAR(255) NOT NULL
);

CREATE TABLE `file` (
  `id` INT AUTO_INCREMENT PRIMARY KEY,
  `project_id` INT NOT NULL,
  `name` VARCHAR(1024) NOT NULL,
  `package_id` INT NOT NULL,
  `size` INT NOT NULL,
  `hash` BIGINT NOT NULL,
  `name_hash` BIGINT NOT NULL,
  KEY (`hash`),
  FOREIGN KEY (`project_id`) REFERENCES `project` (`id`) ON DELETE CASCADE,
  FOREIGN KEY (`package_id`) REFERENCES `package` (`id`)
);

CREATE TABLE `type` (
  `id` INT AUTO_INCREMENT PRIMARY KEY,
  `name` VARCHAR(255) NOT NULL,
  `file_id` INT NOT NULL,
  FOREIGN KEY (`file_id`) REFERENCES `file` (`id`) ON DELETE CASCADE
);

-- parent_id has no foreign key: digests nest deeper than the cascades InnoDB follows, and they go
-- with their file.
CREATE TABLE `digest` (
  `id` INT AUTO_INCREMENT PRIMARY KEY,
  `parent_id` INT NULL,
  `file_id` INT NOT NULL,
  `block_id` INT NULL,
  `start` INT NOT NULL,
  `end` INT NOT NULL,
  `start_line` INT NOT NULL,
  `end_line` INT NOT NULL,
  `size` INT NOT NULL,
  `hash` BIGINT NOT NULL,
  KEY (`parent_id`),
  KEY (`size`, `hash`),
  FOREIGN KEY (`file_id`) REFERENCES `file` (`id`) ON DELETE CASCADE
);

CREATE TABLE `member` (
  `id` INT AUTO_INCREMENT PRIMARY KEY,
  `name` VARCHAR(255) NOT NULL,
  `type_id` INT NOT NULL,
  `digest_id` INT NULL,
  FOREIGN KEY (`type_id`) REFERENCES `type` (`id`) ON DELETE CASCADE,
  FOREIGN KEY (`digest_id`) REFERENCES `digest` (`id`) ON DELETE CASCADE
);

CREATE TABLE `bunch` (
  `id` INT AUTO_INCREMENT PRIMARY KEY,
  `size` INT NOT NULL,
  `hash` BIGINT NOT NULL,
  `file_hash` BIGINT NOT NULL,
  KEY (`size`, `hash`),
  KEY (`file_hash`)
);

CREATE TABLE `block` (
  `id` INT AUTO_INCREMENT PRIMARY KEY,
  `bunch_id` INT NOT NULL,
  `file_id` INT NOT NULL,
  `member_id` INT NULL,
  `start` INT NOT NULL,
  `end` INT NOT NULL,
  `start_line` INT NOT NULL,
  `end_line` INT NOT NULL,
  FOREIGN KEY (`bunch_id`) REFERENCES `bunch` (`id`) ON DELETE CASCADE,
  FOREIGN KEY (`file_id`) REFERENCES `file` (`id`) ON DELETE CASCADE
);

CREATE TABLE `block_digest` (
  `block_id` INT NOT NULL,
  `digest_id` INT NOT NULL,
  FOREIGN KEY (`block_id`) REFERENCES `block` (`id`) ON DELETE CASCADE,
  FOREIGN KEY (`digest_id`) REFERENCES `digest` (`id`) ON DELETE CASCADE
);
