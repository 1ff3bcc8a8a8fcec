/*
 * Opens one ST-Link through the USB driver, reads its firmware version while opening and sends it
 * read commands. Every command goes through the single m_devReq: ReadCmd fills it, and SendCmd
 * hands it with a handle to the driver, so the request must be filled before SendCmd is called.
 * OpenStlink must succeed before GetCurrentMode can read anything, and a m_devHandle of 0 marks
 * the device closed.
 */
package com.st.stlinkinterface;

import com.st.stlinkinterface.jni.STLinkDevInfo;
import com.st.stlinkinterface.jni.STLinkDevRequest;
import com.st.stlinkinterface.jni.STLinkUSBDriverJni;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Stlink device opened through the USB driver
 */
public class STLinkDevice
{
	static final byte CMD_GET_VERSION      = (byte) 0xF1;
	static final byte CMD_GET_CURRENT_MODE = (byte) 0xF5;

	protected STLinkUSBDriverJni m_jni;
	protected int              m_ifId            = 0;
	protected long             m_devHandle       = 0;	// 0 when closed
	protected STLinkDevRequest m_devReq          = new STLinkDevRequest();
	protected int              m_timeout         = 5000;
	protected STLinkDevInfo    m_jniDevInfo      = null;
	protected STLinkDevVersion m_version         = null;
	protected int              m_STLinkV2_DfuVer = 0;
	/**
	 * Set from the first reply byte by GetCurrentMode, and -1 until such a read succeeds.
	 */
	protected int              m_currentMode     = -1;

	public STLinkDevice(STLinkUSBDriverJni jni)
	{
		m_jni = jni;
	}

	public long OpenStlink(int ifId, int devIndex, boolean withReset)
	{
		long   ret;
		long[] handle = new long[1];
		byte[] versionData = new byte[6];

		// Releases the handle from an earlier open, so that reopening does not leave it held by
		// the driver.
		CloseStlink();
		ret = m_jni.OpenDevice(ifId, devIndex, withReset, handle);
		if (ret == 0)
		{
			m_ifId = ifId;
			m_devHandle = handle[0];
			m_jniDevInfo = new STLinkDevInfo();
			m_jni.GetDeviceInfo(ifId, devIndex, m_jniDevInfo);
			m_STLinkV2_DfuVer = m_jniDevInfo.m_dfuVersion;

			ret = ReadCmd(CMD_GET_VERSION, versionData);
			if (ret == 0)
			{
				// Bytes 0-1 big-endian: major<<12 | jtag<<6 | swim; then vendor and product IDs, little-endian.
				ByteBuffer bb = ByteBuffer.wrap(versionData);
				// Example: the bytes 0x26 0xCF give 0x26CF, so the major version is 2, JTAG is
				// (0x26CF >> 6) & 0x3F = 27 and SWIM is 0xCF & 0x3F = 15, which is 2.27.15.
				int ver = bb.getShort(0) & 0xFFFF;
				bb.order(ByteOrder.LITTLE_ENDIAN);
				m_version = new STLinkDevVersion();
				m_version.m_majorVer  = (ver >> 12) & 0x0F;
				m_version.m_jtagVer   = (ver >> 6) & 0x3F;
				m_version.m_swimVer   = ver & 0x3F;
				m_version.m_vendorId  = bb.getShort(2) & 0xFFFF;
				m_version.m_productId = bb.getShort(4) & 0xFFFF;
			}
			else
			{
				// A device whose version can't be read is not kept open, and the status of the
				// failed read is returned.
				CloseStlink();
			}
		}
		return ret;
	}

	public void CloseStlink()
	{
		if (m_devHandle != 0)
		{
			m_jni.CloseDevice(m_devHandle);
			m_devHandle = 0;
		}
	}

	public boolean IsStlinkOpened()
	{
		return (m_devHandle != 0);
	}

	public STLinkDevVersion GetVersion()
	{
		return m_version;
	}

	public int GetDfuVersion()
	{
		return m_STLinkV2_DfuVer;
	}

	public long GetCurrentMode()
	{
		byte[] modeData = new byte[2];

		long ret = ReadCmd(CMD_GET_CURRENT_MODE, modeData);
		if (ret == 0)
		{
			m_currentMode = modeData[0] & 0xFF;
		}
		return ret;
	}

	protected long ReadCmd(byte cmd, byte[] data)
	{
		m_devReq.m_cmd[0] = cmd;
		// Clears the bytes left by an earlier command, since m_devReq is reused for every command.
		for (int i = 1; i < 16; i++) {
			m_devReq.m_cmd[i] = 0;
		}
		m_devReq.m_accessType = STLinkUSBDriverJni.STLINK_JNI_REQUEST_READ;
		m_devReq.m_data = data;
		m_devReq.m_dataLength = data.length;
		return SendCmd(m_devHandle, m_timeout);
	}

	public long SendCmd(long handle, int timeout)
	{
		return m_jni.SendCommand(handle, m_devReq, timeout);
	}

	public short ConvertStatus(byte[] data)
	{
		// Reads the first two bytes as a little-endian 16-bit value: 0x80, 0x00 gives 0x0080.
		return (short) ((data[0] & 0xFF) | ((data[1] & 0xFF) << 8));
	}
}
