// Stand-in for Mojang's VertexFormat; the stand-in renderer draws nothing.
package com.mojang.blaze3d.vertex;

public class VertexFormat {
    /**
     * Only QUADS; Minecraft's Mode also has line and triangle modes.
     */
    public enum Mode { QUADS }
}
