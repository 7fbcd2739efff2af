/*
 * Represents one world actor and, through a second constructor, the splash canvas shown before the
 * game starts. As an actor, its state lives in the stats array (pixel position, pools, derived
 * numbers) and the attrs array (tiles, action code, animation row and frame). setAction picks an
 * animation row for an action code, act advances the frame each tick and runs that action's logic,
 * and attackTargets resolves hits against the actors in world.actors and calls setAction on the
 * victims. initBuffers must run before setup, loadEnemy, load or act, because they index the
 * arrays it allocates. As a splash, the MIDlet constructor decrypts the embedded payload (RC4
 * keyed through SHA-1, checked by a SHA-1 trailer) into 20 numeric strings and a logo image, run
 * paints it for a fixed time, then markStarted raises the shared debugLevel, after which
 * currentTime, openResource and currentDisplayable stop returning 0 or null.
 */
package jdev;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The Canvas and Runnable roles serve only the splash built by the MIDlet constructor; the World
 * constructor leaves all splash fields untouched.
 */
public class Actor extends Canvas implements Runnable {
	/**
	 * Script handed to combat.runScript by act when an interaction reaches an actor whose attrs[8]
	 * script index is 0 or negative.
	 */
	private static int[] defaultKey={273678753,689963808,-1991245422};
	/**
	 * Attack box of the current frame as left, top, right, bottom offsets; loadFrame zeroes it and
	 * refills it only when the frame carries a box, and act adds stats[0] and stats[1] to place it
	 * in the world.
	 */
	private byte[] hitBox;
	/**
	 * stats[0] and stats[1] are the pixel position, stats[3] is the pool that damage in stats[13]
	 * drains and reset refills from stats[5], stats[4] refills from stats[6], stats[2] is a
	 * countdown that calls reset at zero, and stats[20] is the meter that hits build. Light actors
	 * hold only the first three entries.
	 */
	protected short[] stats;
	/**
	 * Byte state: [0],[1] current tile, [2],[3] spawn tile, [6] frame index, [7] animation row (-1
	 * means nothing to draw), [8] script index, [9] direction, [10] action code read by act, [11]
	 * mode, [12] combo step, [13] slot where 1 marks the player side. Entries from 14 up exist
	 * only in full actors.
	 */
	protected byte[] attrs;
	/**
	 * Counts the loops of the circling actions 17 and 19; each loop end adds one until phase 3
	 * ends the sequence.
	 */
	private byte phase=0;
	private byte prevStatus=0;
	/**
	 * Set on a target by attackTargets (1 from player attack rows 28 to 31, 2 from actions 15 and
	 * 27); while hurt, the target is pushed five times by 8 pixels toward comboTarget on a later
	 * frame step, then it is cleared.
	 */
	private byte comboKind=0;
	private byte comboTarget=0;
	/**
	 * Set when an action 14, 29, 32 or 40 hit lands and cleared by setAction; in action 14 it
	 * turns the dash into the circling sequence.
	 */
	private boolean ignoreArmor=false;
	protected boolean armed=false;
	/**
	 * Ticks since the last frame step, wrapped at 126; a frame steps when it divides evenly by the
	 * speed divisor.
	 */
	private byte animClock;
	protected World world;
	private Combat combat;
	private Effects effects;
	/**
	 * Last result of checkCollision; each change sets bit 2 of world.dirtyFlags.
	 */
	protected boolean inside;
	/**
	 * Animation rows indexed by attrs[7], each a list of frame ids; null marks a frameless actor,
	 * which uses a tile-sized box and never animates.
	 */
	protected short[][] frames;
	protected short[] overlay;
	/**
	 * Packed descriptor: bits 0-3 give the default animation speed and bits 4-9 the kind, which
	 * decides faction (2 to 19 are enemies), AI handling and the kill counters in action 5.
	 */
	protected int stateInfo;
	/**
	 * One 6-byte row per skill id: type, level, a copy of column 4, skill table column 1, scaled
	 * base value, skill table column 8. Effect spawns pass column 3 as their argument.
	 */
	protected byte[][] actionTable;
	/**
	 * Per phase, a roll bonus byte followed by flat and percent pairs, parsed from the enemy table
	 * in loadEnemy.
	 */
	protected byte[][] hitTable;
	protected short recordIndex;
	protected Vector effectList;
	/**
	 * Damage numbers as short[]{value, countdown, style}; act ages and drops them, and drawSprite
	 * uses the crit font for style 20.
	 */
	protected Vector popups;
	protected byte[] palette;
	/**
	 * Waypoint tiles (byte[] x, y) consumed front first by the walking action once the actor is
	 * within attrs[22] pixels on both axes.
	 */
	protected Vector pathQueue;
	/**
	 * Frame-supplied multiplier of the speed divisor attrs[21], read from bits 26-29 of the frame
	 * info by loadFrame part 0; setAction puts it back to 1.
	 */
	private byte speedScale;
	protected byte[] baseBox;
	protected short boxW;
	protected short boxH;
	/**
	 * Full actors only. Entries 0 to 7 collect equipment bonuses (0 adds crit percent, 2 and 6 are
	 * status chances, 3 reflects damage); 8, 9 and 10 are status countdowns ticked on even world
	 * ticks.
	 */
	protected byte[] counters;
	protected byte critChance;
	protected boolean turnDone;
	protected boolean pending;
	protected boolean resolved;
	protected int spriteId;
	private boolean hasExtra;
	protected byte emote=0;
	private byte emoteFrame=0;
	protected byte rank=0;
	protected byte guard=0;
	protected byte bleed=0;
	protected byte cooldown=0;
	protected byte charm=0;
	protected byte volleys=0;
	protected byte barrage=0;
	/**
	 * Counted down on even ticks; when it runs out the step size attrs[22] and its base attrs[32]
	 * go back to 3.
	 */
	protected short slowTimer=0;
	/**
	 * Pending self-refills for a kind 10 actor: set to 1 by loadEnemy and by a kind 10 or 13
	 * death, spent by action 38.
	 */
	private byte bonus=0;
	/**
	 * Selects which of chargeA, chargeB or chargeC (1, 2, 3) action 41 sets to 400 on its first
	 * frame.
	 */
	protected byte channel=0;
	protected short chargeA=0;
	protected short chargeB=0;
	protected short chargeC=0;
	protected byte aura=0;
	protected byte auraCharges=0;
	/**
	 * Current point of the dragged projectile, -1 when idle; updateDrag moves it toward dropX,
	 * dropY on even ticks.
	 */
	private short dragX;
	private short dragY;
	private short dropX;
	private short dropY;
	private boolean dragging=false;
	/**
	 * Shared by every actor: set by any actor in action 20 and cleared when action 20 or 21 ends.
	 * While set, a hit on a target with auraCharges left becomes a counter instead of damage.
	 */
	private static boolean rageMode;
	protected boolean alerted=false;

	/**
	 * How many strings entries paint has already passed through decodeString, so each is
	 * transformed once there.
	 */
	private int paintCalls=0;
	private int frameDelay;
	/**
	 * Splash time in milliseconds; run adds frameDelay per shown frame until elapsed reaches it,
	 * so 2048 / 64 gives 32 frames.
	 */
	private long duration;
	/**
	 * Static, so the checkString methods can subtract it; after run finishes it equals duration.
	 */
	private static long elapsed;
	private static MIDlet midlet;
	/**
	 * Filled by loadSplash with the decimal text of the first 20 big-endian ints of the plaintext,
	 * then transformed one entry per paint call.
	 */
	private static String[] strings=new String[20];
	private Image logo;
	/**
	 * Encrypted splash payload; loadSplash replaces it with the plaintext and then sets it to
	 * null.
	 */
	private static byte[] data={
		2,-45,76,50,-106,66,-54,41,-13,5,58,-83,-107,71,-63,8,34,-35,118,-111,
		16,-67,81,24,-94,-84,-93,31,24,-69,-90,71,-85,27,85,-16,14,-35,-72,-15,
		51,-55,-113,99,85,67,70,39,22,39,-4,35,0,-42,78,70,41,51,82,15,
		84,102,-90,-40,-31,9,-118,50,-33,109,-28,-13,88,-31,-34,120,125,-127,101,52,
		-102,29,22,-108,-98,-72,-115,-48,86,61,43,117,-62,-108,-2,110,-74,-94,-65,74,
		-81,80,-2,-81,119,-35,-59,-47,24,70,-2,-23,122,12,-94,16,109,50,-43,-84,
		30,-73,-9,-43,55,41,30,-52,97,-64,-77,-36,-107,79,75,109,53,-13,-95,41,
		108,-17,48,-71,48,73,-88,0,-15,44,80,-27,46,-117,44,-34,65,-70,10,-41,
		21,-51,3,-30,39,-114,8,31,65,36,27,39,-55,7,61,1,33,45,-31,16,
		92,-115,-35,-2,-52,-86,-56,-82,123,121,-63,41,-51,-96,-59,45,94,-74,-79,-18,
		-47,-52,6,-85,52,28,96,-48,-75,5,114,81,-22,-105,-37,-99,-18,-15,101,86,
		4,-95,-105,-98,-10,-73,6,-89,-122,61,58,73,41,104,21,-31,97,-71,66,-13,
		-105,-86,-97,1,-125,-9,-125,-118,65,-18,-27,103,36,-49,-16,-39,-125,-29,34,-56,
		-118,2,-90,115,40,-103,51,17,-58,-50,127,12,67,-2,-108,25,77,-22,-113,-19,
		22,-10,-19,-107,93,-49,-39,17,3,22,28,60,35,61,69,126,-122,-20,95,-20,
		124,41,28,-107,69,-14,-67,83,93,125,111,-56,61,34,-15,112,-14,-66,-28,126,
		-82,-68,16,53,-6,112,76,-3,89,45,-62,100,-125,-39,-127,-89,81,120,-107,-105,
		-124,2,-82,47,-78,43,92,-21,-95,-88,-43,-37,122,-22,-121,12,-72,3,121,93,
		-105,-118,-15,-102,-71,56,62,17,22,113,-32,4,49,72,-72,127,-65,77,-13,92,
		70,-68,48,-110,-105,121,93,-89,124,3,-14,-71,98,-92,-122,-119,4,82,100,57,
		-80,-83,-10,-65,66,-53,-110,101,-73,90,70,-54,17,52,-90,-79,72,80,31,60,
		-21,87,127,-102,80,40,-33,-90,4,79,111,-82,37,19,15,-20,89,2,25,97,
		-60,-30,-10,-15,-105,99,117,106,-77,-55,101,-54,-101,-48,32,-24,-27,80,45,-75,
		-120,-57,-9,44,-58,-34,-118,-84,91,38,-8,33,-76,29,80,7,121,110,16,-44,
		-7,13,-30,-24,-41,92,115,-20,101,-104,122,-82,19,-108,124,50,104,86,-41,106,
		4,-98,-51,-58,50,104,-38,88,38,-92,127,45,-119,-13,-106,0,40,-96,-53,118,
		79,-61,-117,33,43,-75,42,-48,-64,118,-30,-106,9,50,10,-92,99,-80,64,-99,
		84,-60,-110,55,108,-29,-80,0,84,-14,118,119,120,35,117,-89,-75,24,8,-108,
		-37,105,-81,15,-94,-36,126,-94,107,13,4,105,-36,-17,-1,-51,1,-21,58,-37,
		-36,36,-46,44,-63,52,-36,96,-50,-63,-35,82,63,52,-6,56,-110,25,2,24,
		26,-94,-92,-113,-4,-72,12,16,-40,-9,-48,-103,87,-22,127,55,106,53,88,-79,
		-54,69,-99,-72,95,-95,-47,65,-68,-3,-31,89,43,-19,44,43,-73,-4,-42,-68,
		-41,46,-43,126,-128,112,-106,73,-122,-110,57,-99,91,-126,50,101,-111,31,9,22,
		-124,-5,118,-78,-14,-74,-90,88,-33,-61,-85,-13,-43,-6,-88,-106,10,34,43,-19,
		-19,41,80,-88,-90,92,-77,-105,-67,-61,62,-31,-38,-50,112,-56,8,-67,-115,-77,
		-15,-65,-4,-106,99,-96,-66,87,56,-83,41,-35,-5,39,-43,-77,-55,-118,-80,62,
		-53,-24,-28,23,-6,-70,77,-40,-42,-25,61,-111,30,-127,-64,-89,-125,-41,-32,-124,
		68,-4,28,-87,-14,79,63,43,-46,95,-118,110,-60,44,-48,-50,-81,11,119,-34,
		-3,-12,-101,115,-84,75,-12,-97,-102,8,-80,-122,101,-111,-80,-5,39,-47,-72,-49,
		-48,-19,-8,-11,75,-12,-81,101,105,54,108,-50,-107,-95,-87,20,99,47,87,-34,
		-49,50,-71,126,4,-5,106,65,-12,94,-10,-50,78,-22,48,-57,73,57,40,-97,
		-23,45,-76,71,49,-53,-44,-98,-113,121,-69,-44,127,23,-114,-123,-36,66,-56,-92,
		72,105,117,124,68,-5,-39,76,-117,-45,-71,104,-35,0,35,-64,-16,-84,51,100,
		-96,-33,-44,-85,90,35,99,124,64,-114,-37,-105,29,39,-46,-59,-85,-62,39,-15,
		-20,-13,-52,47,-128,117,-67,114,-110,-45,70,-120,47,-3,-40,61,-1,54,-3,-95,
		-13,-125,-61,-126,41,-97,65,-31,-59,115,52,64,43,-13,91,63,-61,-11,-44,120,
		41,-120,84,111,-73,-30,118,-99,-62,76,100,108,50,13,47,67,-110,-123,75,15,
		-76,21,-46,112,-114,82,17,-69,-23,30,-17,87,87,42,-56,-5,118,118,30,-22,
		-32,2,121,28,75,87,-4,-49,-74,16,-116,76,119,33,-8,121,126,-61,20,-33,
		-121,112,57,107,5,-85,103,-4,86,16,-109,-127,-109,43,79,89,88,2,45,72,
		35,122,61,11,-22,-100,3,-119,54,122,3,-84,120,103,-118,78,-29,115,99,-65,
		-45,36,-52,-22,-30,58,80,-108,12,35,3,37,-77,57,-105,101,-3,93,122,74,
		-94,109,53,8,126,123,7,62,-101,-120,59,0,-113,109,77,-60,-64,-121,9,-45,
		16,-66,71,87,27,127,-53,-34,44,-100,11,59,-121,-69,25,3,-24,42,-127,-20,
		3,63,105,51,47,111,23,56,-56,-33,-65,-106,23,-76,-57,-117,-44,81,-88,105,
		-62,119,-125,-40,57,88,126,115,-84,67,62,45,-16,32,-78,-94,36,-114,25,-108,
		127,-2,-37,-97,117,88,94,-14,79,-119,-5,-124,-35,-55,-4,0,14,75,-56,-108,
		-34,114,79,-91,-30,-117,-117,-34,54,81,-36,44,70,-116,57,-70,-32,-21,-125,38,
		83,22,55,120,-46,-37,-43,22,-61,74,-108,-4,93,-6,8,2,52,-99,99,66,
		-32,94,31,77,48,0,19,-19,89,126,54,-83,-123,-89,11,-6,33,-96,-46,-77,
		75,-104,-34,-107,121,122,120,5,-13,47,-104,104,25,24,68,1,-52,-128,-12,67,
		8,-87,91,50,-22,-51,105,88,98,-119,116,101,73,-69,-100,-104,112,96,-29,4,
		20,64,121,-45,-72,10,115,76,85,-18,-10,-83,-81,72,31,-12,64,104,-81,23,
		-101,-102,125,-52,16,-29,89,-75,-54,60,-39,106,-74,29,-120,-23,78,-41,95,81,
		51,-90,51,-11,48,-47,-46,59,10,-74,-12,2,71,-31,85,-70,113,77,-39,69,
		10,90,-55,-78,-39,-108,-115,3,-49,-41,114,17,-69,7,-122,100,-5,6,43,-101,
		-39,-66,-16,43,66,-100,50,-3,-120,6,-80,7,95,-14,-116,-78,-117,-88,-117,-100,
		107,-81,64,39,-47,-3,-112,115,20,-52,42,-88,-16,87,40,14,56,61,12,-62,
		95,40,32,27,-53,55,-16,-71,74,-43,-128,-14,78,-111,-70,-101,-10,64,-111,32,
		81,-3,-25,100,80,12,-12,-66,35,37,-45,-85,-21,-122,-41,-62,77,71,79,0,
		-34,-14,17,-58,-36,89,-16,63,-34,-51,119,-79
	};
	/**
	 * Required first byte of the payload; decrypt rejects any other value.
	 */
	private byte magic=2;
	/**
	 * RC4 permutation plus its two stream indices; initCipher sets them and crypt advances them,
	 * so one stream spans successive crypt calls.
	 */
	private final byte[] rc4State=new byte[256];
	private int rc4I;
	private int rc4J;
	/**
	 * SHA-1 chaining values, bit count and pending block; resetDigest must run before
	 * updateDigest, and finishDigest releases the block buffers.
	 */
	private int hashA;
	private int hashB;
	private int hashC;
	private int hashD;
	private int hashE;
	private long byteCount;
	private int bufferLength;
	private byte[] buffer;
	private int[] schedule;
	/**
	 * Stays 0 during the splash and is raised by markStarted when run finishes; the static helpers
	 * return 0 or null, and paint draws, only while it is below 1.
	 */
	private static int debugLevel=0;
	/**
	 * checkSeed3, checkSeed4 and checkSeed17 are compared by the checkString methods with
	 * hashString of the matching strings entry minus elapsed.
	 */
	private static int checkSeed0=1060542927;
	private static long checkSeed1=1457299871L;
	private static int checkSeed2=19526;
	private static long checkSeed3=19526L;
	private static int checkSeed4=19526;
	private static long checkSeed5=19526L;
	private static int checkSeed6=19526;
	private static long checkSeed7=-1836062429L;
	private static int checkSeed8=-801501371;
	private static long checkSeed9=882615745L;
	private static int checkSeed10=51203166;
	private static long checkSeed11=19526L;
	private static int checkSeed12=758272482;
	private static long checkSeed13=-1172156217L;
	private static int checkSeed14=899771710;
	private static long checkSeed15=1632389226L;
	private static int checkSeed16=19526;
	private static long checkSeed17=103233423L;
	private static int checkSeed18=103233423;
	private static long checkSeed19=19526L;

	/**
	 * Builds a world actor; initBuffers and setup must follow before use. -1 in dragX and dragY is
	 * the no-drag value.
	 */
	public Actor(World world) {
		dragX=-1;
		dragY=-1;
		this.world=world;
		combat=world.combat;
		effects=world.effects;
		pathQueue=new Vector();
		hitBox=new byte[4];
		baseBox=new byte[4];
		speedScale=1;
	}

	/**
	 * full chooses a full actor (49 attrs, 24 stats, counters and lists) over a light one (14 attrs,
	 * 3 stats). Other code tells the two apart by attrs.length > 14.
	 */
	final void initBuffers(boolean full) {
		// Full buffers hold the 22-row action table, counters and lists that load, reset and
		// attackTargets index directly.
		if(full) {
			actionTable=new byte[22][6];
			stats=new short[24];
			attrs=new byte[49];
			effectList = new Vector();
			popups = new Vector();
			counters=new byte[14];
		} else {
			stats=new short[3];
			attrs=new byte[14];
		}
		// -1 means no animation row, so drawSprite and checkCollision skip the actor until
		// setAction gives it one.
		attrs[7]=-1;
	}

	/**
	 * An actor is finished when it has no row, is in action 5, or (when checkKind is set) its kind,
	 * bits 4-9 of stateInfo, is 20 or more.
	 */
	final boolean isFinished(boolean checkKind) {
		if(attrs[7]<0) return true;
		if(attrs[10]==5) return true;
		int kind;
		if(checkKind && ((kind=(stateInfo>>4)&0x3F)>=20)) return true;
		return false;
	}

	final boolean overlapsTarget(short[] target) {
		int x0=baseBox[0], y0=baseBox[1], x1=baseBox[2], y1=baseBox[3];
		// Frameless actors use half the layout size plus 2 pixels on each side: with
		// world.layout[10] = 16 the box spans -10 to 10 horizontally.
		if(frames==null) {
			x0=-((world.layout[10]>>1)+2); y0=-((world.layout[11]>>1)+2);
			x1=(world.layout[10]>>1)+2; y1=(world.layout[11]>>1)+2;
		} else {
			// A finished actor (no row or in action 5) never overlaps.
			if(isFinished(false)) return false;
		}
		short[] xy=world.locate(stats[0],stats[1],null,false);
		// The box offsets are added to the point world.locate returns for the pixel position; the
		// short casts wrap very large sums.
		short[] ab={(short)(xy[0]+x0),(short)(xy[1]+y0),(short)(xy[0]+x1),(short)(xy[1]+y1)};
		return Helpers.intersects(target,ab);
	}

	final void setAction(int direction, int mode, int code) {
		// The parameters are stored first, so the switch reads the new code from attrs[10] and
		// adds the mode argument.
		attrs[9]=(byte)direction; attrs[10]=(byte)code; attrs[11]=(byte)mode;
		// Full actors clear the last-attacker tag attrs[41], making them hittable again by the
		// same attacker, and drop ignoreArmor.
		if(attrs.length>14) {
			attrs[41]=-1;
			ignoreArmor=false;
		}
		speedScale=1;
		if(frames==null) {
			attrs[7]=-1;
			return;
		}
		// Rows come in blocks of four, one per mode, so each case adds a per-action base to mode.
		// Most cases restart at frame 0; 11, 20 and 24 keep attrs[6] so the pose continues.
		switch(attrs[10]) {
			case 0: case 7:
				attrs[12]=0; attrs[6]=0; attrs[7]=(byte)mode; return;
			case 1:
				// attrs[10] is 1 here, so the base is 4: mode 2 gives row 6.
				attrs[6]=0; attrs[7]=(byte)(mode+(attrs[10]<<2)); return;
			case 2:
				attrs[6]=0; attrs[7]=(byte)(mode+44); return;
			case 3:
				attrs[6]=0;
				// Player side: starting an attack sets world.player.attackQueued, and each combo
				// step in attrs[12] moves the row up four, so mode 2 at step 1 gives 2 + 20 + 4 =
				// 26. Other actors use base 16.
				if(attrs[13]==1){
					world.player.attackQueued=true;
					attrs[7]=(byte)(mode+20+(attrs[12]<<2));
					if(attrs[12]!=0){ return; }
					break;
				}
				attrs[7]=(byte)(mode+16+(attrs[12]<<2)); return;
			case 5:
				attrs[6]=0; attrs[7]=(byte)(mode+12); return;
			case 6:
				attrs[6]=0;
				if(attrs[13]==1) attrs[7]=(byte)(mode+16);
				else attrs[7]=(byte)(mode+20);
				return;
			case 8:
				attrs[6]=0; attrs[7]=(byte)(mode+8); return;
			case 9:
				attrs[6]=0; attrs[7]=(byte)(mode+12); return;
			case 10: attrs[6]=0; attrs[7]=(byte)(mode+68); return;
			case 11: attrs[7]=(byte)(mode+48); return;
			case 12:
				attrs[6]=0; attrs[7]=(byte)(mode+16); return;
			case 13:
				attrs[6]=0; attrs[7]=(byte)(mode+52); return;
			case 14:
				attrs[6]=0;
				if(attrs[13]==1) attrs[7]=(byte)(mode+60);
				else attrs[7]=(byte)(mode+24);
				return;
			case 15: attrs[6]=0; attrs[7]=(byte)(mode+56); return;
			case 16:
				attrs[6]=0;
				// Fixed rows that ignore mode.
				if(attrs[13]==1) attrs[7]=80;
				else attrs[7]=40;
				return;
			case 17: attrs[6]=0; attrs[7]=(byte)(mode+28); return;
			case 18: attrs[6]=0; attrs[7]=(byte)(mode+32); return;
			case 19: attrs[6]=0; attrs[7]=(byte)(mode+64); return;
			case 20:
				attrs[7]=(byte)(mode+32); return;
			case 21:
				attrs[6]=0;
				if(attrs[13]==1) attrs[7]=(byte)(mode+36);
				else attrs[7]=(byte)(mode+20);
				return;
			case 22: attrs[6]=0; attrs[7]=41; return;
			case 23: attrs[6]=0; attrs[7]=42; return;
			case 24:
				if(attrs[13]==1) attrs[7]=(byte)(mode+32);
				else attrs[7]=(byte)(mode+36);
				return;
			case 25:
				attrs[6]=0;
				if(attrs[13]==1) attrs[7]=(byte)(mode+24);
				else attrs[7]=(byte)(mode+16);
				return;
			case 26: attrs[6]=0; attrs[7]=(byte)(mode+20); return;
			case 27: attrs[6]=0; attrs[7]=(byte)(mode+24); return;
			case 28: attrs[6]=0; attrs[7]=(byte)(mode+28); return;
			case 29: attrs[6]=0; attrs[7]=(byte)(mode+20); return;
			case 30: attrs[6]=0; attrs[7]=(byte)(mode+24); return;
			case 31: attrs[6]=0; attrs[7]=(byte)(mode+20); return;
			case 32: attrs[6]=0; attrs[7]=(byte)(mode+24); return;
			case 33: attrs[6]=0; attrs[7]=(byte)(mode+28); return;
			case 34: attrs[6]=0; attrs[7]=(byte)(mode+32); return;
			case 35: attrs[6]=0; attrs[7]=(byte)(mode+24); return;
			case 36: attrs[6]=0; attrs[7]=(byte)(mode+28); return;
			case 37: attrs[6]=0; attrs[7]=(byte)(mode+20); return;
			case 38: attrs[6]=0; attrs[7]=(byte)(mode+16); return;
			case 39: attrs[6]=0; attrs[7]=(byte)(mode+24); return;
			case 40: attrs[6]=0; attrs[7]=(byte)(mode+40); return;
			case 41: attrs[6]=0; attrs[7]=(byte)(mode+76); return;
			case 42: attrs[6]=0; attrs[7]=(byte)(mode+72); return;
			case 43: attrs[6]=0; attrs[7]=(byte)(mode+81); return;
			// Unlisted codes such as 4 behave like idle and clear the combo step.
			default: attrs[12]=0; attrs[6]=0; attrs[7]=(byte)mode;
		}
	}

	/**
	 * Cap of 99 on attrs[5]. When levelUp is set, only attrs[5] and the derived stats change, and
	 * the table lookups below are skipped.
	 */
	final void loadEnemy(int level, int index, boolean levelUp) {
		// Frameless actors and kind 50 keep their current values.
		if (frames==null||((stateInfo>>4)&0x3F)==50) {
			return;
		}
		if (((stateInfo>>4)&0x3F)==10) bonus=1;
		attrs[5]=(byte)level;
		if (levelUp) {
			// A level above 99 is clamped and grants nothing. Otherwise stats[5] grows by 2 up to
			// level 21, 3 up to 41, 4 beyond; both pools refill and the player gains 5 stat
			// points.
			if (attrs[5]>99) { attrs[5]=99; return; }
			world.updateQuest(6, true);
			if (attrs[5]<=21) stats[5]+=2;
			else if (attrs[5]<=41) stats[5]+=3;
			else stats[5]+=4;
			stats[3]=stats[5];
			stats[4]=stats[6];
			world.player.statPoints+=5;
			return;
		}
		// A level of 0 or less follows the player's level offset by world.random(5) - 1, clamped
		// to 1..99.
		if (attrs[5]<=0) {
			attrs[5]=world.player.attrs[5];
			attrs[5]+=world.random(5)-1;
			if (attrs[5]<=0) {
				attrs[5]=1;
			} else if (attrs[5]>99) {
				attrs[5]=99;
			}
		}
		recordIndex=(short)index;
		// Columns 10 to 12 fill attrs[20..22]; attrs[31] and attrs[32] keep base copies of the
		// speed divisor and step size that act and reset restore after status effects.
		attrs[20]=(byte)Helpers.lookup(world.resources.enemyTable,index,10,0,null,false);
		attrs[21]=(byte)Helpers.lookup(world.resources.enemyTable,index,11,0,null,false);
		attrs[31]=attrs[21];
		attrs[22]=(byte)Helpers.lookup(world.resources.enemyTable,index,12,0,null,false);
		attrs[32]=attrs[22];
		attrs[30]=(byte)Helpers.lookup(world.resources.enemyTable,index,21,0,null,false);
		for (int i=0;i<6;i++) {
			attrs[i+14]=(byte)Helpers.lookup(world.resources.enemyTable,index,i+13,0,null,false);
		}
		short classId=(short)Helpers.lookup(world.resources.enemyTable,index,1,0,null,false);
		int place=1000;
		// Splits the column 1 value into four decimal digits, most significant first: 1203 gives
		// attrs[23..26] = 1, 2, 0, 3.
		for (int i=0;i<4;i++) {
			attrs[i+23]=(byte)(classId/place);
			classId-=attrs[i+23]*place;
			place/=10;
		}
		attrs[39]=attrs[24];
		String[] phases={""};
		Helpers.lookup(world.resources.enemyTable,index,20,0,phases,false);
		// Column 20 reads "ids%bonuses", both '/'-separated, and the two lists must have equal
		// length. Each phase id selects a phaseTable row whose columns 0 and 1 hold flat and
		// percent lists: roll bonus 10 with "4/6" and "25/50" becomes {10, 4, 25, 6, 50}.
		if (!phases[0].equals("")) {
			phases=Helpers.split(phases[0],'%');
			String[] phaseIds=Helpers.split(phases[0],'/');
			String[] rollBonus=Helpers.split(phases[1],'/');
			String[] bonusEnemyDmgFlat={""};
			String[] bonusEnemyDmgPct={""};
			hitTable = new byte[(phaseIds.length)][];
			for (int i=0;i<phaseIds.length;i++) {
				Helpers.lookup(world.resources.phaseTable,Integer.parseInt(phaseIds[i]),0,0,bonusEnemyDmgFlat,false);
				Helpers.lookup(world.resources.phaseTable,Integer.parseInt(phaseIds[i]),1,0,bonusEnemyDmgPct,false);
				bonusEnemyDmgFlat=Helpers.split(bonusEnemyDmgFlat[0],'/');
				bonusEnemyDmgPct=Helpers.split(bonusEnemyDmgPct[0],'/');
				hitTable[i]=new byte[bonusEnemyDmgFlat.length*2+1];
				hitTable[i][0]=(byte)Integer.parseInt(rollBonus[i]);
				for (int e=0;e<bonusEnemyDmgFlat.length;e++) {
					hitTable[i][(e*2)+1]=(byte)Integer.parseInt(bonusEnemyDmgFlat[e]);
					hitTable[i][(e*2)+2]=(byte)Integer.parseInt(bonusEnemyDmgPct[e]);
				}
			}
		}
		// Cleared so the check below sees only what the column 22 lookup writes.
		phases[0]="";
		Helpers.lookup(world.resources.enemyTable,index,22,0,phases,false);
		// Column 22 reads "skillIds%levels". The skill's column 4 base grows by column 8
		// half-percent per extra level: base 20, level 3, column 8 = 50 gives 20 + 20*2*50/2/100 =
		// 30; the byte result wraps above 127.
		if (!phases[0].equals("")) {
			String[] parts=Helpers.split(phases[0],'%');
			String[] skillIds=Helpers.split(parts[0],'/');
			String[] levels=Helpers.split(parts[1],'/');
			for (int i=0;i<skillIds.length;i++) {
				byte skillId=(byte)Integer.parseInt(skillIds[i]);
				actionTable[skillId][0]=Effects.typeOf(skillId);
				actionTable[skillId][1]=(byte)Integer.parseInt(levels[i]);
				actionTable[skillId][3]=(byte)Helpers.lookup(world.resources.skillTable,skillId,1,0,null,false);
				actionTable[skillId][5]=(byte)Helpers.lookup(world.resources.skillTable,skillId,8,0,null,false);
				byte baseValue = (byte)Helpers.lookup(world.resources.skillTable,skillId,4,0,null,false);
				actionTable[skillId][4]=(byte)(baseValue+baseValue*(actionTable[skillId][1]-1)*actionTable[skillId][5]/2/100);
				actionTable[skillId][2]=actionTable[skillId][4];
				effects.preload(skillId);
			}
		}
		byte growth = (byte)Helpers.lookup(world.resources.enemyTable,index,23,0,null,false);
		for (int i=0;i<5;i++) {
			stats[i+5]=(short)Helpers.lookup(world.resources.enemyTable,index,i+2,0,null,false);
			// Scaled by growth percent per point of attrs[5]. A base of 100 with growth = 5 and
			// attrs[5] = 10 gives 150.
			stats[i+5]+=stats[i+5]*growth*attrs[5]/100;
		}
		stats[10]=(short)Helpers.lookup(world.resources.enemyTable,index,7,0,null,false);
		stats[10]+=stats[10]*growth*attrs[5]/100;
		stats[12]=(short)Helpers.lookup(world.resources.enemyTable,index,9,0,null,false);
		stats[12]+=stats[12]*growth*attrs[5]/100;
		// Player side: the player's equipment rows are rebuilt from player.attrs[14..19] plus item
		// column 1, and each equipped 1-based item id is marked discovered.
		if (attrs[13]==1) {
			for (int i=0;i<world.player.equipment.length;i++) {
				world.player.equipment[i][0]=world.player.attrs[i+14];
				world.player.equipment[i][1]=0;
				world.player.equipment[i][2]=1;
				world.player.equipment[i][3]=(byte)Helpers.lookup(world.resources.itemTable,world.player.attrs[i+14]-1,1,0,null,false);
				world.player.equipment[i][4]=0;
				world.player.equipment[i][5]=0;
				world.player.equipment[i][6]=0;
				world.player.equipment[i][7]=0;
				if (world.player.attrs[i+14]>0 && world.player.attrs[i+14]-1<world.player.discoveredItems.length) {
					world.player.discoveredItems[world.player.attrs[i+14]-1]=1;
				}
			}
			// harmonyLevel acts only as a flag. It is set when slots 15..18 all belong to the same
			// positive set id.
			int harmonyLevel=0;
			if (attrs[15]!=0 && world.setIdOf(attrs[15])>0 && world.setIdOf(attrs[15])==world.setIdOf(attrs[16])
				&& world.setIdOf(attrs[15])==world.setIdOf(attrs[17]) && world.setIdOf(attrs[15])==world.setIdOf(attrs[18])) {
				harmonyLevel=25;
			}
			// Item ids are 1-based with 0 meaning empty. Each item adds armour column 7 to
			// stats[12]; the slot 0 item also adds column 6 to stats[21].
			for (int i=0;i<6;i++) {
				if (attrs[i+14]!=0) {
					byte statMask=(byte)Helpers.lookup(world.resources.itemTable,attrs[i+14]-1,2,0,null,false);
					byte armour=(byte)Helpers.lookup(world.resources.itemTable,attrs[i+14]-1,7,0,null,false);
					stats[12]+=armour;
					if (i==0) {
						short baseAtk=(short)Helpers.lookup(world.resources.itemTable,attrs[i+14]-1,6,0,null,false);
						stats[21]+=baseAtk;
					}
					byte j=0;
					// Bits 0-4 of statMask choose which of stats[5..9] get a bonus, read from
					// consecutive columns starting at 3: mask 0b101 adds column 3 to stats[5] and
					// column 4 to stats[7].
					if (statMask>0) {
						for (int e=0;e<5;e++) {
							if (((statMask>>e)&0x01)==1) {
								byte statBonus=(byte)Helpers.lookup(world.resources.itemTable,attrs[i+14]-1,j+3,0,null,false);
								stats[e+5]+=statBonus; j++;
							}
						}
					}
					byte bonusMask;
					// Bits 0-7 of column 8 feed counters[0..7] from consecutive columns starting
					// at 9, but only for slots 0 and 5 unless the four-piece set flag is on.
					if ((bonusMask=(byte)Helpers.lookup(world.resources.itemTable,attrs[i+14]-1,8,0,null,false))>0) {
						if (i==0||i==5||harmonyLevel>0) {
							int count=0;
							for (int e=0;e<8;e++) {
								if (((bonusMask>>e)&0x01)==1) {
									byte bonusValue=(byte)Helpers.lookup(world.resources.itemTable,attrs[i+14]-1,count+9,0,null,false);
									counters[e]+=bonusValue;
									count++;
								}
							}
						}
					}
				}
			}
		} else {
			// Non-player actors take the max damage stats[11] from column 8; the player's is
			// computed per hit in attackTargets.
			stats[11]=(short)Helpers.lookup(world.resources.enemyTable,index,8,0,null,false);
		}
		// Column 19 is the experience paid out in action 5, column 24 the base crit percent; the
		// pools start full and the meter empty.
		stats[14]=(short)Helpers.lookup(world.resources.enemyTable,index,19,0,null,false);
		critChance=(byte)Helpers.lookup(world.resources.enemyTable,index,24,0,null,false);
		stats[3]=stats[5];
		stats[4]=stats[6];
		stats[20]=0;
	}

final void setup(int x,int y,short[][] frames,int info,int id,int sprite) {
	// Tile coordinates become both current and spawn position; world.tileToPixel writes the pixel
	// position into stats[0..1].
	attrs[0]=attrs[2]=(byte)x;
	attrs[1]=attrs[3]=(byte)y;
	if(attrs.length>14){
		// -1 in attrs[27] and attrs[28] means no goal tile, which the walking action answers by
		// asking combat.decide.
		attrs[27]=-1; attrs[28]=-1; hasExtra=true;
	}else{ hasExtra=false; }
	inside=false;
	world.tileToPixel(attrs[2],attrs[3],stats);
	attrs[8]=(byte)id;
	attrs[7]=-1; spriteId=-1;
	if(frames!=null){
		stateInfo=info; this.frames=frames; spriteId=sprite;
		// Part 2 loads the ground box of frame 0 of row 0 into baseBox for overlapsTarget. boxW is
		// the vertical offset drawSprite and drawEmote lift numbers and emotes by.
		loadFrame(0,0,2);
		short[] bounds=new short[4];
		world.resources.frameBounds(x,y,this.frames[0][0],bounds,-1);
		boxH=(short)(bounds[2]-bounds[0]); boxW=(short)(bounds[3]-bounds[1]);
	}
	stats[2]=0; turnDone=false; pending=false; resolved=false;
}

final int getPriority(int who) {
	// Callers passing 0 or 1 get the pixel y; others get a tile key that grows with tile y and
	// shrinks with tile x: tile (3, 5) gives 100 + 500 - 3 = 597.
	if(who<2) return stats[1];
	return 100+100*attrs[1]-attrs[0];
}

final boolean checkCollision(short[] rect) {
	// Frameless actors are always tested; framed ones only while they have a row.
	boolean hit = attrs[7] >= 0 || frames == null;
	if (hit) {
		if (frames == null) {
			// A frameless actor counts as visible when its tile lies in viewport[2..5] widened by
			// one tile on every side.
			hit = attrs[0] >= world.viewport[2]-1 && attrs[0] < world.viewport[4]+1
				&& attrs[1] >= world.viewport[3]-1 && attrs[1] < world.viewport[5]+1;
		} else {
			short[] b = new short[4];
			int xb = stats[0] + world.viewport[6];
			int yb = stats[1] + world.viewport[7];
			// The frame index is clamped to the row length; if the lookup throws, the box stays
			// all zeros and the trace is printed.
			try {
				short[] frame = frames[attrs[7]];
				int frameIdx = Math.min(attrs[6], frame.length - 1);
				world.resources.frameBounds(xb, yb, frame[frameIdx], b, -1);
			} catch (Exception e) {
				e.printStackTrace();
			}
			hit = Helpers.intersects(rect, b);
		}
	}
	// Only a change of visibility marks bit 2 dirty.
	if (inside != hit) {
		world.dirtyFlags |= 2;
		inside = hit;
	}
	return hit;
}

final void drawSprite(Graphics g,short[] clip) {
	if(attrs[7]<0) return;
	int xb=stats[0]+world.viewport[6]; int yb=stats[1]+world.viewport[7];
	world.resources.drawFrame(g,frames[attrs[7]],xb,yb,Math.min(attrs[6],frames[attrs[7]].length-1),-1,clip);
	if(attrs.length<=14) return;
	int group;
	// attrs[43] counts down after a hit and picks the flash frame from the end: an 8-frame flash
	// with attrs[43] = 6 shows frame 2. attrs[45] = 4 (crit) or 5 selects group 1 with type 0 or
	// 1; other values use group 0, type 0.
	if(attrs[43]>0){
		group=0;
		int shadowType=0;
		if(attrs[45]==4){ group=1; shadowType=0; }
		else if(attrs[45]==5){ group=1; shadowType=1; }
		world.resources.drawFrame(g,world.resources.animations[world.animationGroups[0][group]][shadowType],xb,yb-5,
			world.resources.animations[world.animationGroups[0][group]][shadowType].length-attrs[43],-1,clip);
		// A group 1 flash on another actor starts the player's flashTimer while its countdown is
		// 5.
		if(group==1 && this!=world.player && attrs[43]==5) world.player.flashTimer=10;
	}
	if(popups!=null){
		for(int m=0;m<popups.size();m++){
			short[] popup=(short[])popups.elementAt(m);
			// Style 20 is the crit style set in attackTargets; the popup's remaining countdown is
			// subtracted from 8 or 12 for drawNumber's offset argument.
			if(popup[2]==20){
				world.resources.drawNumber(g,world.resources.critFont,xb,yb-boxW,8-popup[1],String.valueOf(popup[0]),clip);
			}else{
				world.resources.drawNumber(g,world.resources.damageFont,xb,yb-boxW,12-popup[1],String.valueOf(popup[0]),clip);
			}
		}
	}
	// attrs[47] counts down in act and selects frame 17 - attrs[47].
	if(attrs[47]>0){
		world.resources.drawFrame(g,world.resources.animations[world.animationGroups[0][1]][1],xb,yb,
			17-attrs[47],-1,clip);
	}
	// While counters[9] runs, draws the first group 1 animation whose kind (bits 4-9 of its info)
	// is 54, or entry 0 when none matches, timed by world.ticks[0].
	if(counters!=null && counters[9]>0){
		group=0;
		for(int i=0;i<world.animationGroups[1].length;i++){
			int info=world.resources.animationInfo[world.animationGroups[1][i]];
			if(((info>>4)&0x3F)==54){ group=i; break; }
		}
		world.resources.drawFrame(g,world.resources.animations[world.animationGroups[1][group]][0],xb,yb-boxW,world.ticks[0],-1,clip);
	}
}

final void drawShadow(Graphics g,short[] clip) {
	// Drawn at the body's clamped frame index, half a cell below the boxW lift.
	if(overlay==null) return;
	world.resources.drawFrame(g,overlay,stats[0]+world.viewport[6],stats[1]+world.viewport[7]-boxW+world.cellSize[1]/2,
		Math.min(attrs[6],overlay.length-1),-1,clip);
}

final void drawEmote(Graphics g) {
	// Finds the group 1 animation of kind 52 (entry 0 if none); emote n uses its row n - 1.
	// emoteFrame steps once per call, so the speed follows the paint rate, and the emote clears
	// after its last frame.
	if(emote>0){
		int group=0;
		for(int i=0;i<world.animationGroups[1].length;i++){
			int info=world.resources.animationInfo[world.animationGroups[1][i]];
			if(((info>>4)&0x3F)==52){ group=i; break; }
		}
		world.resources.drawFrame(g,world.resources.animations[world.animationGroups[1][group]][emote-1],
			stats[0]+world.viewport[6],stats[1]+world.viewport[7]-boxW,emoteFrame,-1,null);
		emoteFrame++;
		if(emoteFrame>world.resources.animations[world.animationGroups[1][group]][emote-1].length-1){
			emoteFrame=0; emote=0;
		}
	}
}

private void updateDrag(){
	if(!dragging) return;
	// Each call closes a third of the remaining gap by integer division, so 90 pixels become 60,
	// 40, 27; once both axes are under 3 apart it shakes the camera and spawns skill 20's effect
	// at the drop point from actionTable row 20.
	int dx=dropX-dragX; int dy=dropY-dragY;
	dragX += dx/3; dragY += dy/3;
	if(Math.abs(dropX-dragX)<3 && Math.abs(dropY-dragY)<3){
		world.camera.shakeMode=1; world.camera.shakeTime=15;
		attrs[44]=20;
		world.effects.spawn(dropX,dropY,0,actionTable[attrs[44]][3],attrs[44],this);
		dragX=-1; dragY=-1; dragging=false;
	}
}

final void drawDrag(Graphics g) {
	if(!dragging) return;
	int group=0;
	for(int i=0;i<world.animationGroups[1].length;i++){
		int info=world.resources.animationInfo[world.animationGroups[1][i]];
		if(((info>>4)&0x3F)==24){ group=i; break; }
	}
	// Kind 24 animation of group 1 at the drag point, clipped to world.viewClip and stepping every
	// second tick.
	int x=dragX+world.viewport[6]; int y=dragY+world.viewport[7];
	world.resources.drawFrame(g,world.resources.animations[world.animationGroups[1][group]][0],x,y,world.ticks[0]/2,-1,world.viewClip);
}

/**
 * Hooks for subclasses: act calls onTick for a player-side actor that is neither scripted nor
 * stunned, and action 11 calls onReset.
 */
void onTick(int tick,boolean alt){}
void onReset(){}

void resetAction(){
	// An actor with a script index runs its event 2 first; attrs[7] = -1 then hides it after it
	// returns to idle.
	if(attrs[8]>0){
		world.combat.runScript(world.scripts[attrs[8]],2,world.scriptValue(-1,attrs[8],0,false),
			world.scriptValue(-1,0,0,false),world.scriptArgs[attrs[8]],this);
	}
	setAction(attrs[9],attrs[11],0); attrs[7]=-1;
}

final void load(DataInputStream ds){
	try{
		// Reads what save wrote, in the same order. The saved flag sizes the buffers first so
		// attrs is read into an array of matching length; stats and overlay are replaced by the
		// stored arrays.
		hasExtra=ds.readBoolean(); initBuffers(hasExtra);
		stats=(short[])Helpers.readArray(ds,0,2);
		overlay=(short[])Helpers.readArray(ds,0,2);
		ds.read(attrs); ds.read(hitBox); ds.read(baseBox);
		boxW=ds.readShort(); boxH=ds.readShort();
		spriteId=ds.readInt(); stateInfo=ds.readInt();
		if(attrs.length>14){
			recordIndex=ds.readShort();
			// Non-player actors come back with a full pool.
			if(attrs[13]!=1) stats[3]=stats[5];
			ds.read(counters);
			int n=ds.readInt(); actionTable=new byte[n][6];
			for(int b=0;b<n;b++) ds.read(actionTable[b]);
			// The row count and each row length are single signed bytes, so a hit table with 128
			// or more rows, or a row that long, does not round-trip.
			byte rows=ds.readByte();
			if(rows!=0){
				hitTable=new byte[rows][];
				for(int e=0;e<rows;e++){
					byte length=ds.readByte();
					hitTable[e]=new byte[length];
					ds.read(hitTable[e]);
				}
			}
			chargeA=ds.readShort(); chargeB=ds.readShort(); chargeC=ds.readShort();
		}
	}catch(Throwable t){ throw rethrow(t); }
}

final void save(DataOutputStream ds){
	try{
		// The write order here must match load exactly.
		ds.writeBoolean(hasExtra);
		Helpers.writeArray(ds,stats,2);
		Helpers.writeArray(ds,overlay,2);
		ds.write(attrs); ds.write(hitBox); ds.write(baseBox);
		ds.writeShort(boxW); ds.writeShort(boxH);
		ds.writeInt(spriteId); ds.writeInt(stateInfo);
		if(attrs.length>14){
			ds.writeShort(recordIndex);
			ds.write(counters);
			ds.writeInt(actionTable.length);
			for(int i=0;i<actionTable.length;i++) ds.write(actionTable[i]);
			// A missing hit table is written as a zero row count, which load reads back by leaving
			// hitTable unset.
			if(hitTable!=null){
				ds.writeByte(hitTable.length);
				for(int i=0;i<hitTable.length;i++){
					ds.writeByte(hitTable[i].length);
					ds.write(hitTable[i]);
				}
			}else ds.writeByte(0);
			ds.writeShort(chargeA); ds.writeShort(chargeB); ds.writeShort(chargeC);
		}
	}catch(Throwable t){ throw rethrow(t); }
}

final void computeStep(byte[] move,int gx,int gy){
	// Projects the goal ten times farther from the current pixel so the tile comparison sees a
	// clear direction even when the goal is close.
	int x=stats[0]+(gx-stats[0])*10;
	int y=stats[1]+(gy-stats[1])*10;
	// move[0] is the main direction, move[1] and move[2] side alternatives, move[3] the reverse,
	// move[4] the facing for the row. Per the code, 0 means growing tile y, 2 shrinking y, 1
	// growing x, 3 shrinking x.
	short[] tile=world.locate(x,y,null,true);
	int dx=tile[0]-attrs[0];
	// The larger axis distance wins; equal distances go horizontal. From tile (5,5) toward (7,1),
	// the y difference -4 beats the x difference 2, so move[0] = 2 and move[3] = 0; x grows, so
	// move[1] = 1, move[2] = 3, and with attrs[23] = 3 the facing becomes 1.
	if(Math.abs(tile[1]-attrs[1])>Math.abs(dx)){
		if(tile[1]-attrs[1]>0){
			move[0]=0; move[4]=0; move[3]=2;
		}else{
			move[0]=2; move[4]=2; move[3]=0;
		}
		if(dx>0){
			move[1]=1; move[2]=3;
			if(attrs[23]!=2){
				if(attrs[23]==3 && move[0]==2){ move[4]=1; }
			}
		}else{
			move[1]=3; move[2]=1;
			if(attrs[23]!=2){
				if(attrs[23]==3 && move[0]==0){ move[4]=3; }
			}
		}
	}else{
		if(dx>0){
			move[0]=1; move[4]=1; move[3]=3;
		}else{
			move[0]=3; move[4]=3; move[3]=1;
		}
		if(tile[1]-attrs[1]>0){
			move[1]=0; move[2]=2;
		}else{
			move[1]=2; move[2]=0;
		}
	}
}

int isEnemy(){
	// Kinds 2 to 19 count as enemies; kind 0, kind 1 and 20 or more do not.
	int kind=(stateInfo>>4)&0x3F;
	if(kind>1 && kind<20) return 1;
	return 0;
}

final boolean act(int direction, int mode) {
	int state=((stateInfo >> 4) & 0x3F);

	// A non-negative direction is an interaction request, not a tick: a kind 0 actor with frames
	// refuses it, otherwise its own script runs (or defaultKey with value 1) and the script's
	// result is returned.
	if (direction>=0) {
		if (!(state>0||frames==null)) return false;
		if (attrs[8]>0) {
			return world.combat.runScript(world.scripts[attrs[8]],direction,world.scriptValue(-1,attrs[8],0,false),
				world.scriptValue(-1,0,0,false),world.scriptArgs[attrs[8]],this);
		}
		return world.combat.runScript(defaultKey,direction,1,world.scriptValue(-1,0,0,false),world.scriptArgs[0],this);
	}
	boolean done=false;
	boolean flag=false;
	int speed;

	if (attrs[7]>=0&&frames!=null) {
		animClock++;
		animClock%=126;

		// The default divisor is the low four bits of stateInfo; kinds other than 50 replace it
		// with attrs[21] times the frame's speedScale after status upkeep.
		speed=(stateInfo&0x0F);
		if (state!=50) {
			// Hit flash and attrs[47] tick down every call; attrs[48] also does except on stages 4
			// and 6.
			if (attrs[43]>0) {
				attrs[43]--;
				if (attrs[45]==4&&attrs[43]==3){
					world.camera.shakeTime=3; world.camera.shakeMode=0;
				}
			}
			if (attrs[47]>0) attrs[47]--;
			if (attrs[48]>0&&world.stage!=4&&world.stage!=6) attrs[48]--;
			// On even world ticks counters[8..10] run: counters[8] halves the speed divisor
			// (faster frames), counters[10] doubles it, counters[9] only counts. When one reaches
			// 0, attrs[21] and attrs[22] return to their bases.
			if (world.ticks[0]%2==0) {
				for(int m=0;m<3;m++){
					if(counters[m+8]>0){
						if(m==0){ attrs[21]=(byte)(attrs[31]/2); attrs[22]=attrs[32]; }
						else if(m==2){ attrs[21]=(byte)(attrs[31]<<1); attrs[22]=attrs[32]; }
						counters[m+8]--;
						if(counters[m+8]<=0){
							attrs[21]=attrs[31];
							attrs[22]=attrs[32];
						}
					}
				}
				if(slowTimer>0){
					slowTimer--;
					if(slowTimer<=0){ slowTimer=0;
						attrs[22]=3; attrs[32]=attrs[22]; counters[12]=0; }
				}
				updateDrag();
			}
			// Popups age first, then expired ones are removed; n-- keeps the index on the element
			// that slid into the removed slot.
			if(popups!=null && popups.size()!=0){
				for(int n=0;n<popups.size();n++){
					short[] ce=(short[])popups.elementAt(n);
					if(ce[1]>0) ce[1]--;
				}
				for(int n=0;n<popups.size();n++){
					short[] ce=(short[])popups.elementAt(n);
					if(ce[1]<=0) popups.removeElementAt(n--);
				}
			}
			speed=attrs[21]*speedScale;
		}
		// A divisor under 2 steps every tick; with divisor 3 the frame steps every third tick.
		if(speed<2||animClock%speed==0){
			animClock=0;
			try{
				// The loop length is the longer of the row and the overlay. After the last frame
				// the loop wraps and sets flag, which the cases below treat as loop finished;
				// while the world is frozen the frame holds and the turn is marked done.
				int frameCount=frames[attrs[7]].length;
				if(overlay!=null && frameCount<overlay.length) frameCount=overlay.length;
				if(attrs[6]+1<frameCount){
					attrs[6]++;
					if(overlay!=null){
						if(attrs[6]==(overlay.length<<1)/3){
						}
					}
				}else if(!world.frozen){
					attrs[6]=0; flag=true;
				}else{ turnDone=true; }
				// speedScale is refreshed only while the frame lies inside the body row; extra
				// overlay frames keep the last value.
				if(attrs[6]<frames[attrs[7]].length)
					loadFrame(attrs[7],attrs[6],0);
			}catch(Exception e){ System.out.println(attrs[13]); }
			world.dirtyFlags |= 1; done=true;
		}
	}

	switch(attrs[10]){
		case 0:
			// Idle. attrs[4] is a countdown. At loop end an enemy asks combat.decide, except a
			// kind 10 actor with a refill left and a pool under 30% of stats[5] (under 60 of 200),
			// which heals through action 38.
			if(attrs[4]>0) attrs[4]--;
			if(flag){
				if(state>1){
					if(state==10 && stats[3]<stats[5]*3/10 && bonus>0){
						setAction(attrs[9],attrs[11],38);
					}else{
						combat.decide(this,0,0,state);
					}
				}
				turnDone=true;
			}
			break;

		case 1:
			if(frames!=null){
				byte moveFlags=0;
				byte[] move=new byte[5];
				short[] goal=new short[2];
				int blocked=0;
				// Walking follows queued waypoints first. Alerted actors use rows 48 + facing,
				// others 4 + facing, matching setAction's walk base; attrs[11] then follows the
				// row's place in its block.
				if(pathQueue!=null&&pathQueue.size()>0){
					byte[] waypoint=(byte[])pathQueue.firstElement();
					world.tileToPixel(waypoint[0],waypoint[1],goal);
					if(Math.abs(stats[0]-goal[0])>attrs[22]||Math.abs(stats[1]-goal[1])>attrs[22]){
						computeStep(move,goal[0],goal[1]);
						attrs[9]=move[0];
						if(alerted) attrs[7]=(byte)(move[4]+48);
						else attrs[7]=(byte)(move[4]+4);
						attrs[11]=(byte)(attrs[7]%4);
						world.combat.onMove(this);
					}else pathQueue.removeElement(waypoint);
					// An emptied queue ends the walk: a kind 1 actor goes idle, or to action 11
					// when alerted, and bit 1 of moveFlags reports arrival.
					if(pathQueue.size()==0){
						if(state==1){
							if(alerted){ alerted=false;
								setAction(attrs[9],attrs[11],11); }
							else setAction(attrs[9]%4,attrs[11],0);
						}
						moveFlags=1; attrs[40]=0;
					}
				}else if(state>1){
					if(attrs[27]==-1||attrs[28]==-1){
						setAction(attrs[9]%4,attrs[11],0);
						combat.decide(this,1,1,state);
						world.dirtyFlags |=2; return false;
					}
					world.tileToPixel(attrs[27],attrs[28],goal);
					if(Math.abs(stats[0]-goal[0])>attrs[22]||Math.abs(stats[1]-goal[1])>attrs[22]){
						computeStep(move,goal[0],goal[1]);
						attrs[9]=move[0];
						attrs[7]=(byte)(move[4]+4);
						attrs[11]=(byte)(attrs[7]%4);
						world.combat.onMove(this);
					}else{
						if(state>1){
							attrs[27]=-1; attrs[28]=-1;
							moveFlags=1; attrs[40]=0;
						}
					}
				}
				// The next point is one attrs[22] step in direction attrs[9]. A framed actor there
				// stops the move: a kind 1 walker asks it to interact (act(4, 0)) and returns true
				// if it accepts, and enemies report bit 2 to combat.decide. Frameless blockers
				// never stop enemies.
				short[] next=world.stepFrom(stats[0],stats[1],attrs[22],attrs[9]);
				short wx=next[0]; short wy=next[1];
				Actor blocker=world.actorAt(wx,wy,this,true,null,3);
				if(blocker!=null && blocker!=this){
					if(state==1){
						if(blocker.frames==null) return true;
						if(blocker.act(4,0)) return true;
					}else if(blocker.frames!=null){
						moveFlags|=2;
						blocked=1;
						combat.decide(this,1,moveFlags,state);
					}
					if(blocker.frames==null) blocker=null;
				}else{
					if(blocker!=null){
						if(state>1){
							moveFlags|=2;
							blocked=1;
							combat.decide(this,1,moveFlags,state);
						}else{
							if(world.player.nudgeDirection>=0){
								nudge(attrs[22]/2,world.player.nudgeDirection); world.player.nudgeDirection=-1;
							}
						}
					}
				}
				// Moving updates both pixel and tile position and marks bit 2 dirty.
				if(blocker==null){
					stats[0]=wx; stats[1]=wy;
					short[] tile=world.locate(stats[0],stats[1],null,true);
					attrs[0]=(byte)tile[0];
					attrs[1]=(byte)tile[1];
					world.dirtyFlags |=2;
				}
				// Enemies let the camera follow them while pending and world.followCamera is set,
				// and consult combat.decide on even frames unless already blocked this tick.
				if(state>1){
					if(pending){
						if(world.followCamera) world.camera.follow(this);
					}
					if(attrs[6]%2==0){
						if(blocked==0) combat.decide(this,1,moveFlags,state);
					}
				}
			}
			break;

		case 2:
			done=false;
			// Repeats come from the player's repeatCount; each one is spent and restarts action 2.
			if(flag){
				if(world.player.repeatCount<=0) setAction(attrs[9],attrs[11],0);
				else{ world.player.repeatCount--; world.player.consumeRepeat();
					setAction(attrs[9],attrs[11],2); }
			}
			break;

		case 3:
			done=false;
			// Attack frames carry a hit box: loadFrame part 1 returns 2 when one exists, tested by
			// bit 1. Damage applies only on ticks where the animation would step, so a slow attack
			// does not hit every tick. Later attack actions repeat this pattern.
			if(attrs[6]!=0){
				if((loadFrame(attrs[7],attrs[6],1)>>1&1)==1){
					short[] box=new short[4];
					box[0]=(short)(hitBox[0]+stats[0]);
					box[1]=(short)(hitBox[1]+stats[1]);
					box[2]=(short)(hitBox[2]+stats[0]);
					box[3]=(short)(hitBox[3]+stats[1]);
					speed=attrs[21]*speedScale;
					if(speed<2||animClock%speed==0) attackTargets(box,3);
				}
			}
			if(flag){
				if(state>1){
					combat.decide(this,3,0,state);
				}else{
					// Player side: rows 32 to 35 clear attackQueued and set step 4, so the chain
					// continues with rows 36 to 39; otherwise a nonzero step without a queued
					// press attacks again, and anything else idles.
					if(attrs[7]>=32 && attrs[7]<=35){
						world.player.attackQueued=false; attrs[12]=4;
					}
					if(attrs[12]!=0&&!(world.player.attackQueued)){
						setAction(attrs[9],attrs[11],3);
					}else setAction(attrs[9],attrs[11],0);
				}
				turnDone=true;
			}
			break;

		case 4:
			// A finished action 4 loop lets an enemy pick its next move.
			if(flag&&state>1) combat.decide(this,4,0,state);
			break;

		case 5:
			done=false;
			// Death at loop end: the player side holds frame 4, the stun clears and the actor is
			// hidden. Non-player deaths outside scripted scenes drop loot (except on stages 0, 3,
			// 4, 34, 35), pay experience and advance kill and quest counters.
			if(flag){
				if(attrs[13]==1) attrs[6]=4;
				counters[9]=0; resetAction();
				if(attrs[13]!=1&&!world.scripted){
					if(world.stage!=0&&world.stage!=4&&world.stage!=3
						&&world.stage!=34&&world.stage!=35) effects.dropLoot(this);
					// Experience grows by the player's actionTable[1][1] percent: 50 with 20 gives
					// 60.
					int exp=stats[14]+stats[14]*world.player.actionTable[1][1]/100;
					world.player.addExperience(exp,false);
					if(((stateInfo>>4)&0x3F)==10||((stateInfo>>4)&0x3F)==13){bonus=1; slowTimer=0; attrs[22]=3; attrs[32]=attrs[22]; counters[12]=0;}
					// Kill groups are kinds 4-8 and 12, kinds 13-15, and kinds 9-10, each with its
					// own counter and quest id; every counted death also advances quest 4.
					if(((stateInfo>>4)&0x3F)>=4&&((stateInfo>>4)&0x3F)<=8||((stateInfo>>4)&0x3F)==12){
						world.kindOneKills++; world.updateQuest(0,true);
					}
					if(((stateInfo>>4)&0x3F)==13||((stateInfo>>4)&0x3F)==14||((stateInfo>>4)&0x3F)==15){
						world.kindTwoKills++; world.updateQuest(1,true);
					}
					if(((stateInfo>>4)&0x3F)==9||((stateInfo>>4)&0x3F)==10){
						world.kindThreeKills++; world.updateQuest(2,true);
					}
					if(world.stage!=0) world.stageKills++;
					world.updateQuest(4,true);
				}
				turnDone=true;
			}
			break;

		case 6:
			done=false;
			if(flag){
				// Casts skill attrs[44]'s effect, then waits in action 9 while attrs[42] is
				// positive.
				effects.spawn(stats[0],stats[1],attrs[9],actionTable[attrs[44]][3],attrs[44],this);
				if(attrs[42]>0) setAction(attrs[9],attrs[11],9);
				else setAction(attrs[9],attrs[11],0);
			}
			break;

		case 13:
			done=false;
			if(attrs[6]!=0){
				if((loadFrame(attrs[7],attrs[6],1)>>1&1)==1){
					short[] box=new short[4];
					box[0]=(short)(hitBox[0]+stats[0]);
					box[1]=(short)(hitBox[1]+stats[1]);
					box[2]=(short)(hitBox[2]+stats[0]);
					box[3]=(short)(hitBox[3]+stats[1]);
					speed=attrs[21]*speedScale;
					if(speed<2||animClock%speed==0) attackTargets(box,13);
				}
			}
			if(flag){
				setAction(attrs[9],attrs[11],0);
			}
			break;

		case 7:
			if(attrs[4]>0) attrs[4]--;
			if(flag){ if(state>1){ combat.decide(this,7,0,state); } }
			break;

		case 8:
			done=false;
			// Hurt: on a frame step after the first frame, a pending comboKind pushes the actor
			// five times by 8 pixels toward comboTarget, each push skipped if the spot is taken.
			if(attrs[6]!=0&&!flag&&animClock==0&&comboKind>0){
				switch(comboKind){
				case 1:
					for(int i=0;i<5;i++) nudge(8,comboTarget);
					break;
				case 2:
					for(int i=0;i<5;i++) nudge(8,comboTarget);
					break;
				}
				comboKind=0;
			}
			if(flag){
				// At loop end a depleted pool leads to death (action 5); otherwise the actor idles
				// and an unstunned enemy consults combat.decide.
				if(stats[3]<=0){
					attrs[46]=7;
					setAction(attrs[9],attrs[11],5);
				}else{
					if(counters[9]<=0){
						setAction(attrs[9],attrs[11],0);
						if(state>1){ combat.decide(this,8,0,state); }
					}else setAction(attrs[9],attrs[11],0);
				}
				turnDone=true;
			}
			break;

		case 10:
			done=false;
			// Waits for the player's cooldown to reach 0, then casts through action 12.
			if(world.player.cooldown==0) setAction(attrs[9],attrs[11],12);
			break;

		case 11:
			done=false;
			this.onReset();
			break;

		case 12:
			done=false;
			if(world.stage!=4) effects.spawn(world.player.stats[0],world.player.stats[1],
				attrs[9],actionTable[attrs[44]][3],attrs[44],this);
			if(flag) setAction(attrs[9],attrs[11],0);
			break;

		case 14:
			done=false;
			if(attrs[6]!=0){
				if((loadFrame(attrs[7],attrs[6],1)>>1&1)==1){
					short[] box=new short[4];
					// The dash moves 10 pixels per hit frame before the box is placed. A landed
					// hit sets ignoreArmor, which starts circling: divisor 0 makes every tick a
					// frame step, the camera locks, the start point goes to stats[22], stats[23],
					// and enemies enter 17 while kind 1 enters 19.
					nudge(10,attrs[9]);
					box[0]=(short)(hitBox[0]+stats[0]);
					box[1]=(short)(hitBox[1]+stats[1]);
					box[2]=(short)(hitBox[2]+stats[0]);
					box[3]=(short)(hitBox[3]+stats[1]);
					speed=attrs[21]*speedScale;
					if(speed<2||animClock%speed==0) attackTargets(box,14);
					if(state!=1){ world.camera.shakeMode=1; world.camera.shakeTime=10; }
					if(ignoreArmor&&state!=1){
						attrs[21]=0; world.camera.locked=true; phase=0;
						stats[22]=stats[0]; stats[23]=stats[1];
						setAction(attrs[9],attrs[11],17); world.player.inCombo=true;
					}
					if(ignoreArmor&&state==1){
						attrs[21]=0; world.camera.locked=true; phase=0;
						stats[22]=stats[0]; stats[23]=stats[1];
						setAction(attrs[9],attrs[11],19);
					}
				}
			}
			if(flag) setAction(attrs[9],attrs[11],0);
			break;

		case 15:
			done=false;
			if(attrs[6]!=0){
				if((loadFrame(attrs[7],attrs[6],1)>>1&1)==1){
					short[] box=new short[4];
					box[0]=(short)(hitBox[0]+stats[0]);
					box[1]=(short)(hitBox[1]+stats[1]);
					box[2]=(short)(hitBox[2]+stats[0]);
					box[3]=(short)(hitBox[3]+stats[1]);
					speed=2+attrs[21]*speedScale;
					if(speed<2||animClock%speed==0) attackTargets(box,15);
				}
			}
			if(flag) setAction(attrs[9],attrs[11],0);
			break;

		case 16:
			done=false;
			if(attrs[6]!=0){
				if((loadFrame(attrs[7],attrs[6],1)>>1&1)==1){
					short[] box=new short[4];
					box[0]=(short)(hitBox[0]+stats[0]);
					box[1]=(short)(hitBox[1]+stats[1]);
					box[2]=(short)(hitBox[2]+stats[0]);
					box[3]=(short)(hitBox[3]+stats[1]);
					speed=attrs[21]*speedScale;
					if(speed<2||animClock%speed==0) attackTargets(box,16);
				}
			}
			if(attrs[6]==7){ world.camera.shakeMode=1; world.camera.shakeTime=25; }
			if(flag) setAction(attrs[9],attrs[11],0);
			break;

		case 17:
			done=false;
			if(attrs[6]!=0){
				if((loadFrame(attrs[7],attrs[6],1)>>1&1)==1){
					short[] box=new short[4];
					box[0]=(short)(hitBox[0]+stats[0]);
					box[1]=(short)(hitBox[1]+stats[1]);
					box[2]=(short)(hitBox[2]+stats[0]);
					box[3]=(short)(hitBox[3]+stats[1]);
					speed=attrs[21]*speedScale;
					if(speed<2||animClock%speed==0) attackTargets(box,17);
				}
			}
			if(flag){
				// Each loop end puts the actor 20 pixels from the player, opposite direction
				// (attrs[9] + 1) % 4, and turns one step. Four loops of 17 run (phase 0 to 3),
				// then the camera unlocks, speed returns and action 18 finishes.
				if(phase<3){ phase++;
					stats[0]=(short)(world.player.stats[0]-World.directions[(attrs[9]+1)%4][0]*20);
					stats[1]=(short)(world.player.stats[1]-World.directions[(attrs[9]+1)%4][1]*20);
					setAction((attrs[9]+1)%4,(attrs[11]+1)%4,17);
				}else{
					stats[0]=(short)(world.player.stats[0]-World.directions[(attrs[9]+1)%4][0]*20);
					stats[1]=(short)(world.player.stats[1]-World.directions[(attrs[9]+1)%4][1]*20);
					world.camera.locked=false; attrs[21]=attrs[31];
					setAction((attrs[9]+1)%4,(attrs[11]+1)%4,18);
				}
			}
			break;

		case 18:
			done=false;
			if(attrs[6]!=0){
				if((loadFrame(attrs[7],attrs[6],1)>>1&1)==1){
					short[] box=new short[4];
					box[0]=(short)(hitBox[0]+stats[0]);
					box[1]=(short)(hitBox[1]+stats[1]);
					box[2]=(short)(hitBox[2]+stats[0]);
					box[3]=(short)(hitBox[3]+stats[1]);
					speed=attrs[21]*speedScale;
					if(speed<2||animClock%speed==0) attackTargets(box,18);
				}
			}
			if(flag){
				// Finishing blow: clears the player's combo flag, restores speed and camera, and
				// returns non-kind-1 actors to the point saved in action 14.
				world.player.inCombo=false; attrs[21]=attrs[31];
				world.camera.locked=false;
				if(state!=1){ stats[0]=stats[22]; stats[1]=stats[23]; }
				setAction(attrs[9],attrs[11],0);
			}
			break;

		case 19:
			done=false;
			// Kind 1 variant: frame 1 of each loop spawns effect 26 at the player; after phase 3
			// speed and camera return to normal.
			if(attrs[6]==1)
				effects.spawn(world.player.stats[0],world.player.stats[1],
				world.player.attrs[9],26,80,null);
			if(attrs[6]!=0){
				if((loadFrame(attrs[7],attrs[6],1)>>1&1)==1){
					short[] box=new short[4];
					box[0]=(short)(hitBox[0]+stats[0]);
					box[1]=(short)(hitBox[1]+stats[1]);
					box[2]=(short)(hitBox[2]+stats[0]);
					box[3]=(short)(hitBox[3]+stats[1]);
					speed=attrs[21]*speedScale;
					if(speed<2||animClock%speed==0) attackTargets(box,19);
				}
			}
			if(flag){
				if(phase>=3){ world.camera.locked=false; attrs[21]=attrs[31];
					setAction(attrs[9],attrs[11],0);
				}else{
					phase++; setAction(attrs[9],attrs[11],19);
				}
			}
			break;

		case 20:
			// Stance held while aura is positive; rageMode is cleared when it ends.
			done=false; rageMode=true;
			if(aura>0) setAction(attrs[9],attrs[11],20);
			else{ rageMode=false; setAction(attrs[9],attrs[11],0); }
			break;

		case 21:
			done=false;
			// Counter stance entered from a rage hit. A kind 1 actor without aura leaves at once;
			// at loop end it goes back to stance 20 while auraCharges remain.
			if(state==1&&aura==0){
				rageMode=false; setAction(attrs[9],attrs[11],0);
			}
			if(flag){
				if(auraCharges==0){ rageMode=false;
					setAction(attrs[9],attrs[11],0);
				}else setAction(attrs[9],attrs[11],20);
			}
			break;

		case 22:
			done=false;
			if(flag){
				turnDone=true;
				// While world.player.guard stays positive, every value divisible by 5 spawns three
				// copies of skill 17's effect offset by world.random(200) - 100 on each axis and
				// shakes the camera.
				world.player.guard=100;
				attrs[44]=17;
				setAction(attrs[9],attrs[11],23);
			}
			break;

		case 23:
			done=false;
			if(world.player.guard>0){
				if(world.player.guard%5==0){
					int i=0;
					while(i<3){
						effects.spawn(world.player.stats[0]+world.random(200)-100,
							world.player.stats[1]+world.random(200)-100,
							attrs[9],actionTable[attrs[44]][3],attrs[44],this);
						i++;
					}
					world.camera.shakeMode=1; world.camera.shakeTime=20;
				}
			}else setAction(attrs[9],attrs[11],0);
			break;

		case 24:
			done=false;
			// Held while the player's charm (kind 1) or bleed (others) lasts; attackTargets turns
			// a normal attack against this stance into a counter strike, action 25.
			if((world.player.charm>0&&state==1)||(world.player.bleed>0&&state!=1)){
				if(attrs[6]==1&&state==1){
					effects.spawn(world.player.stats[0],world.player.stats[1],
						attrs[9],28,80,null);
				}
				setAction(attrs[9],attrs[11],24);
			}else setAction(attrs[9],attrs[11],0);
			break;

		case 25:
			done=false;
			if(attrs[6]!=0){
				if((loadFrame(attrs[7],attrs[6],1)>>1&1)==1){
					short[] box=new short[4];
					box[0]=(short)(hitBox[0]+stats[0]);
					box[1]=(short)(hitBox[1]+stats[1]);
					box[2]=(short)(hitBox[2]+stats[0]);
					box[3]=(short)(hitBox[3]+stats[1]);
					speed=attrs[21]*speedScale;
					if(speed<2||animClock%speed==0) attackTargets(box,25);
				}
			}
			if(flag) setAction(attrs[9],attrs[11],0);
			break;

		case 26:
			done=false;
			if(world.player.bleed==0) setAction(attrs[9],attrs[11],14);
			break;

		case 27:
			done=false;
			if(attrs[6]!=0){
				if((loadFrame(attrs[7],attrs[6],1)>>1&1)==1){
					short[] box=new short[4];
					box[0]=(short)(hitBox[0]+stats[0]);
					box[1]=(short)(hitBox[1]+stats[1]);
					box[2]=(short)(hitBox[2]+stats[0]);
					box[3]=(short)(hitBox[3]+stats[1]);
					speed=attrs[21]*speedScale;
					if(speed<2||animClock%speed==0) attackTargets(box,27);
				}
			}
			if(flag) setAction(attrs[9],attrs[11],0);
			break;

		case 28:
			done=false;
			if(attrs[6]!=0){
				if((loadFrame(attrs[7],attrs[6],1)>>1&1)==1){
					short[] box=new short[4];
					box[0]=(short)(hitBox[0]+stats[0]);
					box[1]=(short)(hitBox[1]+stats[1]);
					box[2]=(short)(hitBox[2]+stats[0]);
					box[3]=(short)(hitBox[3]+stats[1]);
					speed=attrs[21]*speedScale;
					if(speed<2||animClock%speed==0) attackTargets(box,28);
				}
			}
			if(flag) setAction(attrs[9],attrs[11],0);
			break;

		case 29:
			done=false;
			if(attrs[6]!=0){
				if((loadFrame(attrs[7],attrs[6],1)>>1&1)==1){
					short[] box=new short[4];
					nudge(6,attrs[9]);
					box[0]=(short)(hitBox[0]+stats[0]);
					box[1]=(short)(hitBox[1]+stats[1]);
					box[2]=(short)(hitBox[2]+stats[0]);
					box[3]=(short)(hitBox[3]+stats[1]);
					speed=attrs[21]*speedScale;
					if(speed<2||animClock%speed==0) attackTargets(box,29);
				}
			}
			if(flag) setAction(attrs[9],attrs[11],0);
			break;

		case 30:
			done=false;
			if(attrs[6]!=0){
				if((loadFrame(attrs[7],attrs[6],1)>>1&1)==1){
					short[] box=new short[4];
					box[0]=(short)(hitBox[0]+stats[0]);
					box[1]=(short)(hitBox[1]+stats[1]);
					box[2]=(short)(hitBox[2]+stats[0]);
					box[3]=(short)(hitBox[3]+stats[1]);
					speed=attrs[21]*speedScale;
					if(speed<2||animClock%speed==0) attackTargets(box,30);
				}
			}
			if(flag) setAction(attrs[9],attrs[11],0);
			break;

		case 31: {
			done=false;
			// back is the mode turned around within its block: mode 0 gives 2, mode 3 gives 1. The
			// actor recoils 1 pixel per tick; each loop end spends a volley, shakes the camera and
			// holds the player's step 5 below base, and after the last volley action 32 fires.
			byte back=(byte)(attrs[11]%4+2>3?attrs[11]%4-2:attrs[11]%4+2);
			if(attrs[6]!=0) nudge(1,back);
			if(flag){
				volleys--; world.camera.shakeMode=1; world.camera.shakeTime=10;
				world.player.attrs[22]=(byte)(world.player.attrs[32]-5);
				if(volleys==0) setAction(attrs[9],attrs[11],32);
				else setAction(attrs[9],attrs[11],31);
			}
			break;
		}

		case 32:
			done=false;
			if(attrs[6]!=0){
				if((loadFrame(attrs[7],attrs[6],1)>>1&1)==1){
					short[] box=new short[4];
					// The closing shot lunges 15 pixels per hit frame; its loop end restores the
					// player's step size.
					nudge(15,attrs[9]);
					box[0]=(short)(hitBox[0]+stats[0]);
					box[1]=(short)(hitBox[1]+stats[1]);
					box[2]=(short)(hitBox[2]+stats[0]);
					box[3]=(short)(hitBox[3]+stats[1]);
					speed=attrs[21]*speedScale;
					if(speed<2||animClock%speed==0) attackTargets(box,32);
				}
			}
			if(flag){
				world.player.attrs[22]=world.player.attrs[32];
				setAction(attrs[9],attrs[11],0);
			}
			break;

		case 33:
			done=false;
			if(flag){
				attrs[44]=19;
				setAction(attrs[9],attrs[11],34);
			}
			break;

		case 34:
			done=false;
			if(flag){
				// Each loop end spends one barrage and spawns skill 19's effect, chosen by action
				// 33, at the player until none remain.
				barrage--; world.camera.shakeMode=1; world.camera.shakeTime=20;
				effects.spawn(world.player.stats[0],world.player.stats[1],
					attrs[9],actionTable[attrs[44]][3],attrs[44],this);
				if(barrage==0) setAction(attrs[9],attrs[11],0);
				else setAction(attrs[9],attrs[11],34);
			}
			break;

		case 35:
			done=false;
			if(attrs[6]!=0){
				if((loadFrame(attrs[7],attrs[6],1)>>1&1)==1){
					short[] box=new short[4];
					box[0]=(short)(hitBox[0]+stats[0]);
					box[1]=(short)(hitBox[1]+stats[1]);
					box[2]=(short)(hitBox[2]+stats[0]);
					box[3]=(short)(hitBox[3]+stats[1]);
					speed=attrs[21]*speedScale;
					if(speed<2||animClock%speed==0) attackTargets(box,35);
				}
			}
			if(flag) setAction(attrs[9],attrs[11],0);
			break;

		case 36: {
			done=false;
			byte back=(byte)(attrs[11]%4+2>3?attrs[11]%4-2:attrs[11]%4+2);
			if(attrs[6]!=0) nudge(2,back);
			if(flag) setAction(attrs[9],attrs[11],35);
			break;
		}

		case 37:
			done=false;
			if(flag){
				// Starts a drag from 5 pixels above the actor to the player's current position;
				// updateDrag completes it on later even ticks.
				dragX=stats[0];
				dragY=(short)(stats[1]-5);
				dropX=world.player.stats[0];
				dropY=world.player.stats[1];
				dragging=true;
				setAction(attrs[9],attrs[11],0);
			}
			break;

		case 38:
			done=false;
			if(flag){
				stats[3]=stats[5];
				bonus--;
				setAction(attrs[9],attrs[11],0);
			}
			break;

		case 39:
			done=false;
			if(flag) setAction(attrs[9],attrs[11],0);
			break;

		case 42:
			done=false;
			if(attrs[6]!=0){
				if((loadFrame(attrs[7],attrs[6],1)>>1&1)==1){
					short[] box=new short[4];
					box[0]=(short)(hitBox[0]+stats[0]);
					box[1]=(short)(hitBox[1]+stats[1]);
					box[2]=(short)(hitBox[2]+stats[0]);
					box[3]=(short)(hitBox[3]+stats[1]);
					speed=attrs[21]*speedScale;
					if(speed<2||animClock%speed==0) attackTargets(box,42);
				}
			}
			if(flag) setAction(attrs[9],attrs[11],0);
			break;

		case 43:
			done=false;
			if(attrs[6]!=0){
				if((loadFrame(attrs[7],attrs[6],1)>>1&1)==1){
					short[] box=new short[4];
					box[0]=(short)(hitBox[0]+stats[0]);
					box[1]=(short)(hitBox[1]+stats[1]);
					box[2]=(short)(hitBox[2]+stats[0]);
					box[3]=(short)(hitBox[3]+stats[1]);
					speed=attrs[21]*speedScale;
					if(speed<2||animClock%speed==0) attackTargets(box,43);
				}
			}
			if(flag) setAction(attrs[9],attrs[11],0);
			break;

		case 40:
			done=false;
			if(attrs[6]!=0){
				if((loadFrame(attrs[7],attrs[6],1)>>1&1)==1){
					short[] box=new short[4];
					box[0]=(short)(hitBox[0]+stats[0]);
					box[1]=(short)(hitBox[1]+stats[1]);
					box[2]=(short)(hitBox[2]+stats[0]);
					box[3]=(short)(hitBox[3]+stats[1]);
					speed=attrs[21]*speedScale;
					if(speed<2||animClock%speed==0) attackTargets(box,40);
				}
			}
			if(flag) setAction(attrs[9],attrs[11],0);
			break;

		case 41:
			done=false;
			if(attrs[6]==1){
				// On the first frame the chosen charge becomes 400; attackTargets reads the
				// player's chargeA (more damage dealt) and chargeC (half damage taken) and the
				// target's chargeB (no stagger, no hit tag).
				switch(channel){
				case 1: chargeA=400; break;
				case 2: chargeB=400; break;
				case 3: chargeC=400; break;
				}
			}
			if(flag) setAction(attrs[9],attrs[11],0);
			break;

		case 9:
			done=false;
			if(flag){
				// Holds the pose while attrs[42] stays positive; attackTargets clears it when a
				// hit staggers or drains the actor.
				if(attrs[42]>0) ;
				else setAction(attrs[9],attrs[11],0);
			}
			break;

		}

	// onTick receives the mode argument and whether a frame step happened without the action
	// clearing done.
	if(!(attrs[13]!=1||world.scripted||counters[9]>0)) onTick(mode,done);
	if(stats[2]>0){
		if(--stats[2]<=0) this.reset();
	}
	return false;
}

	/**
	 * For each actor of the opposite faction the box touches, computes damage into
	 * target.stats[13], applies the action's modifier, counters, stagger, reflection and the
	 * target panel, then drains target.stats[3]. Non-kind-1 attackers hit only while
	 * world.player.rank is 0 or less.
	 */
	private void attackTargets(short[] box,int action) {
		byte[] move=new byte[5];
		for(int n = 0; n < world.actors.size(); n++){
			int kind=(stateInfo>>4)&0x3F;
			Actor target=(Actor) world.actors.elementAt(n);
			// Only an enemy and a non-enemy can hit each other. The attrs[41] tag stops the
			// same attacker from landing twice until setAction clears it, and the listed actions
			// make the target untouchable.
			if(!target.isFinished(true)&&isEnemy()!=target.isEnemy()&&(kind==1||world.player.rank<=0)
				&&target.attrs[41]!=attrs[13]&&(!ignoreArmor||target.attrs[41]!=attrs[13])
				&&target.attrs[10]!=16&&target.attrs[10]!=17&&target.attrs[10]!=19&&target.attrs[10]!=18
				&&target.attrs[10]!=22&&target.attrs[10]!=23&&target.attrs[10]!=26
				&&(target.attrs[10]!=14||kind==1)&&target.attrs[10]!=11&&target.attrs[10]!=36&&target.attrs[10]!=43
				&&(target.attrs[10]!=3||kind==1)&&target.attrs[10]!=37&&target.attrs[10]!=39
				&&(target.attrs[10]!=26||world.stage!=0)&&target.overlapsTarget(box)){
				int targetState=(target.stateInfo>>4)&0x3F;
				// Critical hits double the damage multiplier (10 = normal, 20 = critical)
				int crit=10;
				// equipment[0][4] holds a weapon bonus type (value % 3) and level (value / 3):
				// type 0 adds crit, 1 damage, 2 lifesteal. Value 6 (type 0, level 2) adds (2 + 1)
				// * 5 = 15 crit percent; value 0 adds nothing.
				int roll=world.random(100);
				int critBonus=0;
				if(target!=world.player&&world.player.equipment[0][4]%3==0&&world.player.equipment[0][4]>0){
					critBonus=(world.player.equipment[0][4]/3+1)*5;
				}
				// The crit threshold is a percentage. critChance 5, stats[8] = 100 and counters[0]
				// = 3 give 13.
				if(roll<critChance+stats[8]/20+counters[0]+critBonus) crit=20;
				int multiplier=crit;
				// Player-side damage: min stats[10] and max stats[11] come from stats[21] and
				// stats[7]; with 40 and 20, min is 2 + 8 + 10 = 20 and max 40 + 8 + 10 = 58. The
				// rolled base is cut by the target's stats[12] percent, then raised by the
				// player's actionTable[4][1] percent.
				if(kind==1){
					stats[10]=(short)(stats[21]*stats[7]/400+stats[21]/5+stats[7]/2);
					stats[11]=(short)(stats[21]+stats[21]/5+stats[7]/2);
					short base=(short)(stats[10]+world.random(stats[11]-stats[10]+1));
					target.stats[13]=(short)(base-base*target.stats[12]/100);
					target.stats[13]=(short)(target.stats[13]+target.stats[13]*world.player.actionTable[4][1]/100);
					// chargeA adds 20%; weapon type 1 at level L adds (L + 2) * 5 percent, so
					// value 7 adds 20%; each active bonus rule adds twice its percent for its kind
					// group; stages 0 and 4 multiply by 200; a crit then doubles it through
					// multiplier / 10.
					if(world.player.chargeA>0)
						target.stats[13] = (short)(target.stats[13]*6/5);
					if(world.player.equipment[0][4]%3==1){
						int level=world.player.equipment[0][4]/3;
						target.stats[13]+=(short)(target.stats[13]*(level+2)*5/100);
					}
					if(world.bonusRules[0][1]==1&&(targetState>=4&&targetState<=8||targetState==12))
						target.stats[13]+=(short)((target.stats[13]<<1)*world.bonusRules[0][0]/100);
					if(world.bonusRules[1][1]==1&&(targetState==13||targetState==14||targetState==15))
						target.stats[13]+=(short)((target.stats[13]<<1)*world.bonusRules[1][0]/100);
					if(world.bonusRules[2][1]==1&&(targetState==9||targetState==10))
						target.stats[13]+=(short)((target.stats[13]<<1)*world.bonusRules[2][0]/100);
					if(world.bonusRules[4][1]==1)
						target.stats[13]+=(short)((target.stats[13]<<1)*world.bonusRules[4][0]/100);
					if(world.stage==0||world.stage==4){ target.stats[13]*=200; }
					target.stats[13]=(short)(target.stats[13]*multiplier/10);
					if(target.stats[13]<0) target.stats[13]=0;
				}else{
					// Enemy damage: base minus a fifth of target.stats[9], then cut by (stats[8] +
					// stats[12]) per mille: base 50 with stats[9] 20 gives 46, and 100 per mille
					// leaves 42. The player's actionTable[0][1] percent is then taken off, and
					// chargeC halves it.
					short base=(short)(stats[10]+world.random(stats[11]-stats[10]+1));
					target.stats[13]=(short)(base-target.stats[9]/5-(base-target.stats[9]/5)*(target.stats[8]+target.stats[12])/1000);
					target.stats[13]=(short)(target.stats[13]-target.stats[13]*world.player.actionTable[0][1]/100);
					if(world.player.chargeC>0) target.stats[13]=(short)(target.stats[13]/2);
					target.stats[13]=(short)(target.stats[13]*multiplier/10);
					if(target.stats[13]<0) target.stats[13]=0;
				}
				// A normal attack against an actor in stance 24 is countered: the target turns
				// toward the attacker, strikes with action 25, and no damage is applied.
				if(action==3){
					if(kind==1){
						if(world.player.bleed>0&&target.attrs[10]==24){
							target.computeStep(move,stats[0],stats[1]);
							target.setAction(move[4],move[4],25);
							return;
						}
						// Otherwise the player builds meter stats[20] by 5 + damage / 40 - level /
						// 30, e.g. 7 for 120 damage at level 30; a 10% per skill level chance adds
						// one, option 2 doubles it, and the cap is 100 under option 0, else 200.
						if(world.stage!=39){
							short gain=(short)(5+(target.stats[13]/40-world.player.attrs[5]/30));
							if(world.player.actionTable[13][1]>0){
								byte chance=(byte)(world.player.actionTable[13][1]*10);
								if(world.random(100)<chance) gain++;
							}
							if(world.resources.options[0]==2) gain<<=1;
							stats[20]+=gain;
							if(world.resources.options[0]==0){
								if(stats[20]>=100) stats[20]=100;
							}else if(stats[20]>=200) stats[20]=200;
							if(attrs[7]>=28&&attrs[7]<=31){
								target.comboKind=1; target.comboTarget=(byte)(attrs[7]-28);
							}
						}
					}else if(world.player.charm>0&&world.player.attrs[10]==24){
						target.computeStep(move,stats[0],stats[1]);
						target.setAction(move[4],move[4],25);
						return;
					}
				}else if(action==43){
					target.stats[13]=500; multiplier=10;
				}else if(action==42){
					if(world.stage==0) target.stats[13]=3866;
					else target.stats[13]=(short)((target.stats[13]*world.player.actionTable[11][1]<<2)/10);
					if(targetState!=8&&targetState!=11) target.counters[9]=10;
				}else if(action==40){
					ignoreArmor=true;
					target.stats[13]=(short)(target.stats[13]*(10+(world.player.actionTable[5][1]<<1))/20);
				}else if(action==14){
					ignoreArmor=true;
					if(kind==1) target.stats[13]=(short)(target.stats[13]*(10+world.player.actionTable[7][1])/10);
					else target.stats[13]=(short)(target.stats[13]*6/10);
				}else if(action==15){
					target.stats[13]=(short)(target.stats[13]*world.player.actionTable[15][1]/4);
					target.comboKind=2;
				}else if(action==13){
					target.stats[13]=(short)(target.stats[13]/5);
					if(targetState!=8&&targetState!=11){
						if(world.stage!=29&&world.stage!=33&&world.stage!=34)
							target.counters[9]=(byte)(world.player.actionTable[12][1]*5);
						else target.counters[9]=(byte)(world.player.actionTable[12][1]<<1);
					}
				}else if(action==16){
					if(kind==1) target.stats[13]=(short)(target.stats[13]<<1);
					else target.stats[13]=target.stats[13];
				}else if(action==17){
					target.stats[13]=(short)(target.stats[13]*6/10);
				}else if(action==18){
					target.stats[13]=target.stats[13];
				}else if(action==19){
					target.stats[13]=(short)(target.stats[13]*(10+world.player.actionTable[7][1])/10);
				}else if(action==25){
					if(kind==1) target.stats[13]=(short)((target.stats[13]*world.player.actionTable[2][1]<<2)/10);
					else target.stats[13]=(short)(target.stats[13]*3/2);
				}else if(action==27){
					target.comboKind=2; target.comboTarget=(byte)(attrs[7]-24);
					target.counters[9]=20;
				}else if(action!=28){
					if(action==29){
						ignoreArmor=true;
					}else if(action!=30&&action==32){
						ignoreArmor=true; target.stats[13]=(short)(target.stats[13]<<1);
					}
				}
				// This binds as (rageMode and auraCharges > 0) or kind 2, 7, 9 or 15. A rage
				// target spends a charge, recoils 10 pixels and counters without taking damage;
				// the listed kinds counter only by chance below.
				if(rageMode&&target.auraCharges>0||targetState==2||targetState==7||targetState==9||targetState==15){
					if(targetState!=2&&targetState!=7&&targetState!=9&&targetState!=15){
						target.auraCharges--;
						target.computeStep(move,stats[0],stats[1]);
						target.nudge(10,target.attrs[11]%4+2>3?target.attrs[11]%4-2:target.attrs[11]%4+2);
						target.setAction(move[4],move[4],21);
						return;
					}
					// back is the reverse of the target's mode. Countering needs a normal attack
					// (action 3) from an attacker facing it head-on, with odds of 40% for kind 2,
					// 30% for kind 9 and 50% otherwise.
					byte back=(byte)(target.attrs[11]%4+2>3?target.attrs[11]%4-2:target.attrs[11]%4+2);
					int odds;
					if(targetState==2) odds=40;
					else if(targetState!=7&&targetState==9) odds=30;
					else odds=50;
					if(world.random(100)<odds&&action==3&&attrs[9]==back){
						target.computeStep(move,stats[0],stats[1]);
						target.nudge(10,back);
						target.setAction(move[4],move[4],21);
						return;
					}
				}
				// Kind 1 hits add to the player's hit count and reset hitCountTimer to 20.
				if(kind==1){
					world.player.hitCount++;
					world.player.hitCountTimer=20;
				}
				// Weapon type 2 heals the player by (level + 1) * 2 percent of the damage, at
				// least 1, capped at stats[5]: value 5 heals 4%, so 200 damage heals 8.
				if(kind==1&&world.player.equipment[0][4]%3==2&&action==3){
					int pct=world.player.equipment[0][4]/3+1<<1;
					short heal;
					if((heal=(short)(target.stats[13]*pct/100))<=0) heal=1;
					world.player.stats[3]+=heal;
					if(world.player.stats[3]>world.player.stats[5]){
						world.player.stats[3]=world.player.stats[5];
					}
				}
				if(target.stats[13]<0) target.stats[13]=0;
				if(target.attrs[39]==1) target.attrs[39]=2;
				// Unless in a volley action (31-34) or holding chargeB, the target turns toward
				// the attacker and is hurt; the attacker's counters[2] and counters[6] are percent
				// chances to start the target's stun (not kinds 8 and 11) and counters[10].
				if(target.attrs[10]!=31&&target.attrs[10]!=32&&target.attrs[10]!=33
					&&target.attrs[10]!=34&&target.chargeB==0){
					target.computeStep(move,stats[0],stats[1]);
					target.setAction(move[4],move[4],8);
					if(counters[2]>0&&world.random(100)<counters[2]&&targetState!=8&&targetState!=11){
						target.counters[9]=world.statusDurations[2];
					}
					if(counters[6]>0&&world.random(100)<counters[6]){
						target.counters[10]=world.statusDurations[0];
					}
					target.attrs[42]=0;
				}
				// Reflection: the target's counters[3] percent of the damage comes off the
				// attacker's pool and shows as a style 10 popup; a drained attacker is set to
				// hurt.
				if(target.counters[3]>0){
					stats[3]-=target.stats[13]*target.counters[3]/100;
					short[] popup={(short)(target.stats[13]*target.counters[3]/100),
						(short)((short[]) world.resources.damageFont.elementAt(1)).length,10};
					popups.addElement(popup);
					if(stats[3]<=0){
						stats[3]=0; attrs[42]=0;
						setAction(attrs[9],attrs[9],8);
					}
				}
				// A depleted target is set to hurt; action 8 turns that into death at loop end.
				target.stats[3]-=target.stats[13];
				if(target.stats[3]<=0){
					target.stats[3]=0; target.attrs[42]=0;
					target.setAction(move[4],move[4],8);
				}
				// Targets with a slot above 1 fill the player's target panel the first time per
				// world.targetShown; later hits refresh the value only for the same slot.
				if(target.attrs[13]>1){
					if(!world.targetShown){
						world.targetShown=true; world.player.targetInfoTimer=30;
						world.player.targetInfo[0]=target.stats[5]; world.player.targetInfo[1]=target.stats[3];
						world.player.targetInfo[2]=target.attrs[5]; world.player.targetInfo[3]=target.attrs[13];
						world.player.targetInfo[4]=target.attrs[24];
						String[] name={""};
						Helpers.lookup(world.resources.enemyTable,target.recordIndex,0,0,name,false);
						world.player.targetName=name[0];
					}else if(target.attrs[13]==world.player.targetInfo[3]){
						world.player.targetInfoTimer=30;
						world.player.targetInfo[1]=target.stats[3];
					}
				}
				// The tag blocks repeat hits from this slot until the target's next setAction;
				// chargeB removes it so the target can be hit again at once.
				target.attrs[41]=attrs[13];
				short[] popup={target.stats[13],
					multiplier>10?(short)((short[]) world.resources.critFont.elementAt(1)).length
					:(short)((short[]) world.resources.damageFont.elementAt(1)).length,(short)multiplier};
				target.popups.addElement(popup);
				// Crits flash for 6 ticks with type 4, normal hits for 5 with type 0, as
				// drawSprite reads them.
				if(multiplier>10){
					target.attrs[43]=6; target.attrs[45]=4;
				}else{ target.attrs[43]=5; target.attrs[45]=0; }
				if(target.chargeB>0) target.attrs[41]=-1;
			}
		}
	}

	/**
	 * Frame info packs the speed multiplier in bits 26-29, the hit box index in bits 13-25 and the
	 * ground box index in bits 0-12. Returns 1, 2 or 4 for what was loaded, or 0 when nothing was,
	 * including frames whose info is -1.
	 */
	private int loadFrame(int row,int frame,int part){
		int info;
		int loaded=0;
		hitBox[3]=0; hitBox[2]=0; hitBox[1]=0; hitBox[0]=0;
		if((info=world.resources.frameInfo(frames[row][frame]))==-1){
			return 0;
		}
		switch(part){
			case 0:
				speedScale=(byte)((info>>26)&0x0F); loaded=1; break;
			case 1:{
				// A box is four biased bytes in left, top, right, bottom order; subtracting 128
				// flips the top bit, so a stored 0x78 gives -8 and 0x88 gives 8. A zero box leaves
				// the hit box cleared.
				int box=world.resources.boxData((info>>13)&(8191));
				if(box!=0){
					hitBox[0]=(byte)((byte)(box>>>24)-128);
					hitBox[1]=(byte)((byte)(box>>16)-128);
					hitBox[2]=(byte)((byte)(box>>8)-128);
					hitBox[3]=(byte)((byte)box-128);
					loaded=2;
				}
			} break;
			case 2:{
				int box=world.resources.boxData(info&(8191));
				if(box!=0){
					baseBox[0]=(byte)((byte)(box>>>24)-128);
					baseBox[1]=(byte)((byte)(box>>16)-128);
					baseBox[2]=(byte)((byte)(box>>8)-128);
					baseBox[3]=(byte)((byte)box-128);
					loaded=4;
				}
			} break;
		}
		return loaded;
	}

	/**
	 * Moves distance pixels in direction only when no other actor occupies the destination.
	 * Otherwise the actor stays put without any signal.
	 */
	private void nudge(int distance, int direction) {
		short[] xy;
		short x=(xy=world.stepFrom(stats[0],stats[1],distance,direction))[0];
		short y=xy[1];
		Actor other=world.actorAt(x,y,this,true,null,3);
		if(other==null){
			stats[0]=x; stats[1]=y;
			xy=world.locate(stats[0],stats[1],null,true);
			attrs[0]=(byte)xy[0]; attrs[1]=(byte)xy[1];
		}
	}

	void reset(){
		// Full actors only: refills both pools, empties waypoints, effects and popups, ends
		// counters 8 to 13 and the hit flash, restores base speed and step, then idles.
		stats[3]=stats[5]; stats[4]=stats[6];
		pending=false; pathQueue.removeAllElements();
		effectList.removeAllElements(); popups.removeAllElements();
		for(int i=0;i<6;i++) counters[i+8]=0;
		attrs[43]=0; attrs[21]=attrs[31]; attrs[22]=attrs[32];
		setAction(attrs[9],attrs[11],0); world.dirtyFlags |=2;
	}

	/**
	 * RC4 key schedule over the key repeated cyclically; the stream indices restart at 0.
	 */
	private void initCipher(byte[] key) {
		for(int i=0;i<256;i++) rc4State[i]=(byte)i;
		int j=0;
		for(int i=0;i<256;i++) {
			j=(j+rc4State[i]+key[i%key.length]&255);
			byte t2=rc4State[i]; rc4State[i]=rc4State[j]; rc4State[j]=t2;
		}
		rc4I=0; rc4J=0;
	}

	private static final int hashString(String s) {
		// Walks the bytes from last to first with h = h * 147 ^ byte, starting at 147, using the
		// platform default encoding.
		byte[] z=s.getBytes(); int h=147;
		try{
			for(int j=z.length;j-->0;) h=h*147^(int)z[j];
		}catch(Exception e){}
		return h;
	}

	public static long currentTime(){
		return debugLevel<1 ?0:System.currentTimeMillis();
	}

	public static InputStream openResource(Class cls,String name){
		// Returns null until the splash has finished; with no class it looks the name up from the
		// classpath root, adding a leading '/'.
		if(debugLevel<1) return null;
		if(cls!=null) return cls.getResourceAsStream(name);
		if(!name.startsWith("/")) name="/"+name;
		return "".getClass().getResourceAsStream(name);
	}

	private String decodeString(String s) {
		// Each char has 1 subtracted and is then XORed with its position, so the result depends on
		// where each char sits.
		char[] result=new char[s.length()]; s.getChars(0,s.length(),result,0);
		int kk=(char)0;
		for(int m=0;m<result.length;m++){
			result[m]=(char)(((char)(result[m]-(char)1))^(char)(kk++));
		}
		return new String(result);
	}

	private void crypt(byte[] source, int offset, byte[] target, int index, int number) {
		// Continues the RC4 stream from the saved indices and XORs source bytes into target.
		int p1=rc4I; int p2=rc4J;
		for(int i=0;i<number;i++) {
			p1=(p1+1&255);
			p2=(p2+rc4State[p1]&255);
			byte tmp = rc4State[p1]; rc4State[p1] = rc4State[p2]; rc4State[p2] = tmp;
			target[index+i]=(byte)(source[offset+i]^rc4State[rc4State[p1]+rc4State[p2]&255]);
		}
		rc4I=p1; rc4J=p2;
	}

	private final void resetDigest(){
		// Standard SHA-1 initial values, with hashE zeroed and then set; fresh 64-byte block and
		// 80-word schedule buffers are allocated.
		hashA=0x67452301;
		hashB=-271733879;
		hashC=-1732584194;
		hashD=271733878;
		hashE=0;
		byteCount=0L;
		bufferLength=0;
		hashE=-1009589776;
		buffer=new byte[64];
		schedule=new int[80];
	}

	private static void putInt(byte b[],int i, int i0) {
		b[i+0]=(byte)(i0>>>24);
		b[i+1]=(byte)(i0>>>16);
		b[i+2]=(byte)(i0>>>8);
		b[i+3]=(byte)i0;
	}

	private void digestBlock(byte[] abyte0,int i) {
		// SHA-1 compression of one 64-byte block: 16 big-endian words expanded to 80, four rounds
		// of 20 steps, results added into the chaining values. byteCount grows by 512 per block,
		// so it counts bits.
		int[] x=schedule; int s=0;
		while(s<16) {
			x[s++]=(abyte0[i+1]&0xFF)<<16 | (abyte0[i+0])<<24 | (abyte0[i+2]&0xFF)<<8 | (abyte0[i+3]&0xFF);
			i+=4;
		}
		for(int l=16;l<80;l++) {
			int l0=x[l-3]^x[l-8]^x[l-14]^x[l-16];
			x[l]=l0<<1 | l0>>>31;
		}
		int i0=hashA; int j2=hashB; int k2=hashC; int l2=hashD; int i3=hashE;
		for(s=0;s<20;) {
			int j3=((j2&k2)|(~j2&l2))+0x5A827999+(i0<<5|i0>>>27)+i3+x[s];
			i3=l2; l2=k2; k2=j2<<30|j2>>>2; j2=i0; i0=j3; s++;
		}
		while(s<40) {
			int k3=0x6ED9EBA1+(i0<<5|i0>>>27)+(j2^k2^l2)+i3+x[s];
			i3=l2; l2=k2; k2=j2<<30|j2>>>2; j2=i0; i0=k3; s++;
		}
		while(s<60) {
			int l3=((j2&k2)|(j2&l2)|(k2&l2))+0x8F1BBCDC+(i0<<5|i0>>>27)+i3+x[s];
			i3=l2; l2=k2; k2=j2<<30|j2>>>2; j2=i0; i0=l3; s++;
		}
		while(s<80) {
			int i4=0xCA62C1D6+(i0<<5|i0>>>27)+(j2^k2^l2)+i3+x[s];
			i3=l2; l2=k2; k2=j2<<30|j2>>>2; j2=i0; i0=i4; s++;
		}
		hashA+=i0; hashB+=j2; hashC+=k2; hashD+=l2; hashE+=i3;
		byteCount+=512L;
	}

	private final void finishDigest(byte[] abyte0,int i) {
		byte[] abyte1=buffer;
		if(abyte1!=null) {
			// Pads with 0x80, zero-fills to byte 56 (using an extra block when over 56 bytes are
			// pending), appends the 64-bit bit length and compresses. The buffers are then
			// released, so a second call only re-emits the same 20 bytes.
			int j0=bufferLength; long l=byteCount+(bufferLength<<3);
			abyte1[j0++]=(byte)(1<<(8-1));
			if(j0>56) {
				while(j0<64) abyte1[j0++]=(byte)0;
				digestBlock(abyte1,0); j0=0;
			}
			while(j0<56) abyte1[j0++]=(byte)0;
			putInt(abyte1,56,(int)(l>>32));
			putInt(abyte1,60,(int)l);
			digestBlock(abyte1,0); buffer=null; schedule=null;
		}
		putInt(abyte0,i+0,hashA); putInt(abyte0,i+4,hashB); putInt(abyte0,i+8,hashC);
		putInt(abyte0,i+12,hashD); putInt(abyte0,i+16,hashE);
	}

	private final byte[] digest(){ byte ab[]=new byte[20]; finishDigest(ab,0); return ab; }

	private final void updateDigest(byte[] abyte0,int p0, int len) {
		// Tops up a partly filled block first, compresses whole 64-byte blocks straight from the
		// input, and keeps the remainder for later.
		if(bufferLength>0) {
			int i0=64-bufferLength;
			if(len>=i0) {
				System.arraycopy(abyte0,p0,buffer,bufferLength,i0);
				digestBlock(buffer,0); bufferLength=0; p0+=i0; len-=i0;
			}
		}
		while(len>=64) { digestBlock(abyte0,p0); p0+=64; len-=64; }
		System.arraycopy(abyte0,p0,buffer,bufferLength,len);
		bufferLength+=len;
	}

	public static Displayable currentDisplayable() {
		// Null while debugLevel is 0, even when a screen is current.
		return Display.getDisplay(midlet).getCurrent()==null?null:
			(debugLevel<1?null:Display.getDisplay(midlet).getCurrent());
	}

	private void markStarted() { debugLevel++; }

	private static int readInt(byte[] buff, int i) {
		return ((buff[i] & 0xff) << 24) | ((buff[i+1] & 0xff) << 16) |
			((buff[i+2] & 0xff) << 8) | (buff[i+3] & 0xff);
	}

	// Decrypts the payload with RC4 and checks its trailing SHA-1 before returning it
	private byte[] decrypt(byte[] key,byte[] bytes) {
		// Byte 0 must equal magic; bytes 1-7 and the key are hashed into the RC4 key, and bytes 8
		// onward are encrypted. The plaintext ends with a SHA-1 over the first 8 raw bytes plus
		// the rest of the plaintext. Its first int is the output size, the second must be -1, and
		// len - 36 data bytes follow: a 100-byte payload yields 64.
		int len=bytes.length; byte[] abyte2;
		if(len>=36&&bytes[0]==magic) {
			resetDigest(); updateDigest(bytes,1,7); updateDigest(key,0,key.length); initCipher(digest());
			abyte2=new byte[len-8];
			crypt(bytes,8,abyte2,0,len-8); resetDigest(); updateDigest(bytes,0,8);
			updateDigest(abyte2,0,len-28); byte abyte3[]=digest();
			for(int j0=0;j0<20;j0++)
				if(abyte3[j0]!=abyte2[len-28+j0]) throw new IllegalArgumentException();
			int i0=readInt(abyte2,0); int j0=readInt(abyte2,4);
			abyte3=new byte[i0];
			if(j0==(-1)) {
				System.arraycopy(abyte2,8,abyte3,0,len-36);
				return abyte3;
			}
			throw new IllegalArgumentException();
		}
		throw new IllegalArgumentException();
	}

	private byte[] decryptData() {
		try {
			byte[] abyte0=new byte[16];
			// The 16-byte key is two 8-byte halves taken from decodeString results; any failure,
			// including a failed check, yields null.
			System.arraycopy(decodeString("326528?3").getBytes(),0,abyte0,0,8);
			System.arraycopy(decodeString("612b78f?").getBytes(),0,abyte0,8,8);
			byte[] abyte1=decrypt(abyte0,data); return abyte1;
		} catch(Exception ex) { return null; }
	}

	private void loadSplash() {
		try {
			// The first 80 plaintext bytes hold 20 big-endian ints kept as decimal text, and the
			// image starts at byte 80. A null or invalid payload reaches the catch and closes the
			// MIDlet.
			data=decryptData(); int i=0;
			for(int j=0;j<strings.length;j++) {
				strings[j]=""+((data[i]&255)<<24|(data[i+1]&255)<<16|(data[i+2]&255)<<8|(data[i+3]&255));
				i+=4;
			}
			logo=Image.createImage(data,80,data.length-80);
			data=null;
			if(logo == null) { midlet.notifyDestroyed(); }
		} catch(Exception ex) { data=null; midlet.notifyDestroyed(); }
	}

	/**
	 * Draws white text with a black one-pixel outline by stamping the text at the four
	 * neighbouring offsets first.
	 */
	private static final void DrawEffect(Graphics g,String str,int x,int y) {
		g.setColor(0);
		g.drawString(str,x,y-1,Graphics.TOP|Graphics.LEFT);
		g.drawString(str,x-1,y,Graphics.TOP|Graphics.LEFT);
		g.drawString(str,x+1,y,Graphics.TOP|Graphics.LEFT);
		g.drawString(str,x,y+1,Graphics.TOP|Graphics.LEFT);
		g.setColor(0xFFFFFF);
		g.drawString(str,x,y,Graphics.TOP|Graphics.LEFT);
	}

	/**
	 * Requires the MIDlet to be a CatMID; it prepares and then shows the game.
	 */
	public void finishSplash() throws Exception { ((CatMID) midlet).prepareGame(); ((CatMID) midlet).showGame(); }

	public void run() {
		// elapsed grows by frameDelay per shown frame whether or not the frame finished early, and
		// nothing advances while the canvas is not shown. Afterwards debugLevel is raised and any
		// launch exception is ignored.
		while(elapsed<duration){
			if(isShown()){
				long st=System.currentTimeMillis(); updateSplash(); repaint(); serviceRepaints();
				int delapsed=(int)(System.currentTimeMillis()-st);
				if(delapsed<frameDelay){
					try{ Thread.sleep(frameDelay-delapsed); }catch(Exception e){}
					elapsed+=frameDelay;
				}else{ elapsed+=frameDelay; }
			}
		}
		markStarted(); try{ finishSplash(); }catch(Exception e){}
	}

	public Actor(MIDlet m,int i) {
		// Sets the splash timing, loads the payload and makes this canvas current; startSplash
		// must then be called to run the timed loop.
		frameDelay=64; duration=2048L; elapsed=0L;
		midlet=m; loadSplash(); Display.getDisplay(midlet).setCurrent(this);
	}

	public void startSplash() { new Thread(this).start(); }

	private void updateSplash() {}

	public void paint(Graphics g) {
		if(debugLevel<1) {
			// Each paint during the splash transforms the next strings entry, up to all 20, then
			// clears to black and centres the logo (anchor 3 is HCENTER | VCENTER).
			if(paintCalls<20) { strings[paintCalls]=decodeString(strings[paintCalls]); paintCalls++; }
			g.setColor(0); g.fillRect(0,0,getWidth(),getHeight());
			g.setColor(0xFFFFFF);
			if(logo!=null) g.drawImage(logo,getWidth()/2,getHeight()/2,3);
		}
	}

	/**
	 * True when checkSeed3 differs from hashString(strings[3]) minus elapsed; the int hash is
	 * widened to long before subtracting.
	 */
	public static boolean checkString3() { return checkSeed3!=hashString(strings[3])-elapsed; }

	/**
	 * Same test for strings[17] against checkSeed17.
	 */
	public static boolean checkString17() { return checkSeed17!=hashString(strings[17])-elapsed; }

	/**
	 * Same test for strings[4]; the int checkSeed4 is widened to long for the comparison.
	 */
	public static boolean checkString4() { return checkSeed4!=hashString(strings[4])-elapsed; }

	/**
	 * Throws the given throwable unchanged; the generic type lets callers write throw rethrow(t)
	 * without declaring checked exceptions, and the throw at the call site is never reached.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
