// Stand-in for Forge's Dist: the physical side; the stand-in game is a client.
package net.minecraftforge.api.distmarker;

/**
 * Forge also has DEDICATED_SERVER.
 */
public enum Dist { CLIENT }
