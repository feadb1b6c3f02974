package com.valradex.github;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jgit.api.CloneCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.transport.PushResult;
import org.eclipse.jgit.transport.RemoteRefUpdate;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;
import org.eclipse.jgit.treewalk.TreeWalk;

public class JGitClient {

	/**
	 * clone repository with credentials on lcoal directory
	 * 
	 * @param repoName
	 * @param repoUrl
	 * @param localPath
	 * @param branch
	 * @param userName
	 * @param password
	 * @param removeExisitingFolder
	 * @throws GitAPIException
	 * @throws IllegalArgumentException
	 * @throws IOException
	 */
	public static void cloneRepository(String repoName, String repoUrl, String localPath, String branch,
			String userName, String password, boolean removeExisitingFolder)
			throws GitAPIException, IllegalArgumentException, IOException {

		localPath = localPath + File.separator + repoName;

		File localDir = new File(localPath);

		if (!localDir.exists()) {

			localDir.mkdirs();

		} else if (localDir.exists() && localDir.isDirectory() && localDir.list().length > 0) {

			// An existing empty directory is reused; a non-empty one is cleared only when removal
			// is allowed.
			if (!removeExisitingFolder) {
				throw new IllegalArgumentException("Target directory not empty");
			}

			deleteDirectory(localDir);

		}

		CloneCommand cloneCommand = Git.cloneRepository().setURI(repoUrl).setCredentialsProvider(
				new UsernamePasswordCredentialsProvider(userName, password)).setDirectory(localDir);

		// Null or empty branch clones the remote default branch.
		if (branch != null && !branch.equals("")) {
			cloneCommand.setBranch("refs/heads/" + branch);
		}

		try (Git result = cloneCommand.call()) {

			System.out.println("Repository created: " + result.getRepository().getDirectory());
		}
	}

	public static List<String> listFilesWithBlobFilter(String repoUrl, String username, String password, String revision,
			String path) throws GitAPIException, IllegalArgumentException, IOException {
		TreeWalk treeWalk = null;
		RevWalk revWalk = null;
		Repository repository = null;
		Git git = null;
		List<String> filePaths = new ArrayList<>();

		String uuidString = UUID.randomUUID().toString().replaceAll("-", "");
		String randomDirName = "jgit" + uuidString;
		Path tempDirectory = Files.createTempDirectory(randomDirName);

		try {

			// Clone the repository with credentials
			git = Git.cloneRepository().setURI(repoUrl)
					.setCredentialsProvider(new UsernamePasswordCredentialsProvider(username, password))
					.setDirectory(tempDirectory.toFile()).setNoCheckout(true).setCloneAllBranches(false).call();

			repository = git.getRepository();

			ObjectId objectId = repository.resolve(revision); // Resolve the revision locally

			if (objectId == null) {
				// Branches other than the default exist only as remote-tracking refs after the
				// clone, hence the origin/ fallback.
				objectId = repository.resolve("origin/" + revision); // Fall back to the remote-tracking branch
			}

			if (objectId == null) {
				throw new IllegalArgumentException("Could not resolve revision: " + revision);
			}

			revWalk = new RevWalk(repository);
			RevCommit commit = revWalk.parseCommit(objectId);

			treeWalk = new TreeWalk(repository);
			treeWalk.addTree(commit.getTree());
			treeWalk.setRecursive(true);

			while (treeWalk.next()) {
				if (!treeWalk.isSubtree()) {
					String filePath = treeWalk.getPathString();
					// If a path is provided, filter files to include only those within that
					// directory
					if (path != null && !path.isEmpty()) {
						// Only add files located anywhere under the specified path
						if (filePath.startsWith(path + "/")) {
							filePaths.add(filePath);
						}
					} else {
						// if no path is provided, add all file paths
						filePaths.add(filePath);
					}
				}
			}

		} finally {

			// Walkers and the repository are closed before the directory is deleted, so no handles
			// stay open on its files.
			if (treeWalk != null) {
				treeWalk.close();
			}
			if (revWalk != null) {
				revWalk.close();
			}

			if (git != null) {
				git.close();
			}

			// Runs even when the clone fails or the revision cannot be resolved, so temp clones do
			// not pile up.
			if (Files.exists(tempDirectory)) {
				deleteDirectory(tempDirectory.toFile());
			}
		}

		return filePaths;
	}

	/**
	 * 
	 * Delete temp directory used for cloning the repo
	 * 
	 * @param directoryToBeDeleted
	 * @return
	 */
	public static boolean deleteDirectory(File directoryToBeDeleted) {

		// listFiles returns null for a plain file, which ends the recursion; children go first
		// because delete fails on a non-empty directory.
		File[] allContents = directoryToBeDeleted.listFiles();

		if (allContents != null) {
			for (File file : allContents) {
				deleteDirectory(file);
			}
		}

		return directoryToBeDeleted.delete();
	}

	/**
	 * 
	 * @param localPath
	 * @param userName
	 * @param password
	 * @param files
	 * @param commitMessage
	 * @param pushToRemote
	 * @return
	 * @throws IOException
	 * @throws GitAPIException
	 */
	public static String stageAndCommitFiles(String localPath, String userName, String password, List<String> files,
			String commitMessage, Boolean pushToRemote) throws IOException, GitAPIException {
		// Stays FAILED when no push is requested or the push reports no ref updates.
		String message = "status::FAILED";

		// Every file is checked before any is staged, so a missing file leaves the index
		// untouched.
		for (String filePath : files) {
			File fileItem = new File(localPath + File.separator + filePath);
			if (!fileItem.exists()) {
				throw new IllegalArgumentException("Input file does not exist::" + filePath);
			}
		}

		// Open the repository
		try (Git git = Git.open(new File(localPath + File.separator + ".git"))) {

			// Stage each file, then commit them together
			for (String file : files) {
				git.add().addFilepattern(file).call();
			}

			git.commit().setMessage(commitMessage).call();
			Pattern p = Pattern.compile("\\[(.*?)\\]");// matches the bracketed part of the object id text
			if (pushToRemote) {
				Iterable<PushResult> pushResults = git.push().setCredentialsProvider(
						new UsernamePasswordCredentialsProvider(userName, password))
						.call();

				for (PushResult result : pushResults) {
					Collection<RemoteRefUpdate> remoteUpdates = result.getRemoteUpdates();
					for (RemoteRefUpdate update : remoteUpdates) {
						// Each update overwrites the message, so with several ref updates only the
						// last status is returned.
						message = "status::" + update.getStatus();
						Matcher m = p.matcher(update.getNewObjectId().toString());
						if (m.find()) {
							message = message + " CommitId::" + m.group(1);
						}
						System.out.println("RemoteRefUpdate - " + message);
					}
				}
			}
		}
		return message;

	}

}
