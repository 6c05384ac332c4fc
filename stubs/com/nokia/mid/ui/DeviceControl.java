/*
 * Stand-in for the Nokia UI API's DeviceControl, which no package registry serves. The phone's
 * vibrator is a device: this prints one line with the two values, so a run shows when the game
 * vibrates.
 */
package com.nokia.mid.ui;

public class DeviceControl {
	public static void startVibra(int frequency, long duration) {
		System.out.println("vibra " + frequency + " " + duration);
	}
}
