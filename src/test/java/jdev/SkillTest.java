package jdev;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SkillTest {
	static Player p;
	static Actor slime, bat;

	@BeforeClass
	public static void start() throws Exception {
		Game.start();
		p=Game.player;
		slime=Game.actorAt(15,6);
		bat=Game.actorAt(14,2);
		Game.keepOnly(slime,bat);
		Game.place(bat,2,1);
	}

	/** Picks the skill with key 3, then plays it with key 1 facing right. */
	static void use(int id) throws Exception {
		assertTrue(Game.until(() -> p.attrs[10]==0,200));
		Game.hold(-4,1);
		for(int i=0;i<22&&p.skillInUse!=id;i++) Game.tap(51);
		synchronized(Game.canvas){ p.cooldown=0; p.stats[4]=p.stats[6]; }
		Game.tap(49);
	}

	@Test
	public void aThePlayerUsesItsSkillAndEnemiesUseTheirs() throws Exception {
		// The fire ring (skill 6, action 6) burns the slime beside the player for its value, 25.
		Game.place(slime,p.attrs[0]+2,p.attrs[1]);
		use(6);
		int hp=slime.stats[3];
		assertEquals(6,p.attrs[10]);
		assertEquals(p.stats[6]-5,p.stats[4]);
		assertTrue(Game.until(() -> slime.stats[3]<hp,60));
		assertEquals(hp-25,slime.stats[3]);
		// The bat's barrage (skill 19, actions 33 and 34) lands on the player three times.
		synchronized(Game.canvas){ Game.world.combat.cast(bat,19,0); }
		assertEquals(33,bat.attrs[10]);
		assertTrue(Game.until(() -> bat.attrs[10]==34,60));
		assertTrue(Game.until(() -> bat.barrage==0,200));
	}

	@Test
	public void bAStanceAndACountdownEndWithThePlayersTimer() throws Exception {
		Game.place(slime,12,1);
		use(2);
		assertEquals(24,p.attrs[10]);
		assertTrue(p.charm>0);
		assertTrue(Game.until(() -> p.attrs[10]==0,100));
		assertEquals(0,p.charm);
		// Action 41 with channel 1 charges chargeA for 400 ticks, counted down by the player.
		use(14);
		assertTrue(Game.until(() -> p.chargeA>0,40));
		int charge=p.chargeA;
		Game.ticks(10);
		assertTrue(p.chargeA<charge&&p.chargeA>charge-20);
	}

	@Test
	public void cTheAuraDeflectsAHitWithACharge() throws Exception {
		use(8);
		assertEquals(3,p.auraCharges);
		synchronized(Game.canvas){
			Game.place(bat,p.attrs[0]+1,p.attrs[1]);
			bat.stats[3]=bat.stats[5];
			bat.setAction(3,3,3);
		}
		int hp=p.stats[3];
		assertTrue(Game.until(() -> p.auraCharges<3,60));
		assertEquals(hp,p.stats[3]);
		assertEquals(21,p.attrs[10]);
		Game.place(bat,2,1);
	}

	@Test
	public void dTheQuakeStunsWhatItHits() throws Exception {
		assertTrue(Game.until(() -> p.attrs[10]==0,200));
		synchronized(Game.canvas){ Game.place(p,6,7); Game.place(slime,7,7); slime.stats[3]=slime.stats[5]; slime.setAction(0,0,0); slime.attrs[4]=100; }
		use(12);
		assertEquals(13,p.attrs[10]);
		// Its level (1) times 5, counted down on even ticks.
		assertTrue(Game.until(() -> slime.counters[9]>0,60));
		assertTrue(slime.counters[9]<=5);
	}
}
