package jdev;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/** The effects that skills spawn, and the loot that enemies leave. */
public class Effects {
	/** The skill table, for typeOf. */
	private static Vector skills;
	private final World world;
	/** {x, y, animation, frame} of each effect shown. */
	private final Vector shown=new Vector();
	/** The animation of each skill kind, found by preload; -1 where not yet looked up. */
	private final int[] animationOf=new int[64];

	Effects(World world) {
		this.world=world;
		skills=world.resources.skillTable;
		for(int i=0;i<animationOf.length;i++) animationOf[i]=-1;
	}

	/** The action a skill plays: column 2 of the skill table. */
	static byte typeOf(int skillId) {
		return (byte)Helpers.lookup(skills,skillId,2,0,null,false);
	}

	/** Finds the animation of the skill's kind (column 1) before it is first spawned. */
	void preload(int skillId) {
		animation(Helpers.lookup(skills,skillId,1,0,null,false));
	}

	private int animation(int kind) {
		if(animationOf[kind]<0){
			animationOf[kind]=0;
			for(int a=0;a<world.resources.animationInfo.length;a++){
				if(((world.resources.animationInfo[a]>>4)&0x3F)==kind){ animationOf[kind]=a; break; }
			}
		}
		return animationOf[kind];
	}

	/**
	 * Shows the animation of the kind at (x, y). An effect with an owner does its skill's work
	 * there: the owner's skill value (actionTable[skill][4]) hurts each foe that its first frame
	 * covers and that is not reeling already (action 8).
	 */
	void spawn(int x, int y, int dir, int kind, int skill, Actor owner) {
		int a=animation(kind);
		shown.addElement(new int[]{x,y,a,0});
		if(owner==null||skill>=owner.actionTable.length) return;
		short[] box=new short[4];
		world.resources.frameBounds(x,y,world.resources.animations[a][0][0],box,-1);
		int enemy=owner.isEnemy();
		for(int i=0;i<world.actors.size();i++){
			Actor t=(Actor)world.actors.elementAt(i);
			if(t.attrs.length<=14||t.isEnemy()==enemy||t.isFinished(true)||t.attrs[10]==8||!t.overlapsTarget(box)) continue;
			int damage=owner.actionTable[skill][4];
			t.stats[3]-=damage;
			t.popups.addElement(new short[]{(short)damage,(short)((short[])world.resources.damageFont.elementAt(1)).length,10});
			t.attrs[43]=5; t.attrs[45]=0;
			if(t.stats[3]<=0) t.stats[3]=0;
			if(t.chargeB==0||t.stats[3]==0) t.setAction(t.attrs[9],t.attrs[11],8);
		}
	}

	/** Each effect plays its animation's first row once. */
	void tick() {
		for(int i=shown.size()-1;i>=0;i--){
			int[] e=(int[])shown.elementAt(i);
			if(++e[3]>=world.resources.animations[e[2]][0].length){
				shown.removeElementAt(i);
			}
		}
	}

	void draw(Graphics g) {
		for(int i=0;i<shown.size();i++){
			int[] e=(int[])shown.elementAt(i);
			world.resources.drawFrame(g,world.resources.animations[e[2]][0],e[0]+world.viewport[6],e[1]+world.viewport[7],e[3],-1,world.viewClip);
		}
	}

	/** Each item the enemy carries (attrs 14..19, 1-based item ids) goes to the player. */
	void dropLoot(Actor actor) {
		for(int i=14;i<20;i++){
			if(actor.attrs[i]>0) world.player.addItem(actor.attrs[i]-1);
		}
	}
}
