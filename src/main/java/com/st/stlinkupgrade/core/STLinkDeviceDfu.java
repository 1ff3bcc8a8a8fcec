/*
 * Drives an ST-LINK probe through its DFU-style loader over the JNI USB driver, building 16-byte
 * command blocks in the shared m_devReq and sending them with SendCmd. Each request method
 * overwrites m_devReq, so calls must not overlap. GetDevInfo must run before Download, because it
 * reads the chip's sizes and unique ID and derives m_CryUniqueID, the key DnldReq uses for
 * encrypted blocks. Download erases the 1 KiB pages it covers through ErasePages, then for each
 * chunk brings the loader to idle, sets the address, sends the data and polls GetStatus until the
 * loader is idle again. GoToUsbLoader and DfuExit switch mode, close the handle and reopen the
 * renumerated probe by its unique ID.
 */
package com.st.stlinkupgrade.core;

import com.st.stlinkinterface.STLinkDevice;
import com.st.stlinkinterface.jni.STLinkDevInfo;
import com.st.stlinkinterface.jni.STLinkUSBDriverJni;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stlink device class in dfu mode
 */
public class STLinkDeviceDfu extends STLinkDevice
{
	/**
	 * Request codes placed in cmd[1] after the 0xF3 command byte.
	 */
	static final byte DFU_DNLOAD_TYPE     = 1;
	static final byte DFU_UPLOAD_TYPE     = 2;
	static final byte DFU_GETSTATUS_TYPE  = 3;
	static final byte DFU_CLRSTATUS_TYPE  = 4;
	static final byte DFU_GETSTATE_TYPE   = 5;
	static final byte DFU_ABORT_TYPE      = 6;
	static final byte DFU_EXIT_TYPE       = 7;	
	
	static final byte DFU_CHIPINFO        = 8;
	static final byte DFU_GET_SYSTEM_DATA = 9;          // Gets a system data structure
	static final byte DFU_GET_BOOT_INFO   = 0xA;        // Get the information about the active boot
	
    static final byte CMD_ERASE		      = 0x41;
    static final byte CMD_ADDRESS		  = 0x21;
    
    /**
     * Loader state codes, compared against m_dfuState as read by GetStatus.
     */
    static final byte	DFU_APPIDLE             = 0x00;
    static final byte	DFU_APPDETACH           = 0x01;
    static final byte	DFU_IDLE                = 0x02;
    static final byte	DFU_DNLOAD_SYNC         = 0x03;
    static final byte	DFU_DNBUSY              = 0x04;
    static final byte	DFU_DNLOAD_IDLE         = 0x05;
    static final byte	DFU_MANIFEST_SYNC       = 0x06;
    static final byte	DFU_MANIFEST            = 0x07;
    static final byte	DFU_MANIFEST_WAIT_RESET = 0x08;
    static final byte	DFU_UPLOAD_IDLE         = 0x09;
    static final byte	DFU_ERROR               = 0x0A;
        
    /**
     * Derived in GetDevInfo by encrypting m_UniqueID with m_K2Key, and then used by DnldReq as the
     * key for blocks numbered 2 and up.
     */
    protected byte[] m_CryUniqueID  = new byte[16];
    protected byte[] m_UniqueID     = new byte[16];
    protected byte[] m_K2Key		= new byte [16];
	protected int	m_flashSize		= 0;
	protected int   m_ramSize       = 0;
	protected byte  m_versionFlag   = 0;
	protected byte  m_dfuState      = 0;
	protected byte  m_dfuStatus     = 0;
	protected int   m_dfuPollTime   = 0;
	protected int   m_bootVersion   = 0;
	protected int   m_bootRevision  = 0;
	protected int   m_bootFlags     = 0;
	
	public STLinkDeviceDfu(STLinkUSBDriverJni jni)
	{
		super(jni);
		// Fills m_K2Key, which GetDevInfo uses as the key when it derives m_CryUniqueID.
		Aes_Encryption.StrKeyToByteChar("PLACEHOLDER_KEY!", m_K2Key);
	}
	
	protected int GetFlashSizeKb(){
		return m_flashSize;
	}

	/**
	 * Reads at most 64 bytes into data. A dataLength of 0 sends nothing and returns 0, and a
	 * loader version below 2 returns 24. For example, a request for 100 bytes is cut to 64.
	 */
	protected long GetSystemData(byte[] data, int dataLength)
	{
		long    ret = 0;

		if (dataLength != 0)
		{
			if (m_STLinkV2_DfuVer >= 2)
			{
				if (dataLength > 64)
				{
					dataLength = 64;
				}

				m_devReq.m_cmd[0] = (byte) 0xF3;
				m_devReq.m_cmd[1] = DFU_GET_SYSTEM_DATA;
				m_devReq.m_cmd[2] = (byte) dataLength;
				for (int i = 3; i < 16; i++) {
					m_devReq.m_cmd[i] = 0;
				}
				m_devReq.m_accessType = STLinkUSBDriverJni.STLINK_JNI_REQUEST_READ;                    
				m_devReq.m_data = data;
				m_devReq.m_dataLength = dataLength;

				ret = SendCmd(m_devHandle, m_timeout);
			}
			else
			{
				ret = 24;
			}
		}
		return ret;
	}

    /**
     * Reads 16 bytes and decodes the first four as a little-endian word: the top nibble is the
     * version, the next nibble the revision, and the low 24 bits the flags. For example, bytes 03
     * 00 00 21 give version 2, revision 1 and flags 3. A loader version below 2 returns 24 without
     * sending anything.
     */
    protected  long GetBootInfo()
    {
        long ret = 24;

        byte[] bootData = new byte[16];
        if (m_STLinkV2_DfuVer >= 2)
        {
		
			m_devReq.m_cmd[0] = (byte) 0xF3;
			m_devReq.m_cmd[1] = DFU_GET_BOOT_INFO;

            for (int i = 2; i < 16; i++)
            {
				m_devReq.m_cmd[i] = 0;
            }
			m_devReq.m_accessType = STLinkUSBDriverJni.STLINK_JNI_REQUEST_READ;                    
			m_devReq.m_data = bootData;
			m_devReq.m_dataLength = 16;

            ret = SendCmd(m_devHandle, m_timeout);
            if (ret == 0)
            {
				ByteBuffer bb = ByteBuffer.wrap(bootData);
				bb.order(ByteOrder.LITTLE_ENDIAN);
				int flags = bb.getInt(0);
 
				m_bootVersion = (flags >>28)&0xf;
                m_bootRevision= (flags >>24)&0xf;
                m_bootFlags   = (flags & 0xffffff);
            }
        }

        return ret;
    }


    public int GetBootFlags(){
        return m_bootFlags;
    }

	public boolean IsDfuMode(){		
		return (m_currentMode == 0);
	}
	
	/**
	 * If the thread is interrupted, the exception is logged, the sleep ends early and the method
	 * returns normally.
	 */
	protected void DfuSleep(long time){
		try {
			Thread.sleep(time);
		} catch (InterruptedException ex) {
			Logger.getLogger(STLinkDeviceDfu.class.getName()).log(Level.SEVERE, null, ex);
		}
	}

	/**
	 * Closes the handle and asks the driver to renumerate. Results 1 and 4181 count as success.
	 * The count passed in is replaced by a fresh count, and the device whose enumeration ID equals
	 * UniqueId is opened. The method returns 4 if no device matches and 31 if renumeration fails.
	 */
	protected long OpenAfterRenum(long nbDevices, String UniqueId)
	{
		long ret;
 
		CloseStlink();
		ret = m_jni.Reenumerate(m_ifId, false);
		if(ret == 1 || ret == 4181)
		{
			// open the Device (here take care the renumeration must have succeed with
			// the same Dev Id, it may not happen in case of another event occurring
			// in parallel)
			nbDevices = m_jni.GetNbDevices(m_ifId);
			if(nbDevices == 0){
				ret = 4;  
			}
			else{
				ret = 4;
				STLinkDevInfo devInfo = new STLinkDevInfo();
				for (int i = 0; i < nbDevices; i++)
				{
					m_jni.GetDeviceInfo(m_ifId, i, devInfo);
					if (devInfo.m_enumUniqueID.equals(UniqueId))
					{
						ret = OpenStlink(m_ifId, i, true);
						break;
					}
				}
			}
		}
		else
		{
			ret = 31;
		}
 
		return ret;
	}
	
	/**
	 * Reads a 2-byte status with command 0xF9 0. In state 0x80 it sends 0xF9 1 with no data and
	 * waits 1500 ms. It then retries OpenAfterRenum every 300 ms up to 50 times, so it gives up
	 * after about 16.5 s. State 0x21 returns 26, any other state returns 25, and a failed status
	 * read also returns 25.
	 */
	protected long GoToUsbLoader()
	{
		long ret = 0;
		long cmdRet;
		short DfuState;
		String UniqueId;
		long nbDevices;
		byte[] statusData = new byte[2];

		// first get the state
		m_devReq.m_cmd[0] = (byte) 0xF9;
		m_devReq.m_cmd[1] = 0;
		for (int i = 2; i < 16; i++) {
			m_devReq.m_cmd[i] = 0;
		}
		m_devReq.m_accessType = STLinkUSBDriverJni.STLINK_JNI_REQUEST_READ;
		m_devReq.m_data = statusData;
		m_devReq.m_dataLength = 2;

		cmdRet = SendCmd(m_devHandle, m_timeout);
		if (cmdRet == 0)
		{
			DfuState = ConvertStatus(statusData);
			if(DfuState == 0x80)
			{
				//Jump to UsbLoader
				m_devReq.m_cmd[0] = (byte) 0xF9;
				m_devReq.m_cmd[1] = 1;
				for (int i = 2; i < 16; i++) {
					m_devReq.m_cmd[i] = 0;
				}														
				m_devReq.m_accessType = STLinkUSBDriverJni.STLINK_JNI_REQUEST_READ;
				m_devReq.m_dataLength = 0;
 
				// The count and unique ID are taken while the handle is still open, because
				// CloseStlink follows and the probe comes back as a new enumeration.
				nbDevices = m_jni.GetNbDevices(m_ifId);// must be 1
				UniqueId = m_jniDevInfo.m_enumUniqueID;
				cmdRet = m_jni.SendCommand(m_devHandle, m_devReq, m_timeout);
 
				// J-Link or STBoot can generate an error, instead of timeout
				// when switching mode
				if(m_jni.IsWindows() && (cmdRet == (0x10000 + 0x48F)))
				{
					cmdRet = 0;
				}
				else
				{
					cmdRet = 0;
				}
				if(cmdRet == 0)
				{
					CloseStlink();
					DfuSleep(1500);
					ret = 4;

					// loop until timeout for new DFU device appear and open successfully
					for (int i = 0; i < 50; i++)
					{
						// OpenAfterRenum returns 4 while the device has not reappeared, so any
						// other value, whether success or another error, ends the loop.
						if(ret != 4)
							break;

						DfuSleep(300);
						ret = OpenAfterRenum(nbDevices, UniqueId);
					}
				}
			}
			// STM32 Bootloader state 
			else if(DfuState == 0x21)
				ret = 26;
			else
				ret = 25; // not in the correct mode
		}

		if(cmdRet != 0)
			ret = 25;
		return ret;
	}

	/**
	 * The checksum is the sum of the unencrypted bytes, and only its low 16 bits are sent in
	 * cmd[4..5]. Block numbers 0 and 1 are sent as they are. Blocks 2 and up are encrypted with
	 * m_CryUniqueID, and such a block shorter than 16 bytes returns 20 without sending.
	 */
	protected long DnldReq(int blockNum, int dataLength, byte[] data)
	{
		long ret = 4;
		byte[] enc = null;
		long    cksum = 0;

		if(IsStlinkOpened())
		{
			for (int i = 0; i < dataLength; i++)
			{
			    cksum += (data[i] & 0xFF);
			}

			enc = data;
			// AES encrypt for K2+ dataLength only
			if(blockNum >= 2)
			{
				enc = new byte[dataLength];
				if(dataLength < 16)
					return 20;
				Aes_Encryption.STlinkPCaes_Encry_Api(data, enc, m_CryUniqueID, dataLength);
			}

			m_devReq.m_cmd[0] = (byte) 0xF3;
			m_devReq.m_cmd[1] = DFU_DNLOAD_TYPE;
			m_devReq.m_cmd[2] = (byte) (blockNum & 0xFF);
			m_devReq.m_cmd[3] = (byte) ((blockNum>> 8) & 0xFF);
			m_devReq.m_cmd[4] = (byte) (cksum & 0xFF);
			m_devReq.m_cmd[5] = (byte) ((cksum >> 8) & 0xFF);
			m_devReq.m_cmd[6] = (byte) (dataLength & 0xFF);
			m_devReq.m_cmd[7] = (byte) ((dataLength >> 8) & 0xFF);
			for (int i = 8; i < 16; i++) {
				m_devReq.m_cmd[i] = 0;
			}														
			m_devReq.m_accessType = STLinkUSBDriverJni.STLINK_JNI_REQUEST_WRITE;
			m_devReq.m_data = enc;
			m_devReq.m_dataLength = dataLength;

			ret = SendCmd(m_devHandle, m_timeout);
		}

		return ret;
	}

	/**
	 * Reads 20 bytes of chip info. The flash and RAM sizes are little-endian 16-bit values, so
	 * bytes 80 00 give 128. The unique ID is built from bytes 0 to 3 and 8 to 19, which makes 16
	 * bytes. On loader version 0, result 3 is also accepted as success.
	 */
	protected long GetDevInfo()
	{
		long ret = 4;

		if(IsStlinkOpened())
		{						
			m_devReq.m_cmd[0] = (byte) 0xF3;
			m_devReq.m_cmd[1] = DFU_CHIPINFO;
			for (int i = 2; i < 16; i++) {
				m_devReq.m_cmd[i] = 0;
			}														
			m_devReq.m_accessType = STLinkUSBDriverJni.STLINK_JNI_REQUEST_READ;

			byte[]  devInfo = new byte[20];
			m_devReq.m_data = devInfo;
			m_devReq.m_dataLength = 20;

			ret = SendCmd(m_devHandle, m_timeout);

			if( (m_STLinkV2_DfuVer == 0 && ret == 3 ) || ret == 0)
			{
				ret = 0;  

				m_flashSize = (devInfo[0] & 0xFF) | ((devInfo[1] << 8) & 0xFF00);
				m_ramSize   = (devInfo[2] & 0xFF) | ((devInfo[3] << 8) & 0xFF00);
				m_versionFlag = devInfo[4];

				System.arraycopy(devInfo, 0, m_UniqueID, 0,4);
				System.arraycopy(devInfo, 8, m_UniqueID, 4,12);
				
				Aes_Encryption.STlinkPCaes_Encry_Api(m_UniqueID, m_CryUniqueID, m_K2Key, 16);
			}
		}
		return ret;
	}

	/**
	 * Sends a 6-byte status read with the length in cmd[6]. Byte 0 is the status, bytes 1 to 3 are
	 * a little-endian poll time in ms, and byte 4 is the state. For example, 00 64 00 00 05 gives
	 * status 0, a 100 ms poll time and state DFU_DNLOAD_IDLE.
	 */
	protected long GetStatus()
	{
		long ret  = 4;

		if(IsStlinkOpened())
		{
			m_devReq.m_cmd[0] = (byte) 0xF3;
			m_devReq.m_cmd[1] = DFU_GETSTATUS_TYPE;
			for (int i = 2; i < 16; i++) {
				m_devReq.m_cmd[i] = 0;
			}
			m_devReq.m_cmd[6] = 6;
			m_devReq.m_accessType = STLinkUSBDriverJni.STLINK_JNI_REQUEST_READ;

			byte[] data = new byte[6];
			m_devReq.m_data = data;
			m_devReq.m_dataLength = 6;

			ret = SendCmd(m_devHandle, m_timeout);

			if (ret == 0)
			{
				
				m_dfuState  = data[4];
				m_dfuStatus = data[0];
				m_dfuPollTime  = ((data[3] << 16 ) & 0xFF0000) 
						              | ((data[2] <<  8 ) & 0xFF00)
									  | (data[1] & 0xFF);
			}

		}
		return ret;

	}

	/**
	 * If the state is not DFU_DNLOAD_IDLE, this sends Abort and requires the next status to be
	 * DFU_IDLE, otherwise it returns 28.
	 */
	protected long  GetStatusIdle()
	{
		long ret = GetStatus();

		if ((ret == 0) && (m_dfuState != STLinkDeviceDfu.DFU_DNLOAD_IDLE))
		{
			// send Abort
			ret = Abort();

			// then GetStatus
			if (ret == 0)
			{                
				ret = GetStatus();
			}

			// else Error no dfu State
			if (ret == 0)
			{
				if (m_dfuState != STLinkDeviceDfu.DFU_IDLE)
				{
					ret = 28;
				}
			}
		}

		return ret;
	}

	/**
	 * Expects status 0 in state DFU_DNBUSY, waits the reported poll time, then reads the status
	 * again. Any other first result, including a failed read, becomes 28.
	 */
	protected long  GetStatusPollBusy()
	{
		long ret = GetStatus();

		if ((ret == 0) && (m_dfuStatus == 0) && (m_dfuState == DFU_DNBUSY))
		{
			DfuSleep(m_dfuPollTime);
		}
		else
		{
			ret = 28;
		}


		if (ret == 0)
		{                    
			ret = GetStatus();

		}

		return ret;
	}

	protected long Abort()
	{
		long ret = 4;

		if(IsStlinkOpened())
		{

			m_devReq.m_cmd[0] = (byte) 0xF3;
			m_devReq.m_cmd[1] = DFU_ABORT_TYPE;
			for (int i = 2; i < 16; i++) {
				m_devReq.m_cmd[i] = 0;
			}
			m_devReq.m_accessType = STLinkUSBDriverJni.STLINK_JNI_REQUEST_READ;                    
			m_devReq.m_data = null;
			m_devReq.m_dataLength = 0;


			ret = SendCmd(m_devHandle, m_timeout);

		}

		return ret;
	}

	/**
	 * After the exit command it reopens the renumerated probe like GoToUsbLoader, but with 20
	 * retries, so it gives up after about 7.5 s.
	 */
	protected long DfuExit()
	{
		long ret = 4;
		long nbDevices;
		String UniqueId;

		if(IsStlinkOpened())
		{
			nbDevices = m_jni.GetNbDevices(m_ifId);// must be 1
			UniqueId = m_jniDevInfo.m_enumUniqueID;


			m_devReq.m_cmd[0] = (byte) 0xF3;
			m_devReq.m_cmd[1] = DFU_EXIT_TYPE;
			for (int i = 2; i < 16; i++) {
				m_devReq.m_cmd[i] = 0;
			}
			m_devReq.m_accessType = STLinkUSBDriverJni.STLINK_JNI_REQUEST_READ;                    
			m_devReq.m_data = null;
			m_devReq.m_dataLength = 0;

			ret = SendCmd(m_devHandle, m_timeout);

			if(ret == 0)
			{
				CloseStlink();
				DfuSleep(1500);
				ret = 4;

				// loop until timeout for new DFU device appear and open successfully
				for (int i = 0; i < 20; i++)
				{
					if(ret != 4)
					{
						break;
					}

					DfuSleep(300);
					ret = OpenAfterRenum(nbDevices, UniqueId);
				}
			}
		}
		return ret;
	}

	/**
	 * Sends a 5-byte block-0 payload, which is not encrypted: the opcode, then the address as a
	 * little-endian 32-bit value. For example, 0x08000400 is sent as 21 00 04 00 08.
	 */
	protected long SetAddress(long address)
	{
		byte[] CMD = new byte[5];

		CMD[0] = CMD_ADDRESS;
		ByteBuffer bb = ByteBuffer.wrap(CMD);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		bb.putInt(1, (int)address);
		return DnldReq(0, 5, CMD);
	}

	protected long Erase(long address)
	{
		byte[] CMD = new byte[5];

		CMD[0] = CMD_ERASE;
		ByteBuffer bb = ByteBuffer.wrap(CMD);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		bb.putInt(1, (int)address);
		return DnldReq(0, 5, CMD);
	}

	/**
	 * Accepts the idle, app-idle or download-idle state, otherwise aborts and checks again,
	 * returning 28 on a bad state. Each page then gets an erase, a busy poll and a check for
	 * download-idle, advancing by 0x400. A page count of 0 erases nothing.
	 */
	protected long ErasePages(long addr, long nbPages)
	{
		long ret;
		long offset = 0;

		ret = GetStatus();
		if ((ret == 0) && (m_dfuState != STLinkDeviceDfu.DFU_APPIDLE) && (m_dfuState != STLinkDeviceDfu.DFU_IDLE) && (m_dfuState != STLinkDeviceDfu.DFU_DNLOAD_IDLE))
		{
			ret = Abort();
		}

		// then GetStatus
		if (ret == 0)
		{
			ret = GetStatus();
			if (ret == 0)
			{
				if ((m_dfuState != STLinkDeviceDfu.DFU_APPIDLE) && (m_dfuState != STLinkDeviceDfu.DFU_IDLE) && (m_dfuState != STLinkDeviceDfu.DFU_DNLOAD_IDLE))
				{
					ret = 28;
				}
			}
		}

		// erase sequence
		// send the erase command when no error
		
		while (nbPages > 0 && ret == 0)
		{
			ret = Erase(addr + offset);
			if (ret == 0)
			{
				ret = GetStatusPollBusy();
			}

			if ((ret == 0) && (m_dfuState != STLinkDeviceDfu.DFU_DNLOAD_IDLE))
			{ 
				ret = 28;
			} 

			nbPages--;
			offset += 0x400;
		}

		return ret;
	}


	protected long Download(long addr, byte[] data, long length)
	{
		long ret;
		long offset = 0;
		int blockNumber = 2;
		long nbPages = 0;
		long len;
		int dSize;
		int pageSize = 0x400;

		// get total number of 1KiB pages to erase
		nbPages = length/pageSize;
		// adapt to the sector size
		long remainder = addr % pageSize;
		long mem_addr = addr;

		if(remainder != 0)
		{
			mem_addr -= remainder;
			nbPages++;
		}

		// Need to erase one more page when the tail crosses into the next one
		if(length % pageSize > ((remainder == 0) ? 0 : pageSize - remainder))
			nbPages++;

		// Erase sequence
		ret = ErasePages(mem_addr, nbPages);
		if(ret != 0)
			return ret;

		// Loop through the data
		len = length;
		// Data goes in chunks of up to 1 KiB, starting at the unaligned addr. Block numbers start
		// at 2, so every chunk is encrypted, and a final chunk under 16 bytes makes DnldReq return
		// 20.
		while ((len > 0) && (ret == 0))
		{
			if(len < pageSize)
				dSize = (int) len;
			else
				dSize = pageSize;

			// GetStatus Idle mode
			ret = GetStatusIdle();
			// Set the address into memory
			if(ret == 0)
				ret = SetAddress(addr + offset); 

			// GetStatus poll Busy
			if(ret == 0)
				ret = GetStatusPollBusy();

			// Then if our current state is Idle, we can download the data
			if ((ret == 0) && m_dfuState == STLinkDeviceDfu.DFU_DNLOAD_IDLE)
			{
				// Copies only this chunk, from offset to offset plus dSize, so the checksum and
				// the encryption cover just the bytes being sent.
				byte[] dat = Arrays.copyOfRange(data, (int)offset, dSize+(int) (offset));                        
				ret = DnldReq(blockNumber++, dSize, dat);
			}
			else
				ret = 28;

			// GetStatus poll Busy
			if(ret == 0)
				ret = GetStatusPollBusy();

			// check if no error has been detected in State and DfuStatus and
			// continue if required
			if ((ret == 0) && ((m_dfuState != STLinkDeviceDfu.DFU_DNLOAD_IDLE)  || (m_dfuStatus != 0)))
				ret = 28;

			len -= dSize;
			offset += dSize;
		}

		return ret;
	}
}
