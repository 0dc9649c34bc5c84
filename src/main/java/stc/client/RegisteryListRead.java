package stc.client;

import java.io.File;

public class RegisteryListRead {

	// The platform's directory separator
	public static String getDirFlag() {
		// Backslash on Windows, slash elsewhere; it does not change while the JVM runs.
		return File.separator;
	}
}
