// Stand-in for the native library "patchupdate" (bspatch) that com.lanveria.patchupdate.PatchUpdate
// loads: a Robolectric shadow that skips the System.loadLibrary and applies the bsdiff 4 patch with
// io.sigpipe:jbsdiff.
package com.lanveria.host;

import io.sigpipe.jbsdiff.Patch;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.lanveria.patchupdate.PatchUpdate")
public class ShadowPatchUpdate {

	/** The static block only loads the native library, which this shadow replaces. */
	@Implementation
	protected static void __staticInitializer__() {
	}

	/**
	 * Writes newApk = oldApk patched with patch.
	 *
	 * @return 1 on success, -1 when a file cannot be read or written or the patch is not a valid
	 *         bsdiff 4 patch
	 */
	@Implementation
	public static int bspatch(String oldApk, String newApk, String patch) {
		try {
			byte[] oldBytes = Files.readAllBytes(new File(oldApk).toPath());
			byte[] patchBytes = Files.readAllBytes(new File(patch).toPath());
			OutputStream out = new FileOutputStream(newApk);
			try {
				Patch.patch(oldBytes, patchBytes, out);
			} finally {
				out.close();
			}
			return 1;
		} catch (Exception e) {
			System.err.println("bspatch " + patch + ": " + e);
			return -1;
		}
	}
}
