// Stand-in for the Nokia UI API (com.nokia.mid.ui), which no package registry serves: only the
// member the game calls, drawing through MIDP 2.0 Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {
	/**
	 * Nokia's DirectUtils also offers image creation methods, which this stub leaves out.
	 */
	public static DirectGraphics getDirectGraphics(Graphics g) {
		return new DirectGraphics(g);
	}
}
