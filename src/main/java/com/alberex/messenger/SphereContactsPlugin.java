/*
 * Declares a Capacitor plugin, bridge name SphereContacts, with no methods.
 */
package com.alberex.messenger;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "SphereContacts")
public class SphereContactsPlugin extends Plugin {}
