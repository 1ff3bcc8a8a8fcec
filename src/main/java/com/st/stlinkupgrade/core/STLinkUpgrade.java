package com.st.stlinkupgrade.core;

import com.st.stlinkinterface.STLinkDevVersion;
import com.st.stlinkinterface.jni.STLinkDevInfo;
import com.st.stlinkinterface.jni.STLinkUSBDriverJni;
import com.st.stlinkupgrade.app.STLinkIntegrationJava;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class STLinkUpgrade {

	//Firmware types
	public  static final int	FIRMWARE_TYPE_UNKNOWN			= 0;		//!< Firmware type: unknown
	public  static final int	FIRMWARE_TYPE_VIRGIN			= 1;		//!< Firmware type: virgin
	public  static final int	FIRMWARE_TYPE_STM32_DBG			= 2;		//!< Firmware type: debug STM32
	public  static final int	FIRMWARE_TYPE_STM8_DBG			= 3;		//!< Firmware type: debug STM8
	public  static final int	FIRMWARE_TYPE_STM8_STM32_DBG	= 4;		//!< Firmware type: debug STM8 & STM32
	public  static final int	FIRMWARE_TYPE_STM32_DBG_MSD_VCP	= 5;		//!< Firmware type: debug STM32 MSD & VCP
	public	static final int	FIRMWARE_TYPE_STM32_DBG_IF2		= 6;		//!< Firmware type: debug STM32 IF2


	//Versions
	protected static final int FIRMWARE_MAJOR_VER_OLD_STLINK = 0x01;
	protected static final int FIRMWARE_JTAG_VER_OLD_STLINK = 0x0D;
	protected static final int FIRMWARE_SWIM_VER_OLD_STLINK = 0x04;

	protected static final int FIRMWARE_MAJOR_VER_STLINK_V2 = 0x02;
	protected static final int FIRMWARE_JTAG_VER_STLINK_V2 = 0x1B;
	protected static final int FIRMWARE_SWIM_VER_STLINK_V2 = 0x06;

	protected static final int FIRMWARE_MBED_VER= 0x0F;
	protected static final int FIRMWARE_AUDIO_VER= 0x01;
	public static final int FIRMWARE_JTAG_VER_FOR_PROTOS = 0x3F;  // JTAG version used by prototype boards

	protected final int FLASH_PAGE_SIZE = 1024;		//!< Flash page size
	protected final int FIRMWARE_PROG_FLAG_VAL = 0xA50027D3;	//!< Magic word to validate the upgrade pass

	protected int ALLOW_CHANGING_FIRMWARE_TYPE = 0;


	protected STLinkIntegrationJava m_parentApp;

	protected static STLinkUSBDriverJni	m_stlinkJni = new STLinkUSBDriverJni();
	protected STLinkDeviceDfu m_device;
	protected static long						m_nbEnumeratedDev = 0;
	protected int								m_FirmwareType;
	protected int								m_FirmwareTypeToProgram;
	protected STLinkDevVersion				m_upToDateVersion;
	protected STLinkDevVersion				m_detectedVersion;

	protected String m_enumUniqueId = "";
	protected boolean m_opened;
	protected boolean			m_updateInProgress;
	protected String m_displayName = "ST-Link";
	protected boolean m_bInUse;
	protected SystemParam m_sysParams;
	protected int	m_availableFlashSize = 0;		// Flash size in kB
	protected  int	m_movedUsbLoaderSize = 0;		// Size of the moved USB loader in bytes (0 if not moved)

	public STLinkUpgrade(STLinkIntegrationJava parentApp, SystemParam sysParams){
		m_parentApp = parentApp;
		m_device = new STLinkDeviceDfu(m_stlinkJni);
		m_FirmwareType = STLinkUpgrade.FIRMWARE_TYPE_UNKNOWN;
		m_FirmwareTypeToProgram = FIRMWARE_TYPE_UNKNOWN;
		m_sysParams = sysParams;
		m_opened = false;
		m_updateInProgress = false;
		m_bInUse = false;
	}

	public void CloseDevice(){
		m_device.CloseStlink();
	}

	public static boolean LoadNativeCode(STLinkIntegrationJava parentApp){
		return m_stlinkJni.LoadNativeCode(parentApp);
	}

	public static void FreeResources(){
		if(m_stlinkJni.IsNativeLoaded())
			m_stlinkJni.FreeLibrary();
	}

	private void DisplayError(String errorMsg){
		m_parentApp.DisplayError(errorMsg);
	}

	/**
	 * Request the enumeration of the devices
	 *
	 * @return the number of enumerated devices, or -1 on failure
	 */
	public static long EnumDevices(){

		long			status;
		final int		ApiVersion = 0;
		final boolean	withAutoReconnect = false;

		// The count is reset first, so a failed enumeration makes GetDeviceInfo return null for
		// every index.
		m_nbEnumeratedDev = 0;
		if (m_stlinkJni.IsNativeLoaded())
		{
			status = m_stlinkJni.Reenumerate(ApiVersion, withAutoReconnect);
			if ((status == 1) || (status == 4181))
			{
				m_nbEnumeratedDev = m_stlinkJni.GetNbDevices(ApiVersion);
				return m_nbEnumeratedDev;
			}
		}

		return -1;
	}

	public static STLinkDevInfo GetDeviceInfo(int dev){
		STLinkDevInfo info = null;
		final int		ApiVersion = 0;
		// Returns null for an index outside the last enumeration or when native code is not
		// loaded.
		if (dev < m_nbEnumeratedDev) {
			if (m_stlinkJni.IsNativeLoaded()) {
				info = new STLinkDevInfo();
				m_stlinkJni.GetDeviceInfo(ApiVersion, dev, info);
			}
		}


		return info;
	}

	/**
	 *
	 * @return the detected version of the firmware (note that the version
	 *  of the up to date firmware can be different), or null if the
	 *  device is not opened
	 */
	public STLinkDevVersion GetFirmwareVersion(){
		if(m_device.IsStlinkOpened())
			return m_detectedVersion;
		else
			return null;
	}

	/**
	 * Gets the most recent version of the firmware. For example it
	 * can be newer than the current one, or it can be depending
	 * on the specified type.
	 *
	 * @return the expected version of the firmware
	 */
	public STLinkDevVersion GetFirmwareUpToDateVersion() {
		return m_upToDateVersion;
	}

	/**
	 * Gets the current type of the firmware.
	 *
	 * @return the firmware type (one of the FIRMWARE_TYPE_* values)
	 */
	public int GetFirmwareType() {
		return m_FirmwareType;
	}

	/**
	  * Opens the ST-Link device and put it in DFU mode to be able to update.
	  *
	  * @param pDeviceName unique enumeration ID of the device
	  * @param do_upgrade If true, the upgrade is attempted for real.
	  * Otherwise the system only checks from the current version what could be flashed (determines
	  * the type of firmware then for example).
	  * @param UpType the firmware type when writing on the device
	  * @param force_prog if true, reprogramming is allowed even when the firmware is up to date
	  * @return 0 on success, an error code otherwise
	  */
	public long OpenInUpgradeMode(String pDeviceName, boolean do_upgrade, int UpType, boolean force_prog){

		STLinkDevInfo	devInfo = null;
		long			status = 0;
		int			app = 0;		// API index
		final boolean WITH_RESET = true;
		// Mark as not opened
		m_opened = false;
		if (pDeviceName == null)
			return 20;

		// Try to retrieve the stlinkDevId from the unique id name
		int i;
		// The loop index becomes the device index passed to OpenStlink. m_nbEnumeratedDev is 0
		// until EnumDevices succeeds, so without it every ID is reported as not found.
		for (i = 0; i < m_nbEnumeratedDev; i++) {
			devInfo = GetDeviceInfo(i);
			if ((devInfo != null) && devInfo.m_enumUniqueID.equals(pDeviceName))
				break;
		}
		if (i >= m_nbEnumeratedDev) {
			DisplayError("Can not find device on system with ID = " + pDeviceName);
			return 20;
		}

		// Open the device
		status = m_device.OpenStlink(app, i, WITH_RESET);
		if (status != 0) {
			if (status == 29) {	// Platform not supported
				String platformDetail = "";
				if (devInfo != null) {
					if (devInfo.m_productId == 14148) {	// ST-Link/V1
						platformDetail = " (ST-Link/V1";
						if (m_stlinkJni.GetPlatformName() != null)
							platformDetail += " on " + m_stlinkJni.GetPlatformName();
						platformDetail += ")";
					}
				}
				DisplayError("ST-Link board not supported on the current platform" + platformDetail);
			} else {
				if (status == 30) {
					DisplayError("Access to ST-Link was denied by the system. Ensure it is not already in use, and that you have enough rights.");
				} else {
					DisplayError("Error connecting to device " + this.toString() + " (error 0x" + Long.toHexString(status) + "); check the USB connection and refresh the device list");
				}
			}
		} else {
			STLinkDevVersion version = m_device.GetVersion();
			status = m_device.GetCurrentMode();

			// Check upgrade need and loading
			if ((status == 0) && !m_device.IsDfuMode() && ((version.m_majorVer > 2)
					|| ((version.m_majorVer == 2) && (version.m_jtagVer >= 18)))	// Minimum version for GoToUsbLoader is 2.J18
					) {
				status = m_device.GoToUsbLoader();
				if (status == 0) {
					status = m_device.GetCurrentMode();
				} else {

					if (status == 2) {
						DisplayError("ST-Link DLL error. Check software installation.");
					} else {
						if (status == 4) {
							DisplayError("No ST-Link found after GoToUsbLoader command. Wait for the end of USB enumeration then try again.");
						} else {
							if (status == 25) {
								DisplayError("Error in GoToUsbLoader command. Ensure the hardware is recent enough for the software. Try to restart it.");
							} else {
								if (status == 27) {
									DisplayError("Error after GoToUsbLoader command. Ensure the hardware is recent enough for the software. Try to restart it.");
								} else {
									if (status == 26) {
										// The mode is not read again here; the IsDfuMode check
										// below still decides.
										status = 0;		// Treated as success
									} else {
										if (status == 30) {
											DisplayError("Access to ST-Link was denied by the system. Ensure it is not already in use, and that you have enough rights.");
										} else {
											if (status == 31) {
												DisplayError("Error during ST-Link devices enumeration. Check the USB connection and refresh the device list.");
											} else {
												DisplayError("Unexpected error during opening (" + status + ").");
											}
										}
									}

								}
							}
						}
					}

				}
			}
		}

        // Get the content of the ST-LINK
        if (status == 0) {
            if (!m_device.IsDfuMode()) {
                DisplayError("ST-Link is not in the DFU mode. Please restart it.");
                status = 25;
				CloseDevice();
            } else {
                status = m_device.GetDevInfo();
            }
        }

        if (status == 0) {
            //Check the flash size
            m_availableFlashSize = m_device.GetFlashSizeKb();
            // The rest of this block still runs, but nothing resets the status to 0.
            if ((m_availableFlashSize < 64)) {
                DisplayError("Unexpected flash size for ST-Link micro. Don't know how to upgrade.");
                status = 28;
            }

            // Boot flags exist only from DFU version 2. Bit 0 forces 128 kB. Bit 1 reserves 0x5000
            // bytes for the moved loader, which shrinks MAX_FILESIZE.
            if ((m_device.GetDfuVersion() >= 2)) {
                m_device.GetBootInfo();
                if ((m_device.GetBootFlags() & 0x0001) == 1) //128 kB Flash
                {
                    m_availableFlashSize = 128;
                }
                if ((m_device.GetBootFlags() & 0x0002) == 2) //USB loader moved
                {
                    m_movedUsbLoaderSize = 0x5000;
                } else {
                    m_movedUsbLoaderSize = 0;
                }
            }

            //Volume name not required by default
            m_sysParams.SetVolumeNameRequired(false);

            //Config Type by content
            switch (m_device.m_versionFlag & 0xFF) {

                case 0x41: // 'A'
                    m_FirmwareType = STLinkUpgrade.FIRMWARE_TYPE_STM32_DBG_IF2;
                    break;
                case 0x42: // 'B'
                    m_FirmwareType = STLinkUpgrade.FIRMWARE_TYPE_STM32_DBG_MSD_VCP;
                    break;
                case 0x4A: // 'J'
                    m_FirmwareType = STLinkUpgrade.FIRMWARE_TYPE_STM32_DBG;
                    break;
                case 0x4D: // 'M'
                    m_FirmwareType = STLinkUpgrade.FIRMWARE_TYPE_STM8_STM32_DBG;
                    break;
                case 0x53: // 'S'
                    m_FirmwareType = STLinkUpgrade.FIRMWARE_TYPE_STM8_DBG;
                    break;
                case 0xFF:
                    m_FirmwareType = STLinkUpgrade.FIRMWARE_TYPE_VIRGIN;

                    break;
                default:
                    break;
            }

			// When set to 1, every board is treated as blank, so any firmware type can be chosen.
			if(ALLOW_CHANGING_FIRMWARE_TYPE == 1)
				m_FirmwareType = FIRMWARE_TYPE_VIRGIN;

			// Prototype boards with this product ID and JTAG 0x3F are forced to MSD/VCP whatever
			// their flag says.
			if((m_device.GetVersion().m_productId == 14155 ) && (m_device.GetVersion().m_jtagVer == FIRMWARE_JTAG_VER_FOR_PROTOS))
				m_FirmwareType = FIRMWARE_TYPE_STM32_DBG_MSD_VCP;

			//Boards other than ST-LINK/V1 need DFU version 1 or 2
			if((m_device.GetVersion().m_productId != 14148) &&
					(m_device.GetDfuVersion() != 1) && (m_device.GetDfuVersion() != 2)) {
				DisplayError("Old firmware loader detected on ST-Link/V2.\r\nFor full operation (especially SWV support), please contact ST for upgrading.");
				status = 28;
			}

		}

		// Manage upToDate version adjustments
		if (status == 0) {

            if (m_FirmwareType == STLinkUpgrade.FIRMWARE_TYPE_UNKNOWN) {
                DisplayError("The content of the ST-Link is corrupt.");
                status = 28;
            } else {
                m_detectedVersion = m_device.GetVersion();
                if (m_FirmwareType == STLinkUpgrade.FIRMWARE_TYPE_VIRGIN) {
                    // A blank board reports version 0.0.0, so any target counts as newer.
                    m_detectedVersion.m_majorVer = 0;
                    m_detectedVersion.m_jtagVer = 0;
                    m_detectedVersion.m_swimVer = 0;
                    if (do_upgrade) {
                        if (UpType == STLinkUpgrade.FIRMWARE_TYPE_UNKNOWN) {
                            DisplayError("ST-Link is blank. You must choose which firmware to program.");
                            status = 28;
                        } else {
                            m_FirmwareType = UpType;
                        }
                    }
                } else if (do_upgrade && (m_FirmwareType != UpType)
                        && (UpType != STLinkUpgrade.FIRMWARE_TYPE_UNKNOWN)
                        && (m_detectedVersion.m_jtagVer != FIRMWARE_JTAG_VER_FOR_PROTOS)) //if the firmware detected does not match the specified one -> error
                {
					DisplayError("The specified firmware type does not match the detected one: can not update.");
					status = 28;
				}

				m_upToDateVersion = ComputeUpToDateVersion(m_FirmwareType);

				if (do_upgrade && (m_detectedVersion != null)) {
					// Each type compares only the version fields it uses. The combined types need
					// both JTAG and SWIM at or above target. Example: a V2 board in STM32 debug
					// mode at J27 against target 0x1B is already up to date, so the result is 28
					// unless force_prog is set.
					if (!force_prog && ((m_FirmwareType == STLinkUpgrade.FIRMWARE_TYPE_STM32_DBG
							&& (m_detectedVersion.m_jtagVer >= m_upToDateVersion.m_jtagVer))
							|| (m_FirmwareType == STLinkUpgrade.FIRMWARE_TYPE_STM8_DBG
							&& (m_detectedVersion.m_swimVer >= m_upToDateVersion.m_swimVer))
							|| ((m_FirmwareType == STLinkUpgrade.FIRMWARE_TYPE_STM8_STM32_DBG)
							|| (m_FirmwareType == STLinkUpgrade.FIRMWARE_TYPE_STM32_DBG_MSD_VCP)
							|| (m_FirmwareType == STLinkUpgrade.FIRMWARE_TYPE_STM32_DBG_IF2))
							&& ((m_detectedVersion.m_jtagVer >= m_upToDateVersion.m_jtagVer)
							&& (m_detectedVersion.m_swimVer >= m_upToDateVersion.m_swimVer))))
					{
						DisplayError("Detected firmware is up to date; use -force_prog to enforce reprogramming.");
						status = 28;
					}
				}

			}

		}

		// Store if the operation was successful or not
		if (status == 0) {
			m_opened = true;
		}

		return status;
	}

	protected STLinkDevVersion ComputeUpToDateVersion(int iType){
		STLinkDevVersion pUpToDateVersion = new STLinkDevVersion();
		int		lType = iType;
		int	lJtag, lSwim;
		lJtag = 0;
		lSwim = 0;

		//Virgin or unknown: use the current firmware type
		if ((iType == STLinkUpgrade.FIRMWARE_TYPE_VIRGIN) || (iType == STLinkUpgrade.FIRMWARE_TYPE_UNKNOWN))
			lType = m_FirmwareType;

		// Without a device version, major, JTAG and SWIM all stay 0.
		if (m_device.GetVersion() != null) {
			pUpToDateVersion.m_vendorId = m_device.GetVersion().m_vendorId;
			pUpToDateVersion.m_productId = m_device.GetVersion().m_productId;

			//Get the up-to-date version number, depending on ST-LINK version
			if (pUpToDateVersion.m_productId == 14148) //ST-LINK/V1
			{
				pUpToDateVersion.m_majorVer = STLinkUpgrade.FIRMWARE_MAJOR_VER_OLD_STLINK;
				lJtag = STLinkUpgrade.FIRMWARE_JTAG_VER_OLD_STLINK;
				lSwim = STLinkUpgrade.FIRMWARE_SWIM_VER_OLD_STLINK;
			} else //ST-LINK/V2	ST-LINK/V2-1
			{
				pUpToDateVersion.m_majorVer = STLinkUpgrade.FIRMWARE_MAJOR_VER_STLINK_V2;
				lJtag = STLinkUpgrade.FIRMWARE_JTAG_VER_STLINK_V2;
				lSwim = STLinkUpgrade.FIRMWARE_SWIM_VER_STLINK_V2;
			}
		}

		switch (lType) {
			case STLinkUpgrade.FIRMWARE_TYPE_UNKNOWN: //unknown firmware type
			case STLinkUpgrade.FIRMWARE_TYPE_VIRGIN: //virgin firmware type
				pUpToDateVersion.m_jtagVer = 0;
				pUpToDateVersion.m_swimVer = 0;
				break;
			case STLinkUpgrade.FIRMWARE_TYPE_STM32_DBG: //STM32 debug
				pUpToDateVersion.m_jtagVer = lJtag;
				pUpToDateVersion.m_swimVer = 0;
				break;
			case STLinkUpgrade.FIRMWARE_TYPE_STM8_DBG: //STM8 debug
				pUpToDateVersion.m_jtagVer = 0;
				pUpToDateVersion.m_swimVer = lSwim;
				break;
			case STLinkUpgrade.FIRMWARE_TYPE_STM8_STM32_DBG: //STM8 & STM32 debug
				pUpToDateVersion.m_jtagVer = lJtag;
				pUpToDateVersion.m_swimVer = lSwim;
				break;
			// For MSD/VCP and IF2 the SWIM field carries a separate version number, not a SWIM
			// one.
			case STLinkUpgrade.FIRMWARE_TYPE_STM32_DBG_MSD_VCP: //STM32 MBED
				pUpToDateVersion.m_jtagVer = lJtag;
				pUpToDateVersion.m_swimVer = FIRMWARE_MBED_VER;
				break;
			case STLinkUpgrade.FIRMWARE_TYPE_STM32_DBG_IF2: //STM32 IF2
				pUpToDateVersion.m_jtagVer = lJtag;
				pUpToDateVersion.m_swimVer = FIRMWARE_AUDIO_VER;
				break;
			default:
				break;
		}
		return pUpToDateVersion;
	}

	public void SetUpToDateVersion(int iType){
		m_upToDateVersion = ComputeUpToDateVersion(iType);
	}

	protected long DecipherAndProgramData(BufferedInputStream dataStream, long dataSize, long addr, int maxChunkSize){
		long status = 0;
		byte[] data = new byte[maxChunkSize];
		long nbCodeBytes = 0;
		long nbPortion = 0;
		try {
			// Each read is programmed at addr plus the bytes consumed so far. The loop ends once
			// dataSize bytes are consumed or a block fails. A read error returns 28.
			while ((nbPortion < dataSize) && (status == 0)) {
				nbCodeBytes = dataStream.readNBytes(data, 0, maxChunkSize);
				if(nbCodeBytes > 0){
					// Upload part by part the firmware
					status = DecipherAndProgramData(Arrays.copyOf(data, (int) nbCodeBytes), addr + nbPortion, maxChunkSize);
					nbPortion += nbCodeBytes;
				}
			}
		} catch (IOException except) {
			DisplayError("Failure reading file: " + except.getMessage());
			return 28;
		}

		return status;
	}

	protected long DecipherAndProgramData(byte[] data, long baseAddress, int maxChunkSize){
		long status = 0;
		// The output length is rounded up to whole 4-byte words. For example, 1001 becomes 1004
		// and 3072 stays 3072.
		byte[] dataToProgram = new byte[ ((data.length + 3 )/4)*4 ];
		byte[] key =new byte[16] ;
		Aes_Encryption.StrKeyToByteChar("best performance", key);

		Aes_Encryption.STlinkPCaes_Decry_Api(data, dataToProgram,
				key, data.length);
		byte[] dataBlock;
		int nbPortion = 0;
		int blockSize;
		int nbRemBytes =  dataToProgram.length;
		// Sends blocks of at most maxChunkSize with one progress step per block. It stops at the
		// first download that returns nonzero.
		while ((nbRemBytes > 0) && (status == 0)) {
			if(nbRemBytes > maxChunkSize){
				blockSize = maxChunkSize;
			}
			else{
				blockSize = nbRemBytes;
			}

			dataBlock = Arrays.copyOfRange(dataToProgram, nbPortion, nbPortion+blockSize);
			status = m_device.Download(baseAddress, dataBlock, blockSize);

			m_parentApp.Step();
			baseAddress += blockSize;
			nbRemBytes -= blockSize;
			nbPortion += blockSize;
		}

		return status;
	}

	/**
	 * Writes the up to date firmware image to the ST-Link flash.
	 *
	 * @return 0 on success, an error code otherwise
	 */
	public long ProgramFirmware(){
		long				status = 0;
		byte[]					buffer = new byte[FLASH_PAGE_SIZE];	// Buffer that will be written in the flash
		final int			chunkSize = 0xC00;		// Size by which the file is sliced (3 kB)
		int					i;
		int					typeToProgram = FIRMWARE_TYPE_UNKNOWN;
		int					versionFlag = -1;	// Firmware type character stored in the flash
		long				nbCodes = 0;
		long				sizeOfCode = 0;	// Size of the full firmware image
		long				addrToProgram;
		byte[]				targetVersion = new byte[2];
		// Example with 128 kB and a moved loader: 127*1024 - 0x4000 - 0x5000 = 93184 bytes. With
		// 64 kB and no move: 64512 - 16384 = 48128 bytes.
		final long			MAX_FILESIZE = ((m_availableFlashSize - 1) * 1024) - 0x4000 - m_movedUsbLoaderSize;	// Flash size - last page - 0x4000 reserved - USB loader size if moved
		BufferedInputStream firmwarePortion = null;
		boolean				UseOldStlink = false;

		// An unknown or virgin request means the detected type is kept. A different type is
		// accepted only when the board is blank.
		typeToProgram = m_FirmwareTypeToProgram;

		UseOldStlink = (m_device.GetVersion().m_productId == 14148);	// True for ST-Link/V1

		String firmName = null;
		//Get the right firmware version
		if ((typeToProgram == STLinkUpgrade.FIRMWARE_TYPE_UNKNOWN) || (typeToProgram == STLinkUpgrade.FIRMWARE_TYPE_VIRGIN)) {
			typeToProgram = m_FirmwareType;
		}
		else {
			if ((typeToProgram != m_FirmwareType)
					&& (m_FirmwareType != STLinkUpgrade.FIRMWARE_TYPE_VIRGIN)) {
				DisplayError("Can not change the type of firmware from " + m_FirmwareType + " to " + typeToProgram);
				return 28;
			}
		}
		// Packs the target version into two bytes. The major goes in the top 4 bits, the 6-bit
		// JTAG value is split 4 and 2 across the bytes, and SWIM takes the low 6 bits. Example:
		// major 2, JTAG 0x1B, SWIM 6 gives 0x26 0xC6. Larger values are cut to 4 or 6 bits.
		targetVersion[0] = (byte)(((m_upToDateVersion.m_majorVer<<4) &0xF0) | ((m_upToDateVersion.m_jtagVer>>2) &0x0F)) ;
		targetVersion[1] = (byte)((((m_upToDateVersion.m_jtagVer)<<6)&0xC0) | ((m_upToDateVersion.m_swimVer)&0x3F));
		firmName = null;

		switch(typeToProgram) {
			case STLinkUpgrade.FIRMWARE_TYPE_STM32_DBG: //STM32 debug interface
				versionFlag = 0x4A; // 'J'
				if (UseOldStlink) //ST-LINK/V1
				{
					firmName = "f1_1.bin";

				} else //ST-LINK/V2
				{
					firmName = "f2_1.bin";
				}
				break;
			case STLinkUpgrade.FIRMWARE_TYPE_STM8_DBG: //STM8 debug interface
				versionFlag = 0x53; // 'S'
				if (UseOldStlink) //ST-LINK/V1
				{
					firmName = "f1_2.bin";

				} else //ST-LINK/V2
				{
					firmName = "f2_2.bin";
				}
				break;
			case STLinkUpgrade.FIRMWARE_TYPE_STM8_STM32_DBG: //STM8 & STM32 debug interface
				versionFlag = 0x4D; // 'M'
				if (UseOldStlink) //ST-LINK/V1
				{
					firmName = "f1_3.bin";
				} else //ST-LINK/V2
				{
					firmName = "f2_3.bin";
				}
				break;
			case STLinkUpgrade.FIRMWARE_TYPE_STM32_DBG_MSD_VCP: //STM32 interface
				versionFlag = 0x42; // 'B'
				firmName = "f2_4.bin"; // MBED, only on ST-LINK/V2
				// The volume name is requested only when a blank board receives MSD/VCP firmware.
				if (m_FirmwareType == STLinkUpgrade.FIRMWARE_TYPE_VIRGIN) {
					m_sysParams.SetVolumeNameRequired(true);
				}
				break;
			case STLinkUpgrade.FIRMWARE_TYPE_STM32_DBG_IF2: //STM32 interface
				versionFlag = 0x41; // 'A'
				firmName = "f2_5.bin"; // IF2, only on ST-LINK/V2
				break;
			default:

				break;
		}
		if (firmName == null) {
			DisplayError("Can not find data for upgrade.");
			status = 28 ;
		}

		// Get the firmware size and program it part by part into the ST-Link
		if (status == 0) {
			try {
				// First pass to know the size of the file
				sizeOfCode = 0;
				firmwarePortion = new BufferedInputStream(getClass().getResourceAsStream(firmName));
				do {
					//read the next byte
					i = -1;

					try {
						i = firmwarePortion.read();
					}
					catch (IOException ioe) {
						DisplayError("Failure opening file " + firmName + ": " + ioe.getMessage());
					}

					if (i != -1)
						sizeOfCode++;

				} while (i != -1);

				//Determine the number of chunkSizes needed in file for code
				nbCodes = 0;
				firmwarePortion.close();
				// Reopen it
				firmwarePortion =  new BufferedInputStream(getClass().getResourceAsStream(firmName));

			} catch (IOException ioe) {
				DisplayError("Failure getting firmware data");
			}

			// Both checks run before any flash write, so a rejected image leaves the board
			// untouched.
			if (sizeOfCode == 0) {
				status = 28; // error if sizeOfCode == 0
			} else if (sizeOfCode > MAX_FILESIZE) {
				sizeOfCode = sizeOfCode - MAX_FILESIZE;
				//End-of-flash test
				DisplayError("The up-to-date firmware is too big for this board (" + sizeOfCode + " bytes in excess). Can't update.");
				status = 28;
			}

		}

		if (status == 0) {
			//Upload firmware into ST-LINK flash automatically
			m_updateInProgress = true;
			if (sizeOfCode != 0)	// Nb chunks of codes
			{
				// Ceiling division. For example, 7000 bytes in 3072-byte chunks is 1 + 6999/3072 =
				// 3 chunks.
				nbCodes = 1 + ((sizeOfCode - 1) / chunkSize);
			} else {
				nbCodes = 0;
			}
			long nbMbedCodes = 0;
			if (UseOldStlink) {
				if (STLinkV1DiskImage.data.length > 0)
					nbMbedCodes = 1 + ((STLinkV1DiskImage.data.length - 1) / chunkSize);	// Info displayed in the progress bar
			}
			// nbMbedCodes is nonzero only on ST-Link/V1 with a non-empty disk image.
			m_parentApp.SetProgressRange((int) (nbCodes + nbMbedCodes + 3));			// Initialize the nb of steps in the progress bar (3 extra steps: erase flag, parameters, flag)

			for (i = 0; i < FLASH_PAGE_SIZE; i++) {
				buffer[i] = (byte) 0xFF;
			}

			//First step -- Erase the upgrade flag
			long firmwareReloadFlagOffset = 0x08000000 + m_availableFlashSize * FLASH_PAGE_SIZE - 4;	// Last offset of the NVM
			// The flag is cleared before anything else and set again only as the last step. If any
			// later step fails, no valid flag is left behind.
			status = m_device.Download(firmwareReloadFlagOffset - 12, buffer, 16);

			if (status == 0) {
				m_parentApp.Step();
				long addrMemSecurityStart = 0x08004000;
				status = DecipherAndProgramData(firmwarePortion, sizeOfCode, addrMemSecurityStart, chunkSize);
			}
			// On ST-Link/V1 the disk image follows the firmware at 0x0800D000 and uses the same
			// chunk size.
			if ((status == 0) && UseOldStlink) // Program ST-Link V1 flash
			{
				long addrMemMbedStart = 0x08000000 + 0xD000;
				status = DecipherAndProgramData(STLinkV1DiskImage.data, addrMemMbedStart, chunkSize);
			}

			if (status != 0) {

				DisplayError("Upgrade Error, Please try again.");
			}

			if (firmwarePortion != null) {
				try {
					firmwarePortion.close();
				} catch (IOException ioe) {
					DisplayError("Failure closing file: " + ioe.getMessage());
				}
			}

			if (status == 0) {

				byte[] key=new byte[16];
				Aes_Encryption.StrKeyToByteChar("What are you doing", key);
				// Builds the parameter page in the buffer, which is still all 0xFF from the fill
				// above. The encrypted unique ID starts at 0, the type character is at 0x20,
				// system parameters start at 48, and the version sits in the last two bytes.
				Aes_Encryption.STlinkPCaes_Encry_Api(m_device.m_UniqueID, buffer,
						key, m_device.m_UniqueID.length);
				buffer[0x20] = (byte) versionFlag; // Firmware type character
				buffer[0x3FE] = targetVersion[0];	// New version
				buffer[0x3FF] = targetVersion[1];

				//Third step -- Program system parameter
				// Get system parameter and set it to device
				status = m_sysParams.GetInitialDataFromDevice(m_device);
				if (status != 0) {
					DisplayError("Error getting previous values of parameters (USB max current, volume name).");
				}
			}

			if (status == 0) {

				byte[] tmpBuffer = m_sysParams.GetSysParamsToProgram();
				// The parameters are copied after the version bytes are set. They must stay at
				// most 974 bytes, or they overwrite 0x3FE/0x3FF. Past 976 bytes the copy throws.
				System.arraycopy(tmpBuffer,0,buffer,48 , tmpBuffer.length);

				// This is the 1 kB page just below 0x08004000, where the firmware image starts.
				addrToProgram = 0x08003C00;
				status = m_device.Download(addrToProgram, buffer, FLASH_PAGE_SIZE);
				if (status != 0){
					DisplayError("Upgrade Error, Please try again.");
				}
				m_parentApp.Step();
			}

			//Fourth step -- Program flag
			if (status == 0) {
				//Activate flag to reprogram new firmware, next time

				for (i = 0; i < 12; i++) {
					buffer[i] = (byte) 0xFF;
				}
				ByteBuffer wrapped = ByteBuffer.wrap(buffer); // big-endian by default
				wrapped.order(ByteOrder.LITTLE_ENDIAN); // flag written little-endian
				// Only bytes 0-15 are sent, so bytes 12-15 land exactly on
				// firmwareReloadFlagOffset. The 12 leading 0xFF bytes replace the encrypted ID
				// written earlier in that range.
				wrapped.putInt(12, FIRMWARE_PROG_FLAG_VAL);

				status = m_device.Download(firmwareReloadFlagOffset - 12, buffer, 16);

				if (status != 0) {
					DisplayError("Upgrade Error, Please try again.");
				}
				m_parentApp.Step();	// Progress bar
			}
		}
		m_updateInProgress = false;

		return status;
	}

	/**
	 * Leaves upgrade mode and checks the version of the requested device
	 *
	 * @return status of the operation
	 */
	public long LeaveUpgradeMode(){
		long status = 0;

		if ((m_device != null) && (m_device.IsStlinkOpened()))
		{
			// The board counts as disconnected even if DfuExit fails. The detected version is
			// refreshed only on success.
			status = m_device.DfuExit();
			if (status == 0) {
				m_detectedVersion = m_device.GetVersion();
			}
			m_opened = false;
		}

		return status;
	}

	public void SetUniqueId(String pUniqueID){
		m_enumUniqueId = pUniqueID;
	}

	public String GetUniqueId(){
		return m_enumUniqueId;
	}

	public boolean IsConnected(){
		return m_opened;
	}

	public boolean IsUpdating() {
		return m_updateInProgress;
	}

	public void SetUsed(boolean bInUse){
		m_bInUse = bInUse;
	}

	public void SetDisplayedName(String name){
		m_displayName = name;
	}

	@Override
	public String toString(){
		if(m_bInUse)
			return m_displayName+" (in use)";
		return m_displayName;
	}

	public long SetFirmwareTypeToProgram(int type){
		m_FirmwareTypeToProgram = type;
		return 0;
	}
}
