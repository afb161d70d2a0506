/*
 * A MIDlet whose static members hold state and helpers shared across the game: record store
 * persistence for settings, best scores and the last table; fixed-point math with 10 fraction
 * bits, so 1024 stands for 1.0, plus degree-based trig tables; looping MIDI playback; a demo
 * screen flow driven through GameCore; and a slot-indexed store of frame images and animation
 * entries addressed by packed int references. The constructor sets the singleton and builds
 * GameCore. initTrig must run before any trig lookup, and allocateFrames before syncHandles or
 * loadFrame fill slots. syncHandles keeps slots whose keys are still named, clears the others and
 * loads what is missing through loadFrame.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class GameData extends MIDlet
{

	/**
	 * Set by the constructor; playMidi loads MIDI resources through its class.
	 */
	public static GameData instance;
	public static GameCore engine;
	/**
	 * Key list and handle array stored by the last syncHandles call, which reads them back as
	 * parallel arrays on its next call; null after clearCache.
	 */
	public static String[] cachedKeys = null;
	public static int[] cachedHandles = null;
	public static int[] scratchPair = new int[ 2 ];
	public static Vector2 tmpVector = new Vector2 ();
	/**
	 * Written by closestPointDistance: type 0 means the nearest point is the segment start, 1 the
	 * segment end, 2 a point inside; X and Y give that point.
	 */
	public static int closestType = 0;
	public static int closestParam = 0;
	public static int closestX = 0;
	public static int closestY = 0;
	/**
	 * 360 entries, one per whole degree, scaled so 1024 is 1.0; quarterTurn becomes 90 once
	 * initSineTable runs.
	 */
	public static short[] sineTable = null;
	public static int quarterTurn = 0;
	/**
	 * Polynomial coefficients used by arcSine, set in initTrig.
	 */
	private static int coefA;
	private static int coefB;
	private static int coefC;
	private static int coefD;
	private static int reciprocalScale;
	/**
	 * 10 by 10 table of whole degrees filled by initAtanTable; angleOf reads it.
	 */
	private static byte[] angleTable;
	private static int unitScale;
	public static int unsetIndexA = -1;
	public static int unsetIndexB = -1;
	private static Player musicPlayer;
	/**
	 * channelIds maps a channel to a MIDI track number, and channelEnabled is indexed by track.
	 */
	private static final boolean[] channelEnabled = { true, true, true, true };
	private static final int[] channelIds = { 0, 1, 2, 3 };
	private static int demoStage;
	private static String demoUrl;
	private static SpriteSheet demoImage;
	private static MenuItem demoMenu;
	private static int demoMode;
	/**
	 * Slot-indexed frame store: images, animation entries and cell size per slot; a width of -1
	 * marks a slot with nothing loaded.
	 */
	public static SpriteSheet[][] frameImages = null;
	public static byte[][][] frameData;
	public static short[] frameWidth;
	public static short[] frameHeight;
	// Bit layout of packed animation references
	public static int stepMask = 255;
	/**
	 * The frame field holds a byte offset into an animation entry, 2 + 3 * cell, not a cell
	 * number.
	 */
	public static int frameMask = 65280;
	public static int spriteMask = 16711680;
	public static int directionBit = 16777216;
	public static int wrapBit = 33554432;
	/**
	 * advanceFrame returns a ref with resolvedBit set unchanged, and drawFrame skips one with
	 * hiddenBit set.
	 */
	public static int resolvedBit = 67108864;
	public static int hiddenBit = 134217728;
	public static int stepShift = 0;
	public static int frameShift = 8;
	public static int spriteShift = 16;
	public static int directionShift = 24;
	public static int wrapShift = 25;
	public static int resolvedShift = 26;
	private static int hiddenShift = 27;
	// Kept in the record store: each table's best score, and 1 + the variant of the last table
	// loaded (0 for none)
	public static int[] bestScores = new int[ 3 ];
	public static int lastTable = 0;


	public GameData ()
	{
		instance = this;
		engine = new GameCore ( this );
	}


	public void startApp ()
	{
	}


	public void pauseApp ()
	{
		if ( engine != null ) {
			GameCore.timeout = true;
		}
	}


	public void destroyApp ( boolean unconditional )
	{
		GameCore.saveRecords ( 0 );
		GameCore.running = false;
	}


	/**
	 * The one record store holds three records with fixed ids: 1 the settings, 2 each table's best
	 * score, 3 the last table loaded. Ids still missing are added empty, and an empty record
	 * counts as no data. With bytes, record id is overwritten; with null, it is read and null
	 * comes back when it holds nothing. The store is closed again after each call, and any
	 * failure is swallowed.
	 */
	private static final byte[] accessRecord ( int id, byte[] bytes )
	{
		// If openRecordStore throws, store stays null and the close below throws
		// NullPointerException, which its catch absorbs.
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore ( "pinball", true );
			while ( store.getNextRecordID () <= 3 ) {
				store.addRecord ( null, 0, 0 );
			}
			if ( bytes != null ) {
				store.setRecord ( id, bytes, 0, bytes.length );
			}
			else {
				bytes = store.getRecord ( id );
			}
		}
		catch ( Exception ex ) {
			bytes = null;
		}
		try {
			store.closeRecordStore ();
		}
		catch ( Exception ex ) {
		}
		return bytes != null && bytes.length > 0 ? bytes : null;
	}


	/**
	 * Record 1 holds two booleans, record 2 one int per bestScores entry, and any other id the
	 * single lastTable int.
	 */
	private static final void saveRecord ( int id )
	{
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream ();
			DataOutputStream output = new DataOutputStream ( bytes );
			if ( id == 1 ) {
				output.writeBoolean ( GameCore.soundOn );
				output.writeBoolean ( GameCore.leftHanded );
			}
			else if ( id == 2 ) {
				for ( int idx = 0; idx < bestScores.length; idx++ ) {
					output.writeInt ( bestScores[ idx ] );
				}
			}
			else {
				output.writeInt ( lastTable );
			}
			accessRecord ( id, bytes.toByteArray () );
		}
		catch ( Exception ex ) {
		}
	}


	/**
	 * Reads the three records back: the settings into GameCore.soundOn and leftHanded, which keep
	 * their values when none are stored, and the scores and last table, which are 0 when none are
	 * stored.
	 */
	public static void loadData ()
	{
		bestScores = new int[ 3 ];
		lastTable = 0;
		for ( int id = 1; id <= 3; id++ ) {
			try {
				// A missing or empty record makes accessRecord return null, so this constructor
				// throws and the catch leaves the defaults; a record cut short keeps the values
				// read before the failure.
				DataInputStream input = new DataInputStream ( new ByteArrayInputStream ( accessRecord ( id, null ) ) );
				if ( id == 1 ) {
					GameCore.soundOn = input.readBoolean ();
					GameCore.leftHanded = input.readBoolean ();
				}
				else if ( id == 2 ) {
					for ( int idx = 0; idx < bestScores.length; idx++ ) {
						bestScores[ idx ] = input.readInt ();
					}
				}
				else {
					lastTable = input.readInt ();
				}
			}
			catch ( Exception ex ) {
			}
		}
	}


	public static void saveSettings ()
	{
		saveRecord ( 1 );
	}


	/**
	 * true writes the best scores (record 2), false the last table loaded (record 3).
	 */
	public static void saveData ( boolean scores )
	{
		saveRecord ( scores ? 2 : 3 );
	}


	/**
	 * Stores value as lastTable and writes it to record 3 at once.
	 */
	public static void saveProgress ( int value )
	{
		lastTable = value;
		saveRecord ( 3 );
	}


	/**
	 * True when the settings, the scores or the last table are stored.
	 */
	public static boolean hasSavedData ()
	{
		// Short-circuits, so the store is opened one to three times.
		return accessRecord ( 1, null ) != null || accessRecord ( 2, null ) != null || accessRecord ( 3, null ) != null;
	}


	/**
	 * Empties record value instead of deleting it, because a deleted id is never given out again
	 * and the fixed ids must stay writable.
	 */
	public static void deleteRecord ( int value )
	{
		accessRecord ( value, new byte[ 0 ] );
	}


	public static final void clearCache ()
	{
		cachedKeys = null;
		cachedHandles = null;
	}


	/**
	 * slots maps a key's index to its position in newHandles, and slots and newKeys need at least
	 * newHandles.length entries. A key named twice gets the same handle in both slots.
	 */
	public static final void syncHandles ( int [] newHandles, int [] slots, String [] newKeys )
	{
		int length = newHandles.length;
		for ( int idx = 0; idx < length; idx++ ) {
			// Every entry starts at -1 so the second pass below can tell which slots no old key
			// filled.
			newHandles[ idx ] = -1;
		}
		if ( cachedKeys != null ) {
			for ( int old = 0 ; old < cachedKeys.length; old++ ) {
				int found = 0;
				for ( int name = 0; name < newKeys.length; name++ ) {
					if ( cachedKeys[ old ].equals ( newKeys[ name ] ) ) {
						newHandles[ slots[ name ] ] = cachedHandles[ old ];
						found = 1;
					}
				}
				// An old key absent from the new list has its frame slot freed.
				if ( found == 0 ) {
					clearFrame ( cachedHandles[ old ] );
					cachedKeys[ old ] = null;
					cachedHandles[ old ] = -1;
				}
			}
		}
		for ( int idx = 0; idx < length; idx++ ) {
			if ( newHandles[ slots[ idx ] ] < 0 ) {
				int handle = GameScreen.findFreeSlot ();
				// newHandles is passed in so a kind 6 frame can share images of a frame already
				// placed; this slot's own handle is only written after loadFrame returns, so only
				// keys reused or loaded earlier in this loop can be found.
				loadFrame ( handle, GameCore.findResource ( newKeys[ idx ].hashCode () ), newHandles, slots, newKeys );
				newHandles[ slots[ idx ] ] = handle;
			}
		}
		cachedHandles = newHandles;
		cachedKeys = newKeys;
	}


	/**
	 * Boxes are given by two corners each. Without inflate the corners are used as given, so x1 <=
	 * x2 and y1 <= y2 are expected; a box of zero width or height never intersects, and boxes that
	 * only share an edge do not count: A 0..1024 and B 1024..2048 on x fails because 1024 < 1024
	 * is false.
	 */
	public static boolean boxesIntersect ( int ax1, int ay1, int ax2, int ay2, int bx1, int by1, int bx2, int by2, boolean inflate )
	{
		// With inflate, corners are first put in order, then A grows by 8192 and B by 2048 on
		// every side.
		if ( inflate ) {
			if ( ax1 > ax2 ) {
				int tmp = ax2;
				ax2 = ax1;
				ax1 = tmp;
			}
			if ( ay1 > ay2 ) {
				int tmp = ay2;
				ay2 = ay1;
				ay1 = tmp;
			}
			if ( bx1 > bx2 ) {
				int tmp = bx2;
				bx2 = bx1;
				bx1 = tmp;
			}
			if ( by1 > by2 ) {
				int tmp = by2;
				by2 = by1;
				by1 = tmp;
			}
			ax1 -=  8192;
			ay1 -=  8192;
			ax2 +=  8192;
			ay2 +=  8192;
			bx1 -=  2048;
			by1 -=  2048;
			bx2 +=  2048;
			by2 +=  2048;
		}
		int aWidth = ax2 - ax1;
		int aHeight = ay2 - ay1;
		int bWidth = bx2 - bx1;
		int bHeight = by2 - by1;
		return aWidth != 0 && aHeight != 0 && bWidth != 0 && bHeight != 0 && bx1 < ax1 + aWidth && bx1 + bWidth > ax1 && by1 < ay1 + aHeight && by1 + bHeight > ay1;
	}


	/**
	 * Tests a circle centred on (ox, oy) against the box spanning px..ex by py..ey. The centre's
	 * region picks the test: beyond a corner, squared distance to that corner against radiusSq,
	 * which is compared in scaledProduct units, so callers should pass scaledProduct(radius,
	 * radius); beside an edge, distance against radius; inside, true. Example: box 0..2048, centre
	 * (3072, 1024), radius 1536 gives dxEnd -1024, beside the right edge, and 1024 < 1536 is true.
	 */
	public static boolean circleTouchesBox ( int px, int py, int ex, int ey, int ox, int oy, int radius, int radiusSq )
	{
		int dxEnd = ex - ox;
		int dyEnd = ey - oy;
		int dxPoint = px - ox;
		int dyPoint = py - oy;
		if ( dxEnd < 0 ) {
			if ( dyEnd < 0 ) {
				return scaledProduct ( dxEnd, dxEnd ) + scaledProduct ( dyEnd, dyEnd ) < radiusSq;
			}
			if ( dyPoint > 0 ) {
				return scaledProduct ( dxEnd, dxEnd ) + scaledProduct ( dyPoint, dyPoint ) < radiusSq;
			}
			return Math.abs ( dxEnd ) < radius;
		}
		if ( dxPoint > 0 ) {
			if ( dyEnd < 0 ) {
				return scaledProduct ( dxPoint, dxPoint ) + scaledProduct ( dyEnd, dyEnd ) < radiusSq;
			}
			if ( dyPoint > 0 ) {
				return scaledProduct ( dxPoint, dxPoint ) + scaledProduct ( dyPoint, dyPoint ) < radiusSq;
			}
			return dxPoint < radius;
		}
		if ( dyEnd < 0 ) {
			return Math.abs ( dyEnd ) < radius;
		}
		if ( dyPoint > 0 ) {
			return dyPoint < radius;
		}
		return true;
	}


	/**
	 * Projects q onto the segment from o to p along its unit direction and returns the squared
	 * fixed-point distance from q to the nearest segment point. closestType, closestX and closestY
	 * are updated on every call; closestParam, the position along the segment with 1024 at p, only
	 * when updateClosest is set. Example: o (0,0), p (2048,0), q (1024,1024) gives len 2048, dot
	 * 1024, type 2, nearest (1024,0), closestParam 512 and a result of 1024.
	 */
	public static int closestPointDistance ( int ox, int oy, int px, int py, int qx, int qy, boolean updateClosest )
	{
		int dqx = qx - ox;
		int dqy = qy - oy;
		int dpx = px - ox;
		int dpy = py - oy;
		// fixedDivideSafe keeps a zero-length segment from dividing by zero; it returns the
		// numerator unchanged.
		int len = integerSqrt ( fixedMultiply ( dpx, dpx ) + fixedMultiply ( dpy, dpy ) );
		int ux = fixedDivideSafe ( dpx, len );
		int uy = fixedDivideSafe ( dpy, len );
		int dot = fixedMultiply ( dqx, ux ) + fixedMultiply ( dqy, uy );
		int cx, cy, ex, ey;
		if ( dot <= 0 ) {
			cx = ox;
			cy = oy;
			ex = qx - cx;
			ey = qy - cy;
			if ( updateClosest ) {
				closestParam = fixedDivideSafe ( dot, len );
			}
			closestType = 0;
		}
		else if ( dot >= len ) {
			cx = px;
			cy = py;
			ex = qx - cx;
			ey = qy - cy;
			if ( updateClosest ) {
				closestParam = fixedDivide ( dot, len );
			}
			closestType = 1;
		}
		else {
			int scaledX = fixedMultiply ( ux, dot );
			int scaledY = fixedMultiply ( uy, dot );
			cx = ox + scaledX;
			cy = oy + scaledY;
			ex = qx - cx;
			ey = qy - cy;
			if ( updateClosest ) {
				closestParam = fixedDivide ( dot, len );
			}
			closestType = 2;
		}
		closestX = cx;
		closestY = cy;
		return fixedMultiply ( ex, ex ) + fixedMultiply ( ey, ey );
	}


	public static int dotProduct ( Vector2 first, Vector2 second )
	{
		return scaledProduct ( first.posX, second.posX ) + scaledProduct ( first.posY, second.posY );
	}


	public static int lengthSquared ( Vector2 v )
	{
		return scaledProduct ( v.posX, v.posX ) + scaledProduct ( v.posY, v.posY );
	}


	/**
	 * The int square root is widened to long only on return.
	 */
	public static long vectorLength ( Vector2 v )
	{
		return integerSqrt ( lengthSquared ( v ) );
	}


	/**
	 * Scales v in place to length about 1024 and returns it; a zero vector is left unchanged.
	 */
	public static Vector2 normalize ( Vector2 v )
	{
		int len = integerSqrt ( lengthSquared ( v ) );
		if ( len != 0 ) {
			int scale = fixedDivide ( 1024, len );
			v.posX = fixedMultiply ( v.posX, scale );
			v.posY = fixedMultiply ( v.posY, scale );
		}
		return v;
	}


	public static int dotProduct ( int ax, int ay, int bx, int by )
	{
		return scaledProduct ( ax, bx ) + scaledProduct ( ay, by );
	}


	/**
	 * Unlike normalize, returns a new vector and leaves v alone.
	 */
	public static Vector2 scaleVector ( Vector2 v, int factor )
	{
		Vector2 scaled = new Vector2 ();
		scaled.posX = scaledProduct ( v.posX, factor );
		scaled.posY = scaledProduct ( v.posY, factor );
		return scaled;
	}


	public static Vector2 addVectors ( Vector2 first, Vector2 second )
	{
		Vector2 result = new Vector2 ();
		result.posX = first.posX + second.posX;
		result.posY = first.posY + second.posY;
		return result;
	}


	public static Vector2 subtractVectors ( Vector2 first, Vector2 second )
	{
		Vector2 result = new Vector2 ();
		result.posX = first.posX - second.posX;
		result.posY = first.posY - second.posY;
		return result;
	}


	/**
	 * Fixed-point Newton iteration with a first guess of (value + 1.0) / 2 and ten more averaging
	 * steps. Example: 4096 (4.0) gives guesses 2560, then 2099, converging on 2048 (2.0). For 0
	 * the guesses shrink toward 0, and fixedDivideSafe keeps a zero guess from dividing by zero.
	 */
	public static int integerSqrt ( int value )
	{
		int guess1 = value + 1024 >> 1;
		int guess2 = guess1 + fixedDivideSafe ( value, guess1 ) >> 1;
		int guess3 = guess2 + fixedDivideSafe ( value, guess2 ) >> 1;
		int guess4 = guess3 + fixedDivideSafe ( value, guess3 ) >> 1;
		int guess5 = guess4 + fixedDivideSafe ( value, guess4 ) >> 1;
		int guess6 = guess5 + fixedDivideSafe ( value, guess5 ) >> 1;
		int guess7 = guess6 + fixedDivideSafe ( value, guess6 ) >> 1;
		int guess8 = guess7 + fixedDivideSafe ( value, guess7 ) >> 1;
		int guess9 = guess8 + fixedDivideSafe ( value, guess8 ) >> 1;
		int guess10 = guess9 + fixedDivideSafe ( value, guess9 ) >> 1;
		return guess10 + fixedDivideSafe ( value, guess10 ) >> 1;
	}


	/**
	 * Must run before sine, cosine, arcSine or angleOf, which read the tables and coefficients
	 * set here. reciprocalScale works out to 184320*1024/3216=58689, and unitScale to 100000.
	 */
	public static void initTrig ()
	{
		initSineTable ();
		int scale = 1;
		for ( int idx = 0; idx < 4; idx++ ) {
			scale *= 10;
		}
		unitScale = scale * 10;
		coefA = -20;
		coefB = 76;
		coefC = 217;
		coefD = 1608;
		reciprocalScale = fixedDivide ( 184320, 3216 );
		initAtanTable ();
	}


	/**
	 * Entry row * 10 + col holds the whole degrees of the arctangent of (row + 1) / (col + 1).
	 * arcSine returns 1608 for 1024, a quarter turn, and 184320 is 180 in fixed point, so
	 * multiplying by reciprocalScale turns arcSine output into degrees with 10 fraction bits.
	 * Example: row 0, col 0 gives arcTangent of 1024, about 804, and 804 * 58689 / 1024 is about
	 * 46080, stored as 45.
	 */
	public static void initAtanTable ()
	{
		angleTable = new byte[ 100 ];
		int idx = 0;
		for ( int row = 0; row < 10; row++ ) {
			for ( int col = 0; col < 10; col++ ) {
				int angle = arcTangent ( ( row + 1 << 10 ) / ( col + 1 ) );
				angleTable[ idx ] = ( byte ) ( fixedMultiply ( angle, reciprocalScale ) + 5 >> 10 );
				idx++;
			}
		}
	}


	/**
	 * Builds the first 91 entries with an integer difference recurrence whose step 360 * 10000 / 2
	 * / 31415 works out to 57, then mirrors them for 91 to 180 and negates entries 1 to 179 for
	 * 181 to 359; entry 180 gets entry 0's value from the mirror.
	 */
	public static void initSineTable ()
	{
		int one = 1024;
		int fullTurn = 360;
		int half = fullTurn >> 1;
		quarterTurn = half >> 1;
		sineTable = new short[ fullTurn ];
		int step = fullTurn * 10000 / 2 / 31415;
		int acc = one * step;
		int phase = 0;
		for ( int idx = 0; idx <= quarterTurn; idx++ ) {
			int value = phase / step;
			sineTable[ idx ] = ( short ) value;
			acc -= value;
			phase += acc / step;
		}
		for ( int idx = 1; idx <= quarterTurn; idx++ ) {
			sineTable[ idx + quarterTurn ] = sineTable[ quarterTurn - idx ];
		}
		for ( int idx = 1; idx < half; idx++ ) {
			sineTable[ idx + half ] = ( short ) ( - sineTable[ idx ] );
		}
	}


	/**
	 * Angles are whole degrees; a negative angle is raised by 360 one turn at a time, so its cost
	 * grows with its size.
	 */
	public static int sine ( int angle )
	{
		while ( angle < 0 ) {
			angle += 360;
		}
		int index = angle % 360;
		return sineTable[ index ];
	}


	public static int cosine ( int angle )
	{
		while ( angle < 0 ) {
			angle += 360;
		}
		// Cosine is the sine a quarter turn later, so initSineTable must have set quarterTurn.
		int index = ( angle + quarterTurn ) % 360;
		return sineTable[ index ];
	}


	public static int arcTangent ( int ratio )
	{
		// ratio/sqrt(1024+ratio²) maps any moderate ratio into -1024..1024 before arcSine.
		return arcSine ( fixedDivide ( ratio, integerSqrt ( 1024 + fixedMultiply ( ratio, ratio ) ) ) );
	}


	/**
	 * Input must lie in -1024..1024, since integerSqrt of 1024 - ratio takes the absolute ratio;
	 * the result is fixed-point radians, 1608 at 1024, and odd symmetry handles negative input.
	 */
	public static int arcSine ( int ratio )
	{
		boolean neg = false;
		if ( ratio < 0 ) {
			neg = true;
			ratio = - ratio;
		}
		int result = 1608 - fixedMultiply ( integerSqrt ( 1024 - ratio ), fixedMultiply ( fixedMultiply ( fixedMultiply ( coefA, ratio ) + coefB, ratio ) - coefC, ratio ) + coefD );
		if ( neg ) {
			result = - result;
		}
		return result;
	}


	/**
	 * Degrees run from 0 on +y through 90 on -x, 180 on -y and 270 on +x. Each component is
	 * reduced to tenths of |x| + |y|, so both indices stay within 0..9 once the axis cases have
	 * returned. Example: x -1, y 1 gives 5 and 5, angleTable[55] about 45, returned as 45.
	 */
	public static int angleOf ( int x, int y )
	{
		boolean xPositive = true;
		boolean yPositive = true;
		if ( x == 0 ) {
			return y >= 0 ? 0 : 180;
		}
		if ( y == 0 ) {
			return x >= 0 ? 270 : 90;
		}
		if ( y < 0 ) {
			yPositive = false;
		}
		if ( x < 0 ) {
			xPositive = false;
		}
		int absX = Math.abs ( x );
		int absY = Math.abs ( y );
		int sum = absX + absY;
		int ax = absX * 10 / sum;
		int ay = absY * 10 / sum;
		if ( !xPositive && yPositive ) {
			return angleTable[ ax * 10 + ay ];
		}
		if ( !xPositive && !yPositive ) {
			return 90 + angleTable[ ay * 10 + ax ];
		}
		if ( xPositive && !yPositive ) {
			return 180 + angleTable[ ax * 10 + ay ];
		}
		if ( xPositive && yPositive ) {
			return 270 + angleTable[ ay * 10 + ax ];
		}
		return -1;
	}


	/**
	 * Drops 5 low bits of each factor before multiplying, which roughly gives x * y / 1024 with
	 * less overflow and less precision: 1024 times 1024 gives 32 * 32 = 1024, and any factor below
	 * 32 contributes 0.
	 */
	public static int scaledProduct ( int x, int y )
	{
		return ( x >> 5 ) * ( y >> 5 );
	}


	/**
	 * Returns x itself when y is 0, and the long quotient is truncated to int.
	 */
	public static int fixedDivideSafe ( int x, int y )
	{
		long quotient;
		if ( y == 0 ) {
			quotient = x;
		}
		else {
			quotient = ( ( long ) x << 10 ) / y;
		}
		return ( int ) quotient;
	}


	/**
	 * Splits each magnitude into integer and 10-bit fraction parts so no partial product
	 * overflows; the sign is restored at the end. Example: 1536 (1.5) times 2048 (2.0) gives 2048
	 * + 1024 + 0 + 0 = 3072 (3.0).
	 */
	public static int fixedMultiply ( int x, int y )
	{
		if ( x == 0 || y == 0 ) {
			return 0;
		}
		boolean negA = false;
		boolean negB = false;
		if ( x < 0 ) {
			negA = true;
			x = - x;
		}
		if ( y < 0 ) {
			negB = true;
			y = - y;
		}
		int product = ( ( x >> 10 ) * ( y >> 10 ) << 10 ) + ( x & 1023 ) * ( y >> 10 ) + ( x >> 10 ) * ( y & 1023 ) + ( ( x & 1023 ) * ( y & 1023 ) >> 10 );
		if ( negA ^ negB ) {
			product = - product;
		}
		return product;
	}


	/**
	 * Unlike fixedDivideSafe, throws ArithmeticException when y is 0, and x << 10 overflows when
	 * the magnitude of x reaches 2^21.
	 */
	public static int fixedDivide ( int x, int y )
	{
		return ( x << 10 ) / y;
	}


	/**
	 * Direction from the second point to the first, in angleOf's degrees.
	 */
	public static int angleBetween ( int x1, int y1, int x2, int y2 )
	{
		return angleOf ( x1 - x2, y1 - y2 );
	}


	/**
	 * Sign of the cross product of a - o and b - o: 1 or -1 by side. Collinear points on the same
	 * side of o give 1 when a is nearer o than b and 0 otherwise; points on opposite sides give
	 * -1.
	 */
	public static int compareAngles ( int ox, int oy, int ax, int ay, int bx, int by )
	{
		int dax = ax - ox;
		int day = ay - oy;
		int dbx = bx - ox;
		int dby = by - oy;
		if ( scaledProduct ( dax, dby ) > scaledProduct ( day, dbx ) ) {
			return 1;
		}
		if ( scaledProduct ( dax, dby ) < scaledProduct ( day, dbx ) ) {
			return -1;
		}
		if ( scaledProduct ( dax, dbx ) >= 0 && scaledProduct ( day, dby ) >= 0 ) {
			if ( scaledProduct ( dax, dax ) + scaledProduct ( day, day ) < scaledProduct ( dbx, dbx ) + scaledProduct ( dby, dby ) ) {
				return 1;
			}
			return 0;
		}
		return -1;
	}


	/**
	 * Replaces the first PNG palette chunk with palette, which must be a whole chunk with its
	 * length, type and CRC fields. When none is found, position 37 is used, where the type of a
	 * chunk right after the signature and header chunk sits. The big-endian length plus 12 spans
	 * the old chunk's length, type, data and CRC fields; a 48-byte palette gives a 60-byte chunk.
	 */
	public static byte[] replacePngPalette ( byte[] bytes, byte[] palette )
	{
		int pltePos = 37;
		for ( int idx = 0; idx < bytes.length - 4; idx++ ) {
			if ( bytes[ idx ] == 80 && bytes[ idx + 1 ] == 76 && bytes[ idx + 2 ] == 84 && bytes[ idx + 3 ] == 69 ) {
				pltePos = idx;
				break;
			}
		}
		int start = pltePos - 4;
		int length = ( ( bytes[ start ] & 255 ) << 24 | ( bytes[ start + 1 ] & 255 ) << 16 | ( bytes[ start + 2 ] & 255 ) << 8 | bytes[ start + 3 ] & 255 );
		length += 12;
		byte[] result = new byte[ bytes.length - length + palette.length ];
		System.arraycopy ( bytes, 0, result, 0, start );
		System.arraycopy ( palette, 0, result, start, palette.length );
		System.arraycopy ( bytes, start + length, result, start + palette.length, bytes.length - ( start + length ) );
		return result;
	}


	public static void fillTriangle ( Graphics graphics, int x1, int y1, int x2, int y2, int x3, int y3 )
	{
		graphics.fillTriangle ( x1, y1, x2, y2, x3, y3 );
	}


	public static void resetHook ()
	{
	}


	public static void stopHook ( int channel )
	{
	}


	/**
	 * pendingTrack is recorded even when sound is off or paused, or -1 for a disabled track, so
	 * ensureMusicPlaying can start it later; the player loops without end and any failure is
	 * swallowed.
	 */
	public static void playMidi ( int channel )
	{
		int track = channelIds[ channel ];
		if ( track <= 4 && track >= 0 ) {
			GameCore.pendingTrack = ( byte ) ( channelEnabled[ track ] ? track : -1 );
			if ( GameCore.soundOn && !GameCore.paused ) {
				try {
					stopMidi ( false );
					musicPlayer = Manager.createPlayer ( instance.getClass ().getResourceAsStream ( new StringBuffer ().append ( "/" ).append ( track ).append ( ".mid" ).toString () ), "audio/midi" );
					musicPlayer.setLoopCount ( -1 );
					musicPlayer.start ();
				}
				catch ( Exception ex ) {
				}
			}
		}
	}


	/**
	 * Releases the current player only when force is false; with true nothing is done.
	 */
	public static void stopMidi ( boolean force )
	{
		try {
			if ( !force && musicPlayer != null ) {
				musicPlayer.stop ();
				musicPlayer.deallocate ();
				musicPlayer.close ();
				musicPlayer = null;
			}
		}
		catch ( Exception ex ) {
		}
	}


	/**
	 * Returns true when no track is pending or music is already playing; otherwise restarts the
	 * pending track and reports whether it started.
	 */
	public static boolean ensureMusicPlaying ()
	{
		byte track = GameCore.pendingTrack;
		if ( GameCore.soundOn && track != -1 && !isMusicPlaying () ) {
			playMidi ( track );
			return isMusicPlaying ();
		}
		return true;
	}


	private static boolean isMusicPlaying ()
	{
		return musicPlayer != null && musicPlayer.getState () == Player.STARTED;
	}


	/**
	 * Stage 1 reads the demo mode property, stage 2 sets a 60 timer and state 20, and stages 3 and
	 * 4 show the demo image. URL, menu and image are loaded once and kept until resetDemo(true).
	 */
	public static void setDemoStage ( int stage )
	{
		demoStage = stage;
		if ( demoStage == 1 ) {
			String value = GameCore.getAppProp ( "ms-demoMode" );
			if ( value != null ) {
				demoMode = Integer.valueOf ( value );
			}
		}
		else if ( demoStage == 2 ) {
			GameCore.setTimer ( 60 );
			GameCore.state = 20;
		}
		else if ( demoStage == 3 || demoStage == 4 ) {
			if ( demoUrl == null ) {
				demoUrl = GameCore.getAppProp ( "ms-demoUrl" );
			}
			if ( demoMode == 2 && demoUrl != null ) {
				demoMenu = new MenuItem ( GameCore.texts[ 93 ], new String[]{ GameCore.texts[ 19 ], GameCore.texts[ 20 ] }, 0 );
			}
			if ( demoImage == null ) {
				try {
					ByteArrayOutputStream stream = new ByteArrayOutputStream ();
					InputStream resourceAsStream = GameCore.midlet.getClass ().getResourceAsStream ( "demo.png" );
					int read;
					while ( ( read = resourceAsStream.read () ) != -1 ) {
						stream.write ( read );
					}
					resourceAsStream.close ();
					byte[] bytes = stream.toByteArray ();
					if ( bytes != null ) {
						demoImage = new SpriteSheet ( bytes, "" );
					}
				}
				catch ( Exception ex ) {
				}
			}
			// Without an image, a message screen is shown whose next menu is the demo menu when
			// one was built, otherwise the main menu.
			if ( demoImage == null ) {
				String label;
				if ( demoMode == 2 && demoUrl != null ) {
					label = GameCore.texts[ 91 ];
				}
				else {
					label = GameCore.texts[ 92 ];
				}
				engine.currentMenu = null;
				engine.pause ();
				engine.releaseResources ();
				engine.setMenu ( engine.createMessage ( GameCore.texts[ 48 ], label, null, demoMenu != null ? demoMenu : engine.mainMenu ) );
				engine.resume ();
			}
			else {
				// brandIndex 0 makes updateDemo and renderDemo show the image screen.
				engine.brandIndex = 0;
				GameCore.state = 30;
			}
		}
	}


	/**
	 * Only true clears anything, so the next stage 3 or 4 loads URL, menu and image again.
	 */
	public static void resetDemo ( boolean clear )
	{
		if ( clear ) {
			demoImage = null;
			demoUrl = null;
			demoMenu = null;
		}
	}


	public static boolean isDemoActive ()
	{
		return demoMode != 0;
	}


	public static Object getDemoComponent ( int index )
	{
		switch ( index ) {
			case 1:	return demoMenu;
		}
		return null;
	}


	public static void handleMenuCommand ( int command, String label )
	{
		switch ( command ) {
			case 1:
			// Labels are compared by reference, so only the very String objects given to the demo
			// MenuItem match.
			if ( label == GameCore.texts[ 19 ] ) {
				engine.openUrl ( demoUrl );
			}
			else if ( label == GameCore.texts[ 20 ] ) {
				resetDemo ( true );
				engine.setMenu ( engine.mainMenu );
			}
			break;
		}
	}


	/**
	 * On the image screen key 64 opens the demo menu in mode 2 or ends the demo with result -2; on
	 * the menu key 128 goes back to the image and other input reaches updateMenu.
	 */
	public static void updateDemo ()
	{
		if ( engine.brandIndex == 0 ) {
			if ( GameCore.keyPressed ( 64 ) ) {
				if ( demoMode == 2 && demoMenu != null ) {
					engine.setMenu ( demoMenu );
					GameCore.state = 30;
					engine.brandIndex = 1;
				}
				else {
					resetDemo ( true );
					engine.reportResult ( -2, null );
				}
			}
		}
		else if ( GameCore.keyPressed ( 128 ) ) {
			engine.brandIndex = 0;
		}
		else {
			engine.updateMenu ();
		}
	}


	public static void renderDemo ( Graphics graphics )
	{
		if ( engine.brandIndex == 0 ) {
			GameCore.fillScreen ( graphics, 0 );
			if ( demoImage != null ) {
				// Centres the image in a 176 by 204 area; a 100-wide image lands at x 38.
				demoImage.draw ( graphics, 176 - demoImage.width >> 1, 204 - demoImage.height >> 1 );
			}
			engine.paintButtons ( graphics, 2 );
		}
		else {
			engine.paintMenu ( graphics );
		}
	}


	/**
	 * Every slot starts empty with width -1; heights stay 0 until loaded.
	 */
	public static void allocateFrames ( int count )
	{
		frameImages = new SpriteSheet[ count ][];
		frameData = new byte[ count ][][];
		frameWidth = new short[ count ];
		frameHeight = new short[ count ];
		for ( int idx = 0; idx < count; idx++ ) {
			frameWidth[ idx ] = -1;
		}
	}


	public static void releaseFrames ()
	{
		frameImages = null;
		frameData = null;
		frameWidth = null;
		frameHeight = null;
	}


	/**
	 * Layout: a flags byte, a count byte, then the frame width and height as shorts. When flags &
	 * 96 is 32, an image count byte, a stride short and stride*count bytes of recolour data follow.
	 * flags & 7 selects the image source, with 7 meaning none. Flag value 8 adds animation entries.
	 * Counts are signed bytes, so values above 127 go negative. Any exception is swallowed, which
	 * can leave the slot partly filled with its size already set.
	 */
	public static final void loadFrame ( int index, int resourceId, int[] handles, int[] slots, String[] names )
	{
		// Recoloured copies fill image slots count..imageCount-1, so imageCount must cover every
		// cell whose flip byte is 8.
		try {
			GameCore.updateCycle ();
			byte[] data = GameCore.loadResource ( resourceId );
			ByteArrayInputStream byteStream = new ByteArrayInputStream ( data );
			DataInputStream input = new DataInputStream ( byteStream );
			byte flags = input.readByte ();
			byte count = input.readByte ();
			byte imageCount = count;
			frameWidth[ index ] = input.readShort ();
			frameHeight[ index ] = input.readShort ();
			short stride = -1;
			byte[] extra = null;
			if ( ( flags & 96 ) == 32 ) {
				imageCount = input.readByte ();
				stride = input.readShort ();
				extra = new byte[ stride * count ];
				input.readFully ( extra );
			}
			frameImages[ index ] = new SpriteSheet[ imageCount ];
			int kind = flags & 7;
			if ( count != 0 && kind != 7 ) {
				// Kind 6 shares the images of a frame already placed under the name "I" plus two
				// letters from value/26 and value%26; 27 gives "Ibb". Only names whose handle is
				// already in handles are found.
				if ( kind == 6 ) {
					int value = input.readInt ();
					String stem = new StringBuffer ().append ( "I" ).append ( ( char ) ( 97 + value / 26 ) ).toString ();
					String name = new StringBuffer ().append ( stem ).append ( ( char ) ( 97 + value % 26 ) ).toString ();
					for ( int idx = 0 ; idx < names.length; idx++ ) {
						if ( names[ idx ].equals ( name ) ) {
							frameImages[ index ] = frameImages[ handles[ slots[ idx ] ] ];
							break;
						}
					}
				}
				else if ( kind == 3 ) {
					// Images come from the resource ids right after resourceId; the recolour pass
					// below reads imageData from them, and the factory is chosen whenever
					// imageCount differs from count.
					for ( int idx = 0; idx < count; idx++ ) {
						if ( imageCount != count ) {
							frameImages[ index ][ idx ] = SpriteSheet.fromResource ( resourceId + idx );
						}
						else {
							frameImages[ index ][ idx ] = new SpriteSheet ( resourceId + idx );
						}
					}
				}
				else if ( kind == 2 ) {
					int value = input.readInt ();
					byte[] chunk = new byte[ value ];
					input.readFully ( chunk );
					SpriteSheet sheet = new SpriteSheet ( chunk, 0, value );
					// One image cut into cells of the frame width and height.
					frameImages[ index ] = sheet.splitGrid ( frameWidth[ index ], frameHeight[ index ] );
				}
				else if ( kind == 1 ) {
					for ( int idx = 0; idx < count; idx++ ) {
						int value = input.readInt ();
						byte[] chunk = new byte[ value ];
						input.readFully ( chunk );
						if ( imageCount != count ) {
							frameImages[ index ][ idx ] = SpriteSheet.fromByteRange ( chunk, 0, value );
						}
						else {
							frameImages[ index ][ idx ] = new SpriteSheet ( chunk, 0, value );
						}
					}
				}
			}
			if ( ( flags & 7 ) != 7 && ( flags & 8 ) == 8 ) {
				byte entryCount = input.readByte ();
				frameData[ index ] = new byte[ entryCount ][];
				for ( int idx = 0; idx < entryCount; idx++ ) {
					byte cellCount = input.readByte ();
					// Entry layout: byte 0 the cell count, byte 1 the end mode read by
					// advanceFrame, then three bytes per cell at 2 + 3 * cell: duration, tile and
					// flip. Four cells give 14 bytes, 13 of them read here.
					int size = 2 + cellCount * 3;
					frameData[ index ][ idx ] = new byte[ size ];
					frameData[ index ][ idx ][ 0 ] = cellCount;
					input.readFully ( frameData[ index ][ idx ], 1, size - 1 );
				}
			}
			input.close ();
			// For each cell whose flip byte is 8, a palette-swapped copy of its tile is put in the
			// next spare slot, the cell is pointed at it and its flip cleared. The palette blob
			// index is the first byte of the extra row chosen by the entry's first cell tile. This
			// pass needs animation entries; without them the null frameData row throws and the
			// catch ends the load.
			if ( count != imageCount ) {
				byte nextSlot = ( byte ) count;
				for ( int idx = 0; idx < frameData[ index ].length; idx++ ) {
					int ref = makeFrameRef ( idx );
					byte cellTotal = frameData[ index ][ idx ][ 0 ];
					for ( int cell = 0; cell < cellTotal; cell++ ) {
						if ( getFrameFlip ( index, idx, cell ) == 8 ) {
							int tile = getFrameTile ( index, idx, cell );
							byte frameIdx = extra[ getSpriteId ( index, ref ) * stride ];
							byte[] imageBytes = frameImages[ index ][ tile ].imageData;
							SpriteSheet sheet = new SpriteSheet ( replacePngPalette ( imageBytes, GameScreen.resourceBlobs[ frameIdx  ] ), new StringBuffer ().append ( idx ).append ( ":" ).append ( tile ).append ( ":" ).append ( ":" ).append ( frameIdx ).toString () );
							frameImages[ index ][ nextSlot ] = sheet;
							setFrameTile ( index, idx, cell, nextSlot );
							setFrameFlip ( index, idx, cell, ( byte ) 0 );
							nextSlot++;
						}
					}
				}
				// Image bytes are released once every copy exists.
				for ( int idx = 0; idx < frameImages[ index ].length; idx++ ) {
					if ( frameImages[ index ][ idx ].imageData != null ) {
						frameImages[ index ][ idx ].releaseData ();
					}
				}
			}
		}
		catch ( Exception ex ) {
		}
	}


	public static final void clearFrame ( int index )
	{
		frameImages[ index ] = null;
		frameData[ index ] = null;
		frameWidth[ index ] = -1;
		frameHeight[ index ] = -1;
	}


	/**
	 * Ref to the first cell of an entry with step 0, direction 0 and no flags.
	 */
	public static final int makeFrameRef ( int index )
	{
		return packFrameRef ( index, 0 );
	}


	public static final int packFrameRef ( int index, int direction )
	{
		// The frame field starts at offset 2, cell 0. Example: entry 3, direction 1 gives 16777216
		// + 196608 + 512 = 16974336.
		return direction << directionShift | index << spriteShift | 2 << frameShift | 0 << stepShift;
	}


	public static final int withFrameIndex ( int frame, int ref, int index )
	{
		// Moves to cell index and zeroes the step, keeping entry, direction and flags; cell 2
		// becomes offset 8.
		return ref & ~ ( frameMask | stepMask ) | ( index * 3 + 2 << frameShift );
	}


	public static final int frameCount ( int frame )
	{
		return frameData[ frame ] == null ? 0 : frameData[ frame ].length;
	}


	/**
	 * Adds steps to the current cell's elapsed count and moves on while it exceeds that cell's
	 * duration; a zero duration returns ref unchanged. At an end, mode 1 wraps around, 2 holds the
	 * last cell and 3 reverses direction, and wrapBit is set. The result carries only wrap,
	 * direction, entry, offset and step, so a hidden bit is dropped. Example: durations 4 and 4,
	 * offset 2, step 3, plus 2 gives offset 5, step 1.
	 */
	public static final int advanceFrame ( int frame, int ref, int steps )
	{
		if ( ( ref & resolvedBit ) == resolvedBit ) {
			return ref;
		}
		int step = ( ref & stepMask ) >> stepShift;
		int pos = ( ref & frameMask ) >> frameShift;
		int sprite = ( ref & spriteMask ) >> spriteShift;
		int dir = ( ref & directionBit ) >> directionShift;
		if ( frameData[ frame ][ sprite ][ pos + 0 ] == 0 ) {
			return ref;
		}
		byte seqLen = frameData[ frame ][ sprite ][ 0 ];
		int left = step + steps;
		// Clamps a total that would not fit the 8-bit step field.
		if ( left > 255 ) {
			left = frameData[ frame ][ sprite ][ pos + 0 ];
		}
		boolean wrapped = false;
		while ( left > frameData[ frame ][ sprite ][ pos + 0 ] ) {
			left -= frameData[ frame ][ sprite ][ pos + 0 ];
			int prevPos = pos;
			boolean edge = false;
			if ( dir == 0 ) {
				pos += 3;
				if ( ( pos - 2 ) / 3 >= seqLen ) {
					edge = true;
				}
			}
			else {
				pos -= 3;
				if ( pos < 2 ) {
					edge = true;
				}
			}
			if ( edge ) {
				wrapped = true;
				switch ( frameData[ frame ][ sprite ][ 1 ] ) {
					case 1:
					pos = ( pos - 2 ) % ( 3 * seqLen );
					if ( pos < 0 ) {
						pos += 3 * seqLen;
					}
					pos += 2;
					break;
					case 2:
					pos = prevPos;
					break;
					case 3:
					// Ping-pong folds the offset over 2 * (length - 1) cells; with 3 cells,
					// stepping from offset 8 to 11 gives (11 - 2) % 12 = 9, folded to 3, so offset
					// 5, cell 1, moving back.
					int span = 2 * ( seqLen - 1 ) * 3;
					pos = span == 0 ? 0 : ( pos - 2 ) % span;
					if ( pos < 0 ) {
						pos = -pos;
					}
					if ( pos > span / 2 ) {
						pos = span - pos;
					}
					pos += 2;
					dir = 1 - dir;
					break;
				}
			}
		}
		return ( wrapped ? wrapBit : 0 ) | dir << directionShift | sprite << spriteShift | pos << frameShift | left << stepShift;
	}


	public static final boolean isWrapped ( int ref )
	{
		return ( ref & wrapBit ) == wrapBit;
	}


	/**
	 * Turns the frame field's byte offset back into a cell number.
	 */
	public static final int getCellIndex ( int ref )
	{
		return ( ( ( ref & frameMask ) >> frameShift ) - 2 ) / 3;
	}


	/**
	 * Tile byte of the current cell, for the entry and offset packed in ref.
	 */
	public static final int getSpriteId ( int frame, int ref )
	{
		int sprite = ( ref & spriteMask ) >> spriteShift;
		int pos = ( ref & frameMask ) >> frameShift;
		return frameData[ frame ][ sprite ][ pos + 1 ];
	}


	public static final int getSpriteIndex ( int ref )
	{
		return ( ref & spriteMask ) >> spriteShift;
	}


	/**
	 * Draws the current cell's tile with its flip byte as the transform; skips hidden refs and
	 * empty image slots.
	 */
	public static final void drawFrame ( Graphics graphics, int frame, int ref, int x, int y )
	{
		if ( ( ref & hiddenBit ) == hiddenBit ) {
			return;
		}
		int sprite = ( ref & spriteMask ) >> spriteShift;
		int pos = ( ref & frameMask ) >> frameShift;
		byte spriteId = frameData[ frame ][ sprite ][ pos + 1 ];
		byte flip = frameData[ frame ][ sprite ][ pos + 2 ];
		if ( frameImages[ frame ][ spriteId ] != null ) {
			frameImages[ frame ][ spriteId ].drawTransformed ( graphics, x, y, flip );
		}
	}


	/**
	 * Cell -1 is a no-cell value: tile reads return -1, flip reads 0, and writes do nothing.
	 */
	public static final int getFrameTile ( int frame, int entry, int cell )
	{
		if ( cell == -1 ) {
			return -1;
		}
		return frameData[ frame ][ entry ][ cell * 3 + 2 + 1 ];
	}


	public static final void setFrameTile ( int frame, int entry, int cell, byte value )
	{
		if ( cell == -1 ) {
			return;
		}
		frameData[ frame ][ entry ][ cell * 3 + 2 + 1 ] = value;
	}


	public static final int getFrameFlip ( int frame, int entry, int cell )
	{
		if ( cell == -1 ) {
			return 0;
		}
		return frameData[ frame ][ entry ][ cell * 3 + 2 + 2 ];
	}


	public static final void setFrameFlip ( int frame, int entry, int cell, byte value )
	{
		if ( cell == -1 ) {
			return;
		}
		frameData[ frame ][ entry ][ cell * 3 + 2 + 2 ] = value;
	}


	/**
	 * Reads cell from entry 0 only, regardless of any animation state.
	 */
	public static final void drawStaticFrame ( Graphics graphics, int frame, int cell, int x, int y )
	{
		int offset = cell * 3 + 2;
		byte spriteId = frameData[ frame ][ 0 ][ offset + 1 ];
		byte flip = frameData[ frame ][ 0 ][ offset + 2 ];
		if ( frameImages[ frame ][ spriteId ] != null ) {
			frameImages[ frame ][ spriteId ].drawTransformed ( graphics, x, y, flip );
		}
	}


	/**
	 * No null check, unlike drawFrame, so the image slot must be filled.
	 */
	public static final void drawSprite ( Graphics graphics, int frame, int index, int x, int y )
	{
		frameImages[ frame ][ index ].draw ( graphics, x, y );
	}


	public static final void drawSpriteTransformed ( Graphics graphics, int frame, int index, int x, int y, int transform )
	{
		frameImages[ frame ][ index ].drawTransformed ( graphics, x, y, transform );
	}


	public static final int getDirection ( int ref )
	{
		return ( ref & directionBit ) >> directionShift;
	}


	/**
	 * direction must be 0 or 1, since any other value spills into the wrap and higher bits.
	 */
	public static final int withDirection ( int ref, int direction )
	{
		return ref & ~ directionBit | direction << directionShift;
	}

}
