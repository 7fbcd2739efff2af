package jdev;

import java.util.Vector;

/** The player's actor, with its items, experience and the timers of its skills. */
public class Player extends Actor {
	/** The six worn items {id+1, rank, count, type, level, ...}. */
	byte[][] equipment=new byte[6][8];
	/** Carried equipment, byte[8] each as in equipment but with the plain id. */
	Vector equipList=new Vector();
	/** {.., .., count, type}: item table rows from equipOffset first, then goodsTable rows from goodsOffset. */
	byte[][] goodsStock;
	int equipOffset, goodsOffset;
	byte[] unlockFlags, discoveredItems;
	int statPoints, experience, money;
	boolean attackQueued, inCombo;
	int repeatCount;
	/** The actionTable row of the skill the player plays. */
	int skillInUse;
	int nudgeDirection=-1;
	int hitCount, hitCountTimer, targetInfoTimer, flashTimer;
	short[] targetInfo=new short[5];
	String targetName="";

	Player(World world) {
		super(world);
		GameCanvas r=world.resources;
		int items=r.itemTable.size()/2-1;
		for(equipOffset=0;equipOffset<items&&Helpers.lookup(r.itemTable,equipOffset,1,0,null,false)<8;equipOffset++);
		goodsOffset=items-equipOffset;
		goodsStock=new byte[goodsOffset+r.goodsTable.size()/2-1][4];
		for(int i=0;i<goodsStock.length;i++){
			goodsStock[i][3]=(byte)(i<goodsOffset?Helpers.lookup(r.itemTable,i+equipOffset,1,0,null,false)
				:Helpers.lookup(r.goodsTable,i-goodsOffset,2,0,null,false));
		}
		unlockFlags=new byte[items];
		discoveredItems=new byte[items];
	}

	/** Experience past attrs[5] * 40 raises the level through loadEnemy. */
	void addExperience(int exp, boolean notify) {
		experience+=exp;
		while(experience>=attrs[5]*40&&attrs[5]<99){
			experience-=attrs[5]*40;
			loadEnemy(attrs[5]+1,recordIndex,true);
		}
	}

	/** One more of item table row r: equipment joins equipList, the rest counts up in goodsStock. */
	void addItem(int r) {
		GameCanvas res=world.resources;
		byte type=(byte)Helpers.lookup(res.itemTable,r,1,0,null,false);
		if(type>7){
			goodsStock[r-equipOffset][2]++;
			world.itemLogger.record(r-equipOffset,type,1,true);
			return;
		}
		equipList.addElement(new byte[]{(byte)r,0,1,type,(byte)Helpers.lookup(res.itemTable,r,14,0,null,false),0,0,0});
		discoveredItems[r]=1;
		world.itemLogger.record(r,type,1,true);
	}

	/** Each repeat of action 2 costs the skill's mana again and heals its value. */
	void consumeRepeat() {
		int cost=Helpers.lookup(world.resources.skillTable,skillInUse,3,0,null,false);
		if(stats[4]<cost){ repeatCount=0; return; }
		stats[4]-=cost;
		stats[3]=(short)Math.min(stats[5],stats[3]+actionTable[skillInUse][4]);
	}

	/** Rising again, the player cannot be hit for a while (rank). */
	void reset() {
		super.reset();
		rank=40;
	}

	void onTick(int tick, boolean alt) {
		if(chargeA>0) chargeA--;
		if(chargeB>0) chargeB--;
		if(chargeC>0) chargeC--;
		if(guard>0) guard--;
		if(cooldown>0) cooldown--;
		if(bleed>0) bleed--;
		if(charm>0) charm--;
		if(rank>0) rank--;
		if(aura>0) aura--;
		if(flashTimer>0) flashTimer--;
		if(hitCountTimer>0&&--hitCountTimer==0) hitCount=0;
		if(targetInfoTimer>0&&--targetInfoTimer==0) world.targetShown=false;
	}

	void onReset() {
		setAction(attrs[9],attrs[11],0);
	}
}
