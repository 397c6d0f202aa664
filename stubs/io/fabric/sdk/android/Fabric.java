/*
 * Stand-in for Fabric, which is not served anywhere reachable: starts each kit once per process.
 * Nothing is sent anywhere.
 */
package io.fabric.sdk.android;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

public final class Fabric {
	private static final Set<Class<?>> started = new HashSet<>();

	public static synchronized void with(Context context, Kit... kits) {
		for (Kit kit : kits) {
			if (started.add(kit.getClass())) {
				kit.onStart(context.getApplicationContext());
			}
		}
	}
}
