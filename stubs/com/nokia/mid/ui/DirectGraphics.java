/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no package registry serves: draws an
 * image mirrored as the manipulation asks.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
	int FLIP_HORIZONTAL = 1;
	int FLIP_VERTICAL = 2;

	void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
