package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

/**
 * Text look-up: a bundle is a UTF-8 resource of key=value lines, read from the jar once.
 */
public class Resources {
	private static Hashtable bundles = new Hashtable();

	/**
	 * Returns the text for key, or the key itself where the bundle has none.
	 */
	public static synchronized String getString(String bundle, String key) {
		// A bundle is loaded on first use and kept even when empty, so a missing resource is
		// looked for only once.
		Hashtable texts = (Hashtable) bundles.get(bundle);

		if (texts == null) {
			texts = load(bundle);
			bundles.put(bundle, texts);
		}
		String text = (String) texts.get(key);

		return text == null ? key : text;
	}

	private static Hashtable load(String bundle) {
		Hashtable texts = new Hashtable();
		// Dots become slashes: org.garranor.res.Text is read from /org/garranor/res/Text.
		InputStream in = Resources.class.getResourceAsStream("/" + bundle.replace('.', '/'));

		if (in == null) {
			return texts;
		}
		try {
			InputStreamReader reader = new InputStreamReader(in, "UTF-8");
			StringBuffer line = new StringBuffer();

			for (int c = reader.read(); ; c = reader.read()) {
				if (c == '\n' || c == -1) {
					String s = line.toString().trim();
					int eq = s.indexOf('=');

					// Lines without '=', with an empty key, or starting with # are skipped. trim
					// drops a CR.
					if (eq > 0 && s.charAt(0) != '#') {
						texts.put(s.substring(0, eq).trim(), s.substring(eq + 1).trim());
					}
					line.setLength(0);
					if (c == -1) {
						break;
					}
				} else {
					line.append((char) c);
				}
			}
			reader.close();
		} catch (IOException e) {
			/* Keep what was read */
		}
		return texts;
	}
}
