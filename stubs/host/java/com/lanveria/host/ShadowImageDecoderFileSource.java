// Stand-in for the part of Android's native image decoder that decodes a file through its
// descriptor, which Robolectric's native graphics do not do (the decoder comes back null): a file
// source reads the file's bytes and decodes them as a byte buffer source does. MediaStore's
// Images.Media.insertImage(cr, path, ...) decodes its file that way (Game.saveImageToGallery).
package com.lanveria.host;

import android.graphics.ImageDecoder;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(className = "android.graphics.ImageDecoder$FileSource", isInAndroidSdk = false)
public class ShadowImageDecoderFileSource {
	@RealObject
	private Object realSource;

	@Implementation
	protected ImageDecoder createImageDecoder(boolean preferAnimation) throws IOException {
		File file = ReflectionHelpers.getField(realSource, "mFile");
		ImageDecoder.Source bytes = ImageDecoder.createSource(
				ByteBuffer.wrap(Files.readAllBytes(file.toPath())));
		return ReflectionHelpers.callInstanceMethod(bytes, "createImageDecoder",
				ClassParameter.from(boolean.class, preferAnimation));
	}
}
