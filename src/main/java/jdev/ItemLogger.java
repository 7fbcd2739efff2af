package jdev;

import java.util.Vector;

/** Every change of an item count goes through here: it is kept, and shown where asked. */
public class ItemLogger {
	private final World world;
	/** {index, type, increment} of each change, oldest first. */
	final Vector log=new Vector();

	ItemLogger(World world) {
		this.world=world;
	}

	void record(int index, int type, int increment, boolean notify) {
		log.addElement(new int[]{index,type,increment});
		if(notify){
			String[] name={""};
			if(type>12) Helpers.lookup(world.resources.goodsTable,index-world.player.goodsOffset,0,0,name,false);
			else Helpers.lookup(world.resources.itemTable,type>7?index+world.player.equipOffset:index,0,0,name,false);
			world.resources.showMessage(name[0]+(increment>0?" +":" ")+increment);
		}
	}
}
