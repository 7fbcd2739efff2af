package jdev;

/** Keeps the view on one actor, inside the stage, and shakes it. */
public class Camera {
	private final World world;
	private Actor target;
	boolean locked;
	/** 0 shakes sideways, 1 both ways; shakeTime counts the ticks left. */
	int shakeMode, shakeTime;
	private int baseX, baseY;

	Camera(World world) {
		this.world=world;
	}

	void follow(Actor actor) {
		target=actor;
	}

	/** Sets the world-to-screen offset and the visible tile range of world.viewport. */
	void update() {
		short[] v=world.viewport;
		int tw=world.cellSize[0], th=world.cellSize[1];
		if(!locked&&target!=null){
			int mapW=world.map[0].length()*tw, mapH=world.map.length*th;
			baseX=Math.max(Math.min(0,v[0]/2-target.stats[0]),Math.min(0,v[0]-mapW));
			baseY=Math.max(Math.min(0,v[1]/2-target.stats[1]),Math.min(0,v[1]-mapH));
		}
		int sx=0, sy=0;
		if(shakeTime>0){
			shakeTime--;
			sx=(shakeTime%2==0?2:-2)*(shakeMode+1);
			if(shakeMode==1) sy=-sx;
		}
		v[6]=(short)(baseX+sx); v[7]=(short)(baseY+sy);
		v[2]=(short)(-v[6]/tw); v[3]=(short)(-v[7]/th);
		v[4]=(short)(v[2]+v[0]/tw+2); v[5]=(short)(v[3]+v[1]/th+2);
	}
}
