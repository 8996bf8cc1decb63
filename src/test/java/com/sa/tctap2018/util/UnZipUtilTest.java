/*
 * Tests UnZipUtil unpacking a zip file or an asset while it reports progress to a Handler on the
 * main looper. The handler logs each message as "what:arg1", and waitForEnd polls until a finish
 * or failure code appears. The test zips are built on the fly with each entry's content equal to
 * its name, so a file's bytes show which entry produced it. On Linux, /proc/self/fd shows whether
 * the zip file is still held open after unpacking.
 */
package com.sa.tctap2018.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import com.sa.tctap2018.AppTestSupport;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnZipUtilTest extends AppTestSupport {
	/**
	 * A thread-safe list, because the handler appends while the test thread reads it in waitFor.
	 */
	private final List<String> messages = new CopyOnWriteArrayList<>();
	private final Handler listener = new Handler(Looper.getMainLooper(), msg -> messages.add(msg.what + ":" + msg.arg1));

	private static File zip(File folder, String... entries) throws Exception {
		File zip = new File(folder, "in.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			for (String name : entries) {
				out.putNextEntry(new ZipEntry(name));
				// Each entry holds its own name as its content, which is what the later reads
				// compare against.
				out.write(name.getBytes());
				out.closeEntry();
			}
		}
		return zip;
	}

	private void waitForEnd() throws InterruptedException {
		waitFor(() -> messages.stream().anyMatch(m -> m.startsWith(UnZipUtil.UNZIP_FINISHED + ":") || m.startsWith(UnZipUtil.UNZIP_FAILED + ":")));
	}

	/** Whether this process still holds a descriptor open on the file (Linux's /proc). */
	private static boolean isOpen(File file) {
		try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
			return fds.anyMatch(fd -> {
				try {
					// Each descriptor's link target is compared with the file's canonical path; a
					// descriptor that closes during the listing throws and counts as no match.
					return Files.readSymbolicLink(fd).toString().equals(file.getCanonicalPath());
				} catch (Exception gone) {
					return false;
				}
			});
		} catch (Exception e) {
			// If /proc cannot be listed, the test fails rather than treating the file as closed.
			throw new AssertionError(e);
		}
	}

	@Test
	public void aZipFileIsUnpackedWithProgress() throws Exception {
		File folder = Files.createTempDirectory("unzip").toFile();
		File out = new File(folder, "out");
		File zip = zip(folder, "a/one.txt", "two.txt");
		new UnZipUtil(zip.getPath(), out.getPath()).unZipStart(listener);
		waitForEnd();
		// For two entries: 600 carries the count 2, 601 fires after entries 1 and 2, and 602:0
		// ends it.
		assertEquals("[600:2, 601:1, 601:2, 602:0]", messages.toString());
		assertEquals("a/one.txt", new String(Files.readAllBytes(new File(out, "a/one.txt").toPath())));
		// The zip must be released after unpacking.
		waitFor(() -> !isOpen(zip));

		UnZipUtil.deleteFolder(out.getPath());
		assertFalse(out.exists());

		messages.clear();
		// With a null target the entries are expected next to the zip, in its own folder.
		new UnZipUtil(zip.getPath(), null).unZipStart(listener);
		waitForEnd();
		assertEquals("two.txt", new String(Files.readAllBytes(new File(folder, "two.txt").toPath())));
	}

	@Test
	public void entriesOutsideTheTargetAreRefused() throws Exception {
		File folder = Files.createTempDirectory("unzip").toFile();
		File out = new File(folder, "out");
		new UnZipUtil(zip(folder, "ok.txt", "../evil.txt").getPath(), out.getPath()).unZipStart(listener);
		waitForEnd();
		// The "../" entry must give a failure with arg1 0, and nothing may be written outside the
		// target; the log is the failure message.
		assertTrue(messages.toString(), messages.contains(UnZipUtil.UNZIP_FAILED + ":0"));
		assertFalse(new File(folder, "evil.txt").exists());
	}

	@Test
	public void aZipAssetIsUnpacked() throws Exception {
		File out = Files.createTempDirectory("assets").toFile();
		// Unpacking from assets is expected to report only the finish, 602:0, with no start or
		// progress messages.
		new UnZipUtil("guide.zip", out.getPath() + "/").unZipStartFromAssets(app, listener);
		waitForEnd();
		assertEquals("[602:0]", messages.toString());
		assertEquals("Hall A", new String(Files.readAllBytes(new File(out, "maps/hall.txt").toPath())));
		assertEquals("Welcome", new String(Files.readAllBytes(new File(out, "readme.txt").toPath())));
	}
}
