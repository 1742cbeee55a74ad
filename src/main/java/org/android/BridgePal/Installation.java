package org.android.BridgePal;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.UUID;

// Unique id of this installation: a random UUID made on first use and kept in the files folder
//

public class Installation {
	private static final String INSTALLATION = "INSTALLATION";	// Not .txt or .stacktrace, so logs never take it

	public static synchronized String id(Context context) {
		File installation = new File(context.getFilesDir(), INSTALLATION);
		try {
			if (!installation.exists())
				writeInstallationFile(installation);
			return readInstallationFile(installation);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static String readInstallationFile(File installation) throws Exception {
		RandomAccessFile f = new RandomAccessFile(installation, "r");
		byte[] bytes = new byte[(int) f.length()];
		f.readFully(bytes);
		f.close();
		return new String(bytes);
	}

	private static void writeInstallationFile(File installation) throws Exception {
		FileOutputStream out = new FileOutputStream(installation);
		out.write(UUID.randomUUID().toString().getBytes());
		out.close();
	}
}
