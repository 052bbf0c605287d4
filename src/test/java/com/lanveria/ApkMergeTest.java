/*
 * Tests ApkMerge, which applies a binary patch to the installed package file. merge puts the patch
 * and output paths and their MD5 sums in the patchUpdate table and runs ApkMerge. It then polls
 * for up to 10 s for a new event_merge_new_apk call and returns its merge_result, or 0 if none
 * came. The test expects 1 with a byte-exact result. It expects -1 with no output file when the
 * patch MD5 is wrong or the installed package is missing.
 */
package com.lanveria;

import static org.junit.Assert.*;

import com.lanveria.host.Engine;
import com.lanveria.host.Host;
import com.lanveria.made.AppActivity;
import com.lanveria.patchupdate.ApkMerge;

import io.sigpipe.jbsdiff.Diff;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ApkMergeTest {

	static String md5(byte[] b) throws Exception {
		// Hex digest padded to 32 digits so leading zero bytes are kept; a digest starting with
		// byte 0x0a prints as 0a.
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(b)));
	}

	static int merge(String patchPath, String patchMD5, String newApkPath, String newApkMD5) {
		Engine.set("patchUpdate", "patchPath", patchPath);
		Engine.set("patchUpdate", "patchMD5", patchMD5);
		Engine.set("patchUpdate", "newApkPath", newApkPath);
		Engine.set("patchUpdate", "newApkMD5", newApkMD5);
		// Counting calls first lets the loop skip an event_merge_new_apk left over from an earlier
		// merge in the same test.
		int before = Engine.calls().size();
		new ApkMerge().execute();
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end;) {
			Host.idle();
			Engine.Call c = Engine.last("event_merge_new_apk");
			if (c != null && Engine.calls().indexOf(c) >= before)
				return (Integer) c.get("patchUpdate", "merge_result");
		}
		return 0;
	}

	@Test
	public void mergesPatchIntoInstalledPackage() throws Exception {
		Host.start();
		File dir = AppActivity.mActivity.getCacheDir();
		String installed = AppActivity.mActivity.getApplicationContext().getPackageResourcePath();
		byte[] old = Files.readAllBytes(new File(installed).toPath());
		// The target is the old file plus 5000 zero bytes, with one byte XORed every 997 positions
		// starting at 0.
		byte[] target = Arrays.copyOf(old, old.length + 5000);
		for (int i = 0; i < target.length; i += 997)
			target[i] ^= 0x5a;
		File patch = new File(dir, "p.patch");
		try (FileOutputStream out = new FileOutputStream(patch)) {
			Diff.diff(old, target, out);
		}
		String patchMD5 = md5(Files.readAllBytes(patch.toPath()));
		File made = new File(dir, "new.apk");

		assertEquals(1, merge(patch.getPath(), patchMD5, made.getPath(), md5(target)));
		assertArrayEquals(target, Files.readAllBytes(made.toPath()));

		made.delete();
		// Passing the old file's MD5 as the patch's MD5 must make the merge refuse without leaving
		// an output file.
		assertEquals(-1, merge(patch.getPath(), md5(old), made.getPath(), md5(target)));
		assertFalse(made.exists());

		// the installed package is gone
		Object apk = ReflectionHelpers.getField(AppActivity.mActivity.getApplication().getBaseContext(), "mPackageInfo");
		// Pointing the loaded package's resource directory at a missing file makes the installed
		// package unreadable to ApkMerge.
		ReflectionHelpers.setField(apk, "mResDir", new File(dir, "gone.apk").getPath());
		assertEquals(-1, merge(patch.getPath(), patchMD5, made.getPath(), md5(target)));
		assertFalse(made.exists());
	}
}
