// Stand-in for Mojang's Matrix4f; the stand-in renderer draws nothing, so it holds nothing.
package com.mojang.math;

public class Matrix4f {
}
