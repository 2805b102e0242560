/*
 * Checks GitRepository against real repositories that JGit creates in temporary folders. One test
 * covers the line edits computed between two texts. The other covers a found repository's dirty
 * check and where its bounds lie.
 */
package com.altatix.git

import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertNull
import org.eclipse.jgit.api.Git
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class GitRepositoryTest {
    @TempDir
    lateinit var root: Path

    @TempDir
    lateinit var outside: Path

    @Test
    fun `an insertion's edit starts at its first new line`() {
        assertEquals(listOf(GitRepository.Edit(2, 2)), GitRepository.edits("a\nb\n", "a\nx\ny\nb\n"))
    }

    @Test
    fun `an untracked file leaves the tree clean, and a folder named through the repository's is outside it`() {
        Git.init().setDirectory(root.toFile()).call().use { git ->
            Files.writeString(root.resolve("a.txt"), "one\n")
            git.add().addFilepattern("a.txt").call()
            git.commit().setMessage("first").setAuthor("t", "t@t").setCommitter("t", "t@t").call()
        }
        GitRepository.find(root)!!.use { repo ->
            Files.writeString(root.resolve("new.txt"), "untracked\n")
            // new.txt is never added, so an untracked file alone must not make the tree dirty.
            assertEquals(false, repo.dirty())
        }
        // A folder named through the repository's own folder is still outside it.
        assertNull(GitRepository.find(root.resolve("..").resolve(outside.fileName)))
    }
}
