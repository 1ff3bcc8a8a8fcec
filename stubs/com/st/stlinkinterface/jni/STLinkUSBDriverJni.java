// Stand-in for the native ST-Link USB driver and the probes attached to it. There is nothing native
// to load: the probes are the files <ID>.properties of the folder that the system property
// stlink.probes names (default stubs/probes), each simulated by a SimulatedProbe.
package com.st.stlinkinterface.jni;

import com.st.stlinkupgrade.app.STLinkIntegrationJava;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class STLinkUSBDriverJni
{
	public static final int STLINK_JNI_REQUEST_READ  = 1;
	public static final int STLINK_JNI_REQUEST_WRITE = 0;

	static final int STATUS_NO_DEVICE     = 4;
	static final int STATUS_ACCESS_DENIED = 30;

	protected boolean                   m_loaded     = false;
	protected List<SimulatedProbe>      m_probes     = new ArrayList<>();
	protected Map<Long, SimulatedProbe> m_handles    = new HashMap<>();
	protected long                      m_nextHandle = 1;

	public boolean LoadNativeCode(STLinkIntegrationJava app)
	{
		m_loaded = true;
		return true;
	}

	public boolean IsNativeLoaded()
	{
		return m_loaded;
	}

	public void FreeLibrary()
	{
		m_loaded = false;
	}

	public boolean IsWindows()
	{
		return System.getProperty("os.name").startsWith("Windows");
	}

	public String GetPlatformName()
	{
		return System.getProperty("os.name");
	}

	/**
	 * Rescans the probe folder: a new file is a probe plugged in, a missing one a probe pulled out.
	 */
	public synchronized long Reenumerate(int ifId, boolean autoReconnect)
	{
		File[] files = new File(System.getProperty("stlink.probes", "stubs/probes")).getAbsoluteFile()
				.listFiles((dir, name) -> name.endsWith(".properties"));
		List<SimulatedProbe> probes = new ArrayList<>();

		if (files != null) {
			Arrays.sort(files);
			for (File file : files) {
				SimulatedProbe probe = null;
				for (SimulatedProbe known : m_probes) {
					if (known.m_file.equals(file))
						probe = known;
				}
				probes.add((probe != null) ? probe : new SimulatedProbe(file));
			}
		}
		m_probes = probes;
		m_handles.values().retainAll(probes);
		return 1;
	}

	public synchronized int GetNbDevices(int ifId)
	{
		return m_probes.size();
	}

	public synchronized long GetDeviceInfo(int ifId, int devIndex, STLinkDevInfo info)
	{
		if (devIndex >= m_probes.size())
			return STATUS_NO_DEVICE;
		m_probes.get(devIndex).Describe(info);
		return 0;
	}

	public synchronized long OpenDevice(int ifId, int devIndex, boolean withReset, long[] handle)
	{
		if (devIndex >= m_probes.size())
			return STATUS_NO_DEVICE;
		SimulatedProbe probe = m_probes.get(devIndex);
		if (probe.m_inUse)
			return STATUS_ACCESS_DENIED;
		if (withReset)
			probe.ResetDfu();
		handle[0] = m_nextHandle++;
		m_handles.put(handle[0], probe);
		return 0;
	}

	public synchronized long CloseDevice(long handle)
	{
		m_handles.remove(handle);
		return 0;
	}

	/**
	 * A probe that re-enumerates (jump to the loader, exit from it) ends its open handles.
	 */
	public synchronized long SendCommand(long handle, STLinkDevRequest request, int timeout)
	{
		SimulatedProbe probe = m_handles.get(handle);
		if (probe == null)
			return STATUS_NO_DEVICE;
		long status = probe.Execute(request);
		if (probe.m_renumerated) {
			probe.m_renumerated = false;
			m_handles.values().removeIf(p -> p == probe);
		}
		return status;
	}
}
