/*
 * Starts the upgrade program: main loads the USB driver and lists the probes, then either runs the
 * command line mode and exits with its code, or builds the window on the Swing event thread.
 * m_devices and m_sysParams are parallel lists, with one SystemParam per device at the same index,
 * and EnumDevices rebuilds them together. Progress and errors go through SetProgressRange, Step
 * and DisplayError. These reach the window once m_gui is set, and go to standard output before
 * that or in command line mode.
 */
package com.st.stlinkupgrade.app;

import com.st.stlinkinterface.STLinkDevVersion;
import com.st.stlinkinterface.jni.STLinkDevInfo;
import com.st.stlinkupgrade.core.STLinkUpgrade;
import com.st.stlinkupgrade.core.SystemParam;
import com.st.stlinkupgrade.gui.STLinkUpgradeGui;

import java.util.ArrayList;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;

/**
 * The program's start: the window, or the command line mode when arguments are given
 */
public class STLinkIntegrationJava
{
	protected static final String USAGE = "Options: [-force_prog] [-id ID] [-type 2-6] [-max_current MA]"
			+ " [-volume_name NAME | -delete_volume_name] [-board_id ID | -delete_board_id] [-dfu_no_power_off on|off]";

	protected ArrayList<STLinkUpgrade> m_devices       = new ArrayList<>();
	protected ArrayList<SystemParam>   m_sysParams     = new ArrayList<>();	// one a device, in the same order
	protected STLinkUpgradeGui         m_gui           = null;
	protected int                      m_progressRange = 0;
	protected int                      m_progressSteps = 0;

	public static void main(String[] args)
	{
		final STLinkIntegrationJava app = new STLinkIntegrationJava();

		if (!STLinkUpgrade.LoadNativeCode(app)) {
			System.out.println("Can not load the ST-Link USB driver.");
			System.exit(1);
		}
		app.EnumDevices();
		if (args.length > 0) {
			// System.exit does not return, so the window is never built in command line mode.
			System.exit(app.RunCommandLine(args));
		}
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				STLinkUpgradeGui gui = new STLinkUpgradeGui();
				gui.CreateDialog(app);
				// Set only after the dialog is built, so until then progress and errors are
				// printed.
				app.m_gui = gui;
			}
		});
	}

	/**
	 * A device already listed keeps its object, so that it stays connected.
	 */
	public void EnumDevices()
	{
		ArrayList<STLinkUpgrade> devices = new ArrayList<>();
		ArrayList<SystemParam> sysParams = new ArrayList<>();
		long nbDevices = STLinkUpgrade.EnumDevices();

		for (int i = 0; i < nbDevices; i++) {
			STLinkDevInfo info = STLinkUpgrade.GetDeviceInfo(i);
			int known = FindDevice(info.m_enumUniqueID);
			// A device found again by its unique ID keeps its SystemParam and STLinkUpgrade
			// objects, and devices no longer enumerated are dropped. Example: a listing of [A, B]
			// followed by an enumeration of [C, A] gives [new C, old A].
			SystemParam sysParam = (known >= 0) ? m_sysParams.get(known) : new SystemParam();
			STLinkUpgrade dev = (known >= 0) ? m_devices.get(known) : new STLinkUpgrade(this, sysParam);
			dev.SetUniqueId(info.m_enumUniqueID);
			dev.SetUsed(info.m_inUse);
			dev.SetDisplayedName(GetBoardName(info.m_productId));
			devices.add(dev);
			sysParams.add(sysParam);
		}
		m_devices = devices;
		m_sysParams = sysParams;
	}

	protected int FindDevice(String uniqueId)
	{
		for (int i = 0; i < m_devices.size(); i++) {
			// A null ID matches nothing, so the result is -1.
			if (m_devices.get(i).GetUniqueId().equals(uniqueId))
				return i;
		}
		return -1;
	}

	protected static String GetBoardName(int productId)
	{
		switch (productId) {
			case 14148:
				return "ST-Link/V1";
			case 14152:
				return "ST-Link/V2";
			case 14155:
				return "ST-Link/V2-1";
			default:
				return "ST-Link";
		}
	}

	public int GetNbDevices()
	{
		return m_devices.size();
	}

	public STLinkUpgrade GetDevice(int index)
	{
		return m_devices.get(index);
	}

	public long ConnectStlink(STLinkUpgrade dev)
	{
		// Opens the device by its own ID, with an unknown firmware type and no forced
		// reprogramming.
		return dev.OpenInUpgradeMode(dev.GetUniqueId(), false, STLinkUpgrade.FIRMWARE_TYPE_UNKNOWN, false);
	}

	public long SetFirmwTypeToProgram(int index, int type)
	{
		return m_devices.get(index).SetFirmwareTypeToProgram(type);
	}

	public long ProgramFirmware(int index)
	{
		return m_devices.get(index).ProgramFirmware();
	}

	public long LeaveUpgradeMode(int index)
	{
		return m_devices.get(index).LeaveUpgradeMode();
	}

	public void SetProgressRange(int range)
	{
		m_progressRange = range;
		// Each new range restarts the step count, so Step counts from 1 again.
		m_progressSteps = 0;
		if (m_gui != null)
			m_gui.SetProgressBarRange(range);
	}

	public void Step()
	{
		// With no window, each step prints a line such as Progress: 3/5 for a range of 5.
		m_progressSteps++;
		if (m_gui != null)
			m_gui.SetProgressBar(m_progressSteps);
		else
			System.out.println("Progress: " + m_progressSteps + "/" + m_progressRange);
	}

	public void DisplayError(String errorMsg)
	{
		if (m_gui != null)
			m_gui.DisplayError(errorMsg);
		else
			System.out.println(errorMsg);
	}

	/**
	 * Upgrades one device as the options say; returns the process exit code.
	 */
	protected int RunCommandLine(String[] args)
	{
		// Settings are kept as actions and applied in command line order only after the device is
		// found. A later -delete_volume_name therefore undoes an earlier -volume_name.
		ArrayList<Consumer<SystemParam>> settings = new ArrayList<>();
		String id = null;
		int type = STLinkUpgrade.FIRMWARE_TYPE_UNKNOWN;
		boolean forceProg = false;

		try {
			for (int i = 0; i < args.length; i++) {
				switch (args[i]) {
					case "-force_prog":
						forceProg = true;
						break;
					case "-id":
						// A missing value makes args[++i] throw ArrayIndexOutOfBoundsException,
						// which ends in the usage text.
						id = args[++i];
						break;
					case "-type":
						// A non-numeric value throws NumberFormatException, a subclass of
						// IllegalArgumentException, so it is caught below as well.
						type = Integer.parseInt(args[++i]);
						break;
					case "-max_current":
						final int current = Integer.parseInt(args[++i]);
						settings.add(p -> p.SetMaxCurrent(current));
						break;
					case "-volume_name":
						final String name = args[++i];
						settings.add(p -> p.SetVolumeName(name));
						break;
					case "-delete_volume_name":
						settings.add(SystemParam::DeleteVolumeName);
						break;
					case "-board_id":
						final String boardId = args[++i];
						settings.add(p -> p.SetBoardId(boardId));
						break;
					case "-delete_board_id":
						settings.add(SystemParam::DeleteBoardId);
						break;
					case "-dfu_no_power_off":
						final String onOff = args[++i];
						if (!onOff.equals("on") && !onOff.equals("off"))
							throw new IllegalArgumentException(onOff);
						settings.add(p -> p.SetDfuDoNoSwitchTargetPowerOff(onOff.equals("on")));
						break;
					default:
						throw new IllegalArgumentException(args[i]);
				}
			}
		} catch (IllegalArgumentException | ArrayIndexOutOfBoundsException ex) {
			System.out.println(USAGE);
			// The exit code is 2 for bad options, 1 for a missing device or a failed upgrade, and
			// 0 for success.
			return 2;
		}

		// Without -id the first enumerated device is taken. With no devices, id stays null and
		// FindDevice returns -1.
		if ((id == null) && (GetNbDevices() > 0))
			id = GetDevice(0).GetUniqueId();
		int index = FindDevice(id);
		if (index < 0) {
			System.out.println((id == null) ? "No ST-Link found." : "Can not find device on system with ID = " + id);
			return 1;
		}
		STLinkUpgrade dev = m_devices.get(index);
		for (Consumer<SystemParam> setting : settings)
			setting.accept(m_sysParams.get(index));

		// Programming runs only if opening in upgrade mode succeeded, and status then holds the
		// first failure.
		long status = dev.OpenInUpgradeMode(id, true, type, forceProg);
		if (status == 0) {
			dev.SetFirmwareTypeToProgram(type);
			status = dev.ProgramFirmware();
		}
		// Also after a failure, so that a probe left in the loader returns to its firmware.
		long leaveStatus = dev.LeaveUpgradeMode();
		if ((status == 0) && (leaveStatus == 0))
			System.out.println("Upgrade successful.");
		STLinkDevVersion version = dev.GetFirmwareVersion();
		if (version != null)
			System.out.println("Firmware version: " + version.m_majorVer + "." + version.m_jtagVer + "." + version.m_swimVer);
		// Closes the device and frees the driver's resources before the exit code goes back to
		// main.
		dev.CloseDevice();
		STLinkUpgrade.FreeResources();
		// Returns 0 only if both programming and leaving upgrade mode returned 0.
		return ((status == 0) && (leaveStatus == 0)) ? 0 : 1;
	}
}
