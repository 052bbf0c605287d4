/*
 * Scales sizes and positions laid out for a 1280 x 720 design to the current screen, using
 * Game.mgame's width and height.
 */
package com.lanveria.entity.common.utils;

import com.lanveria.application.Game;

public class ConfigUtil {

	public ConfigUtil() {
	}

	public static int getW(int pix) {
		return getX(pix);
	}

	public static int getH(int pix) {
		return getY(pix);
	}

	/**
	 * Negative values are scaled as their magnitude and then negated, so rounding is half away
	 * from zero: on a 1920-wide screen 3 gives 4.5, rounded to 5, and -3 gives -5.
	 */
	public static int getX(int x) {
		int result;
		if (x >= 0) {
			float temp = Game.mgame.mWidth / 1280.0F * x;
			result = (int) (temp + 0.5);
		} else {
			float temp = Game.mgame.mWidth / 1280.0F * -x;
			result = -((int) (temp + 0.5));
		}

		return result;
	}

	public static int getY(int y) {
		int result;
		if (y >= 0) {
			float temp = Game.mgame.mHeight / 720.0F * y;
			result = (int) (temp + 0.5);
		} else {
			float temp = Game.mgame.mHeight / 720.0F * -y;
			result = -((int) (temp + 0.5));
		}
		return result;
	}
}
