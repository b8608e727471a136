/*
 * Loads a tab-separated star map from the given path plus ".map", skips its header line, and turns
 * each later line (id, x, y, name) into a Planet. It indexes planets by name and tracks the
 * bounding box. It then flips y so that the largest y becomes 0. Callers convert between map and
 * pixel coordinates with the width and height derived here. Each turn, reset either clears
 * per-planet ownership data or, in preserve mode, only ages the reports.
 */
package zentaro.utils.starmapper;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

class StarMap {

  public static class Planet {

    protected int id, x, y;
    protected String name;
    protected int owner = -1, // -1 means no owner
                  pop = 0;
    /**
     * Integer.MAX_VALUE marks a planet with no report yet.
     */
    protected int reportAge = Integer.MAX_VALUE;
    protected boolean sbase = false;
    protected int value = 0;

    protected void setData(int owner, int pop, boolean sbase, int reportAge) {
      this.owner = owner;
      this.pop = pop;
      this.sbase = sbase;
      this.reportAge = reportAge;
    }

    protected void calcValue() {
      // Population is scaled linearly onto valueMin..valueMax; for example, pop 500000 gives
      // 500000*300/1000000+50 = 200, or 150 without a starbase.
      this.value = (this.pop * (valueMax - valueMin)) / 1000000 + valueMin;
      // Without a starbase the value drops by a quarter, truncated.
      if (!this.sbase)
        this.value *= 0.75;
    }

    protected void reset() {
      this.owner = -1;
      this.pop = 0;
      this.sbase = false;
      this.value = 0;
      this.reportAge = Integer.MAX_VALUE;
    }

    /**
     * Ownership data keeps its defaults until setData is called.
     */
    protected Planet(int id, String name, int x, int y) {
      this.id = id;
      this.x = x;
      this.y = y;
      this.name = name;
    }

  } // class Planet

  private int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE;
  private int minY = Integer.MAX_VALUE, maxY = Integer.MIN_VALUE;
  private int width, height;
  private boolean preserve;

  protected boolean isPreserve() {
    return preserve;
  }

  private Planet[] planets;
  protected Planet[] getPlanets() {
    return planets;
  }

  private static int valueMax = 350;
  private static int valueMin = 50;
  /**
   * Value is recalculated only for owned planets, and each call returns a new array.
   */
  protected Planet[] getPlanetsWithOwners() {
    ArrayList planets2 = new ArrayList(planets.length);
    for(int i = 0; i < planets.length; ++i)
      if (planets[i].owner !=  -1) {
        planets[i].calcValue();
        planets2.add(planets[i]);
      }
    return (Planet[])planets2.toArray(new Planet[planets2.size()]);
  }

  protected void reset() {
    // In preserve mode ownership is kept and each known report grows one turn older; ages still at
    // Integer.MAX_VALUE are skipped, so they keep meaning no report and cannot overflow.
    if (preserve) {
      for(int i=0; i < planets.length; ++i)
        if (planets[i].reportAge < Integer.MAX_VALUE)
          ++planets[i].reportAge;
      return;
    }

    for(int i=0; i < planets.length; ++i) {
      planets[i].reset();
    }
  }

  protected void recalcCoords() {
    // With the flip, the original maxY maps to 0 and minY maps to height; a second call would flip
    // the planets back.
    for(int i = 0; i < planets.length; ++i)
      planets[i].y = maxY - planets[i].y; // flip the y axis
  }

  /**
   * A duplicate name maps to the index of its last line, while both planets stay in the array.
   */
  private HashMap planetIndices = new HashMap(2000);
  protected int getPlanetIndex(String name) {
    Integer idx = (Integer)planetIndices.get(name);
    if (idx == null) throw new NoSuchElementException("No such planet: "+name);
    return idx.intValue();
  }

  protected Planet getPlanet(String name) {
    return planets[getPlanetIndex(name)];
  }

  protected int mapPointX(int x, int pixelWidth) {
    // For example, width 200, minX -100 and pixelWidth 400 map x 200 to 0.
    return (x * width) / pixelWidth + minX;
  }

  protected int mapPointY(int y, int pixelHeight) {
    // There is no minY offset here, because the flipped y already starts at 0.
    return (y * height) / pixelHeight;
  }

  protected int reverseMapPointX(int x, int pixelWidth) {
    // Scaling by pixelWidth-1 puts maxX on the last pixel; for example, width 200, minX -100 and
    // pixelWidth 400 map x 100 to 399.
    return ((x - minX) * (pixelWidth - 1)) / width;
  }

  protected int reverseMapPointY(int y, int pixelHeight) {
    return (y * (pixelHeight - 1)) / height;
  }

  protected StarMap(String file, boolean preserve) throws IOException {
    this.preserve = preserve;
    BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(file+".map")));
    try {
      r.readLine(); // skip header
      ArrayList planets2 = new ArrayList(100);
      String line;
      StringTokenizer st;
      while ((line = r.readLine()) != null) {
        st = new StringTokenizer(line, "\t");

        int id = Integer.parseInt(st.nextToken());
        // File coordinates are shifted down by 1000 before the bounds are tracked.
        int x = Integer.parseInt(st.nextToken()) - 1000;
        int y = Integer.parseInt(st.nextToken()) - 1000;

        minX = Math.min(minX, x); maxX = Math.max(maxX, x);
        minY = Math.min(minY, y); maxY = Math.max(maxY, y);

        String name = st.nextToken();
        // The index is taken before the add, so it equals the planet's position in the final
        // array.
        planetIndices.put(name, new Integer(planets2.size()));
        planets2.add(new Planet(id, name, x, y));
      }

      if (planets2.size() == 0)
        throw new IllegalArgumentException("Empty map?");

      planets = (Planet[])planets2.toArray(new Planet[planets2.size()]);

      width = maxX - minX; height = maxY - minY;

      // Flipping needs the final maxY, so it runs only after every line has been read.
      recalcCoords();
    }
    finally {
      // The reader is also closed when a short line or a bad number makes nextToken or parseInt
      // throw.
      r.close();
    }
    System.out.println("Map loaded: " + planets.length + " planets @ [" + minX + ", " + minY + "]->[" + maxX + ", " + maxY + "]");
  }

}
