package com.st.stlinkupgrade.core;

/**
 * Placeholder for the ST-Link/V1 disk image, which can't be had: 512 blank bytes
 */
public class STLinkV1DiskImage
{
	public static final byte[] data = new byte[512];
}
