// Stand-in for the native ST-Link USB driver and the probes attached to it: one simulated probe,
// read from its <ID>.properties file. Its flash is kept in <ID>.flash beside it, and it answers the
// commands of STLinkDevice and STLinkDeviceDfu from that flash: in the application, GET_VERSION,
// GET_CURRENT_MODE and the jump to the loader; in the loader, the DFU requests.
package com.st.stlinkinterface.jni;

import com.st.stlinkupgrade.core.Aes_Encryption;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Properties;

class SimulatedProbe
{
	static final int  FLASH_BASE   = 0x08000000;
	static final int  PARAM_PAGE   = 0x3C00;		// 0x08003C00
	static final int  FLAG_VALUE   = 0xA50027D3;
	static final int  RAM_SIZE_KB  = 20;
	static final int  POLL_TIME_MS = 5;
	static final int  VENDOR_ID    = 0x0483;
	static final int  STATUS_BAD_COMMAND = 0x10;

	static final byte DFU_IDLE         = 0x02;
	static final byte DFU_DNBUSY       = 0x04;
	static final byte DFU_DNLOAD_IDLE  = 0x05;
	static final byte DFU_ERROR        = 0x0A;
	static final byte ERR_TARGET       = 0x01;
	static final byte ERR_CHECK_ERASED = 0x05;
	static final byte ERR_VERIFY       = 0x07;
	static final byte ERR_ADDRESS      = 0x08;

	final File    m_file;
	final File    m_flashFile;
	final String  m_id;
	final int     m_productId;
	final int     m_dfuVersion;
	final int     m_flashKb;
	final int     m_bootFlags;
	final boolean m_inUse;
	final byte[]  m_flash;
	final byte[]  m_key;		// key of the enciphered transfers
	boolean m_dfuMode;
	boolean m_renumerated = false;
	byte    m_state       = DFU_IDLE;
	byte    m_status      = 0;
	byte    m_result      = 0;		// status of the last download, reported after DNBUSY
	int     m_address     = 0;		// flash offset set by the address command

	SimulatedProbe(File file)
	{
		Properties props = new Properties();
		try (FileInputStream in = new FileInputStream(file)) {
			props.load(in);
			m_file = file;
			m_id = file.getName().replace(".properties", "");
			m_flashFile = new File(file.getParentFile(), m_id + ".flash");
			m_productId = Integer.parseInt(props.getProperty("product"));
			m_dfuVersion = Integer.parseInt(props.getProperty("dfu"));
			m_flashKb = Integer.parseInt(props.getProperty("flash"));
			m_bootFlags = Integer.parseInt(props.getProperty("boot", "0"));
			m_inUse = Boolean.parseBoolean(props.getProperty("inuse"));
			m_key = DeviceKey();
			if (m_flashFile.exists()) {
				m_flash = Files.readAllBytes(m_flashFile.toPath());
			} else {
				m_flash = new byte[(((m_bootFlags & 1) != 0) ? 128 : m_flashKb) * 1024];
				Arrays.fill(m_flash, (byte) 0xFF);
				String firmware = props.getProperty("firmware");
				if (firmware != null) {
					String[] version = props.getProperty("version").split("\\.");
					int packed = (Integer.parseInt(version[0]) << 12) | (Integer.parseInt(version[1]) << 6) | Integer.parseInt(version[2]);
					m_flash[PARAM_PAGE + 0x20] = (byte) firmware.charAt(0);
					m_flash[PARAM_PAGE + 0x3FE] = (byte) (packed >> 8);
					m_flash[PARAM_PAGE + 0x3FF] = (byte) packed;
					Flash().putInt(m_flash.length - 4, FLAG_VALUE);
				}
				Save();
			}
		} catch (IOException ex) {
			throw new UncheckedIOException(ex);
		}
		m_dfuMode = !FlagValid() || "dfu".equals(props.getProperty("mode"));
	}

	void Describe(STLinkDevInfo info)
	{
		info.m_enumUniqueID = m_id;
		info.m_productId = m_productId;
		info.m_dfuVersion = m_dfuVersion;
		info.m_inUse = m_inUse;
	}

	void ResetDfu()
	{
		m_state = DFU_IDLE;
		m_status = 0;
	}

	int Execute(STLinkDevRequest req)
	{
		byte[] cmd = req.m_cmd;
		ByteBuffer reply = (req.m_data == null) ? null : ByteBuffer.wrap(req.m_data).order(ByteOrder.LITTLE_ENDIAN);

		switch (cmd[0] & 0xFF) {
			case 0xF1:	// GET_VERSION
				boolean valid = FlagValid();
				reply.put(0, valid ? m_flash[PARAM_PAGE + 0x3FE] : 0).put(1, valid ? m_flash[PARAM_PAGE + 0x3FF] : 0);
				reply.putShort(2, (short) VENDOR_ID).putShort(4, (short) m_productId);
				return 0;
			case 0xF5:	// GET_CURRENT_MODE: 0 in the loader
				reply.put(0, (byte) (m_dfuMode ? 0 : 1)).put(1, (byte) 0);
				return 0;
			case 0xF9:	// loader state, or jump to the loader
				if (m_dfuMode || (cmd[1] > 1))
					return STATUS_BAD_COMMAND;
				if (cmd[1] == 1) {
					Reenumerate(true);
				} else {
					reply.putShort(0, (short) 0x80);
				}
				return 0;
			case 0xF3:
				return m_dfuMode ? ExecuteDfu(req, reply) : STATUS_BAD_COMMAND;
			default:
				return STATUS_BAD_COMMAND;
		}
	}

	int ExecuteDfu(STLinkDevRequest req, ByteBuffer reply)
	{
		switch (req.m_cmd[1]) {
			case 8:		// CHIPINFO
				reply.putShort(0, (short) m_flashKb).putShort(2, (short) RAM_SIZE_KB);
				reply.put(4, m_flash[PARAM_PAGE + 0x20]);
				System.arraycopy(HexFormat.of().parseHex(m_id), 0, req.m_data, 8, 12);
				return 0;
			case 0xA:	// GET_BOOT_INFO
				reply.putInt(0, m_bootFlags);
				return 0;
			case 9:		// GET_SYSTEM_DATA
				System.arraycopy(m_flash, PARAM_PAGE + 48, req.m_data, 0, Math.min(req.m_cmd[2], req.m_data.length));
				return 0;
			case 1:		// DNLOAD
				m_result = Download(req);
				m_state = DFU_DNBUSY;
				m_status = 0;
				return 0;
			case 3:		// GETSTATUS
				reply.putInt(0, (POLL_TIME_MS << 8) | (m_status & 0xFF)).put(4, m_state).put(5, (byte) 0);
				if (m_state == DFU_DNBUSY) {
					m_state = (m_result == 0) ? DFU_DNLOAD_IDLE : DFU_ERROR;
					m_status = m_result;
				}
				return 0;
			case 6:		// ABORT
				ResetDfu();
				return 0;
			case 7:		// EXIT: in the application only with a valid flag
				Reenumerate(!FlagValid());
				return 0;
			default:
				return STATUS_BAD_COMMAND;
		}
	}

	/**
	 * Block 0 carries a command (0x21 address, 0x41 erase page); blocks from 2 are enciphered data.
	 */
	byte Download(STLinkDevRequest req)
	{
		byte[] cmd = req.m_cmd;
		int block = (cmd[2] & 0xFF) | ((cmd[3] & 0xFF) << 8);
		int checksum = (cmd[4] & 0xFF) | ((cmd[5] & 0xFF) << 8);
		byte[] data = Arrays.copyOf(req.m_data, (cmd[6] & 0xFF) | ((cmd[7] & 0xFF) << 8));
		int sum = 0;

		if (block >= 2)
			Aes_Encryption.STlinkPCaes_Decry_Api(req.m_data, data, m_key, data.length);
		for (byte b : data)
			sum += b & 0xFF;
		if ((sum & 0xFFFF) != checksum)
			return ERR_VERIFY;

		if (block == 0) {
			int offset = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getInt(1) - FLASH_BASE;
			if ((offset < 0) || (offset >= m_flash.length))
				return ERR_ADDRESS;
			if (data[0] == 0x21) {
				m_address = offset;
			} else if (data[0] == 0x41) {
				offset -= offset % 1024;
				Arrays.fill(m_flash, offset, offset + 1024, (byte) 0xFF);
				Save();
			} else {
				return ERR_TARGET;
			}
			return 0;
		}
		if (m_address + data.length > m_flash.length)
			return ERR_ADDRESS;
		for (int i = 0; i < data.length; i++) {
			if (m_flash[m_address + i] != (byte) 0xFF)
				return ERR_CHECK_ERASED;
		}
		System.arraycopy(data, 0, m_flash, m_address, data.length);
		Save();
		return 0;
	}

	/**
	 * The key of the transfers: the 16-byte unique ID (flash and RAM sizes, then the 12 ID bytes)
	 * enciphered with the key that the loader shares with the program.
	 */
	byte[] DeviceKey()
	{
		byte[] uniqueId = new byte[16];
		byte[] sharedKey = new byte[16];
		byte[] key = new byte[16];

		ByteBuffer.wrap(uniqueId).order(ByteOrder.LITTLE_ENDIAN).putShort(0, (short) m_flashKb).putShort(2, (short) RAM_SIZE_KB);
		System.arraycopy(HexFormat.of().parseHex(m_id), 0, uniqueId, 4, 12);
		Aes_Encryption.StrKeyToByteChar("PLACEHOLDER_KEY!", sharedKey);
		Aes_Encryption.STlinkPCaes_Encry_Api(uniqueId, key, sharedKey, 16);
		return key;
	}

	void Reenumerate(boolean inLoader)
	{
		m_dfuMode = inLoader;
		m_renumerated = true;
		ResetDfu();
	}

	boolean FlagValid()
	{
		return Flash().getInt(m_flash.length - 4) == FLAG_VALUE;
	}

	ByteBuffer Flash()
	{
		return ByteBuffer.wrap(m_flash).order(ByteOrder.LITTLE_ENDIAN);
	}

	void Save()
	{
		try {
			Files.write(m_flashFile.toPath(), m_flash);
		} catch (IOException ex) {
			throw new UncheckedIOException(ex);
		}
	}
}
