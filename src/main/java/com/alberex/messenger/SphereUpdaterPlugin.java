/*
 * Declares a Capacitor plugin, bridge name SphereUpdater, with no methods.
 */
package com.alberex.messenger;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "SphereUpdater")
public class SphereUpdaterPlugin extends Plugin {}
