/*
 * Static math helpers for the map code: float and int range mapping, rectangle overlap, a
 * constant-deceleration motion model, degree-based sine and cosine lookup, a bounded random
 * number, and grid offset tables. sinDegrees, cosDegrees and the sinLow…cosHigh values read
 * sineTable, which is filled only by the constructor, so one MathUtil must be built first.
 * velocityAt and accelerationAt produce a start speed and a per-tick change. Applied as velocity
 * += acceleration followed by position += velocity, they cover dist in steps−1 ticks and come to
 * rest after steps ticks. distanceAfter, clampedDistance and easeArray build on this pair.
 */
package app.map;

import java.util.Random;

public final class MathUtil
{
	public MathUtil()
	{
		// The table holds only 0–90 degrees; sinDegrees and cosDegrees fold every other angle onto
		// it.
		sineTable = new float[91];
		for(int n = 0; n < sineTable.length; ++n) { sineTable[n] = (float)Math.sin((n * Math.PI) / 180); }
		// cosDegrees reads the table, so the table must be filled first. Changing lowAngle,
		// midAngle or highAngle later does not refresh these values.
		sinLow = sineTable[lowAngle]; cosLow = cosDegrees(lowAngle);
        sinMid = sineTable[midAngle]; cosMid = cosDegrees(midAngle);
        sinHigh = sineTable[highAngle]; cosHigh = cosDegrees(highAngle);
	}

	// Maps value from [min, max] onto [from, to]; below the range it stays at from, beyond it goes to to
	public static float interpolate(float value, float min, float max, float from, float to)
	{
		// The mirrored tests also handle reversed ranges (min > max), and equal min and max return
		// from. For example, interpolate(5, 0, 10, 0, 100) gives 50.
		if((value < min && min < max) || (value > min && min > max)) { }
		else if((value > max && min < max) || (value < max && min > max)) { from = to; }
		else if(max - min != 0.0f) { from = from + ((value - min) * (to - from)) / (max - min); }
		return from;
	}

	public static boolean overlaps(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2)
	{
		// Edges are inclusive, so rectangles that only touch count as overlapping. For example,
		// x1=0, w1=10 and x2=10 overlap.
		if(x1 + w1 >= x2 && x1 <= x2 + w2 && y1 + h1 >= y2 && y1 <= y2 + h2) { return true; }
		return false;
	}

	/**
	 * velocityAt(40, 13) = 80/12 ≈ 6.67. With fewer than 2 steps there is no motion.
	 */
	public static float velocityAt(float dist, int steps) { return (steps == 0 || steps == 1) ? 0.0f : (dist * 2.0f) / (steps - 1); }
	/**
	 * accelerationAt(40, 13) = −80/156 ≈ −0.513. After 12 ticks the position is 12·6.67 − 0.513·78
	 * = 40.
	 */
	public static float accelerationAt(float dist, int steps) { return (steps == 0 || steps == 1) ? 0.0f : (-2.0f * dist) / ((steps - 1) * steps); }
	/**
	 * Gives the position after t ticks of a hop that peaks at dist around tick steps/2. With dist
	 * 40 and steps 26 it reaches 40 at t=12, is back at 0 at t=25, and is about −6.67 at t=26,
	 * which clampedDistance floors to 0.
	 */
	public static float distanceAfter(float dist, int steps, int t) { return accelerationAt(dist, steps / 2) * t * (t + 1) / 2f + velocityAt(dist, steps / 2) * t; }

	public static float clampedDistance(float dist, int steps, int t)
	{
		float d = accelerationAt(dist, steps / 2) * t * (t + 1) / 2f + velocityAt(dist, steps / 2) * t;
        if(d < 0.0f) { d = 0.0f; }
		return d;
	}

	/**
	 * max must be nonzero, because integer % by zero throws. abs folds the negative remainders, so
	 * the result lies in 0..|max|−1.
	 */
	public static int randomBelow(int max) { return Math.abs(random.nextInt() % max); }

	// Maps value from [imin, imax] onto [fmin, fmax], optionally clamped to the end points
	public static int interpolateInt(int value, int imin, int imax, int fmin, int fmax, boolean clamp)
	{
		if(clamp)
        {
            if((value < imin && imin < imax) || (value > imin && imin > imax)) { return fmin; }
            else if((value > imax && imin < imax) || (value < imax && imin > imax)) { return fmax; }
        }
        // Integer division truncates toward zero, for example (6−2)·(2−10)/(10−2) = −4. Without
        // clamp, values outside the range extrapolate past fmin or fmax.
        if(imax - imin != 0) { fmin = fmin + ((value - imin) * (fmax - fmin)) / (imax - imin); }
		return fmin;
	}

	public static float sinDegrees(int degrees)
	{
		// Java % keeps the sign, so −30 stays −30 and the next line turns it into 330.
		int deg = degrees % 360;
		if (deg < 0) { deg += 360; }
		// Quadrants mirror onto the table, so 120 reads entry 60 and 200 gives −entry 20.
		if (deg <= 90) { return sineTable[deg]; }
		else if (deg <= 180) { return sineTable[180 - deg]; }
		else if (deg <= 270) { return -sineTable[deg - 180]; }
		else { return -sineTable[360 - deg]; }
	}

	public static float cosDegrees(int degrees)
	{
		int deg = degrees % 360;
		if (deg < 0) { deg += 360; }
		// Shifts the angle by 90 degrees, so 120 gives −entry 30 = −0.5 and 300 gives entry 30 =
		// 0.5.
		if (deg <= 90) { return sineTable[90 - deg]; }
		else if (deg <= 180) { return -sineTable[deg - 90]; }
		else if (deg <= 270) { return -sineTable[270 - deg]; }
		else { return sineTable[deg - 270]; }
	}

	public static float[] easeArray(int length)
	{
		float distance = 18.0f;
		accumulator[0] = velocityAt(distance, length);
		increment[0] = accelerationAt(distance, length);
		float[] result = new float[length];
		float offset = 0.0f;
		// Follows the motion model, so result[length−2] and result[length−1] both reach 18. A
		// length of 1 yields [0], and a length of 0 yields an empty array.
		for (int n = 0; n < result.length; ++n)
		{
			// Runs the model in the static accumulator and increment arrays, which each call
			// overwrites.
			accumulator[0] += increment[0];
			offset += accumulator[0];
			result[n] = offset;
		}
		return result;
	}

    public static int lowAngle = 23;
    public static int midAngle = 28;
    public static int highAngle = 70;
    private static Random random = new Random();
    /**
     * Up, down, left and right, with the centre last.
     */
    public static final int[][] neighbour4Offsets = { { 0, -1 }, { 0, 1 }, { -1, 0 }, { 1, 0 }, { 0, 0 } };
    public static final int[][] edgeOffsets = { { 0, 1 }, { 1, 0 }, { 0, -1 }, { -1, 0 } };
    /**
     * A 2×2 block extending toward +x and −y from the origin.
     */
    public static final int[][] quadOffsets = { { 0, 0 }, { 1, 0 }, { 1, -1 }, { 0, -1 } };
    /**
     * The three cells of row +1, then the left and right neighbours.
     */
    public static final int[][] topOffsets = { { -1, 1 }, { 0, 1 }, { 1, 1 }, { -1, 0 }, { 1, 0 } };
    /**
     * The full 3×3 block, with the centre at slot 4.
     */
    public static final int[][] ring8Offsets = { { -1, 1 }, { 0, 1 }, { 1, 1 }, { -1, 0 }, { 0, 0 }, { 1, 0 }, { -1, -1 },{ 0, -1 }, { 1, -1 } };
    /**
     * The eight surrounding cells, without the centre.
     */
    public static final int[][] ring7Offsets = { { -1, 1 }, { 0, 1 }, { 1, 1 }, { -1, 0 }, { 1, 0 }, { -1, -1 },{ 0, -1 }, { 1, -1 } };
    public static final int[][] ring24Offsets = { { -2, 2 }, { -1, 2 }, { 0, 2 }, { 1, 2 }, { 2, 2 }, { -2, 1 },
                                                  { -1, 1 }, { 0, 1 }, { 1, 1 }, { 2, 1 }, { -2, 0 }, { -1, 0 },    // slot 12 = center
                                                  { 0, 0 }, { 1, 0 }, { 2, 0 }, { -2, -1 }, { -1, -1 }, { 0, -1 },
                                                  { 1, -1 }, { 2, -1 }, { -2, -2 }, { -1, -2 }, { 0, -2 }, { 1, -2 }, { 2, -2 } };
    /**
     * All 13 cells within Manhattan distance 2, with the centre at slot 6.
     */
    public static final int[][] ring12Offsets = { { 0, 2 }, { -1, 1 }, { 0, 1 }, { 1, 1 }, { -2, 0 }, { -1, 0 },{ 0, 0 },{ 1, 0 },{ 2, 0 },{ -1, -1 },{ 0, -1 },{ 1, -1 },{ 0, -2 } };
    public static float[] sineTable;
    public static float sinLow; public static float cosLow;
    public static float sinMid; public static float cosMid;
    public static float sinHigh; public static float cosHigh;
    private static Point3f bufferA = new Point3f(); private static Point3f bufferB = new Point3f(); private static Point3f bufferC = new Point3f();
    private static int[] scratchA = new int[2]; private static int[] scratchB = new int[2];
    public static int[] affineMatrix = new int[] { 4096, 0, 0, 0, 4096, 0 };
    private static float[] accumulator = new float[2]; private static float[] increment = new float[2]; private static float[] scratch = new float[2];
}
