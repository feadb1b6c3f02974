/*
 * Tests JGitClient's static operations against a bare repository that is rebuilt in a JUnit
 * temporary folder before each test. Covered are cloning a default or named branch, rejecting or
 * replacing a non-empty target, listing blob paths of a branch with an optional folder filter,
 * staging with commit and push, and recursive deletion. seedRemote commits into a separate seed
 * repository and pushes it, so main holds four files at several depths and feature adds one deeper
 * file. Helpers read the remote's main head and count jgit-prefixed entries in the system temp
 * folder to show that listing removes its temporary clone.
 */
package com.valradex.github;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JGitClientTest {

	@TempDir
	Path tmp;

	String remote;

	String work;

	/** Bare remote: main with files at several depths, feature with one more commit. */
	@BeforeEach
	void seedRemote() throws Exception {
		remote = tmp.resolve("remote.git").toString();
		work = tmp.resolve("work").toString();
		// A bare remote has no working tree, so pushes to main are accepted.
		Git.init().setBare(true).setInitialBranch("main").setDirectory(Path.of(remote).toFile()).call().close();
		try (Git seed = Git.init().setInitialBranch("main").setDirectory(tmp.resolve("seed").toFile()).call()) {
			write("seed/a.txt", "seed/docs/b.txt", "seed/docs/sub/c.txt", "seed/docs2/d.txt");
			seed.add().addFilepattern(".").call();
			seed.commit().setMessage("main").call();
			// feature branches from the main commit, so it carries all four main files plus
			// docs/sub/deep/e.txt.
			seed.checkout().setCreateBranch(true).setName("feature").call();
			write("seed/docs/sub/deep/e.txt");
			seed.add().addFilepattern(".").call();
			seed.commit().setMessage("feature").call();
			// setPushAll pushes every local branch, so both main and feature exist on the remote.
			seed.push().setRemote(remote).setPushAll().call();
		}
	}

	void write(String... paths) throws Exception {
		for (String path : paths) {
			Files.createDirectories(tmp.resolve(path).getParent());
			// Each file's content is its own path, which makes the contents distinct.
			Files.writeString(tmp.resolve(path), path);
		}
	}

	String remoteHead() throws Exception {
		try (Git git = Git.open(Path.of(remote).toFile())) {
			// Returns the hex commit id so it can be compared with the CommitId in a commit
			// result.
			return git.getRepository().resolve("refs/heads/main").name();
		}
	}

	long temporaryClones() throws Exception {
		try (Stream<Path> entries = Files.list(Path.of(System.getProperty("java.io.tmpdir")))) {
			return entries.filter(p -> p.getFileName().toString().startsWith("jgit")).count();
		}
	}

	@Test
	void cloneDefaultAndNamedBranch() throws Exception {
		JGitClient.cloneRepository("repo", remote, work, null, "", "", false);
		JGitClient.cloneRepository("branch", remote, work, "feature", "", "", false);
		assertTrue(Files.exists(tmp.resolve("work/repo/docs/sub/c.txt")));
		// A null branch clones the default branch main, which lacks the feature-only file.
		assertFalse(Files.exists(tmp.resolve("work/repo/docs/sub/deep/e.txt")));
		assertTrue(Files.exists(tmp.resolve("work/branch/docs/sub/deep/e.txt")));
	}

	@Test
	void cloneIntoNonEmptyTarget() throws Exception {
		write("work/repo/old.txt");
		// Without the overwrite flag a non-empty target is rejected; with true it is replaced and
		// old.txt disappears.
		assertThrows(IllegalArgumentException.class,
				() -> JGitClient.cloneRepository("repo", remote, work, "main", "", "", false));
		JGitClient.cloneRepository("repo", remote, work, "main", "", "", true);
		assertFalse(Files.exists(tmp.resolve("work/repo/old.txt")));
		assertTrue(Files.exists(tmp.resolve("work/repo/a.txt")));
	}

	@Test
	void listAllFilesAtMainAndDeleteTemporaryClone() throws Exception {
		long before = temporaryClones();
		assertEquals(List.of("a.txt", "docs/b.txt", "docs/sub/c.txt", "docs2/d.txt"),
				JGitClient.listFilesWithBlobFilter(remote, "", "", "main", null));
		assertEquals(before, temporaryClones());
	}

	@Test
	void listFolderOnOtherBranchAndUnknownRevision() throws Exception {
		// The docs filter keeps nested paths but excludes docs2/d.txt, which only shares the
		// string prefix.
		assertEquals(List.of("docs/b.txt", "docs/sub/c.txt", "docs/sub/deep/e.txt"),
				JGitClient.listFilesWithBlobFilter(remote, "", "", "feature", "docs"));
		assertThrows(IllegalArgumentException.class,
				() -> JGitClient.listFilesWithBlobFilter(remote, "", "", "no-such-branch", null));
	}

	@Test
	void stageCommitAndPush() throws Exception {
		JGitClient.cloneRepository("repo", remote, work, "main", "", "", false);
		write("work/repo/new.txt", "work/repo/docs/new.txt");
		String result = JGitClient.stageAndCommitFiles(work + "/repo", "", "", List.of("new.txt", "docs/new.txt"),
				"add two", true);
		// The reported id must equal the remote's new main head, which shows the push landed.
		assertEquals("status::OK CommitId::" + remoteHead(), result);
		assertTrue(JGitClient.listFilesWithBlobFilter(remote, "", "", "main", null)
				.containsAll(List.of("new.txt", "docs/new.txt")));
	}

	@Test
	void missingFileStagesNothingAndNoPushCommitsLocally() throws Exception {
		JGitClient.cloneRepository("repo", remote, work, "main", "", "", false);
		write("work/repo/new.txt");
		String head = remoteHead();
		assertThrows(IllegalArgumentException.class, () -> JGitClient.stageAndCommitFiles(work + "/repo", "", "",
				List.of("new.txt", "missing.txt"), "add", true));
		try (Git git = Git.open(tmp.resolve("work/repo").toFile())) {
			// One missing path aborts staging entirely, so not even new.txt is added to the index.
			assertTrue(git.status().call().getAdded().isEmpty());
			// With push false the result is status::FAILED, yet the commit exists locally and the
			// remote head stays unchanged.
			assertEquals("status::FAILED",
					JGitClient.stageAndCommitFiles(work + "/repo", "", "", List.of("new.txt"), "local", false));
			assertEquals("local", git.log().call().iterator().next().getFullMessage());
		}
		assertEquals(head, remoteHead());
	}

	@Test
	void deleteNestedTree() throws Exception {
		write("tree/a/b/c.txt", "tree/d.txt");
		assertTrue(JGitClient.deleteDirectory(tmp.resolve("tree").toFile()));
		assertFalse(Files.exists(tmp.resolve("tree")));
	}

}
