package com.valradex.github;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;

/**
 * Example run of JGitClient: clones a branch, lists its files, then commits and pushes one new file.
 * Arguments: repository URL, branch, work folder, and optionally user and password.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		String repoUrl = args[0];
		String branch = args[1];
		String workFolder = args[2];
		String userName = args.length > 3 ? args[3] : "";
		String password = args.length > 4 ? args[4] : "";

		JGitClient.cloneRepository("clone", repoUrl, workFolder, branch, userName, password, true);
		System.out.println("Files: " + JGitClient.listFilesWithBlobFilter(repoUrl, userName, password, branch, null));

		String localPath = workFolder + File.separator + "clone";
		Files.writeString(Path.of(localPath, "example.txt"), "Written by the example at " + Instant.now() + "\n");
		System.out.println(JGitClient.stageAndCommitFiles(localPath, userName, password, List.of("example.txt"),
				"Add example.txt", true));
	}

}
