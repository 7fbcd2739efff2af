/*
 * Saves a played game with key 42, spoils the state, loads it back with key 35, and checks that
 * the player, its items, the quest counters and the actors return as saved. The tests run in name
 * order and share one started game.
 */
package jdev;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {
	@BeforeClass
	public static void start() throws Exception {
		Game.start();
	}

	@Test
	public void aPlayedGameComesBackAsSaved() throws Exception {
		Player p=Game.world.player;
		// Walking right first makes the saved position differ from the start.
		Game.hold(-4,20);
		synchronized(Game.canvas){
			p.goodsStock[0][2]+=2; p.money+=25; p.experience=7; p.statPoints=3;
			p.addItem(0); p.equipment[1][2]=4;
			Game.world.kindOneKills=2; Game.world.bonusRules[0][0]=5;
		}
		int tx=p.attrs[0], ty=p.attrs[1], x=p.stats[0], y=p.stats[1], hp=p.stats[3];
		byte goods=p.goodsStock[0][2];
		int money=p.money, items=p.equipList.size();
		Game.tap(42);
		Game.hold(-3,15);
		synchronized(Game.canvas){
			p.goodsStock[0][2]=0; p.money=1; p.experience=0; p.statPoints=0;
			// Adding row 0 again after the save changes the bag size, so the load must put it
			// back.
			p.addItem(0); p.equipment[1][2]=0;
			Game.world.kindOneKills=0; Game.world.bonusRules[0][0]=0;
		}
		assertNotEquals(x,p.stats[0]);
		Game.tap(35);
		Player q=Game.world.player;
		// Loading builds a new Player rather than refilling the old one, and puts it at index 0 of
		// the nine actors.
		assertNotSame(p,q);
		assertSame(q,Game.world.actors.elementAt(0));
		assertEquals(9,Game.world.actors.size());
		assertEquals(tx,q.attrs[0]); assertEquals(ty,q.attrs[1]);
		assertEquals(x,q.stats[0]); assertEquals(y,q.stats[1]);
		assertEquals(hp,q.stats[3]);
		assertSame(Game.canvas.sprites[0],q.frames);
		assertEquals(goods,q.goodsStock[0][2]);
		assertEquals(money,q.money);
		assertEquals(7,q.experience); assertEquals(3,q.statPoints);
		assertEquals(items,q.equipList.size());
		assertEquals(4,q.equipment[1][2]);
		assertEquals(2,Game.world.kindOneKills); assertEquals(5,Game.world.bonusRules[0][0]);
		// The game goes on with the loaded player.
		Game.hold(-3,15);
		// Walking left from the loaded spot lowers the new player's x, so the loop moves the
		// loaded object and not the old one.
		assertTrue(q.stats[0]<x);
	}

	@Test
	public void bActorsWithoutOverlayKeepNullAndTheirFields() throws Exception {
		Actor plain=(Actor)Game.world.actors.elementAt(6), villager=(Actor)Game.world.actors.elementAt(1);
		assertNull(plain.overlay); assertNull(villager.overlay);
		byte[] attrs=(byte[])plain.attrs.clone(), vattrs=(byte[])villager.attrs.clone();
		short[] stats=(short[])plain.stats.clone();
		Game.tap(42);
		Game.tap(35);
		Actor a=(Actor)Game.world.actors.elementAt(6), v=(Actor)Game.world.actors.elementAt(1);
		assertNotSame(plain,a);
		// An actor with no sprite comes back with null frames and spriteId -1, yet its attrs,
		// stats and stateInfo are restored whole.
		assertNull(a.overlay); assertNull(a.frames); assertEquals(-1,a.spriteId);
		assertArrayEquals(attrs,a.attrs); assertArrayEquals(stats,a.stats);
		assertEquals(plain.stateInfo,a.stateInfo);
		assertNull(v.overlay); assertSame(Game.canvas.sprites[2],v.frames);
		assertEquals(villager.recordIndex,v.recordIndex);
		assertEquals(vattrs[0],v.attrs[0]); assertEquals(vattrs[1],v.attrs[1]);
		assertArrayEquals(villager.actionTable[0],v.actionTable[0]);
	}
}
