// Stand-in for the native ST-Link USB driver and the probes attached to it: a request sent to a probe.
package com.st.stlinkinterface.jni;

public class STLinkDevRequest
{
	public byte[] m_cmd        = new byte[16];
	public int    m_accessType = STLinkUSBDriverJni.STLINK_JNI_REQUEST_READ;
	public byte[] m_data       = null;
	public int    m_dataLength = 0;
}
