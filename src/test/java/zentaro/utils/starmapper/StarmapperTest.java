/*
 * Runs Starmapper's main class in a child JVM, using the test's own java.home and class path, with
 * a per-test temporary folder as its working directory, then checks the text it prints and the
 * images it leaves there. Each test writes map, ini and report files with write, runs the program
 * with run, and reads pixels back through rgb. Later steps inside a test rewrite files and run
 * again, so every check reads the image from the most recent run.
 */
package zentaro.utils.starmapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.stream.ImageInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/*
	Runs the program as a user does: the main class in a child java process, in a folder of
	game files.
*/
public class StarmapperTest
{
	// The corner planets make the map area 1:1, so P1 lies at pixel (100, 100), P2 at (400, 300).
	private static final String MAP = "#\tX\tY\tName\n1\t1000\t1000\tLow\n2\t1559\t1479\tHigh\n"
		+ "3\t1100\t1379\tP1\n4\t1400\t1179\tP2\n";
	private static final String HEADER = "Planet Name\tOwner\tStarbase Type\tReport Age\tPopulation\n";
	/**
	 * Plain RGB without alpha, matching what rgb returns.
	 */
	private static final int BLACK = 0, WHITE = 0xffffff, RED = 0xff0000, GREEN = 0x00ff00, BLUE = 0x0000ff;

	/**
	 * JUnit makes a fresh folder for each test, so files never carry over between tests.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private void write(String name, String text) throws IOException
	{
		FileOutputStream out = new FileOutputStream(file(name));
		out.write(text.getBytes("UTF-8"));
		out.close();
	}

	/**
	 * Arguments are split on single spaces, so "t 1 2" becomes three arguments and no argument can
	 * contain a space.
	 */
	private String run(String args) throws Exception
	{
		List<String> command = new ArrayList<String>();
		command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		command.add("-cp");
		command.add(System.getProperty("java.class.path"));
		command.add(Starmapper.class.getName());
		command.addAll(Arrays.asList(args.split(" ")));
		// Merging stderr into stdout puts error and usage text into the returned string.
		Process process = new ProcessBuilder(command).directory(folder.getRoot()).redirectErrorStream(true).start();

		InputStream in = process.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1; )
			out.write(buffer, 0, n);
		// The output is read to the end before waiting, so the child cannot block on a full pipe;
		// its exit code is ignored, and tests judge only by the text.
		process.waitFor();
		return out.toString("UTF-8");
	}

	private File file(String name)
	{
		return new File(folder.getRoot(), name);
	}

	private BufferedImage image(String name) throws IOException
	{
		return ImageIO.read(file(name));
	}

	private int rgb(BufferedImage image, int x, int y)
	{
		// getRGB returns ARGB, and the mask drops the alpha byte so an opaque pixel equals the
		// colour constants.
		return image.getRGB(x, y) & 0xffffff;
	}

	private void assertOutput(String expected, String args) throws Exception
	{
		String out = run(args);
		// The full output becomes the failure message, so a failing run shows what the child
		// printed.
		assertTrue(out, out.contains(expected));
	}

	@Test
	public void drawsOneMapPerReportedYear() throws Exception
	{
		write("t.map", MAP);
		write("t.ini", "1 Alice 0 0 255\n2 Bob 0 255 0\n3 Carol 255 255 0\n");
		write("t 2400.p1", HEADER + "P1\tAlice\tFort\t0\t500000\n");
		write("t 2400.p2", HEADER + "P2\tBob\t\t0\t500000\n");
		write("t 2401.p2", "Planet Name\tOwner\tStarbase Type\tPopulation\nP2\tBob\t\t500000\n");
		write("t 2402.p3", HEADER + "P2\tCarol\t\t0\t500000\n");
		write("t 2400.p01", HEADER + "P1\tAlice\tFort\t0\t500000\n");	// the same report again
		// The upper-case name is still read, and the map it produces is written under a lower-case
		// name.
		write("T 2403.P1", HEADER + "P1\tAlice\t\t0\t500000\n");
		String out = run("t 1 2");
		// The duplicate p01 report must not produce a second "year 2400:" line.
		assertTrue(out, out.contains("Done.") && out.indexOf("year 2400:") == out.lastIndexOf("year 2400:"));

		assertTrue(file("t 2403.png").exists());
		file("t 2400.p01").delete();
		assertEquals(GREEN, rgb(image("t 2401.png"), 405, 300));	// a report without Report Age
		// Player 3 was not requested, so its year gets no map.
		assertFalse(file("t 2402.png").exists());
		BufferedImage map = image("t 2400.png");
		assertEquals(640, map.getWidth());
		assertEquals(480, map.getHeight());
		// Five pixels right of P1 lies Alice's territory, which t.ini colours 0 0 255, that is
		// blue.
		assertEquals(BLUE, rgb(map, 105, 100));
		assertEquals(WHITE, rgb(map, 100, 100));
		assertEquals(WHITE, rgb(map, 101, 101));	// starbase corner
		// P2 has no starbase, so its diagonal pixel keeps Bob's green.
		assertEquals(GREEN, rgb(map, 401, 301));	// no corner without a starbase
		// Equal populations: the starbase planet's territory reaches farther
		assertEquals(BLUE, rgb(map, 100, 270));
		// Far below P2 lies outside every territory, so the pixel stays black.
		assertEquals(BLACK, rgb(map, 400, 470));

		// Without an Owner column the report is rejected.
		write("t 2400.p1", "Planet Name\tStarbase Type\tReport Age\tPopulation\nP1\t\t0\t500000\n");
		assertOutput("Illegal PLA format", "t 1");
		// A planet name that is not on the map is also rejected.
		write("t 2400.p1", HEADER + "Nowhere\tAlice\t\t0\t500000\n");
		assertOutput("Illegal PLA format", "t 1");
		write("t.map", "#\tX\tY\tName\n");
		assertOutput("Empty map?", "t 1");
	}

	@Test
	public void readsPlayersFromTheIniFile() throws Exception
	{
		write("t.map", MAP);
		// The quoted name may contain a space, and the blank line after it is tolerated.
		write("t.ini", "2 \"Big Red\" 0 0 255\n\n");
		write("t 2400.p1", HEADER + "P1\tBig Red\t\t0\t500000\nP2\tCarol\t\t0\t500000\n");
		String out = run("t 1");
		assertTrue(out, out.contains("Player 2: Big Red"));
		assertTrue(out, out.contains("Warning: unknown player: Carol; Will be assigned #1"));
		BufferedImage map = image("t 2400.png");
		assertEquals(BLUE, rgb(map, 105, 100));
		// Carol, an unknown player, becomes number 1 and is drawn in red.
		assertEquals(RED, rgb(map, 405, 300));
		// The legend: Carol on the first line, Big Red on the second
		boolean red = false, blue = false;
		// Scans an 80x40 legend area in the top-right corner; row 21 is left out of both checks.
		for (int x = 560; x < 640; x++)
			for (int y = 0; y < 40; y++)
			{
				red |= y < 21 && rgb(map, x, y) == RED;
				blue |= y > 21 && rgb(map, x, y) == BLUE;
			}
		assertTrue(red && blue);

		file("t.ini").delete();
		write("t 2400.p1", HEADER + "P1\tBig Red\t\t0\t500000\n");
		assertOutput("Will be assigned #1", "t 1");
		// Without t.ini, Big Red is unknown too, becomes number 1 and turns red.
		assertEquals(RED, rgb(image("t 2400.png"), 105, 100));

		write("t.ini", "1 Alice\n1 Bob\n");
		assertOutput("Duplicate player number: 1", "t 1");
	}

	@Test
	public void writesTheChosenFormat() throws Exception
	{
		write("t.map", MAP);
		write("t 2400.p1", HEADER + "P1\tAlice\t\t0\t500000\n");
		run("-outfmt gif t 1");
		// The format is identified from the file's bytes, not from its extension.
		ImageInputStream in = ImageIO.createImageInputStream(file("t 2400.gif"));
		assertEquals("gif", ImageIO.getImageReaders(in).next().getFormatName().toLowerCase());
		in.close();

		// An unknown format name is reported as a write error.
		assertOutput("Error while writing the output image.", "-outfmt xyz t 1");
	}

	@Test
	public void drawsTheChosenSize() throws Exception
	{
		write("t.map", MAP);
		write("t 2400.p1", HEADER + "P1\tAlice\t\t0\t500000\n");
		run("-outsize 300 200 t 1");
		BufferedImage map = image("t 2400.png");
		assertEquals(300, map.getWidth());
		assertEquals(200, map.getHeight());

		// Width 80 is rejected, while 300 is accepted above.
		assertOutput("Illegal image size", "-outsize 80 200 t 1");
	}

	@Test
	public void preservesPlanetsBetweenYears() throws Exception
	{
		write("t.map", MAP);
		write("t 2400.p1", HEADER + "P1\tAlice\t\t0\t500000\n");
		write("t 2401.p2", HEADER + "P2\tBob\t\t0\t500000\n");
		run("t 1 2");
		// Without -preserve, the 2401 map shows only Bob's report, so P1 stays black.
		assertEquals(BLACK, rgb(image("t 2401.png"), 105, 100));
		run("-preserve t 1 2");
		// With -preserve, Alice's P1 from 2400 carries into 2401, drawn red as player 1.
		assertEquals(RED, rgb(image("t 2401.png"), 105, 100));
	}

	@Test
	public void checksTheCommandLine() throws Exception
	{
		String out = run("t");
		// A signature with no player numbers prints usage without an error.
		assertTrue(out, out.contains("Usage:") && !out.contains("Error:"));

		// An unknown option, an overlong signature and player number 17 must each print an error
		// together with the usage text.
		String[] bad = new String[] {"-foo t 1", "toolongsig 1", "t 17"};
		for (int i = 0; i < bad.length; i++)
		{
			out = run(bad[i]);
			assertTrue(out, out.contains("Error:") && out.contains("Usage:"));
		}
	}
}
