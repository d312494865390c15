/*
 * Fixed image settings: an 800 by 600 scaling size, a compression quality and the name of a
 * transfer folder.
 */
package com.norvolin.haccp.constants;

public class ImageConstants {
    public static final int SCALING_WIDTH = 800;
    public static final int SCALING_HEIGHT = 600;
    public static final int COMPRESSION_QUALITY = 100; // Max

    public static final String TRANSFER_FOLDER = "IHCTempPictures";
}
