// Stand-in for the native ST-Link USB driver and the probes attached to it: what the driver tells of a probe.
package com.st.stlinkinterface.jni;

public class STLinkDevInfo
{
	public String  m_enumUniqueID = "";
	public int     m_productId    = 0;
	public int     m_dfuVersion   = 0;		// DFU version of the probe's loader
	public boolean m_inUse        = false;	// held by another program
}
