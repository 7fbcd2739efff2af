package jdev;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ItemPanelTest {
	@BeforeClass
	public static void start() throws Exception {
		Game.start();
	}

	/** The world's ticks stop while the panel is open, so the loop's step is run here to take the key. */
	static void key(int k) throws InterruptedException {
		Game.press(k); Game.release(k);
		Thread.sleep(20);
		synchronized(Game.canvas){ Game.canvas.tick(); }
	}

	static void keys(int k, int n) throws InterruptedException {
		for(int i=0;i<n;i++) key(k);
	}

	@Test
	public void aThePanelWearsUsesDropsBuysCraftsAndCloses() throws Exception {
		Player p=Game.player;
		GameCanvas c=Game.canvas;
		key(48);
		ItemPanel panel=c.panel;
		assertEquals(1,c.state);
		// The bag: sword and helmet worn, four carried pieces, then three stacks.
		key(-2);
		assertEquals(1,panel.tabIndex);
		assertEquals(2,panel.listStart);
		assertEquals(9,panel.listEnd);
		assertEquals(1,panel.cursorY);
		keys(-1,2);
		assertEquals(8,panel.cursorY);
		keys(-2,3);
		// Row 2, armour of type 4, goes to slot 2 and back.
		short maxHp=p.stats[5], guard=p.stats[9], armour=p.stats[12];
		key(-5);
		assertArrayEquals(new String[]{"装备","丢弃"},panel.options);
		key(-5);
		assertEquals(3,p.equipment[2][0]);
		assertEquals(3,p.attrs[16]);
		assertEquals(maxHp+12,p.stats[5]);
		assertEquals(guard+4,p.stats[9]);
		assertEquals(armour+10,p.stats[12]);
		assertEquals(3,panel.listStart);
		assertEquals(3,p.equipList.size());
		key(-5);
		assertArrayEquals(new String[]{"装备"},panel.options);
		key(-5);
		assertEquals(0,p.equipment[2][0]);
		assertEquals(0,p.attrs[16]);
		assertEquals(maxHp,p.stats[5]);
		assertEquals(guard,p.stats[9]);
		assertEquals(armour,p.stats[12]);
		assertEquals(4,p.equipList.size());
		// The herbs (goods row 0, heal 30): use one, drop one.
		int herbs=p.goodsOffset;
		keys(-2,5);
		synchronized(c){ p.stats[3]=1; }
		key(-5);
		assertArrayEquals(new String[]{"使用","丢弃"},panel.options);
		key(-5);
		assertEquals(31,p.stats[3]);
		assertEquals(2,p.goodsStock[herbs][2]);
		key(-5); key(-2); key(-5);
		assertEquals(1,p.goodsStock[herbs][2]);
		assertArrayEquals(new int[]{herbs,13,-1},(int[])Game.world.itemLogger.log.lastElement());
		// The shop: buying the helmet of row 1.
		key(-4);
		assertEquals(10,panel.tabIndex);
		assertEquals(0,ItemPanel.tabMode);
		assertEquals(9,panel.listEnd);
		key(-2); key(-5);
		assertEquals(440,p.money);
		assertEquals(1,((byte[])p.equipList.lastElement())[0]);
		// Crafting row 5 takes two herbs and one ore, once.
		key(-4);
		assertEquals(4,ItemPanel.tabMode);
		assertEquals(2,panel.listEnd);
		synchronized(c){ p.goodsStock[herbs][2]=2; p.goodsStock[herbs+1][2]=1; }
		key(-5);
		assertEquals(0,p.goodsStock[herbs][2]);
		assertEquals(0,p.goodsStock[herbs+1][2]);
		assertEquals(6,p.equipList.size());
		assertEquals(5,((byte[])p.equipList.lastElement())[0]);
		key(-5);
		assertEquals(6,p.equipList.size());
		key(48);
		assertEquals(0,c.state);
		assertNull(c.panel);
	}

	@Test
	public void bTheShopFollowsTheRoleMaskAndTheOffsets() {
		World w=Game.world;
		Player p=Game.player;
		synchronized(Game.canvas){
			ItemPanel panel=new ItemPanel(w);
			assertEquals(7,p.equipOffset);
			assertEquals(2,p.goodsOffset);
			panel.loadEntries(1);
			assertEquals(9,panel.entries.length);
			// Item row 8 (type 9) is stored as 8 - equipOffset and priced from its own row.
			assertArrayEquals(new byte[]{1,1,1,9,0,0,0,0},panel.entries[8]);
			assertEquals(80,panel.getItemPrice(panel.entries[8],8));
			// Stock index goodsOffset + 1 is goods row 1, of type 14, priced from goods.tsv.
			assertEquals(14,p.goodsStock[p.goodsOffset+1][3]);
			assertEquals(20,panel.getItemPrice(new byte[]{3,3,1,14,0,0,0,0},0));
			w.roleIndex=1;
			panel.loadEntries(1);
			w.roleIndex=0;
			assertEquals(1,panel.entries.length);
			assertEquals(6,panel.entries[0][0]);
		}
	}

	@Test
	public void cStacksStopAtZeroAndFourPiecesMakeASet() {
		World w=Game.world;
		Player p=Game.player;
		synchronized(Game.canvas){
			ItemPanel panel=new ItemPanel(w);
			int ore=p.goodsOffset+1;
			p.goodsStock[ore][2]=2;
			int logged=w.itemLogger.log.size();
			panel.changeItemCount(ore,14,-5,0);
			assertEquals(0,p.goodsStock[ore][2]);
			assertArrayEquals(new int[]{ore,14,-5},(int[])w.itemLogger.log.lastElement());
			panel.changeItemCount(ore,14,-1,0);
			assertEquals(logged+1,w.itemLogger.log.size());
			// Rows 1 to 4 are set 1; only row 4 has a bonus (counters[2] + 10), given with all four worn.
			byte[] worn=new byte[4];
			System.arraycopy(p.attrs,15,worn,0,4);
			int bonus=p.counters[2];
			p.attrs[15]=2; p.attrs[16]=3; p.attrs[17]=4; p.attrs[18]=0;
			panel.applyItemEffect(4,6,1);
			assertEquals(bonus,p.counters[2]);
			panel.applyItemEffect(4,6,-1);
			p.attrs[18]=5;
			panel.applyItemEffect(4,6,1);
			assertEquals(bonus+10,p.counters[2]);
			panel.applyItemEffect(4,6,-1);
			assertEquals(bonus,p.counters[2]);
			System.arraycopy(worn,0,p.attrs,15,4);
		}
	}
}
