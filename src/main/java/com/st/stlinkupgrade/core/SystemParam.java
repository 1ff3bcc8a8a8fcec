/*
 * Builds the 22-byte system parameter block for a device: it is first read from the device, then
 * patched with pending edits. The setters only record requests in fields, and
 * GetSysParamsToProgram applies them onto the buffer filled by GetInitialDataFromDevice. So the
 * read should come first: the build step checks the read-back marker bytes ('P', 'V', 'B', 'F') to
 * decide what to keep. A field counts as present only when its marker byte is set.
 */
package com.st.stlinkupgrade.core;

public class SystemParam
{
	protected static final int VOLUME_NAME_OFFSET        = 2;
	protected static final int BOARD_ID_OFFSET           = 15;
	protected static final int SYS_FLAGS_OFFSET          = 20;
	
	protected static final int SYS_FLAG_DFU_DO_NOT_POWER_OFF_TARGET = 0x01;

	public static final int MBED_VOLUME_NAME_MAX_SIZE  = 11;
	protected static final int MBED_BOARD_ID_SIZE      = 4;
	protected static final int FLASH_PARAM_SIZE        = 22;
	
	// m_ParamData
	// ParamData[0] : 'P' (0x50)
	// ParamData[1] : Max current / 2
	// ParamData[2] : 'V' (0x56)
	// ParamData[3..13] : 11 characters of the volume name
	// ParamData[14] : reserved
	// ParamData[15] : 'B' (0x42)
	// ParamData[16..19] : 4 character Board ID
	// ParamData[20] : 'F' (0x46)
	// ParamData[21] : SYS_FLAG_XXXX
	
	protected byte[] m_ParamData;
	protected int    m_maxPowerParam;
	
	protected byte[] m_volName;
	protected boolean   m_bDeleteVolName;

	protected boolean   m_bMbedBoardIdProgrammed;
	protected byte[]    m_mbedBoardId;
	protected boolean   m_bDeleteMbedBoardId;

	protected boolean   m_bVolNameRequired;

	
	protected static final byte SYS_FLAG_KEEP_UNCHANGED = 0x00;
	protected static final byte SYS_FLAG_SET = 0x01;
	protected static final byte SYS_FLAG_CLEAR = 0x02;
	
	/**
	 * Holds one of the three SYS_FLAG_* request values; it stays KEEP_UNCHANGED until
	 * SetDfuDoNoSwitchTargetPowerOff is called.
	 */
	protected  byte   m_dfuDoNoSwitchTargetPowerOff ; //1: set ,2:clear, 0: keep Unchanged

	public SystemParam() {
		m_ParamData = new byte[FLASH_PARAM_SIZE];
		m_maxPowerParam = -1;
		m_bDeleteVolName = false;
		m_bMbedBoardIdProgrammed = false;
		m_bDeleteMbedBoardId = false;
		m_volName = new byte[MBED_VOLUME_NAME_MAX_SIZE];
		m_volName[0] = 0;
		m_mbedBoardId = new byte[MBED_BOARD_ID_SIZE];
		m_bVolNameRequired = false;
		m_dfuDoNoSwitchTargetPowerOff=SYS_FLAG_KEEP_UNCHANGED;
	}

	/**
	 * Returns the status from GetSystemData, or 0 when the link is null or its DFU version is
	 * below 2; in that case the buffer stays all 0xFF.
	 */
	public long GetInitialDataFromDevice(STLinkDeviceDfu link)
	{
		long Status = 0;
 		// Pre-fills the buffer with 0xFF so that, when no read happens, no marker byte matches and
 		// every field looks absent.
 		for (int i=0; i<FLASH_PARAM_SIZE; i++){
 		  m_ParamData[i] = (byte)0xFF;
 		}
		if ((link != null) && (link.GetDfuVersion() >= 2))
		{
			Status = link.GetSystemData(m_ParamData, FLASH_PARAM_SIZE);
		}
 		if (Status != 0) {
 			return Status;
 		}
		return Status;
	}

	/**
	 * Applies the pending edits in place and returns the internal buffer itself, not a copy.
	 */
	public byte[] GetSysParamsToProgram()
	{
		if (m_maxPowerParam != -1)
		{
			m_ParamData[0] = (byte)'P';
			// The halved value is kept to its low 8 bits: 500 stores 250, while 600 gives 300 and
			// is stored as 44.
			m_ParamData[1] = (byte)(m_maxPowerParam/2);
		}
		// A zero first byte means no name was set; SetVolumeName("") still pads with spaces, so it
		// writes an all-space name.
		if (m_volName[0] != 0)
		{
			m_ParamData[VOLUME_NAME_OFFSET] = (byte)'V';
			System.arraycopy(m_volName, 0 ,m_ParamData, VOLUME_NAME_OFFSET+1, MBED_VOLUME_NAME_MAX_SIZE);	
		}
		else if (m_bVolNameRequired)
		{
			// The placeholder name is written only when the device has no name yet, so an existing
			// name is kept.
			if (m_ParamData[VOLUME_NAME_OFFSET] != 'V')
			{
				m_ParamData[VOLUME_NAME_OFFSET] = (byte)'V';
				m_ParamData[3] = (byte)'U';
				m_ParamData[4] = (byte)'N';
				m_ParamData[5] = (byte)'D';
				m_ParamData[6] = (byte)'E';
				m_ParamData[7] = (byte)'F';
				m_ParamData[8] = (byte)'I';
				m_ParamData[9] = (byte)'N';
				m_ParamData[10] = (byte)'E';
				m_ParamData[11] = (byte)'D';
				m_ParamData[12] = (byte)' ';
				m_ParamData[13] = (byte)' ';
			}
		}
		else
		{
			// With no board ID on the device and this exact stored name, board ID "0815" is
			// queued; SetBoardId sets the flag that the board-ID step below acts on.
			if ((m_ParamData[BOARD_ID_OFFSET] != 'B')
					&& (m_ParamData[VOLUME_NAME_OFFSET] == 'V')
					&& (m_ParamData[VOLUME_NAME_OFFSET+1] == 'D')
					&& (m_ParamData[VOLUME_NAME_OFFSET+2] == 'I')
					&& (m_ParamData[VOLUME_NAME_OFFSET+3] == 'S')
					&& (m_ParamData[VOLUME_NAME_OFFSET+4] == '_')
					&& (m_ParamData[VOLUME_NAME_OFFSET+5] == 'F')
					&& (m_ParamData[VOLUME_NAME_OFFSET+6] == '7')
					&& (m_ParamData[VOLUME_NAME_OFFSET+7] == '4')
					&& (m_ParamData[VOLUME_NAME_OFFSET+8] == '6')
					&& (m_ParamData[VOLUME_NAME_OFFSET+9] == 'N')
					&& (m_ParamData[VOLUME_NAME_OFFSET+10] == 'G'))
			{
				SetBoardId("0815");
			}
		}
		// Runs after the name step, so a delete overrides a newly set name; only the marker byte
		// is cleared and the characters stay.
		if (m_bDeleteVolName)
		{
			m_ParamData[VOLUME_NAME_OFFSET] = (byte)0xFF;
		}

		// A delete takes precedence over a newly set board ID.
		if (m_bDeleteMbedBoardId)
		{
			m_ParamData[BOARD_ID_OFFSET] = (byte)' ';
		}
		else if (m_bMbedBoardIdProgrammed)
		{
			m_ParamData[BOARD_ID_OFFSET] = (byte)'B';
			System.arraycopy(m_mbedBoardId, 0 , m_ParamData, BOARD_ID_OFFSET+1, MBED_BOARD_ID_SIZE);	
		}
		// Without the 'F' marker the flag byte is treated as 0 instead of the read-back 0xFF.
		if (m_ParamData[SYS_FLAGS_OFFSET] != 'F')
			m_ParamData[SYS_FLAGS_OFFSET+1]=(byte)0;
		if (m_dfuDoNoSwitchTargetPowerOff ==SYS_FLAG_SET)
			m_ParamData[SYS_FLAGS_OFFSET+1] |= SYS_FLAG_DFU_DO_NOT_POWER_OFF_TARGET;
		if (m_dfuDoNoSwitchTargetPowerOff == SYS_FLAG_CLEAR)
			m_ParamData[SYS_FLAGS_OFFSET+1] &= ~SYS_FLAG_DFU_DO_NOT_POWER_OFF_TARGET;
		// An empty flag byte is written as 0xFF 0xFF; for example, a read of 'F', 0x01 followed by
		// a clear ends as 0xFF 0xFF.
		if (m_ParamData[SYS_FLAGS_OFFSET+1]==0){
			m_ParamData[SYS_FLAGS_OFFSET] = (byte)0xFF;
			m_ParamData[SYS_FLAGS_OFFSET+1] = (byte)0xFF;
		}
		else{
			m_ParamData[SYS_FLAGS_OFFSET] = (byte)'F';
		}

		return m_ParamData;
	}
	
	public void SetVolumeName(String name)
	{
		// A shorter name is padded with spaces. Each char keeps only its low 8 bits.
		char[] Tmp = name.toCharArray();
		for (int i = 0; i < MBED_VOLUME_NAME_MAX_SIZE; i++)
			m_volName[i] = (byte)((i < Tmp.length) ? Tmp[i] : ' ');

	}
	
	public void DeleteVolumeName()
	{
		m_bDeleteVolName = true;
	}
	
	public void DeleteBoardId()
	{
		m_bDeleteMbedBoardId = true;
	}
	
	/**
	 * IDs longer than 4 chars are truncated, and shorter ones are padded, so "12" becomes "1200".
	 */
	public void SetBoardId(String boardId)
	{
		m_bMbedBoardIdProgrammed = true;
		char[] Tmp = boardId.toCharArray();
		int len = Tmp.length;

		if (len > MBED_BOARD_ID_SIZE){
			len = MBED_BOARD_ID_SIZE;
		}
		for (int i = 0; i < len; i++)
			m_mbedBoardId[i] = (byte)Tmp[i];
		
		// pad short board IDs with '0'
		for (int i = len; i < MBED_BOARD_ID_SIZE; i++)
			m_mbedBoardId[i] = (byte)'0';
	}
	
	public void SetMaxCurrent(int current)
	{
	  m_maxPowerParam = current;
	}

	/**
	 * After any call the flag is explicitly set or cleared and never left unchanged again.
	 */
	public void SetDfuDoNoSwitchTargetPowerOff(boolean onoff)
	{
     if (onoff){
    	 m_dfuDoNoSwitchTargetPowerOff=SYS_FLAG_SET;
     }
     else{
    	 m_dfuDoNoSwitchTargetPowerOff=SYS_FLAG_CLEAR;
     }
	}

	
	void SetVolumeNameRequired(boolean enable)
	{
		m_bVolNameRequired = enable;
	}
	
	
}
