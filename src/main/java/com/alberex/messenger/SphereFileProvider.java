/*
 * Subclasses the androidx FileProvider without adding anything, so this class keeps all inherited
 * behavior under its own name.
 */
package com.alberex.messenger;

import androidx.core.content.FileProvider;

public class SphereFileProvider extends FileProvider {}
