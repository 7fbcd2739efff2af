/*
 * Drives one started game by keys and checks what fights change on the player and two slimes.
 * Tests run in name order by their letter prefix, each building on the kills, levels and positions
 * the last one left.
 */
package jdev;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FightTest {
	static Actor slime, slime2;

	@BeforeClass
	public static void start() throws Exception {
		Game.start();
		// Actors are found by attrs[2] and attrs[3], which place never writes, so the lookup holds
		// wherever the actor stands.
		slime=Game.actorAt(15,6);
		slime2=Game.actorAt(16,11);
		// Other fighters are taken off so that no third actor hurts the player or counts as a
		// kill.
		Game.keepOnly(slime,slime2);
	}

	/**
	 * Fires at the actor to the right until it dies, then lets the death's tick and the blows still
	 * queued end, and puts the dead actor back on its tile, so that it does not rise in the next fight.
	 */
	static void killToTheRight(Actor foe) throws Exception {
		int x=foe.attrs[0], y=foe.attrs[1];
		Game.place(foe,Game.player.attrs[0]+1,Game.player.attrs[1]);
		Game.hold(-4,2);
		assertTrue(Game.until(() -> { Game.press(-5); Game.release(-5); return foe.attrs[7]<0; },600));
		Game.ticks(1);
		assertTrue(Game.until(() -> Game.player.attrs[10]==0,100));
		Game.place(foe,x,y);
	}

	@Test
	public void anEnemyComesAtThePlayerAndHurtsIt() throws Exception {
		Game.place(slime,10,7);
		assertTrue(Game.until(() -> Game.player.stats[3]<Game.player.stats[5],400));
		// The player starts on column 6, so a slime placed on column 10 must have walked at least
		// three tiles toward it.
		assertTrue(slime.attrs[0]<=7);
	}

	@Test
	public void bThePlayerKillsItForLootAndExperience() throws Exception {
		Player p=Game.player;
		int bag=p.equipList.size(), gems=p.goodsStock[0][2];
		killToTheRight(slime);
		assertEquals("史莱姆",p.targetName);
		assertEquals(30,p.experience);
		assertEquals(bag+1,p.equipList.size());
		assertEquals(gems+1,p.goodsStock[0][2]);
		assertEquals(1,Game.world.kindOneKills);
	}

	@Test
	public void cEnoughKillsRaiseTheLevel() throws Exception {
		Player p=Game.player;
		int maxHp=p.stats[5];
		killToTheRight(slime2);
		assertEquals(2,p.attrs[5]);
		// Level 1 needs attrs[5] * 40 = 40: the second slime's 30 makes 60, and addExperience
		// takes off 40 as it raises the level, leaving 20.
		assertEquals(20,p.experience);
		assertEquals(maxHp+2,p.stats[5]);
		assertEquals(5,p.statPoints);
	}

	@Test
	public void dADeadEnemyComesBackWholeAndAThirdKillEarnsTheMedal() throws Exception {
		assertTrue(Game.until(() -> slime.attrs[7]>=0,300));
		assertEquals(slime.stats[5],slime.stats[3]);
		// Two kills are not yet the goal of quest kind 0, so its medal is still off.
		assertEquals(0,Game.world.bonusRules[0][1]);
		killToTheRight(slime);
		assertEquals(3,Game.world.kindOneKills);
		// The third kill reaches the goal, and updateQuest stores the percent 10 with the active
		// flag 1.
		assertArrayEquals(new int[]{10,1},Game.world.bonusRules[0]);
	}

	@Test
	public void eAFallenPlayerRisesAgainAfterItsCountdown() throws Exception {
		Player p=Game.player;
		assertTrue(Game.until(() -> slime2.attrs[7]>=0,300));
		Game.place(slime2,p.attrs[0]+1,p.attrs[1]);
		p.stats[3]=1;
		assertTrue(Game.until(() -> p.attrs[7]<0,400));
		assertEquals(0,p.stats[3]);
		assertTrue(Game.until(() -> p.attrs[7]>=0,100));
		assertEquals(p.stats[5],p.stats[3]);
	}

	@Test
	public void fAnEnemyFindsItsWayRoundAWall() throws Exception {
		Player p=Game.player;
		Game.keepOnly(slime);
		assertTrue(Game.until(() -> slime.attrs[7]>=0&&p.attrs[7]>=0,300));
		Game.place(p,6,7);
		Game.place(slime,15,6);
		Game.press(-4);
		assertTrue(Game.until(() -> p.attrs[0]==11,100));
		Game.release(-4);
		int hp=p.stats[3];
		assertTrue(Game.until(() -> p.stats[3]<hp,300));
	}
}
