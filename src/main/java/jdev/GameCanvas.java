package jdev;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** The game screen: its loop, keys, tables, sprites and fonts. */
public class GameCanvas extends Canvas implements Runnable {
	static int screenWidth, screenHeight;
	/** The key codes of the four directions, by direction: 0 +y, 1 +x, 2 -y, 3 -x. */
	static final int[][] directionKeys={{-2,KEY_NUM8},{-4,KEY_NUM6},{-1,KEY_NUM2},{-3,KEY_NUM4}};

	Vector enemyTable, phaseTable, skillTable, itemTable, goodsTable, recipeTable, questTable;
	/** frames.tsv: w, h, colour, speed, hit box, base box, points; boxes.tsv: x0, y0, x1, y1. */
	Vector frameTable, boxTable;
	short[][][] sprites;
	short[][][] animations;
	int[] animationInfo;
	short[] menuSprite, menuLayout;
	Vector damageFont, critFont;
	Font font=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL);
	/** options[0]: rage cap 100 (0), 200 (1) or doubled gain (2). */
	byte[] options=new byte[1];

	CatMID midlet;
	World world;
	ItemPanel panel;
	/** 0 the stage, 1 the item panel. */
	int state, savedState;
	private final Vector keys=new Vector();
	private final Vector held=new Vector();
	String message;
	int messageTimer;
	boolean running;

	GameCanvas(CatMID midlet) {
		this.midlet=midlet;
		setFullScreenMode(true);
		screenWidth=getWidth(); screenHeight=getHeight();
		enemyTable=Helpers.readTable("enemy.tsv");
		phaseTable=Helpers.readTable("phase.tsv");
		skillTable=Helpers.readTable("skill.tsv");
		itemTable=Helpers.readTable("item.tsv");
		goodsTable=Helpers.readTable("goods.tsv");
		recipeTable=Helpers.readTable("recipe.tsv");
		questTable=Helpers.readTable("quest.tsv");
		frameTable=Helpers.readTable("frames.tsv");
		boxTable=Helpers.readTable("boxes.tsv");
		Vector spriteTable=Helpers.readTable("sprites.tsv");
		sprites=new short[spriteTable.size()/2-1][][];
		String[] text={""};
		for(int s=0;s<sprites.length;s++){
			Helpers.lookup(spriteTable,s,1,0,text,false);
			sprites[s]=readRows(text[0]);
		}
		menuSprite=sprites[3][0]; menuLayout=sprites[3][1];
		Vector anims=Helpers.readTable("anims.tsv");
		animations=new short[anims.size()/2-1][][];
		animationInfo=new int[animations.length];
		for(int a=0;a<animations.length;a++){
			Helpers.lookup(anims,a,2,0,text,false);
			animations[a]=readRows(text[0]);
			// Bits 4-9 the kind, bits 0-3 the group plus one (0 for none).
			animationInfo[a]=Helpers.lookup(anims,a,1,0,null,false)<<4|Helpers.lookup(anims,a,0,0,null,false)+1;
		}
		Vector fonts=Helpers.readTable("fonts.tsv");
		damageFont=readFont(fonts,0);
		critFont=readFont(fonts,1);
	}

	/**
	 * Rows of frame ids: "first-last:id/id/..;..." gives rows first to last the listed frames, and
	 * an id written "+n" is frame n plus the row's direction (row % 4).
	 */
	static short[][] readRows(String spec) {
		String[] groups=Helpers.split(spec,';');
		short[][] rows=new short[0][];
		for(int g=0;g<groups.length;g++){
			String[] part=Helpers.split(groups[g],':');
			String[] range=Helpers.split(part[0],'-');
			int first=Integer.parseInt(range[0]), last=Integer.parseInt(range[range.length-1]);
			if(last>=rows.length){
				short[][] grown=new short[last+1][];
				System.arraycopy(rows,0,grown,0,rows.length);
				rows=grown;
			}
			String[] ids=Helpers.split(part[1],'/');
			for(int r=first;r<=last;r++){
				rows[r]=new short[ids.length];
				for(int i=0;i<ids.length;i++){
					rows[r][i]=(short)(ids[i].startsWith("+")?Integer.parseInt(ids[i].substring(1))+r%4:Integer.parseInt(ids[i]));
				}
			}
		}
		return rows;
	}

	private static Vector readFont(Vector fonts, int row) {
		Vector f=new Vector();
		String[] rise={""};
		f.addElement(new Integer(Helpers.lookup(fonts,row,0,0,rise,false)));
		Helpers.lookup(fonts,row,1,0,rise,false);
		String[] steps=Helpers.split(rise[0],'/');
		short[] offsets=new short[steps.length];
		for(int i=0;i<steps.length;i++) offsets[i]=(short)Integer.parseInt(steps[i]);
		f.addElement(offsets);
		return f;
	}

	/** Bits 26-29 speed scale, 13-25 hit box row, 0-12 base box row; -1 for an unknown frame. */
	int frameInfo(int frameId) {
		int w=Helpers.lookup(frameTable,frameId,0,-1,null,false);
		if(w<0) return -1;
		return Helpers.lookup(frameTable,frameId,3,0,null,false)<<26
			|Helpers.lookup(frameTable,frameId,4,0,null,false)<<13
			|Helpers.lookup(frameTable,frameId,5,0,null,false);
	}

	/** The box of a boxes.tsv row as four bytes biased by 128, or 0 for row 0 (none). */
	int boxData(int index) {
		if(index==0) return 0;
		int box=0;
		for(int i=0;i<4;i++) box=box<<8|(Helpers.lookup(boxTable,index,i,0,null,false)+128)&0xFF;
		return box;
	}

	/** The frame's drawn box {x0,y0,x1,y1}: its size, centred on x and standing on y. */
	void frameBounds(int x, int y, int frameId, short[] out, int flip) {
		int w=Helpers.lookup(frameTable,frameId,0,0,null,false);
		int h=Helpers.lookup(frameTable,frameId,1,0,null,false);
		out[0]=(short)(x-w/2); out[1]=(short)(y-h); out[2]=(short)(x-w/2+w); out[3]=(short)y;
	}

	/** Placeholder art: a frame is a filled box of its colour, or an arrow (flip 0 left, 1 right). */
	void drawFrame(Graphics g, short[] frames, int x, int y, int index, int flip, short[] clip) {
		if(frames==null||frames.length==0) return;
		int id=frames[Math.abs(index)%frames.length];
		short[] b=new short[4];
		frameBounds(x,y,id,b,flip);
		if(clip!=null) g.setClip(clip[0],clip[1],clip[2]-clip[0],clip[3]-clip[1]);
		g.setColor(Helpers.lookup(frameTable,id,2,0,null,false));
		if(flip==0) g.fillTriangle(b[0],(b[1]+b[3])/2,b[2],b[1],b[2],b[3]);
		else if(flip==1) g.fillTriangle(b[2],(b[1]+b[3])/2,b[0],b[1],b[0],b[3]);
		else g.fillRect(b[0],b[1],b[2]-b[0],b[3]-b[1]);
		if(clip!=null) g.setClip(0,0,screenWidth,screenHeight);
	}

	/** Point 0..3 of the layout's frame, from frames.tsv column 6, placed at (x, y). */
	short[] getFramePoint(short[] out, short[] layout, int x, int y, int frame, int point) {
		if(out==null) out=new short[2];
		String[] text={""};
		Helpers.lookup(frameTable,layout[frame],6,0,text,false);
		String[] xy=Helpers.split(text[0],'/');
		out[0]=(short)(x+Integer.parseInt(xy[point*2]));
		out[1]=(short)(y+Integer.parseInt(xy[point*2+1]));
		return out;
	}

	void drawPanel(Graphics g, int x, int y, int w, int h, int colour, int cornerW, int cornerH, int first, int last, int border) {
		g.setColor(colour);
		g.fillRect(x,y,w,h);
		g.setColor(0xFFFFFF);
		for(int i=0;i<border;i++) g.drawRect(x+i,y+i,w-1-2*i,h-1-2*i);
	}

	/** The digits rise by the font's offset for the frame; element 0 is the colour. */
	void drawNumber(Graphics g, Vector font, int x, int y, int frame, String digits, short[] clip) {
		short[] rise=(short[])font.elementAt(1);
		int colour=((Integer)font.elementAt(0)).intValue();
		drawOutlinedString(digits,x-this.font.stringWidth(digits)/2,y-rise[Math.max(0,Math.min(frame,rise.length-1))],g,0,colour,Graphics.TOP|Graphics.LEFT);
	}

	static void drawOutlinedString(String s, int x, int y, Graphics g, int outline, int fill, int anchor) {
		g.setColor(outline);
		g.drawString(s,x-1,y,anchor); g.drawString(s,x+1,y,anchor);
		g.drawString(s,x,y-1,anchor); g.drawString(s,x,y+1,anchor);
		g.setColor(fill);
		g.drawString(s,x,y,anchor);
	}

	/**
	 * A cursor of count places steps back on keys -1, 50, -3 and 52 and forward on -2, 56, -4 and
	 * 54, wrapping. Callers pass axis 2 with the up/down keys and 5 with the sideways ones.
	 */
	static int moveCursor(int value, int count, int key, int axis) {
		if(count<=0) return 0;
		if(key==-1||key==KEY_NUM2||key==-3||key==KEY_NUM4) return (value-1+count)%count;
		if(key==-2||key==KEY_NUM8||key==-4||key==KEY_NUM6) return (value+1)%count;
		return value;
	}

	void showMessage(String s) {
		message=s; messageTimer=40;
	}

	void clearKeys() {
		keys.removeAllElements();
	}

	protected void keyPressed(int key) {
		keys.addElement(new int[]{key,1});
		held.addElement(new Integer(key));
	}

	protected void keyReleased(int key) {
		held.removeElement(new Integer(key));
		keys.addElement(new int[]{key,0});
	}

	static int directionOf(int key) {
		for(int d=0;d<4;d++) if(key==directionKeys[d][0]||key==directionKeys[d][1]) return d;
		return -1;
	}

	public void run() {
		while(running){
			long start=Actor.currentTime();
			tick();
			repaint(); serviceRepaints();
			long wait=50-(Actor.currentTime()-start);
			try{ Thread.sleep(wait>0?wait:1); }catch(InterruptedException e){}
		}
	}

	/** One step of the game: the keys, then every actor, then the camera. */
	synchronized void tick() {
		while(keys.size()>0){
			int[] k=(int[])keys.elementAt(0);
			int key=k[0];
			keys.removeElementAt(0);
			if(k[1]==0) onRelease(key);
			else if(state==0) onGameKey(key);
			else if(panel!=null) panel.keyPressed(key);
		}
		if(state!=0) return;
		world.ticks[0]++;
		Player p=world.player;
		p.nudgeDirection=-1;
		for(int i=held.size()-1;i>=0;i--){
			int d=directionOf(((Integer)held.elementAt(i)).intValue());
			if(d>=0&&d!=p.attrs[9]){ p.nudgeDirection=d; break; }
		}
		for(int i=0;i<world.actors.size();i++){
			Actor a=(Actor)world.actors.elementAt(i);
			// A walking player whose blocker took the interaction stops there.
			if(a.act(-1,0)&&a==p&&p.attrs[10]==1) p.setAction(p.attrs[9],p.attrs[11],0);
		}
		world.effects.tick();
		world.camera.update();
		if(messageTimer>0) messageTimer--;
	}

	private void onGameKey(int key) {
		Player p=world.player;
		int d=directionOf(key);
		boolean free=(p.attrs[10]==0||p.attrs[10]==1)&&p.attrs[7]>=0;
		if(key==KEY_NUM0){
			savedState=state;
			panel=new ItemPanel(world);
			world.changeState(1,1,true);
			return;
		}
		if(key==KEY_STAR){ midlet.saveGame(); return; }
		if(key==KEY_POUND){ midlet.loadGame(); return; }
		if(d>=0){
			if(free) p.setAction(d,d,1);
			return;
		}
		// 3 picks the player's next skill, 1 uses it.
		if(key==KEY_NUM3){
			for(int i=1;i<=p.actionTable.length;i++){
				int id=(p.skillInUse+i)%p.actionTable.length;
				if(p.actionTable[id][0]>0&&p.actionTable[id][1]>0){ p.skillInUse=id; break; }
			}
			return;
		}
		if(key==KEY_NUM1){
			if(free) world.combat.cast(p,p.skillInUse,p.attrs[9]);
			return;
		}
		if(key!=-5&&key!=KEY_NUM5) return;
		// Fire during an attack queues the next blow of the combo (attrs[12]).
		if(p.attrs[10]==3&&p.attackQueued&&p.attrs[12]<3){
			p.attrs[12]++; p.attackQueued=false;
			return;
		}
		if(!free) return;
		short[] front=world.stepFrom(p.stats[0],p.stats[1],world.cellSize[0],p.attrs[9]);
		Actor a=world.actorAt(front[0],front[1],p,false,null,3);
		if(a!=null&&(a.frames==null||((a.stateInfo>>4)&0x3F)<2)) a.act(p.attrs[9],0);
		else p.setAction(p.attrs[9],p.attrs[11],3);
	}

	private void onRelease(int key) {
		Player p=world.player;
		if(state==0&&p.attrs[10]==1&&directionOf(key)==p.attrs[9]) p.setAction(p.attrs[9],p.attrs[11],0);
	}

	protected void paint(Graphics g) {
		if(world==null) return;
		synchronized(this){
			g.setClip(0,0,screenWidth,screenHeight);
			g.setColor(0); g.fillRect(0,0,screenWidth,screenHeight);
			paintStage(g);
			paintHud(g);
			if(state==1&&panel!=null) panel.paint(g);
		}
	}

	private void paintStage(Graphics g) {
		short[] v=world.viewport;
		int tw=world.cellSize[0], th=world.cellSize[1];
		for(int ty=v[3];ty<v[5];ty++){
			for(int tx=v[2];tx<v[4];tx++){
				g.setColor(world.isWall(tx,ty)?0x404850:0x6A8A4A);
				g.fillRect(tx*tw+v[6],ty*th+v[7],tw,th);
			}
		}
		Vector order=new Vector();
		for(int i=0;i<world.actors.size();i++){
			Actor a=(Actor)world.actors.elementAt(i);
			if(!a.checkCollision(world.viewClip)) continue;
			int at=0;
			while(at<order.size()&&((Actor)order.elementAt(at)).getPriority(0)<=a.getPriority(0)) at++;
			order.insertElementAt(a,at);
		}
		for(int i=0;i<order.size();i++){
			Actor a=(Actor)order.elementAt(i);
			a.drawShadow(g,world.viewClip);
			a.drawSprite(g,world.viewClip);
			a.drawEmote(g);
			a.drawDrag(g);
		}
		world.effects.draw(g);
		world.dirtyFlags&=~3;
	}

	/** The player's health, mana and rage, the target's name and health, the hit count and the flash. */
	private void paintHud(Graphics g) {
		g.setClip(0,0,screenWidth,screenHeight);
		Player p=world.player;
		drawBar(g,2,2,p.stats[3],p.stats[5],0xD02020);
		drawBar(g,2,8,p.stats[4],p.stats[6],0x2040D0);
		drawBar(g,2,14,p.stats[20],world.resources.options[0]==0?100:200,0xE0A000);
		String[] skill={""};
		Helpers.lookup(skillTable,p.skillInUse,0,0,skill,false);
		drawOutlinedString("Lv"+p.attrs[5]+" "+skill[0],66,1,g,0,0xFFFFFF,Graphics.TOP|Graphics.LEFT);
		if(p.targetInfoTimer>0){
			drawOutlinedString(p.targetName+" Lv"+p.targetInfo[2],screenWidth-62,1,g,0,0xFFFFFF,Graphics.TOP|Graphics.LEFT);
			drawBar(g,screenWidth-62,font.getHeight()+2,p.targetInfo[1],p.targetInfo[0],0xD02020);
		}
		if(p.hitCount>1) drawOutlinedString(p.hitCount+" HIT",screenWidth-50,screenHeight/3,g,0,0xFFD000,Graphics.TOP|Graphics.LEFT);
		if(p.flashTimer>0){
			g.setColor(0xFFFFFF);
			g.drawRect(0,0,screenWidth-1,screenHeight-1); g.drawRect(1,1,screenWidth-3,screenHeight-3);
		}
		if(message!=null&&messageTimer>0){
			drawOutlinedString(message,screenWidth/2-font.stringWidth(message)/2,screenHeight-font.getHeight()-4,g,0,0xFFFFFF,Graphics.TOP|Graphics.LEFT);
		}
	}

	private static void drawBar(Graphics g, int x, int y, int value, int max, int colour) {
		g.setColor(0x202020); g.fillRect(x,y,60,5);
		g.setColor(colour); g.fillRect(x,y,max<=0?0:60*Math.max(0,Math.min(value,max))/max,5);
	}
}
