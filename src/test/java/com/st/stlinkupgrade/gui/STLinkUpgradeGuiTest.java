/*
 * Drives the real window. Each test makes its own probe folder, calls main with no arguments and
 * waits until a showing STLinkUpgradeGui frame appears. Every read or click of a Swing component
 * runs on the event thread through OnEdt. Anything that finishes later is awaited with WaitFor,
 * which polls a condition on that thread every 100 ms and fails after 300 tries, about 30 seconds.
 * TearDown disposes the window so that the next test's search does not find it.
 */
package com.st.stlinkupgrade.gui;

import com.st.stlinkinterface.STLinkDevVersion;
import com.st.stlinkupgrade.Probes;
import com.st.stlinkupgrade.app.STLinkIntegrationJava;

import java.awt.Frame;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/**
 * The window, started as main starts it, on a probe folder of the test's own
 */
class STLinkUpgradeGuiTest
{
  Probes m_probes;
  STLinkUpgradeGui m_gui;

  @BeforeEach
  void SetUp() throws Exception {
    m_probes = new Probes();
    // main returns right after scheduling the window, so the frame has to be found by polling.
    STLinkIntegrationJava.main(new String[0]);
    WaitFor(() -> {
      for (Frame frame : Frame.getFrames()) {
        if (frame instanceof STLinkUpgradeGui && frame.isShowing()) {
          m_gui = (STLinkUpgradeGui) frame;
        }
      }
      return m_gui != null;
    });
  }

  @AfterEach
  void TearDown() throws Exception {
    OnEdt(() -> {
      m_gui.dispose();
      return null;
    });
  }

  <T> T OnEdt(final Callable<T> call) throws Exception {
    FutureTask<T> task = new FutureTask<>(call);
    // invokeAndWait blocks until the call has run, then get returns its result or throws what it
    // threw, wrapped in an ExecutionException.
    SwingUtilities.invokeAndWait(task);
    return task.get();
  }

  void WaitFor(final Callable<Boolean> condition) throws Exception {
    for (int i = 0; i < 300; i++) {
      if (OnEdt(condition)) {
        return;
      }
      Thread.sleep(100);
    }
    fail("Timed out");
  }

  void OpenInUpdateMode(final int index) throws Exception {
    OnEdt(() -> {
      m_gui.m_DevSelCombo.setSelectedIndex(index);
      m_gui.m_setUpdateModeBtn.doClick();
      return null;
    });
    // Update mode counts as reached once the upgrade button is enabled.
    WaitFor(() -> m_gui.m_upgradeBtn.isEnabled());
  }

  void Upgrade() throws Exception {
    OnEdt(() -> {
      m_gui.m_upgradeBtn.doClick();
      return null;
    });
    WaitFor(() -> m_gui.m_statusMsg.getText().contains("Upgrade successful."));
  }

  @Test
  void ListsTheProbes() throws Exception {
    assertEquals(2, (int) OnEdt(() -> m_gui.m_DevSelCombo.getItemCount()));
    assertEquals("ST-Link/V2-1", OnEdt(() -> m_gui.m_DevSelCombo.getItemAt(0).toString()));
    assertEquals("ST-Link/V2", OnEdt(() -> m_gui.m_DevSelCombo.getItemAt(1).toString()));
  }

  @Test
  void SelectingAProbeShowsItsIdAndVersions() throws Exception {
    assertEquals(Probes.V2_1, OnEdt(() -> m_gui.m_uniqueId.getText()));
    OnEdt(() -> {
      m_gui.m_DevSelCombo.setSelectedIndex(1);
      return null;
    });
    assertEquals(Probes.BLANK, OnEdt(() -> m_gui.m_uniqueId.getText()));
    assertEquals("Unknown", OnEdt(() -> m_gui.m_detectedFirmwareVersion.getText()));
    assertEquals("Unknown", OnEdt(() -> m_gui.m_lastFirmwareVersion.getText()));
  }

  @Test
  void RefreshKeepsTheSelectionAndShowsAProbePluggedIn() throws Exception {
    OnEdt(() -> {
      m_gui.m_DevSelCombo.setSelectedIndex(1);
      return null;
    });
    // This ID sorts before the two present ones and the probe files are listed in name order. The
    // new probe therefore comes first, and the selected blank probe moves from index 1 to 2.
    m_probes.Add("0011FF000000000000000001", "product=14148 firmware=J version=1.10.0 dfu=0 flash=128");
    OnEdt(() -> {
      m_gui.m_refreshBtn.doClick();
      return null;
    });
    assertEquals("ST-Link/V1", OnEdt(() -> m_gui.m_DevSelCombo.getItemAt(0).toString()));
    assertEquals(2, (int) OnEdt(() -> m_gui.m_DevSelCombo.getSelectedIndex()));
    assertEquals(Probes.BLANK, OnEdt(() -> m_gui.m_uniqueId.getText()));
  }

  @Test
  void OpensAProbeInUpdateMode() throws Exception {
    OpenInUpdateMode(0);
    assertEquals("V2J20M10", OnEdt(() -> m_gui.m_detectedFirmwareVersion.getText()));
    assertEquals("V2J27M15", OnEdt(() -> m_gui.m_lastFirmwareVersion.getText()));
  }

  @Test
  void ChoosingATypeForABlankProbeShowsItsTargetVersion() throws Exception {
    OpenInUpdateMode(1);
    // The choice of firmware type is offered for a blank probe.
    assertTrue(OnEdt(() -> m_gui.m_rbStm8.isVisible()));
    OnEdt(() -> {
      m_gui.m_rbStm8.doClick();
      return null;
    });
    assertEquals("V2J0S6", OnEdt(() -> m_gui.m_lastFirmwareVersion.getText()));
    // The type chosen here must not be handed on to the next probe's upgrade
    OpenInUpdateMode(0);
    Upgrade();
    m_probes.AssertProgrammed(Probes.V2_1, "f2_4.bin", 'B');
  }

  @Test
  void UpgradesFromTheWindow() throws Exception {
    OpenInUpdateMode(0);
    Upgrade();
    // After the upgrade, the detected version shows the text that the last version showed before
    // it.
    assertEquals("V2J27M15", OnEdt(() -> m_gui.m_detectedFirmwareVersion.getText()));
    m_probes.AssertProgrammed(Probes.V2_1, "f2_4.bin", 'B');
    // The version fields read from the device agree: JTAG 27 and SWIM 15.
    STLinkDevVersion version = m_gui.m_mainApp.GetDevice(0).GetFirmwareVersion();
    assertEquals(27, version.m_jtagVer);
    assertEquals(15, version.m_swimVer);
  }
}
