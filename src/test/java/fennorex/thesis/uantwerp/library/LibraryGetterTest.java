/*
 * Checks that LibraryGetter.main reads the resource at the given URL, here a file URI, and prints
 * each line followed by the platform line separator. Standard output is redirected to a buffer
 * during the call and restored in finally so later tests still print to the console.
 */
package fennorex.thesis.uantwerp.library;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LibraryGetterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void mainPrintsTheLinesOfTheFileAtTheUrl() throws Exception {
		File file = tmp.newFile("Ping.devsmessage");
		Files.writeString(file.toPath(), "[name = Ping]\n\n[parameters]\nvalue\n");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream console = System.out;
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			LibraryGetter.main(new String[]{file.toURI().toString()});
		} finally {
			System.setOut(console);
		}

		assertEquals(String.join(System.lineSeparator(), "[name = Ping]", "", "[parameters]", "value", ""),
				out.toString("UTF-8"));
	}
}
