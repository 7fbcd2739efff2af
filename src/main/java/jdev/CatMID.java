/*
 * Starts the game and keeps its save. startApp creates the splash actor once and schedules run on
 * the display thread, which starts the splash; prepareGame builds the canvas and world from
 * stage.tsv and the tables it names; showGame puts the canvas on screen and starts its loop
 * thread. saveGame and loadGame write and read one record of the "save" record store in a single
 * fixed field order, so the two must change together. destroyApp ends the loop by clearing
 * canvas.running.
 */
package jdev;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/** The start: the splash first, then the game that it hands on to. */
public class CatMID extends MIDlet implements Runnable {
	GameCanvas canvas;
	private Actor splash;

	protected void startApp() {
		// The MIDlet can be started again after a pause, so the splash is created only once.
		if(splash!=null) return;
		splash=new Actor(this,0);
		// The splash loop counts only while the splash is shown, so it starts once it is.
		Display.getDisplay(this).callSerially(this);
	}

	public void run() {
		splash.startSplash();
	}

	protected void pauseApp() {}

	protected void destroyApp(boolean unconditional) {
		if(canvas!=null) canvas.running=false;
	}

	/** Reads the data, then builds the canvas and the world of stage.tsv's first stage. */
	void prepareGame() {
		canvas=new GameCanvas(this);
		World w=new World(canvas);
		canvas.world=w;
		Vector stage=Helpers.readTable("stage.tsv");
		// Element 3 holds the numbers of stage.tsv's first row: column 0 is the stage, 1 the role,
		// 2 the option byte, and 10 and 11 the tile width and height.
		w.layout=(int[])stage.elementAt(3);
		w.cellSize=new short[]{(short)w.layout[10],(short)w.layout[11]};
		w.stage=w.layout[0];
		w.roleIndex=w.layout[1];
		canvas.options[0]=(byte)w.layout[2];
		String[] text={""};
		// Each lookup puts the cell's text in text[0]. Columns 5, 7, 9 and 8 name the durations,
		// the map file, the scripts file and the actors file; 3, 4 and 6 hold slash lists; 12
		// holds the money.
		Helpers.lookup(stage,0,5,0,text,false);
		String[] durations=Helpers.split(text[0],'/');
		w.statusDurations=new byte[durations.length];
		for(int i=0;i<durations.length;i++) w.statusDurations[i]=(byte)Integer.parseInt(durations[i]);
		Helpers.lookup(stage,0,7,0,text,false);
		w.map=Helpers.split(Helpers.readText(text[0]).trim(),'\n');
		for(int i=0;i<w.map.length;i++) w.map[i]=w.map[i].trim();
		Helpers.lookup(stage,0,9,0,text,false);
		readScripts(w,Helpers.readTable(text[0]));
		Helpers.lookup(stage,0,8,0,text,false);
		Vector actors=Helpers.readTable(text[0]);
		// A table of n rows has size 2n+2, so this runs n times, and row i's numbers sit at
		// element 2i+3. The first row always becomes the Player, and loadGame relies on this.
		for(int i=0;i<actors.size()/2-1;i++){
			int[] n=(int[])actors.elementAt(2*i+3);
			Actor a=i==0?new Player(w):new Actor(w);
			if(i==0) w.player=(Player)a;
			a.initBuffers(n[8]==1);
			a.attrs[13]=(byte)(i+1);
			// A negative n[2] leaves the actor without a frame set, and columns 3 and 4 are packed
			// into one value as n[3]<<4|n[4].
			a.setup(n[0],n[1],n[2]<0?null:canvas.sprites[n[2]],n[3]<<4|n[4],n[5],n[2]);
			if(n[6]>=0) a.loadEnemy(n[7],n[6],false);
			a.setAction(0,0,0);
			w.actors.addElement(a);
		}
		Player p=w.player;
		Helpers.lookup(stage,0,3,0,text,false);
		String[] bag=Helpers.split(text[0],'/');
		for(int i=0;i<bag.length;i++) p.addItem(Integer.parseInt(bag[i]));
		Helpers.lookup(stage,0,4,0,text,false);
		String[] goods=Helpers.split(text[0],'/');
		// The i-th value goes to goodsStock[i][2], so the list may not be longer than goodsStock.
		for(int i=0;i<goods.length;i++) p.goodsStock[i][2]=(byte)Integer.parseInt(goods[i]);
		Helpers.lookup(stage,0,6,0,text,false);
		String[] recipes=Helpers.split(text[0],'/');
		for(int i=0;i<recipes.length;i++) p.unlockFlags[Integer.parseInt(recipes[i])]=1;
		p.money=Helpers.lookup(stage,0,12,0,null,false);
		w.itemLogger.log.removeAllElements();
		canvas.messageTimer=0;
		w.viewport[0]=(short)GameCanvas.screenWidth; w.viewport[1]=(short)GameCanvas.screenHeight;
		w.viewClip=new short[]{0,0,(short)GameCanvas.screenWidth,(short)GameCanvas.screenHeight};
		w.camera.follow(p);
		w.camera.update();
	}

	/** scripts.tsv: a row by script id, its commands "command:a:b/..." and then its texts. */
	static void readScripts(World w, Vector table) {
		// Row r's texts sit at element 2r+2. Each command "c:a:b" packs to c<<28|a<<16|b; for
		// example "1:3:40" becomes 0x10030028, which runScript splits back into 1, 3 and 40. An a
		// above 0xFFF or a b above 0xFFFF runs into the next field.
		int rows=table.size()/2-1;
		w.scripts=new int[rows][];
		w.scriptArgs=new String[rows][];
		w.scriptValues=new int[rows];
		for(int r=0;r<rows;r++){
			String[] cells=(String[])table.elementAt(2*r+2);
			// Splitting an empty cell would yield one empty string, which parseInt rejects, so an
			// empty cell gives an empty script.
			String[] commands=cells[0].length()==0?new String[0]:Helpers.split(cells[0],'/');
			w.scripts[r]=new int[commands.length];
			for(int c=0;c<commands.length;c++){
				String[] f=Helpers.split(commands[c],':');
				w.scripts[r][c]=Integer.parseInt(f[0])<<28|Integer.parseInt(f[1])<<16|Integer.parseInt(f[2]);
			}
			w.scriptArgs[r]=new String[cells.length-1];
			System.arraycopy(cells,1,w.scriptArgs[r],0,cells.length-1);
		}
	}

	/** Writes the stage and its actors into the record store. */
	void saveGame() {
		// loadGame reads these fields back in exactly this order; equipment, goodsStock and the
		// flag arrays are written without lengths and must keep their sizes.
		World w=canvas.world;
		Player p=w.player;
		try{
			ByteArrayOutputStream bytes=new ByteArrayOutputStream();
			DataOutputStream ds=new DataOutputStream(bytes);
			ds.writeInt(w.stage); ds.writeInt(w.roleIndex);
			ds.writeInt(w.kindOneKills); ds.writeInt(w.kindTwoKills); ds.writeInt(w.kindThreeKills); ds.writeInt(w.stageKills);
			for(int i=0;i<w.bonusRules.length;i++){ ds.writeInt(w.bonusRules[i][0]); ds.writeInt(w.bonusRules[i][1]); }
			for(int i=0;i<w.scriptValues.length;i++) ds.writeInt(w.scriptValues[i]);
			ds.writeInt(w.actors.size());
			for(int i=0;i<w.actors.size();i++) ((Actor)w.actors.elementAt(i)).save(ds);
			for(int i=0;i<p.equipment.length;i++) ds.write(p.equipment[i]);
			ds.writeInt(p.equipList.size());
			for(int i=0;i<p.equipList.size();i++) ds.write((byte[])p.equipList.elementAt(i));
			for(int i=0;i<p.goodsStock.length;i++) ds.write(p.goodsStock[i]);
			ds.write(p.unlockFlags); ds.write(p.discoveredItems);
			ds.writeInt(p.statPoints); ds.writeInt(p.experience); ds.writeInt(p.money);
			byte[] b=bytes.toByteArray();
			RecordStore rs=RecordStore.openRecordStore("save",true);
			// Record ids start at 1, so the first save adds record 1 and later saves overwrite it.
			if(rs.getNumRecords()==0) rs.addRecord(b,0,b.length);
			else rs.setRecord(1,b,0,b.length);
			rs.closeRecordStore();
		}catch(Exception e){ canvas.showMessage("保存失败"); }
	}

	/** Reads the stage and its actors back from the record store; nothing without a saved game. */
	void loadGame() {
		World w=canvas.world;
		byte[] b;
		try{
			RecordStore rs=RecordStore.openRecordStore("save",false);
			// With no record, or when the store cannot be opened, b stays null and nothing
			// changes.
			b=rs.getNumRecords()==0?null:rs.getRecord(1);
			rs.closeRecordStore();
		}catch(Exception e){ b=null; }
		if(b==null) return;
		DataInputStream ds=new DataInputStream(new ByteArrayInputStream(b));
		try{
			w.stage=ds.readInt(); w.roleIndex=ds.readInt();
			w.kindOneKills=ds.readInt(); w.kindTwoKills=ds.readInt(); w.kindThreeKills=ds.readInt(); w.stageKills=ds.readInt();
			for(int i=0;i<w.bonusRules.length;i++){ w.bonusRules[i][0]=ds.readInt(); w.bonusRules[i][1]=ds.readInt(); }
			for(int i=0;i<w.scriptValues.length;i++) w.scriptValues[i]=ds.readInt();
			Vector actors=new Vector();
			// Actors are rebuilt in saved order, the first as the Player, and each frame set is
			// looked up again from spriteId.
			for(int i=ds.readInt()-1;i>=0;i--){
				Actor a=actors.size()==0?new Player(w):new Actor(w);
				a.load(ds);
				a.frames=a.spriteId<0?null:canvas.sprites[a.spriteId];
				actors.addElement(a);
			}
			Player p=(Player)actors.elementAt(0);
			for(int i=0;i<p.equipment.length;i++) ds.readFully(p.equipment[i]);
			// Each equipList entry is read back as exactly 8 bytes.
			for(int i=ds.readInt();i>0;i--){ byte[] e=new byte[8]; ds.readFully(e); p.equipList.addElement(e); }
			for(int i=0;i<p.goodsStock.length;i++) ds.readFully(p.goodsStock[i]);
			ds.readFully(p.unlockFlags); ds.readFully(p.discoveredItems);
			p.statPoints=ds.readInt(); p.experience=ds.readInt(); p.money=ds.readInt();
			// The world's actors and player are replaced only after every read has succeeded.
			w.player=p; w.actors=actors;
			w.camera.follow(p);
			w.camera.update();
		}catch(Exception e){ canvas.showMessage("读取失败"); }
	}

	void showGame() {
		Display.getDisplay(this).setCurrent(canvas);
		// running is set before the thread starts so that its loop runs.
		canvas.running=true;
		new Thread(canvas).start();
	}
}
