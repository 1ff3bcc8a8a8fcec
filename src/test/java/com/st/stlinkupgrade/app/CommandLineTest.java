package com.st.stlinkupgrade.app;

import com.st.stlinkupgrade.Probes;
import com.st.stlinkupgrade.core.STLinkUpgrade;
import com.st.stlinkupgrade.core.STLinkV1DiskImage;
import com.st.stlinkupgrade.core.Aes_Encryption;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CommandLineTest
{
	static final int    PAGE   = 0x3C30;		// system parameters: offset 48 of the page at 0x08003C00

	Probes                m_probes;
	STLinkIntegrationJava m_app;
	String                m_output;

	@BeforeEach
	void SetUp() throws Exception
	{
		m_probes = new Probes();
	}

	/**
	 * What main does before the window or the command line mode
	 */
	void Start()
	{
		m_app = new STLinkIntegrationJava();
		STLinkUpgrade.LoadNativeCode(m_app);
		m_app.EnumDevices();
	}

	/**
	 * The command line mode as main runs it, without its exit
	 */
	int Run(String... args)
	{
		PrintStream out = System.out;
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		System.setOut(new PrintStream(output, true));
		try {
			Start();
			return m_app.RunCommandLine(args);
		} finally {
			System.setOut(out);
			m_output = output.toString();
		}
	}

	@Test
	void UpgradesAnOutdatedProbe() throws Exception
	{
		assertEquals(0, Run("-id", Probes.V2_1));
		assertTrue(m_output.contains("Progress: 5/5"), m_output);
		assertTrue(m_output.contains("Firmware version: 2.27.15"), m_output);
		m_probes.AssertProgrammed(Probes.V2_1, "f2_4.bin", 'B');
	}

	@Test
	void SystemParametersLandInTheParameterPage() throws Exception
	{
		assertEquals(0, Run("-max_current", "300", "-volume_name", "NODE", "-board_id", "0744", "-dfu_no_power_off", "on"));
		assertEquals("P\u0096VNODE       \u00ffB0744F\u0001", m_probes.Text(Probes.V2_1, PAGE, 22));
	}

	@Test
	void SystemParameterRules() throws Exception
	{
		// A blank probe given MSD/VCP firmware in update mode gets the placeholder volume name.
		Start();
		assertEquals(0, m_app.ConnectStlink(m_app.GetDevice(1)));
		m_app.GetDevice(1).SetUpToDateVersion(STLinkUpgrade.FIRMWARE_TYPE_STM32_DBG_MSD_VCP);
		m_app.SetFirmwTypeToProgram(1, STLinkUpgrade.FIRMWARE_TYPE_STM32_DBG_MSD_VCP);
		assertEquals(0, m_app.ProgramFirmware(1));
		assertEquals(0, m_app.LeaveUpgradeMode(1));
		assertEquals("VUNDEFINED  ", m_probes.Text(Probes.BLANK, PAGE + 2, 12));
		// A stored DIS_F746NG volume without board ID gets the board ID 0815; a cleared DFU flag drops the 'F' tag.
		assertEquals(0, Run("-id", Probes.BLANK, "-force_prog", "-volume_name", "DIS_F746NG", "-dfu_no_power_off", "on"));
		assertEquals("\u00ff\u00ff\u00ff\u00ff\u00ffF\u0001", m_probes.Text(Probes.BLANK, PAGE + 15, 7));
		assertEquals(0, Run("-id", Probes.BLANK, "-force_prog", "-dfu_no_power_off", "off"));
		assertEquals("VDIS_F746NG \u00ffB0815\u00ff\u00ff", m_probes.Text(Probes.BLANK, PAGE + 2, 20));
		// Deleting wins over setting.
		assertEquals(0, Run("-id", Probes.BLANK, "-force_prog", "-volume_name", "X", "-delete_volume_name", "-board_id", "1", "-delete_board_id"));
		assertEquals("\u00ffX          \u00ff 0815", m_probes.Text(Probes.BLANK, PAGE + 2, 18));
	}

	@Test
	void UpToDateFirmwareNeedsForceProg() throws Exception
	{
		m_probes.Add("0011FF000000000000000001", "product=14152 firmware=J version=2.27.0 dfu=2 flash=64 mode=app");
		assertEquals(1, Run("-id", "0011FF000000000000000001"));
		assertTrue(m_output.contains("use -force_prog to enforce reprogramming"), m_output);
		assertEquals(0, Run("-id", "0011FF000000000000000001", "-force_prog"));
		m_probes.AssertProgrammed("0011FF000000000000000001", "f2_1.bin", 'J');
	}

	@Test
	void FirmwareTypeChecks() throws Exception
	{
		assertEquals(1, Run("-id", Probes.BLANK));
		assertTrue(m_output.contains("ST-Link is blank. You must choose which firmware to program."), m_output);
		assertEquals(1, Run("-id", Probes.V2_1, "-type", "2"));
		assertTrue(m_output.contains("does not match the detected one"), m_output);
		// In update mode from the window, a programmed probe keeps its type.
		Start();
		assertEquals(0, m_app.ConnectStlink(m_app.GetDevice(0)));
		m_app.SetFirmwTypeToProgram(0, STLinkUpgrade.FIRMWARE_TYPE_STM32_DBG);
		assertEquals(28, m_app.ProgramFirmware(0));
		assertEquals(0, m_app.LeaveUpgradeMode(0));
		assertEquals('B', m_probes.Flash(Probes.V2_1)[0x3C20]);
	}

	@Test
	void FlashSizeAndOldLoaderChecks() throws Exception
	{
		m_probes.Add("0022FF000000000000000001", "product=14152 firmware=J version=2.20.0 dfu=2 flash=32 mode=dfu");
		m_probes.Add("0022FF000000000000000002", "product=14152 firmware=J version=2.20.0 dfu=0 flash=64 mode=dfu");
		assertEquals(1, Run("-id", "0022FF000000000000000001"));
		assertTrue(m_output.contains("Unexpected flash size for ST-Link micro."), m_output);
		assertEquals(1, Run("-id", "0022FF000000000000000002"));
		assertTrue(m_output.contains("Old firmware loader detected on ST-Link/V2."), m_output);
	}

	@Test
	void OldFirmwareOutsideTheLoaderIsRefused() throws Exception
	{
		m_probes.Add("0033FF000000000000000001", "product=14152 firmware=J version=2.17.0 dfu=2 flash=64 mode=app");
		assertEquals(1, Run("-id", "0033FF000000000000000001"));
		assertTrue(m_output.contains("ST-Link is not in the DFU mode. Please restart it."), m_output);
	}

	@Test
	void ProbeHeldByAnotherProgram() throws Exception
	{
		m_probes.Add("0044FF000000000000000001", "product=14152 firmware=J version=2.20.0 dfu=2 flash=64 inuse=true");
		assertEquals(1, Run("-id", "0044FF000000000000000001"));
		assertEquals("ST-Link/V2 (in use)", m_app.GetDevice(0).toString());
		assertTrue(m_output.contains("Access to ST-Link was denied by the system."), m_output);
	}

	@Test
	void StLinkV1UpgradeWritesItsDiskImage() throws Exception
	{
		m_probes.Add("0055FF000000000000000001", "product=14148 firmware=J version=1.10.0 dfu=0 flash=128 mode=dfu");
		assertEquals(0, Run("-id", "0055FF000000000000000001"));
		m_probes.AssertProgrammed("0055FF000000000000000001", "f1_1.bin", 'J');
		byte[] key = new byte[16];
		byte[] diskImage = new byte[STLinkV1DiskImage.data.length];
		Aes_Encryption.StrKeyToByteChar("best performance", key);
		Aes_Encryption.STlinkPCaes_Decry_Api(STLinkV1DiskImage.data, diskImage, key, diskImage.length);
		byte[] flash = m_probes.Flash("0055FF000000000000000001");
		assertArrayEquals(diskImage, Arrays.copyOfRange(flash, 0xD000, 0xD000 + diskImage.length));
	}
}
