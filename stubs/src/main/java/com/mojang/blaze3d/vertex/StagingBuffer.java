// Stand-in for the game's staging buffer: only its uploader type.
package com.mojang.blaze3d.vertex;

public class StagingBuffer {
	public static class Uploader {
	}
}
