package jdev;

import java.util.Random;
import java.util.Vector;

/** The game state: the stage, its actors and the rules that join them. */
public class World {
	/** {dx,dy} of the four directions: 0 +y, 1 +x, 2 -y, 3 -x. */
	static final byte[][] directions={{0,1},{1,0},{0,-1},{-1,0}};

	GameCanvas resources;
	Combat combat;
	Effects effects;
	Camera camera;
	ItemLogger itemLogger;
	Player player;
	Vector actors=new Vector();
	Vector pendingEvents=new Vector();
	int stage;
	int roleIndex;
	int[] ticks=new int[1];
	/** [0..1] screen size in pixels, [2..5] visible tile range, [6..7] world-to-screen offset. */
	short[] viewport=new short[8];
	short[] viewClip;
	/** The numbers of the stage's row in stage.tsv; [10] and [11] are the tile size. */
	int[] layout;
	short[] cellSize;
	String[] map;
	int dirtyFlags;
	boolean frozen, scripted, followCamera, targetShown;
	short[][] animationGroups;
	/** [kind] = {percent, active}: the medal of each quest kind. */
	int[][] bonusRules=new int[7][2];
	byte[] statusDurations;
	int kindOneKills, kindTwoKills, kindThreeKills, stageKills;
	int[][] scripts;
	String[][] scriptArgs;
	int[] scriptValues;
	private final Random rnd=new Random(Actor.currentTime());

	World(GameCanvas resources) {
		this.resources=resources;
		combat=new Combat(this);
		effects=new Effects(this);
		camera=new Camera(this);
		itemLogger=new ItemLogger(this);
		animationGroups=new short[2][];
		for(int g=0;g<2;g++){
			int n=0;
			for(int a=0;a<resources.animationInfo.length;a++) if((resources.animationInfo[a]&15)==g+1) n++;
			animationGroups[g]=new short[n];
			n=0;
			for(int a=0;a<resources.animationInfo.length;a++) if((resources.animationInfo[a]&15)==g+1) animationGroups[g][n++]=(short)a;
		}
	}

	int random(int n) {
		return n<=0?0:rnd.nextInt(n);
	}

	void tileToPixel(int tx, int ty, short[] out) {
		out[0]=(short)(tx*cellSize[0]+cellSize[0]/2);
		out[1]=(short)(ty*cellSize[1]+cellSize[1]/2);
	}

	/** The tile of a pixel, or with toTile false that tile's centre pixel. */
	short[] locate(int x, int y, short[] out, boolean toTile) {
		if(out==null) out=new short[2];
		int tx=x/cellSize[0], ty=y/cellSize[1];
		if(toTile){ out[0]=(short)tx; out[1]=(short)ty; }
		else tileToPixel(tx,ty,out);
		return out;
	}

	short[] stepFrom(int x, int y, int dist, int dir) {
		return new short[]{(short)(x+directions[dir][0]*dist),(short)(y+directions[dir][1]*dist)};
	}

	boolean isWall(int tx, int ty) {
		return ty<0||ty>=map.length||tx<0||tx>=map[ty].length()||map[ty].charAt(tx)=='#';
	}

	/**
	 * Another actor standing within a tile less margin of (x, y), else self where checkMap is set
	 * and the map blocks that pixel, else null.
	 */
	Actor actorAt(int x, int y, Actor self, boolean checkMap, short[] out, int margin) {
		for(int i=0;i<actors.size();i++){
			Actor a=(Actor)actors.elementAt(i);
			if(a==self||(a.frames!=null&&a.isFinished(false))) continue;
			if(Math.abs(a.stats[0]-x)<cellSize[0]-margin&&Math.abs(a.stats[1]-y)<cellSize[1]-margin) return a;
		}
		if(checkMap&&isWall(x/cellSize[0],y/cellSize[1])) return self;
		return null;
	}

	/** The set id (item table column 13) of a 1-based item id; 0 for none. */
	int setIdOf(int itemId) {
		return Helpers.lookup(resources.itemTable,itemId-1,13,0,null,false);
	}

	/**
	 * Kinds 0, 1 and 2 count family kills, 4 every kill and 6 the player's level. A count that
	 * reaches its goal in quests.tsv switches that kind's medal on in bonusRules.
	 */
	void updateQuest(int kind, boolean notify) {
		int count=kind==0?kindOneKills:kind==1?kindTwoKills:kind==2?kindThreeKills:kind==4?stageKills:player.attrs[5];
		Vector quests=resources.questTable;
		if(bonusRules[kind][1]==0&&count>=Helpers.lookup(quests,kind,1,Integer.MAX_VALUE,null,false)){
			bonusRules[kind][0]=Helpers.lookup(quests,kind,2,0,null,false);
			bonusRules[kind][1]=1;
			String[] title={""};
			Helpers.lookup(quests,kind,0,0,title,false);
			if(notify) resources.showMessage(title[0]);
		}
	}

	/** A script's stored value, set first when set is true. */
	int scriptValue(int stage, int id, int value, boolean set) {
		if(set) scriptValues[id]=value;
		return scriptValues[id];
	}

	void changeState(int panel, int state, boolean redraw) {
		if(panel==0) resources.panel=null;
		resources.state=state;
		if(redraw) dirtyFlags|=3;
	}
}
