/*
 * Checks that the splash hands over to the stage and that walking stops at walls and actors; the
 * walk runs second and starts where the splash left the player.
 */
package jdev;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WalkTest {
	@BeforeClass
	public static void start() throws Exception {
		Game.start();
	}

	@Test
	public void aSplashHandsOnToTheStage() {
		assertSame(Game.canvas,Display.getDisplay(Game.midlet).getCurrent());
		assertSame(Game.canvas,Actor.currentDisplayable());
		assertEquals(9,Game.world.actors.size());
		assertEquals(6,Game.player.attrs[0]);
		assertTrue(Game.player.attrs[7]>=0);
	}

	@Test
	public void thePlayerWalksAndStopsAtWallsAndActors() throws Exception {
		Player p=Game.player;
		// Right along row 7 to the wall at column 12; releasing stops the walk.
		Game.hold(-4,60);
		// Sixty ticks are more than the five tiles need, so the player must have stopped against
		// the wall.
		assertEquals(11,p.attrs[0]);
		assertEquals(0,p.attrs[10]);
		int x=p.stats[0];
		Game.ticks(5);
		assertEquals(x,p.stats[0]);
		// Left to the villager standing at column 3.
		Game.hold(-3,100);
		// Column 4 is the tile beside the villager, which blocks like a wall.
		assertEquals(4,p.attrs[0]);
		assertEquals(7,p.attrs[1]);
	}
}
