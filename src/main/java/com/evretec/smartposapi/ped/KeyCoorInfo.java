package com.evretec.smartposapi.ped;

/**
 * A key of the touch PIN pad: its id, its corners on the screen and its type
 * (0 number, 1 confirm, 2 cancel, 3 delete, 4 delete all).
 */
public class KeyCoorInfo {
	private String keyId;
	private int x1;
	private int y1;
	private int x2;
	private int y2;
	private int type;

	public KeyCoorInfo(String keyId, int x1, int y1, int x2, int y2, int type) {
		this.keyId = keyId;
		this.x1 = x1;
		this.y1 = y1;
		this.x2 = x2;
		this.y2 = y2;
		this.type = type;
	}

	public String getKeyId() {
		return keyId;
	}

	public int getX1() {
		return x1;
	}

	public int getY1() {
		return y1;
	}

	public int getX2() {
		return x2;
	}

	public int getY2() {
		return y2;
	}

	public int getType() {
		return type;
	}
}
