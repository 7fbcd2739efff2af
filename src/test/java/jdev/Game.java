package jdev;

import org.microemu.MIDletBridge;

/** Starts the game as the host does, through the splash, and presses its keys. */
class Game {
	static CatMID midlet;
	static GameCanvas canvas;
	static World world;
	static Player player;

	static void start() throws Exception {
		org.microemu.app.Headless.main(new String[]{"--appclassloader","system","jdev.CatMID"});
		for(int i=0;i<400&&(canvas==null||!canvas.running);i++){
			Thread.sleep(50);
			midlet=(CatMID)MIDletBridge.getCurrentMIDlet();
			if(midlet!=null) canvas=midlet.canvas;
		}
		world=canvas.world;
		player=world.player;
	}

	static void press(int key) {
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(key);
	}

	static void release(int key) {
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(key);
	}

	static void tap(int key) throws InterruptedException {
		press(key); release(key); ticks(2);
	}

	/** Waits until the game loop has run n more ticks. */
	static void ticks(int n) throws InterruptedException {
		int end=world.ticks[0]+n;
		while(world.ticks[0]<end) Thread.sleep(5);
	}

	/** Holds the key for n ticks. */
	static void hold(int key, int n) throws InterruptedException {
		press(key); ticks(n); release(key); ticks(2);
	}

	/** Puts the actor on a tile, between two ticks. */
	static void place(Actor a, int tx, int ty) {
		synchronized(canvas){
			a.attrs[0]=(byte)tx; a.attrs[1]=(byte)ty;
			world.tileToPixel(tx,ty,a.stats);
		}
	}

	/** Waits up to n ticks for the condition. */
	static boolean until(java.util.function.BooleanSupplier c, int n) throws InterruptedException {
		int end=world.ticks[0]+n;
		while(!c.getAsBoolean()&&world.ticks[0]<end) Thread.sleep(5);
		return c.getAsBoolean();
	}

	/** Takes every fighter but the given ones off the stage, so that a test sees only these. */
	static void keepOnly(Actor... kept) {
		synchronized(canvas){
			for(int i=world.actors.size()-1;i>0;i--){
				Actor a=(Actor)world.actors.elementAt(i);
				if(((a.stateInfo>>4)&0x3F)>1&&!java.util.Arrays.asList(kept).contains(a)) world.actors.removeElementAt(i);
			}
		}
	}

	static Actor actorAt(int tx, int ty) {
		for(int i=0;i<world.actors.size();i++){
			Actor a=(Actor)world.actors.elementAt(i);
			if(a.attrs[2]==tx&&a.attrs[3]==ty) return a;
		}
		return null;
	}
}
