package jdev;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

public class Helpers {
	/**
	 * Reads a tab-separated table from res/. Every line, the header line too, becomes two
	 * elements: its texts (String[]) and their numbers (int[], 0 for text). The header takes the
	 * first pair, so a table of n rows has size() 2n+2 and row r starts at element 2r+2.
	 */
	static Vector readTable(String name) {
		Vector t=new Vector();
		String[] lines=split(readText(name),'\n');
		for(int i=0;i<lines.length;i++){
			if(lines[i].trim().length()==0) continue;
			String[] cells=split(lines[i],'\t');
			int[] n=new int[cells.length];
			for(int c=0;c<cells.length;c++){
				cells[c]=cells[c].trim();
				try{ n[c]=Integer.parseInt(cells[c]); }catch(NumberFormatException e){ n[c]=0; }
			}
			t.addElement(cells); t.addElement(n);
		}
		return t;
	}

	static String readText(String name) {
		try{
			InputStream in=Actor.openResource(GameCanvas.class,"/"+name);
			if(in==null) return "";
			java.io.ByteArrayOutputStream out=new java.io.ByteArrayOutputStream();
			byte[] b=new byte[1024];
			for(int n;(n=in.read(b))>0;) out.write(b,0,n);
			in.close();
			return new String(out.toByteArray(),"UTF-8");
		}catch(Exception e){ return ""; }
	}

	/** A number of the cell, or dflt where the row or column is missing; its text goes into out[0]. */
	static int lookup(Vector table, int row, int col, int dflt, String[] out, boolean flag) {
		int i=2*row+2;
		if(row<0||i+1>=table.size()) return dflt;
		String[] cells=(String[])table.elementAt(i);
		if(col<0||col>=cells.length) return dflt;
		if(out!=null) out[0]=cells[col];
		return ((int[])table.elementAt(i+1))[col];
	}

	static String[] split(String s, char ch) {
		Vector v=new Vector();
		int start=0, at;
		while((at=s.indexOf(ch,start))>=0){ v.addElement(s.substring(start,at)); start=at+1; }
		v.addElement(s.substring(start));
		String[] r=new String[v.size()];
		v.copyInto(r);
		return r;
	}

	/** Boxes are {x0,y0,x1,y1}. */
	static boolean intersects(short[] a, short[] b) {
		return a[0]<b[2]&&b[0]<a[2]&&a[1]<b[3]&&b[1]<a[3];
	}

	/** A short[] written as its length (-1 for null) and its values. */
	static Object readArray(DataInputStream ds, int kind, int width) throws java.io.IOException {
		int n=ds.readInt();
		if(n<0) return null;
		short[] a=new short[n];
		for(int i=0;i<n;i++) a[i]=ds.readShort();
		return a;
	}

	static void writeArray(DataOutputStream ds, short[] a, int width) throws java.io.IOException {
		if(a==null){ ds.writeInt(-1); return; }
		ds.writeInt(a.length);
		for(int i=0;i<a.length;i++) ds.writeShort(a[i]);
	}
}
