/*
 * Declares a Capacitor plugin, bridge name SphereAudio, with no methods.
 */
package com.alberex.messenger;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "SphereAudio")
public class SphereAudioPlugin extends Plugin {}
