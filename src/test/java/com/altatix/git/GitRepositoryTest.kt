package com.altatix.git

import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.eclipse.jgit.api.Git
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class GitRepositoryTest {
    @TempDir
    lateinit var root: Path

    @TempDir
    lateinit var outside: Path

    @Test
    fun `edits at the first and last lines, an insertion and a deletion`() {
        assertEquals(listOf(GitRepository.Edit(1, 1)), GitRepository.edits("a\nb\nc\n", "A\nb\nc\n"))
        assertEquals(listOf(GitRepository.Edit(3, 1)), GitRepository.edits("a\nb\nc\n", "a\nb\nC\n"))
        assertEquals(listOf(GitRepository.Edit(2, 2)), GitRepository.edits("a\nb\n", "a\nx\ny\nb\n"))
        assertEquals(listOf(GitRepository.Edit(2, 0)), GitRepository.edits("a\nb\nc\n", "a\nc\n"))
        assertEquals(listOf(GitRepository.Edit(1, 2)), GitRepository.edits("", "a\nb\n"))
    }

    @Test
    fun `revisions, an untracked file and the changes of the working tree`() {
        Git.init().setDirectory(root.toFile()).call().use { git ->
            Files.writeString(root.resolve("a.txt"), "one\n")
            git.add().addFilepattern("a.txt").call()
            git.commit().setMessage("first").setAuthor("t", "t@t").setCommitter("t", "t@t").call()
        }
        GitRepository.find(root)!!.use { repo ->
            Files.writeString(root.resolve("new.txt"), "untracked\n")
            assertEquals(false, repo.dirty())
            val head = repo.resolve("HEAD")!!
            val worktree = repo.resolve(GitRepository.WORKTREE)!!
            assertTrue(worktree.isWorktree && !head.isWorktree)
            assertNull(repo.resolve("no-such-branch"))
            Files.writeString(root.resolve("a.txt"), "two\n")
            assertEquals(true, repo.dirty())
            assertEquals("one\n" to "two\n", repo.text(head, "a.txt") to repo.text(worktree, "a.txt"))
            assertEquals(
                setOf(GitRepository.Change("a.txt", "a.txt"), GitRepository.Change(null, "new.txt")),
                repo.changes(head, worktree).toSet(),
            )
        }
        // A folder named through the repository's own folder is still outside it.
        assertNull(GitRepository.find(root.resolve("..").resolve(outside.fileName)))
    }
}
