/*
 * Stand-in for the Fabric crash-reporting Kit base type, written for this project.
 */
package io.fabric.sdk.android;

public abstract class Kit {
}
