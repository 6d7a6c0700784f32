/*
 * Returns the absolute path of the folder that contains this class's code source, turning a URI
 * syntax error into an unchecked exception.
 */
package cn.norvavio.tools.helper;

import java.io.File;
import java.net.URISyntaxException;

public class Utiles {

	/**
	 * 程序所在目录：运行的jar所在的文件夹（从classes目录运行时为其上一级）
	 */
	public static String getCurrentPath() {
		try {
			return new File(Utiles.class.getProtectionDomain().getCodeSource().getLocation().toURI())
					.getParentFile().getAbsolutePath();
		} catch (URISyntaxException e) {
			throw new IllegalStateException(e);
		}
	}
}
