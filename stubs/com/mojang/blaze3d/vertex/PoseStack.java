// Stand-in for Mojang's PoseStack: one pose whose matrix the stand-in renderer ignores.
package com.mojang.blaze3d.vertex;

import com.mojang.math.Matrix4f;

public class PoseStack {
    private final Pose pose = new Pose();

    public Pose m_85850_() {
        return pose;
    }

    public static class Pose {
        private final Matrix4f matrix = new Matrix4f();

        public Matrix4f m_85861_() {
            return matrix;
        }
    }
}
