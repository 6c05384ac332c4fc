/*
 * Stand-in for the Nokia UI API's DirectUtils, which no package registry serves: wraps a MIDP
 * Graphics in a DirectGraphics that mirrors images with MIDP 2.0's drawRegion.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {
	public static DirectGraphics getDirectGraphics(final Graphics graphics) {
		return new DirectGraphics() {
			public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
				int transform = Sprite.TRANS_NONE;
				if (manipulation == FLIP_HORIZONTAL) {
					transform = Sprite.TRANS_MIRROR;
				} else if (manipulation == FLIP_VERTICAL) {
					transform = Sprite.TRANS_MIRROR_ROT180;
				} else if (manipulation == (FLIP_HORIZONTAL | FLIP_VERTICAL)) {
					transform = Sprite.TRANS_ROT180;
				}
				graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
			}
		};
	}
}
