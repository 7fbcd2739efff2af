package jdev;

/** What the other actors do next, and the scripts of the actors the player talks to. */
public class Combat {
	/** How many tiles away an enemy sees the player, and how long it waits after an attack. */
	static final int SIGHT=6, REST=12;
	private final World world;

	Combat(World world) {
		this.world=world;
	}

	/**
	 * Picks the next action of a fighter (kinds 2 to 19): at the player's side it turns and
	 * attacks, within sight it walks to the player's tile (flags bit 0: target reached, bit 1:
	 * blocked, then it steps aside), else it stands. After its own attack it rests REST ticks.
	 */
	void decide(Actor a, int lastAction, int flags, int kind) {
		if(kind<2||kind>=20) return;
		Player p=world.player;
		if(lastAction==3){
			a.attrs[4]=REST;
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
			if(!useSkill(a,move[4])) a.setAction(move[4],move[4],3);
			return;
		}
		if(dist>SIGHT){
			if(a.attrs[10]!=0) a.setAction(a.attrs[9],a.attrs[11],0);
			return;
		}
		if((flags&2)!=0){
			a.attrs[27]=(byte)(a.attrs[0]+World.directions[move[1]][0]);
			a.attrs[28]=(byte)(a.attrs[1]+World.directions[move[1]][1]);
		}else if(a.attrs[10]!=1||(flags&1)!=0||a.attrs[27]<0){
			a.attrs[27]=p.attrs[0]; a.attrs[28]=p.attrs[1];
		}
		if(a.attrs[10]!=1) a.setAction(move[0],move[0],1);
	}

	/** A fighter uses one of its skills on the player now and then; false when it does not. */
	private boolean useSkill(Actor a, int dir) {
		return false;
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
