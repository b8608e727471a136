package zentaro.utils.starmapper;

import com.sun.jimi.core.Jimi;
import com.sun.jimi.core.JimiException;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;

/*
	This is the main class.
*/
public class Starmapper
{
	/**
	* The default color array used for drawing maps.
	*/
	protected static final Color[] DEFAULT_COLORS = new Color[] {
		Color.red, Color.pink, Color.orange, Color.yellow, Color.green, Color.magenta, Color.cyan, Color.blue,
		Color.gray, Color.red.darker(), Color.green.darker(), Color.blue.darker(), Color.yellow.darker(),
		Color.cyan.darker(), Color.magenta.darker(), Color.lightGray
	};
		
	private static final String DOTS = "......................................................................";

	private int imageWidth, mapWidth;
	private int imageHeight;
	private String format, mimeType, fileExtension;
	private String gameSig;

	private boolean[] playerSelected = new boolean[16];
	private byte[] players;

	private String[] playerNames = new String[16];		// null means "not present"
	private Color[] playerColors = new Color[16];
	private short[][] playerYears = new short[16][];			// years in ascending order; index is player number
	private HashMap nameToPlayer = new HashMap(32);
	private HashMap reportFiles = new HashMap();		// "player year" -> report file name as found

	private StarMap starMap;

	
	/**
	* Constructs a Starmapper object.
	* @param gameSig the game signature
	* @param players a byte array with player numbers (one-based; made zero-based here)
	* @param format a format in which images are saved (only the formats known to JIMI can be used)
	* @param imageWidth the width of the map (+ space for the legend) in pixels
	* @param imageHeight the height of the map in pixels
	* @param preserve if false, planet information is deleted before mapping each new year
	* @throws IOException any I/O-related exception
	*/
	private Starmapper(String gameSig, byte[] players, String format, int imageWidth, int imageHeight, boolean preserve)
		throws IOException
	{
		this.gameSig = gameSig;
		this.format = format;
		mimeType = "image/" + format;
		fileExtension = "." + format;
		this.imageWidth = imageWidth;
		// The rightmost 80 pixels are kept for the legend, which is why main requires a width
		// above 80.
		mapWidth = imageWidth - 80;
		this.imageHeight = imageHeight;

		// Mark selected players and make their numbers zero-based
		for (int i = 0; i < players.length; i++)
			playerSelected[--players[i]] = true;
		this.players = players;

		// Try to read the names and colors of players
		try
		{
			readIniFile(gameSig);
		}
		catch (FileNotFoundException e)
		{
			// Without an ini file the shared default array is used directly, and no names are
			// known.
			playerColors = DEFAULT_COLORS;
		}

		starMap = new StarMap(gameSig, preserve);

		ArrayList[] years = new ArrayList[16];

		// Scan directory for files with correct names
		String[] files = (new File(System.getProperty("user.dir"))).list();
		int gameSigLength = gameSig.length();
		for (int i = 0; i < files.length; i++)
		{
			try
			{
				// File name will have format "foobar 2410.p1"

				String file = files[i];
				files[i] = files[i].toLowerCase();

				// The name must be longer than the signature plus 4 characters. This also keeps
				// charAt(gameSigLength) in range.
				if (files[i].length() <= gameSigLength + 4)					// "Report filename length"
					continue; 
				if (!files[i].startsWith(gameSig))									// "Game signature in report filename"
					continue;
				if (files[i].charAt(gameSigLength) != ' ')					// "Space after game signature in report filename"
					continue;

				// For "foobar 2410.p1", this finds ".p", the report number parses to 1 and the
				// year to 2410. Any non-numeric part makes the file count as a non-report.
				int dotIndex = files[i].indexOf(".p");							// "Player number and year in report filename"
				if (dotIndex == -1)
					continue;
				int report = Integer.parseInt(files[i].substring(dotIndex + 2));
				--report;		// make zero-based

				if (report < 0 || report > 15 || !playerSelected[report])
					continue;

				short year = Short.parseShort(files[i].substring(gameSigLength + 1, dotIndex));

				// This escapes the NumberFormatException handler and aborts the whole scan. Years
				// below 2400 would never be drawn anyway, because drawMaps starts at 2400.
				if (year < 2400)
					throw new IllegalArgumentException("Invalid game year: " + year);

				// Names that differ only in case or leading zeros are one report for the year;
				// drawMaps opens the name found here.
				if (reportFiles.put(report + " " + year, file) != null)
					continue;

				System.out.println("Found year " + year + " for player " + (report + 1) + " (" +
				 (playerNames[report] == null ? "(unknown)" : playerNames[report]) + ")");
	
				if (years[report] == null)
					years[report] = new ArrayList();
				years[report].add(new Short(year));
			}
			catch (NumberFormatException e)
			{
				// Not a report file
			}
		}

		for (int i = 0; i < playerYears.length; i++)
		{
			// Players without reports get an empty array, so drawMaps never finds a year for them.
			playerYears[i] = new short[years[i] == null ? 0 : years[i].size()];
			if (years[i] != null)
			{
				int j = 0;
				for (Iterator it = years[i].iterator(); it.hasNext(); )
					playerYears[i][j++] = ((Short) it.next()).shortValue();
				Arrays.sort(playerYears[i]);
			}
		}
	}

	private void readIniFile(String gameSig) throws IOException
	{
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(gameSig + ".ini")));
		// The defaults are copied into this object's own array, so colours from the ini file never
		// overwrite DEFAULT_COLORS.
		for (int i = 0; i < playerColors.length; i++)
			playerColors[i] = DEFAULT_COLORS[i];

		final String delim = " ";
		try
		{
			String s;
			while ((s = in.readLine()) != null)
			{
				StringTokenizer tok = new StringTokenizer(s, delim);
				if (!tok.hasMoreTokens())
					continue;		// blank line

				int num;
				try
				{
					// Decrement to make zero-based
					num = Integer.parseInt(tok.nextToken()) - 1;
				}
				catch (NumberFormatException e)
				{
					num = -1;
				}
				if (num < 0 || num > 15)
					throw new IllegalArgumentException("Illegal player number in ini file: " + s);

				if (playerNames[num] != null)
					throw new IllegalArgumentException("Duplicate player number: " + (num + 1));

				if (!tok.hasMoreTokens())
					throw new IllegalArgumentException("No name for player " + (num + 1));

				playerNames[num] = tok.nextToken();
				
				// Quoted names are rebuilt from the space-separated tokens with single spaces, and
				// the quotes are then removed. `2 "Big Red" 255 0 0` gives the name Big Red.
				if (playerNames[num].charAt(0) == '"')
					while (!playerNames[num].endsWith("\""))
						if (tok.hasMoreTokens())
							playerNames[num] += " " + tok.nextToken();
						else
							throw new IllegalArgumentException("No mathching quote in player name");
				if (playerNames[num].charAt(0) == '"')
					playerNames[num] = playerNames[num].substring(1, playerNames[num].length() - 1);
				
				if (nameToPlayer.get(playerNames[num]) != null)
					throw new IllegalArgumentException("Duplicate player name: " + playerNames[num]);

				nameToPlayer.put(playerNames[num], new Integer(num));

				try
				{
					// Color components are 0-255

					String r = tok.hasMoreTokens() ? tok.nextToken() : null;
					String g = tok.hasMoreTokens() ? tok.nextToken() : null;
					String b = tok.hasMoreTokens() ? tok.nextToken() : null;

					// All three components are needed. Otherwise the default colour for that
					// player number is kept.
					if (r != null && g != null && b != null)
						playerColors[num] = new Color(Integer.parseInt(r), Integer.parseInt(g), Integer.parseInt(b));
				}
				catch (NumberFormatException e)
				{
					// Default color will be used
				}
				
				System.out.println("Player " + (num + 1) + ": " + playerNames[num]);
			}
		}
		finally
		{
			in.close();
		}
	}

	private void drawMaps() throws IOException
	{
		byte[] r = new byte[18];
		byte[] g = new byte[18];
		byte[] b = new byte[18];

		b[0] = g[0] = r[0] = 0;		// black background
		// -1 as a byte is 0xFF, i.e. 255 for each component.
		b[1] = g[1] = r[1] = -1;	// white
		for (int i = 0; i < playerColors.length; i++)
			if (playerColors[i] != null)
			{
				r[i + 2] = (byte) playerColors[i].getRed();
				g[i + 2] = (byte) playerColors[i].getGreen();
				b[i + 2] = (byte) playerColors[i].getBlue();
			}
			else
				b[i + 2] = g[i + 2] = r[i + 2] = 0;		// no color -> black

		// The palette has 18 entries: 0 is black, 1 is white, and 2 to 17 are players 1 to 16 in
		// order. The byte casts keep 0 to 255 as unsigned palette values.
		IndexColorModel model = new IndexColorModel(8, 18, r, g, b);

		short[] next = new short[players.length];
		boolean[] needed = new boolean[players.length];		// does this player have this year
		int year = 2399;
		// This is a daemon timer, so it cannot keep the JVM alive after main returns.
		Timer timer = new Timer(true);

		// Years advance one at a time from 2400. Each selected player's sorted year list is
		// consumed from the front, and the loop ends once no list has entries left.
		while (true)
		{
			++year;

			int has = 0;	// how many players have year left
			int now = 0;	// how many players will be active this year
			for (int i = 0; i < next.length; i++)
			{
				needed[i] = false;
				if (playerYears[players[i]].length > next[i])
				{
					has++;
					if (playerYears[players[i]][next[i]] == year)
					{
						needed[i] = true;
						now++;
						next[i]++;
					}
				}
			}

			if (has == 0) break;

			// A year with no reports writes no image.
			if (now == 0)
			{
				// No reports for this year
				if (starMap.isPreserve())
					starMap.reset();

				continue;
			}

			starMap.reset();

			System.out.println("\nReading reports for year " + year);
			for (int i = 0; i < next.length; i++)
				if (needed[i])
				{
					readReport((String) reportFiles.get(players[i] + " " + year), players[i]);
				}

			System.out.print("Drawing year " + year + ": ");
			int j = 0;
			for (int i = 0; i < next.length; i++)
				if (needed[i])
				{
					System.out.print((playerNames[players[i]] == null ? "(unknown)" : playerNames[players[i]])
					 + (++j < now ? ", " : " "));
				}
			System.out.println();

			StarMap.Planet[] planets = starMap.getPlanetsWithOwners();

			Image image = renderMap(year, planets, timer, model);
	
			String file = gameSig + " " + year + fileExtension;
			System.out.println("Writing " + file);
			try
			{
				Jimi.putImage(mimeType, image, file);
			}
			catch (JimiException e)
			{
				throw new IOException("Error while writing the output image.");
			}
		}

		System.out.println("Done.");
	}

	private Image renderMap(int year, StarMap.Planet[] planets, Timer timer, IndexColorModel model)
	{
		final byte[] result = new byte[imageWidth * imageHeight];
		// index[0] is the current pixel, index[1] the number of dots printed so far
		final int[] index = new int[] {0, 0};

		TimerTask progress = new TimerTask() {
			public void run()
			{
				// Print dots for the progress made since the last run
				int dots = DOTS.length() * index[0] / result.length;
				System.out.print(DOTS.substring(0, dots - index[1]));
				System.out.flush();
				index[1] = dots;
			}
		};

		timer.schedule(progress, 0, 1000);
		long start = System.currentTimeMillis();

		double[] power = new double[16];

		for (int i = 0; i < imageHeight; i++)
		{
			int py = starMap.mapPointY(i, imageHeight);
			for (int j = 0; j < mapWidth; j++)
			{
				int px = starMap.mapPointX(j, mapWidth);
				int strongest = 0;
				Arrays.fill(power, 0);

				for (Iterator it = Arrays.asList(planets).iterator(); it.hasNext(); )
				{
					StarMap.Planet p = (StarMap.Planet) it.next();
					int distX = px - p.x;
					if (distX < 0) distX = -distX;
					// A planet farther than value along either axis cannot be inside its circle,
					// so sqrt is skipped for it.
					if (distX >= p.value) continue;

					int distY = py - p.y;
					if (distY < 0) distY = -distY;
					if (distY >= p.value) continue;

					double distance = Math.sqrt(distX * distX + distY * distY);
					if (distance < p.value)
					{
						// Influence of the planet is higher when it's closer
						// and when it has higher value (optimal distance depends on value)
						power[p.owner] += p.value / distance - 1;
						if (power[p.owner] > power[strongest])
							strongest = p.owner;
					}
				}
				// strongest starts at 0 and power is reset per pixel, so a pixel is painted only if
				// some owner gained positive influence. Otherwise it keeps index 0, the black
				// background.
				if (strongest != -1 && power[strongest] > 0)
					result[index[0]] = (byte) (strongest + 2);		// indices 0 and 1 are reserved
				
				index[0]++;
			}
			// Rows are imageWidth = mapWidth + 80 bytes long. Skipping the legend columns keeps
			// index[0] at the start of the next map row.
			index[0] += 80;		// skip the legend area
		}

		progress.cancel();
		// The timer may not have run after the last pixel, so the bar is padded to its full 70
		// dots here.
		if (index[1] < DOTS.length())
			System.out.print(DOTS.substring(0, DOTS.length() - index[1]));
		System.out.println(" " + (System.currentTimeMillis() - start) + "ms");

		// Mark planet locations in white (index 1): a small diamond for each planet,
		// a full square for planets with a starbase
		for (int i = 0; i < planets.length; i++)
		{
			StarMap.Planet p = planets[i];

			int x = starMap.reverseMapPointX(p.x, mapWidth);
			int y = starMap.reverseMapPointY(p.y, imageHeight);

			// The walk starts at the centre pixel, then circles it clockwise from the top. Edge
			// neighbours form the diamond, and corner pixels are added only for starbases, which
			// gives a 3x3 square.
			result[y * imageWidth + x] = 1;
			--y;
			if (x >= 0 && y >= 0 && y < imageHeight) result[y * imageWidth + x] = 1;
			++x;
			if (p.sbase && x >= 0 && y >= 0 && y < imageHeight) result[y * imageWidth + x] = 1;
			++y;
			if (x >= 0 && y >= 0 && y < imageHeight) result[y * imageWidth + x] = 1;
			++y;
			if (p.sbase && x >= 0 && y >= 0 && y < imageHeight) result[y * imageWidth + x] = 1;
			--x;
			if (x >= 0 && y >= 0 && y < imageHeight) result[y * imageWidth + x] = 1;
			--x;
			if (p.sbase && x >= 0 && y >= 0 && y < imageHeight) result[y * imageWidth + x] = 1;
			--y;
			if (x >= 0 && y >= 0 && y < imageHeight) result[y * imageWidth + x] = 1;
			--y;
			if (p.sbase && x >= 0 && y >= 0 && y < imageHeight) result[y * imageWidth + x] = 1;
		}

		// The indexed pixels are copied into an image that uses the same palette, so the legend
		// text can then be drawn on top.
		BufferedImage image = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_BYTE_INDEXED, model);
		Graphics g = image.getGraphics();

		g.drawImage(
			Toolkit.getDefaultToolkit()
				.createImage(new MemoryImageSource(imageWidth, imageHeight, model, result, 0, imageWidth)),
			0, 0, null);

		g.setFont(new Font("SansSerif", Font.PLAIN, 15));
		for (int i = 0, j = 1; i < playerNames.length; i++)
			if (playerNames[i] != null)
			{
				g.setColor(playerColors[i]);
				// Legend entries are placed every 20 pixels down, one for each named player,
				// including names added from reports.
				g.drawString(playerNames[i], mapWidth + 2, 20 * j++);
			}
		g.setColor(Color.white);
		g.drawString("Year: " + year, mapWidth + 2, imageHeight - 2);

		return image;
	}
	
	private void readReport(String filename, int player) throws IOException
	{
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(filename)));

		try
		{
			try
			{
				int planet, owner, pop, starbase, age, max;
				planet = owner = pop = starbase = age = max = -1;

				StringTokenizer tok = new StringTokenizer(in.readLine().toLowerCase(), "\t");
				for (int i = 0; tok.hasMoreTokens(); i++)
				{
					boolean ok = true;
					String s = tok.nextToken();

					if (s.equals("planet name"))
						planet = i;
					else if (s.equals("owner"))
						owner = i;
					else if (s.equals("starbase type"))
						starbase = i;
					else if (s.equals("population"))
						pop = i;
					else if (s.equals("report age"))
						age = i;
					else
						ok = false;

					if (ok)
						max = i;
				}

				if (planet == -1 || owner == -1 || pop == -1 || starbase == -1)
					throw new IOException("Illegal PLA format");

				while (true)
				{
					String s;
					if ((s = in.readLine()) == null)
						break;
					// Tabs are returned as tokens so that empty fields can be seen. "Abc\t\t5"
					// gives "Abc", "\t", "\t", "5": a lone "\t" is an empty field, and after any
					// other token the following tab is consumed.
					tok = new StringTokenizer(s, "\t", true);

					String planetName = null;
					int ownerNum = -1;
					int population = 0;
					int reportAge = Integer.MAX_VALUE - 1;		// no Report Age: older than any age, newer than none
					boolean starbaseExists = false;

					for (int i = 0; i <= max; i++)
					{
						// A row with fewer fields than the last recognised column throws
						// NoSuchElementException, which is reported as an illegal format.
						s = tok.nextToken();
						if (s.equals("\t"))
							s = "";
						else if (tok.hasMoreTokens())
							tok.nextToken();		// eat tab

						if (i == planet)
							planetName = s;
						else if (i == owner)
						{
							if (!s.equals(""))
							{
								Integer x = (Integer) nameToPlayer.get(s);
								if (x == null)
								{
									// An owner name missing from the ini file takes the first free
									// player slot. It keeps that slot for later reports and
									// appears in the legend. A 17th distinct player is an error.
									System.out.print("Warning: unknown player: " + s);
									// Find some unused name slot
									for (int j = 0; j < playerNames.length; j++)
										if (playerNames[j] == null)
										{
											x = new Integer(j);
											playerNames[x.intValue()] = s;
											nameToPlayer.put(s, x);
											break;
										}

									if (x == null)
									{
										System.out.println();
										throw new IllegalArgumentException("Too many players");
									}

									System.out.println("; Will be assigned #" + (x.intValue() + 1));
								}
								ownerNum = x.intValue();
							}
						}
						else if (i == pop)
						{
							if (!s.equals(""))
								population = Integer.parseInt(s);
						}
						else if (i == starbase)
						{
							if (!s.equals(""))
								starbaseExists = true;
						}
						else if (i == age)
							reportAge = Integer.parseInt(s);
					}

					StarMap.Planet p = starMap.getPlanet(planetName);

					// Use new info if current info is older or the planet belongs to this report's player
					if (p.reportAge > reportAge || p.owner == player)
						p.setData(ownerNum, population, starbaseExists, reportAge);
				}
			}
			catch (NoSuchElementException e)
			{
				throw new IOException("Illegal PLA format");
			}
			catch (NumberFormatException e)
			{
				throw new IOException("Illegal PLA format");
			}
		}
		finally
		{
			in.close();
		}
	}

	public static void main(String[] args) throws IOException
	{
		System.out.println(
			"\nStarmapper - Stars! mapping utility by Jan Example (author@mail.example)\n" +
			"Version 1.01, September 2001\n");

		if (args.length > 1)
		{
			try
			{
				// Advance index after each use
				int i = 0;

				String format = "png";
				int width = 640, height = 480;
				boolean preserve = false;

				// Switches are accepted only before the game signature.
				while (i < args.length && args[i].charAt(0) == '-')
				{
					args[i] = args[i].toLowerCase();
					if (args[i].equals("-outfmt"))
					{
						if (i > args.length - 2)
							throw new IllegalArgumentException("Too few parameters: output format");
						format = args[++i];
					}
					else if (args[i].equals("-outsize"))
					{
						if (i > args.length - 3)
							throw new IllegalArgumentException("Too few parameters: image size");
						width = Integer.parseInt(args[++i]);
						height = Integer.parseInt(args[++i]);

						if (width <= 80 || height <= 0)		// need some pixels for legend
							throw new IllegalArgumentException("Illegal image size");
					}
					else if (args[i].equals("-preserve"))
					{
						preserve = true;
					}
					else
						throw new IllegalArgumentException("Unknown switch: " + args[i]);
					++i;
				}

				// The signature must be 1 to 8 characters long, with no leading or trailing
				// whitespace.
				if (args[i].length() < 1 || args[i].length() > 8 || !args[i].equals(args[i].trim()))
					throw new IllegalArgumentException("Invalid game signature");
				String gameSig = args[i++].toLowerCase();

				byte[] players = new byte[args.length - i];
				for (int j = 0; i < args.length; i++, j++)
				{
					players[j] = Byte.parseByte(args[i]);
					if (players[j] < 1 || players[j] > 16)
						throw new IllegalArgumentException("Invalid player number");
				}

				new Starmapper(gameSig, players, format, width, height, preserve).drawMaps();

				return;
			}
			catch (Exception e)
			{
				System.out.print("Error: ");
				System.out.println(e);
				System.out.println();
			}
		}

		System.out.println(
			"Usage:\n" +
			"Starmapper [switches] <gamesig> <playernum-1> [<playernum-2>...]\n" +
			"\n" +
			"gamesig     -a signature of game (short abbreviation used to name files)\n" +
			"playernum-x -numbers of players whose reports to use\n" +
			"\n" +
			"Swithes:\n" +
			"-outfmt <format>            -format for writing images (default is PNG)\n" +
			"-outsize <width> <height>   -size of output image in pixels\n" +
			"                            (width must be at least 81); default is 640x480\n" +
			"-preserve                   -preserves planet information between years\n" +
			"\n" +
			"Starmapper will read all report files named \"<gamesig> <gameyear>.p<playernum>\"\n" +
			"and generate maps for all the years found using player names and colors defined\n" +
			"in <gamesig>.ini. Each line in ini file represents one player; the format is:\n" +
			"\n" +
			"<number> {<name> | \"<name>\"} [<color_red> <color_green> <color_blue>]\n" +
			"\n" +
			"If no color is defined for player, default for this player number is assumed.\n");
	}
	
	public static Color[] getDefaultColors()
	{
		// A copy is returned, so callers cannot change the shared defaults.
		return DEFAULT_COLORS.clone();
	}
}
