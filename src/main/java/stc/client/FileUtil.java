package stc.client;

import java.io.File;
import java.io.IOException;

public class FileUtil {

	// Resolves path against dir when it is relative
	public static String getCanonicalPath(String path, String dir) throws IOException {
		File file = new File(path);
		if(!file.isAbsolute())
			file = new File(dir, path);
		// Canonicalising removes . and .. segments and may throw IOException from the file system.
		return file.getCanonicalPath();
	}

	public static boolean isExists(String path) {
		return new File(path).exists();
	}
}
