/*
 * Holds two int values, nimage and strtext, with plain getters and setters and no other logic.
 */
package cn.evmeza.model;

public class PopWindow {
	private int nimage;
	private int strtext;
	public int getNimage() {
		return nimage;
	}
	public void setNimage(int nimage) {
		this.nimage = nimage;
	}
	public int getStrtext() {
		return strtext;
	}
	public void setStrtext(int strtext) {
		this.strtext = strtext;
	}
	
}
