/*
 * Collects every dbt_project.yml file met during a file-tree walk into a caller-owned list. It
 * prunes directories whose names appear in DbtConnector.ignoredDirs.
 */
package app.aggregate

import java.nio.file.FileVisitResult
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes

class ProjectFileVisitor(
    private val root: Path,
    private val projectFiles: MutableList<Path>,
) : SimpleFileVisitor<Path>() {
    /**
     * The root itself is never skipped, so a walk started inside a directory named "target" still
     * descends into it.
     */
    override fun preVisitDirectory(
        dir: Path,
        attrs: BasicFileAttributes,
    ) = if (dir != root && dir.fileName.toString() in DbtConnector.ignoredDirs) {
        FileVisitResult.SKIP_SUBTREE
    } else {
        FileVisitResult.CONTINUE
    }

    override fun visitFile(
        file: Path,
        attrs: BasicFileAttributes,
    ): FileVisitResult {
        if (file.fileName.toString() == "dbt_project.yml") {
            projectFiles.add(file)
        }
        return FileVisitResult.CONTINUE
    }
}
