/*
 * Checks how actors answer the player: one runs its script when faced and fired at, and one
 * without a script gives the default line.
 */
package jdev;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptTest {
	@BeforeClass
	public static void start() throws Exception {
		Game.start();
	}

	@Test
	public void aFacingAnActorAndFiringRunsItsScript() throws Exception {
		Player p=Game.player;
		Actor villager=Game.actorAt(3,7);
		// Walked into, its script answers false: the player keeps walking against it.
		Game.press(-3);
		assertTrue(Game.until(() -> p.attrs[0]==4,100));
		Game.ticks(5);
		// Its script returned false, so the player is still in action 1, walking against the
		// villager on column 3.
		assertEquals(1,p.attrs[10]);
		Game.release(-3);
		Game.ticks(2);
		Game.tap(-5);
		assertEquals("欢迎来到村子。",Game.canvas.message);
		assertTrue(villager.emote>0);
		// Running the script sets its stored value 2 to 1.
		assertEquals(1,Game.world.scriptValue(-1,2,0,false));
		Game.tap(-5);
		assertEquals("东边有史莱姆，小心。",Game.canvas.message);
	}

	@Test
	public void bAnActorWithoutScriptAnswersWithTheDefaultAndStopsThePlayer() throws Exception {
		Player p=Game.player;
		Game.place(p,6,7);
		Game.press(-2);
		assertTrue(Game.until(() -> "……你好。".equals(Game.canvas.message),100));
		Game.ticks(3);
		assertEquals(0,p.attrs[10]);
		// With key -2 the player got from row 7 to row 9 before the default answer stopped it.
		assertEquals(9,p.attrs[1]);
		Game.release(-2);
	}
}
