/*
 * Declares a Capacitor plugin, bridge name SpherePlayBilling, with no methods.
 */
package com.alberex.messenger;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "SpherePlayBilling")
public class SpherePlayBillingPlugin extends Plugin {}
