package jdev;

/** What the other actors do next, and the scripts of the actors the player talks to. */
public class Combat {
	/** How many tiles away an enemy sees the player, and how long it waits after an attack. */
	static final int SIGHT=6, REST=12, SKILL_CHANCE=30;
	private final World world;

	Combat(World world) {
		this.world=world;
	}

	/**
	 * Picks the next action of a fighter (kinds 2 to 19): at the player's side it turns and
	 * attacks (a skill, the plain attack or one of its two attack actions, attrs 20 and 30),
	 * within sight it walks tile by tile along a shortest way round walls and actors to the
	 * player (flags bit 0: target reached, bit 1: blocked; without a way it walks at the
	 * player and steps aside when blocked), else it stands. After its own attack it rests REST
	 * ticks (attrs[4], set as the attack starts and counted down while it stands).
	 */
	void decide(Actor a, int lastAction, int flags, int kind) {
		if(kind<2||kind>=20) return;
		Player p=world.player;
		if(lastAction==3){
			a.setAction(a.attrs[9],a.attrs[11],0);
			return;
		}
		if(p.attrs[10]==5||p.attrs[7]<0){
			if(a.attrs[10]!=0) a.setAction(a.attrs[9],a.attrs[11],0);
			return;
		}
		int dist=Math.abs(p.attrs[0]-a.attrs[0])+Math.abs(p.attrs[1]-a.attrs[1]);
		byte[] move=new byte[5];
		a.computeStep(move,p.stats[0],p.stats[1]);
		if(dist<=1){
			if(lastAction==0&&a.attrs[4]>0) return;
			a.attrs[4]=REST;
			int id=pickSkill(a);
			if(id>=0) cast(a,id,move[4]);
			else prepare(a,new int[]{3,a.attrs[20],a.attrs[30]}[world.random(3)],40,move[4]);
			return;
		}
		if(dist>SIGHT){
			if(a.attrs[10]!=0) a.setAction(a.attrs[9],a.attrs[11],0);
			return;
		}
		if((flags&3)!=0||a.attrs[10]!=1||a.attrs[27]<0){
			int[] step=pathStep(a,p);
			if(step!=null){
				a.attrs[27]=(byte)step[0]; a.attrs[28]=(byte)step[1];
			}else if((flags&2)!=0){
				a.attrs[27]=(byte)(a.attrs[0]+World.directions[move[1]][0]);
				a.attrs[28]=(byte)(a.attrs[1]+World.directions[move[1]][1]);
			}else{
				a.attrs[27]=p.attrs[0]; a.attrs[28]=p.attrs[1];
			}
		}
		if(a.attrs[10]!=1) a.setAction(move[0],move[0],1);
	}

	/**
	 * The next tile of a shortest way from the fighter to the player round walls and standing
	 * actors, searched outwards from the player; null when there is none.
	 */
	private int[] pathStep(Actor a, Player p) {
		int w=world.map[0].length(), goal=a.attrs[1]*w+a.attrs[0];
		int[] queue=new int[w*world.map.length];
		boolean[] seen=new boolean[queue.length];
		short[] px=new short[2];
		seen[queue[0]=p.attrs[1]*w+p.attrs[0]]=true;
		for(int q=0,n=1;q<n;q++){
			for(int d=0;d<4;d++){
				int x=queue[q]%w+World.directions[d][0], y=queue[q]/w+World.directions[d][1], t=y*w+x;
				if(world.isWall(x,y)||seen[t]) continue;
				if(t==goal) return new int[]{queue[q]%w,queue[q]/w};
				world.tileToPixel(x,y,px);
				Actor o=world.actorAt(px[0],px[1],a,false,null,3);
				if(o!=null&&o!=p&&o.frames!=null) continue;
				seen[t]=true; queue[n++]=t;
			}
		}
		return null;
	}

	/** One of the fighter's skills (SKILL_CHANCE percent of the time), or -1. */
	private int pickSkill(Actor a) {
		if(world.random(100)>=SKILL_CHANCE) return -1;
		int n=0;
		for(int id=0;id<a.actionTable.length;id++) if(a.actionTable[id][0]>0&&a.actionTable[id][1]>0) n++;
		for(int id=0,k=world.random(n);id<a.actionTable.length;id++){
			if(a.actionTable[id][0]>0&&a.actionTable[id][1]>0&&k--==0) return id;
		}
		return -1;
	}

	/**
	 * Plays skill row id of the actor's actionTable: the player pays its mana (skill column 3)
	 * and waits its cooldown; false when it cannot.
	 */
	boolean cast(Actor a, int id, int dir) {
		Player p=world.player;
		if(a==p){
			int cost=Helpers.lookup(world.resources.skillTable,id,3,0,null,false);
			if(p.cooldown>0||p.stats[4]<cost) return false;
			p.stats[4]-=cost;
			p.cooldown=10;
			p.skillInUse=id;
		}else a.attrs[4]=(byte)(REST*2);
		prepare(a,a.actionTable[id][0],a.actionTable[id][4],dir);
		if(a.actionTable[id][0]==6||a.actionTable[id][0]==10) a.attrs[44]=(byte)id;
		return true;
	}

	/** Sets what the action reads before it plays (a counter or a timer, value long), then plays it. */
	private void prepare(Actor a, int action, int value, int dir) {
		Player p=world.player;
		switch(action){
		case 2: p.repeatCount=a.actionTable[p.skillInUse][1]; break;
		case 6: if(a!=p) a.attrs[42]=1; break;
		case 20: a.aura=(byte)value; a.auraCharges=3; break;
		case 24: if(a==p) p.charm=(byte)value; else p.bleed=(byte)value; break;
		case 26: p.bleed=(byte)value; break;
		case 31: a.volleys=3; break;
		case 33: a.barrage=3; break;
		case 41: a.channel=(byte)value; break;
		}
		a.setAction(dir,dir,action);
	}

	/** An actor steps on its way: the camera goes with it while it leads a scene. */
	void onMove(Actor a) {
		if(a.pending&&world.followCamera) world.camera.follow(a);
	}

	/**
	 * A script is a list of commands, one int each, run in order. Bits 28-31 are the command,
	 * bits 16-27 its value a and bits 0-15 its value b:
	 *  0 when   the next b commands run only for event a (0-3 the side faced, 4 walked into, 2 also reset)
	 *  1 say    shows args[a + local value] (the last one past the end) for b ticks
	 *  2 emote  the actor plays emote 1 + a % 4
	 *  3 walk   the actor walks, alerted, to tile (a, b)
	 *  4 action the actor plays action a
	 *  5 camera the camera follows the actor (a 1) or the player again (a 0)
	 *  6 scene  world.scripted is a != 0, world.frozen is b != 0
	 *  7 timer  the actor resets itself after b ticks (stats[2])
	 *  8 end    returns b != 0: whether the interaction was taken
	 *  9 count  the actor's stored value rises by a
	 * Running past the last command returns false.
	 */
	boolean runScript(int[] script, int event, int localValue, int globalValue, String[] args, Actor actor) {
		for(int i=0;i<script.length;i++){
			int a=(script[i]>>>16)&0xFFF, b=script[i]&0xFFFF;
			switch(script[i]>>>28){
			case 0: if(event!=a) i+=b; break;
			case 1:
				if(args!=null&&args.length>0){
					world.resources.showMessage(args[Math.min(a+localValue,args.length-1)]);
					world.resources.messageTimer=b;
				}
				break;
			case 2: actor.emote=(byte)(1+a%4); break;
			case 3:
				actor.pathQueue.addElement(new byte[]{(byte)a,(byte)b});
				actor.alerted=true;
				actor.setAction(actor.attrs[9],actor.attrs[11],1);
				break;
			case 4: actor.setAction(actor.attrs[9],actor.attrs[11],a); break;
			case 5:
				actor.pending=a!=0; world.followCamera=a!=0;
				world.camera.follow(a!=0?actor:world.player);
				break;
			case 6: world.scripted=a!=0; world.frozen=b!=0; break;
			case 7: actor.stats[2]=(short)b; break;
			case 8: return b!=0;
			case 9: world.scriptValue(-1,actor.attrs[8],localValue+a,true); break;
			}
		}
		return false;
	}
}
