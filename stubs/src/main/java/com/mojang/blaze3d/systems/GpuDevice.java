// Stand-in for the game's GPU device: a plain type, nothing is drawn.
package com.mojang.blaze3d.systems;

public class GpuDevice {
}
