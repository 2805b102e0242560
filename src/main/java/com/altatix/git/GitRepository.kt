package com.altatix.git

import java.nio.file.Files
import java.nio.file.Path
import org.eclipse.jgit.api.Git
import org.eclipse.jgit.diff.DiffAlgorithm
import org.eclipse.jgit.diff.DiffEntry
import org.eclipse.jgit.diff.DiffFormatter
import org.eclipse.jgit.diff.RawText
import org.eclipse.jgit.diff.RawTextComparator
import org.eclipse.jgit.lib.Constants
import org.eclipse.jgit.lib.Repository
import org.eclipse.jgit.revwalk.RevCommit
import org.eclipse.jgit.revwalk.RevWalk
import org.eclipse.jgit.storage.file.FileRepositoryBuilder
import org.eclipse.jgit.treewalk.CanonicalTreeParser
import org.eclipse.jgit.treewalk.FileTreeIterator
import org.eclipse.jgit.treewalk.TreeWalk
import org.eclipse.jgit.treewalk.filter.NotIgnoredFilter
import org.eclipse.jgit.util.io.DisabledOutputStream

/**
 * The Git repository that holds a folder. Paths in and out are relative to that folder, which may lie
 * below the repository's top.
 */
class GitRepository private constructor(private val repository: Repository, private val prefix: String) : AutoCloseable {
    /** A commit. */
    data class Commit(val sha: String)

    /** A commit to compare, or the working tree when [commit] is null. */
    class Revision(internal val commit: RevCommit?) {
        val isWorktree: Boolean get() = commit == null
    }

    /** A changed file: [basePath] is null for an added file, [headPath] for a deleted one. */
    data class Change(val basePath: String?, val headPath: String?)

    /** A run of changed lines: [headLines] lines from the 1-based [headStart] in head. */
    data class Edit(val headStart: Int, val headLines: Int)

    /** The current commit, or null on an unborn branch. */
    fun head(): Commit? = repository.resolve(Constants.HEAD)?.let { Commit(it.name) }

    /** Whether tracked files have uncommitted changes; untracked files do not count. */
    fun dirty(): Boolean = Git(repository).status().call().hasUncommittedChanges()

    /** A commit-ish, or [WORKTREE] for the working tree; null when the name resolves to nothing. */
    fun resolve(name: String): Revision? {
        // Checked before any lookup, so a branch or tag named "worktree" cannot be reached by its
        // name.
        if (name == WORKTREE) return Revision(null)
        // ^{commit} peels a tag to its commit and rejects a tree or blob; a name Git cannot parse
        // counts as unresolved.
        val id = runCatching { repository.resolve("$name^{commit}") }.getOrNull() ?: return null
        // The walk closes once the commit is parsed; the commit keeps its tree.
        return RevWalk(repository).use { Revision(it.parseCommit(id)) }
    }

    /** The files changed from [base] to [head], renames paired. */
    fun changes(base: Revision, head: Revision): List<Change> {
        val reader = repository.newObjectReader()
        return reader.use {
            DiffFormatter(DisabledOutputStream.INSTANCE).use { formatter ->
                formatter.setRepository(repository)
                formatter.isDetectRenames = true
                // A working-tree base has no tree to compare from, so it gives no changes at all.
                val old = CanonicalTreeParser(null, reader, base.commit?.tree ?: return emptyList())
                val new = head.commit?.let { CanonicalTreeParser(null, reader, it.tree) }
                // The working tree is read without the files Git ignores, such as build outputs.
                if (new == null) formatter.setPathFilter(NotIgnoredFilter(1))
                // Paths come back from the repository's top, not from the folder.
                formatter.scan(old, new ?: FileTreeIterator(repository)).mapNotNull { entry ->
                    val before = entry.oldPath.takeUnless { entry.changeType == DiffEntry.ChangeType.ADD }?.let(::local)
                    val after = entry.newPath.takeUnless { entry.changeType == DiffEntry.ChangeType.DELETE }?.let(::local)
                    // An entry wholly outside the folder drops out; a rename across the folder's
                    // edge keeps only its inside side.
                    if (before == null && after == null) null else Change(before, after)
                }
            }
        }
    }

    /** The file's text at [revision], or null where it has none. */
    fun text(revision: Revision, path: String): String? {
        // The working tree is read from disk; a missing path or a directory gives null.
        val commit = revision.commit
            ?: return repository.workTree.toPath().resolve(prefix + path).takeIf { Files.isRegularFile(it) }?.let(Files::readString)
        // A path absent from the commit's tree gives null; the bytes are decoded with the
        // platform's default charset.
        return TreeWalk.forPath(repository, prefix + path, commit.tree)?.use { walk ->
            String(repository.open(walk.getObjectId(0)).bytes)
        }
    }

    // A repository path as a path from the folder, or null outside it.
    private fun local(path: String) = if (path.startsWith(prefix)) path.removePrefix(prefix) else null

    override fun close() = repository.close()

    companion object {
        /** The revision name of the working tree. */
        const val WORKTREE = "worktree"

        /** The repository holding [path], searching upward, or null. */
        fun find(path: Path): GitRepository? {
            // The real path, so the upward search climbs the folder's own parents, not a ".." in its name.
            val real = path.toRealPath()
            // The search climbs from the folder; gitDir stays null when no repository is found.
            val builder = FileRepositoryBuilder().findGitDir(real.toFile())
            if (builder.gitDir == null) return null
            val repository = builder.build()
            // A bare repository has no working tree to hold the folder.
            if (repository.isBare) return null.also { repository.close() }
            val top = repository.workTree.toPath().toRealPath()
            // From the top, "a/b" becomes the prefix "a/b/"; the top itself gives "", so every
            // repository path is local.
            val inside = top.relativize(real).joinToString("/")
            return GitRepository(repository, if (inside.isEmpty()) "" else "$inside/")
        }

        /** The line edits that turn [baseText] into [headText]. */
        fun edits(baseText: String, headText: String): List<Edit> =
            DiffAlgorithm.getAlgorithm(DiffAlgorithm.SupportedAlgorithm.HISTOGRAM)
                .diff(RawTextComparator.DEFAULT, RawText(baseText.toByteArray()), RawText(headText.toByteArray()))
                .map { Edit(it.beginB + 1, it.lengthB) }
    }
}
