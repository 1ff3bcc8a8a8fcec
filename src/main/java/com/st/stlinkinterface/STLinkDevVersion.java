package com.st.stlinkinterface;

/**
 * Firmware version and USB IDs reported by an ST-Link
 */
public class STLinkDevVersion
{
	public int m_majorVer  = 0;
	public int m_jtagVer   = 0;
	public int m_swimVer   = 0;
	public int m_vendorId  = 0;
	public int m_productId = 0;
}
