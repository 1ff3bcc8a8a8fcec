/*
 * Builds and drives the Swing window for choosing an ST-Link probe, switching it into update mode
 * and programming its firmware. CreateDialog wires the buttons, the device combo and the
 * firmware-type radio buttons to the STLinkIntegrationJava instance, lays out the panels and shows
 * the frame. Device work runs on SwingWorkers: connecting goes through GuiConnectStlink and
 * programming through the Upgrade handler. Each worker's done() then re-enumerates devices or
 * re-enables controls on the event thread. Combo items are added in the same order as m_mainApp's
 * device list, so a combo index is used directly as a device index. Status text accumulates
 * through DisplayError and is cleared at the start of most user actions.
 */
package com.st.stlinkupgrade.gui;

import com.st.stlinkinterface.STLinkDevVersion;
import com.st.stlinkupgrade.app.STLinkIntegrationJava;
import com.st.stlinkupgrade.core.STLinkUpgrade;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;
import java.util.concurrent.ExecutionException;

import javax.imageio.ImageIO;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

/**
 * A JFrame whose components are all created in CreateDialog, so every component field stays null
 * until that call. The helper methods check the fields they touch for null because the combo
 * listener can fire before the rest of the window exists.
 */
public class STLinkUpgradeGui extends JFrame {

  /**
   * Source of the device list and the backend for connecting, programming and leaving update mode.
   * It is set first in CreateDialog because every listener below reads it.
   */
  protected STLinkIntegrationJava m_mainApp;

  protected JButton m_setUpdateModeBtn;
  protected JButton m_upgradeBtn;
  protected JButton m_refreshBtn;
  protected JLabel m_detectedFirmwareVersion;
  protected JLabel m_lastFirmwareVersion;
  protected JLabel m_uniqueId;
  protected JComboBox<STLinkUpgrade> m_DevSelCombo;
  /**
   * False while GuiConnectStlink's done() refills and reselects the combo, so the action events
   * fired by the refill don't wipe status messages already posted. It is true for every other
   * selection.
   */
  protected boolean m_bComboSelectByUser = true;
  /**
   * Shows programming progress. SetProgressBarRange shows it with a new maximum, and
   * SetProgressBar moves or hides it.
   */
  protected JProgressBar m_progressBar;
  /**
   * Indeterminate bar shown beside the update-mode button while a connect worker runs. It is
   * hidden again in that worker's done().
   */
  protected JProgressBar m_connectProgressIndicator;
  protected JLabel m_statusMsg;
  protected JRadioButton m_rbStm32;
  protected JRadioButton m_rbStm8;
  protected JRadioButton m_rbStm32Stm8;
  protected JRadioButton m_rbStm32Msd;
  protected JRadioButton m_rbStm32Audio;
  protected ButtonGroup m_firmwareTypeGroup;

  public void CreateDialog(final STLinkIntegrationJava mainApp) {

    m_mainApp = mainApp;
    // On close, each enumerated device is closed by index before the JVM exits. The loop rereads
    // GetNbDevices on each pass.
    this.addWindowListener(new WindowAdapter() {
      public void windowClosing(final WindowEvent e) {
        for (int i = 0; i < m_mainApp.GetNbDevices(); i++) {
          m_mainApp.GetDevice(i).CloseDevice();
        }
        System.exit(0);
      }
    });

    setTitle("STLinkUpgrade 3.1.0");
    // If the platform look and feel can't be loaded, Swing keeps its default and a message is
    // reported.
    try {
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException e1) {
      m_mainApp.DisplayError("Kept default look and feel");
    }
    // The icon is looked up next to this class. A missing resource leaves the frame's default
    // icon.
    URL url = getClass().getResource("icon.png");
    if (url != null) {
      ImageIcon imgIcon = new ImageIcon(url);
      setIconImage(imgIcon.getImage());
    }
    m_setUpdateModeBtn = new JButton();
    m_setUpdateModeBtn.setText("Open in update mode");
    m_setUpdateModeBtn.addActionListener(new ActionListener() {
      public void actionPerformed(final ActionEvent actionEvent) {
        ClearErrorMsg();
        // Acts on the combo's current device object, and does nothing when the list is empty. The
        // indicator shown here is hidden in GuiConnectStlink's done().
        STLinkUpgrade dev = (STLinkUpgrade) m_DevSelCombo.getSelectedItem();
        if (dev != null) {
          m_connectProgressIndicator.setIndeterminate(true);
          m_connectProgressIndicator.setVisible(true);
          GuiConnectStlink(dev); //start a worker thread.
        }
      }
    });

    m_upgradeBtn = new JButton();
    m_upgradeBtn.setText("Upgrade");
    m_upgradeBtn.addActionListener(new ActionListener() {
      public void actionPerformed(final ActionEvent actionEvent) {
        ClearErrorMsg();
        // The selected index doubles as the device index in m_mainApp. This holds because
        // FillComboList adds devices in that order.
        final int selDevIdx = m_DevSelCombo.getSelectedIndex();
        if (selDevIdx >= 0) {
          // The radio buttons share one ButtonGroup, so at most one test below matches. With none
          // selected, FIRMWARE_TYPE_UNKNOWN is passed on. For example, picking STM32+Audio yields
          // FIRMWARE_TYPE_STM32_DBG_IF2.
          int firmwareType = STLinkUpgrade.FIRMWARE_TYPE_UNKNOWN;
          if (m_rbStm32.isSelected()) {
            firmwareType = STLinkUpgrade.FIRMWARE_TYPE_STM32_DBG;
          }
          if (m_rbStm8.isSelected()) {
            firmwareType = STLinkUpgrade.FIRMWARE_TYPE_STM8_DBG;
          }
          if (m_rbStm32Stm8.isSelected()) {
            firmwareType = STLinkUpgrade.FIRMWARE_TYPE_STM8_STM32_DBG;
          }
          if (m_rbStm32Msd.isSelected()) {
            firmwareType = STLinkUpgrade.FIRMWARE_TYPE_STM32_DBG_MSD_VCP;
          }
          if (m_rbStm32Audio.isSelected()) {
            firmwareType = STLinkUpgrade.FIRMWARE_TYPE_STM32_DBG_IF2;
          }
          m_mainApp.SetFirmwTypeToProgram(selDevIdx, firmwareType);
          // All device controls are locked while programming runs, so no other selection, refresh
          // or connect can rebuild the device list under the worker. Only refresh and the combo
          // are unlocked again in done().
          m_upgradeBtn.setEnabled(false);
          SetFirmwareTypeVisible(false);
          m_setUpdateModeBtn.setEnabled(false);
          m_refreshBtn.setEnabled(false);
          m_DevSelCombo.setEnabled(false);

          final SwingWorker<Long, Void> task = new SwingWorker<Long, Void>() {
            @Override
            protected Long doInBackground() throws Exception {
              // This will be running on a separate thread.
              return m_mainApp.ProgramFirmware(selDevIdx);
            }

            @Override
            public void done() {
              // The nonzero starting value makes a failed get() count as a failed programming run,
              // which skips the leave-update-mode step.
              long result = 28L;
              try {
                result = get();
              } catch (InterruptedException | ExecutionException ex) {
                m_mainApp.DisplayError("Can't get result from programming task");
              }
              m_progressBar.setVisible(false);
              // Only a zero result leaves update mode. In that case the update-mode button comes
              // back and the detected-version label takes the target-version text without reading
              // the device again. A leave result of 4 gets its own lost-device message; any other
              // nonzero value is reported with its code.
              if (result == 0L) {
                long leaveResult = m_mainApp.LeaveUpgradeMode(selDevIdx);
                m_upgradeBtn.setEnabled(false);
                SetFirmwareTypeVisible(false);
                m_setUpdateModeBtn.setEnabled(true);
                m_detectedFirmwareVersion.setText(m_lastFirmwareVersion.getText());
                if (leaveResult != 0L) {
                  if (leaveResult == 4L) {
                    m_mainApp.DisplayError("ST-Link device lost when exiting upgrade mode.");
                  } else {
                    m_mainApp.DisplayError("Failure exiting upgrade mode (Error " + leaveResult + ").");
                  }
                } else {
                  m_mainApp.DisplayError("Upgrade successful.");
                }
              }
              // These run whatever the result. After a failed run, refreshing or reselecting is
              // what turns the other buttons back on, through UpdateGuiAfterDevSel.
              m_refreshBtn.setEnabled(true);
              m_DevSelCombo.setEnabled(true);
            }
          };

          // The worker is started on a new thread from a task queued on the event thread.
          // SwingWorker still runs done() on the event dispatch thread.
          SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
              new Thread(task).start();
            }
          });
        }
      }
    });

    m_refreshBtn = new JButton();
    m_refreshBtn.setText("Refresh device list");
    m_refreshBtn.addActionListener(new ActionListener() {
      public void actionPerformed(final ActionEvent actionEvent) {
        ClearErrorMsg();
        // The current device's unique id is saved before EnumDevices so that SelectDevice can
        // reselect the same probe after the list is rebuilt, even if its index changes. A null id
        // means the first entry is picked.
        STLinkUpgrade selectedDevice = (STLinkUpgrade) m_DevSelCombo.getSelectedItem();
        String selectedUniqueId;
        if (selectedDevice == null) {
          selectedUniqueId = null;
        } else {
          selectedUniqueId = selectedDevice.GetUniqueId();
        }

        m_mainApp.EnumDevices();
        FillComboList();
        SelectDevice(selectedUniqueId);
      }
    });

    JLabel firmwareVersionLabel = new JLabel("Firmware version: ");
    m_detectedFirmwareVersion = new JLabel("");
    JLabel lastFirmwareVersionLabel = new JLabel("Last firmware version: ");
    m_lastFirmwareVersion = new JLabel("");
    JLabel stLinkIdLabel = new JLabel("ST-Link ID: ");
    m_uniqueId = new JLabel("");

    m_DevSelCombo = new JComboBox<>();
    // The list is filled before the listener is attached, so this first fill triggers no GUI
    // update.
    FillComboList();
    m_DevSelCombo.addActionListener(new ActionListener() {
      public void actionPerformed(final ActionEvent actionEvent) {
        // Refills driven by GuiConnectStlink keep the existing status text, while a pick by the
        // user clears it.
        if (m_bComboSelectByUser) {
          ClearErrorMsg();
        }
        int selDevIdx = m_DevSelCombo.getSelectedIndex();
        // Index -1 arrives when UpdateGuiAfterDevSel clears the selection, and is ignored here.
        if (selDevIdx >= 0) {
          STLinkUpgrade dev = m_mainApp.GetDevice(selDevIdx);
          UpdateGuiAfterDevSel(dev);
        }
      }
    });
    m_DevSelCombo.setMinimumSize(new Dimension(150, 0));
    m_DevSelCombo.setMaximumSize(new Dimension(500, 30));
    m_DevSelCombo.setPreferredSize(new Dimension(150, 30));
    // Selecting index 0 fires the listener above while the progress bar, radio buttons and status
    // label are still null. That is why the methods it reaches check those fields.
    if (m_DevSelCombo.getItemCount() > 0) {
      m_DevSelCombo.setSelectedIndex(0);
    }

    m_progressBar = new JProgressBar();
    m_progressBar.setVisible(false);

    m_connectProgressIndicator = new JProgressBar();
    m_connectProgressIndicator.setMaximumSize(new Dimension(30, 15));
    m_connectProgressIndicator.setVisible(false);

    m_statusMsg = new JLabel("");

    m_firmwareTypeGroup = new ButtonGroup();
    final Dimension radioMaxSize = new Dimension(150, 300);
    m_rbStm32 = new JRadioButton("STM32 only");
    m_rbStm32.setMaximumSize(radioMaxSize);
    m_firmwareTypeGroup.add(m_rbStm32);
    // Each radio handler tells the selected device which firmware variant is the target, then
    // shows that variant's up-to-date version. The five handlers differ only in the type constant.
    m_rbStm32.addActionListener(new ActionListener() {
      public void actionPerformed(final ActionEvent actionEvent) {
        STLinkUpgrade stlinkDevice = (STLinkUpgrade) m_DevSelCombo.getSelectedItem();
        if (stlinkDevice != null) {
          stlinkDevice.SetUpToDateVersion(STLinkUpgrade.FIRMWARE_TYPE_STM32_DBG);
          m_lastFirmwareVersion.setText(FormatVersion(STLinkUpgrade.FIRMWARE_TYPE_STM32_DBG, stlinkDevice.GetFirmwareUpToDateVersion()));
        }
      }
    });
    m_rbStm8 = new JRadioButton("STM8 only");
    m_rbStm8.setMaximumSize(radioMaxSize);
    m_firmwareTypeGroup.add(m_rbStm8);
    m_rbStm8.addActionListener(new ActionListener() {
      public void actionPerformed(final ActionEvent actionEvent) {
        STLinkUpgrade stlinkDevice = (STLinkUpgrade) m_DevSelCombo.getSelectedItem();
        if (stlinkDevice != null) {
          stlinkDevice.SetUpToDateVersion(STLinkUpgrade.FIRMWARE_TYPE_STM8_DBG);
          m_lastFirmwareVersion.setText(FormatVersion(STLinkUpgrade.FIRMWARE_TYPE_STM8_DBG, stlinkDevice.GetFirmwareUpToDateVersion()));
        }
      }
    });
    m_rbStm32Stm8 = new JRadioButton("STM32+STM8");
    m_rbStm32Stm8.setMaximumSize(radioMaxSize);
    m_firmwareTypeGroup.add(m_rbStm32Stm8);
    m_rbStm32Stm8.addActionListener(new ActionListener() {
      public void actionPerformed(final ActionEvent actionEvent) {
        STLinkUpgrade stlinkDevice = (STLinkUpgrade) m_DevSelCombo.getSelectedItem();
        if (stlinkDevice != null) {
          stlinkDevice.SetUpToDateVersion(STLinkUpgrade.FIRMWARE_TYPE_STM8_STM32_DBG);
          m_lastFirmwareVersion.setText(FormatVersion(STLinkUpgrade.FIRMWARE_TYPE_STM8_STM32_DBG, stlinkDevice.GetFirmwareUpToDateVersion()));
        }
      }
    });
    m_rbStm32Msd = new JRadioButton("STM32+MSD+VCP");
    m_rbStm32Msd.setMaximumSize(radioMaxSize);
    m_firmwareTypeGroup.add(m_rbStm32Msd);
    m_rbStm32Msd.addActionListener(new ActionListener() {
      public void actionPerformed(final ActionEvent actionEvent) {
        STLinkUpgrade stlinkDevice = (STLinkUpgrade) m_DevSelCombo.getSelectedItem();
        if (stlinkDevice != null) {
          stlinkDevice.SetUpToDateVersion(STLinkUpgrade.FIRMWARE_TYPE_STM32_DBG_MSD_VCP);
          m_lastFirmwareVersion.setText(FormatVersion(STLinkUpgrade.FIRMWARE_TYPE_STM32_DBG_MSD_VCP, stlinkDevice.GetFirmwareUpToDateVersion()));
        }
      }
    });
    m_rbStm32Audio = new JRadioButton("STM32+Audio");
    m_rbStm32Audio.setMaximumSize(radioMaxSize);
    m_firmwareTypeGroup.add(m_rbStm32Audio);
    m_rbStm32Audio.addActionListener(new ActionListener() {
      public void actionPerformed(final ActionEvent actionEvent) {
        final STLinkUpgrade stlinkDevice = (STLinkUpgrade) m_DevSelCombo.getSelectedItem();
        if (stlinkDevice != null) {
          stlinkDevice.SetUpToDateVersion(STLinkUpgrade.FIRMWARE_TYPE_STM32_DBG_IF2);
          m_lastFirmwareVersion.setText(FormatVersion(STLinkUpgrade.FIRMWARE_TYPE_STM32_DBG_IF2, stlinkDevice.GetFirmwareUpToDateVersion()));
        }
      }
    });


    // Each row is a horizontal box padded with 5-pixel rigid areas and left-aligned, so the rows
    // line up in the vertical column below.
    final int spacing = 5;
    JPanel devSelPanel = new JPanel();
    devSelPanel.setLayout(new BoxLayout(devSelPanel, BoxLayout.X_AXIS));
    devSelPanel.add(Box.createRigidArea(new Dimension(spacing, 0)));
    devSelPanel.add(m_DevSelCombo);
    devSelPanel.add(Box.createRigidArea(new Dimension(spacing, 0)));
    devSelPanel.add(m_refreshBtn);
    devSelPanel.add(Box.createRigidArea(new Dimension(spacing, 0)));
    devSelPanel.setAlignmentX(Component.LEFT_ALIGNMENT);

    JPanel updateModePanel = new JPanel();
    updateModePanel.setLayout(new BoxLayout(updateModePanel, BoxLayout.X_AXIS));
    updateModePanel.add(Box.createRigidArea(new Dimension(spacing, 0)));
    updateModePanel.add(m_setUpdateModeBtn);
    updateModePanel.add(Box.createRigidArea(new Dimension(spacing, 0)));
    updateModePanel.add(m_connectProgressIndicator);
    updateModePanel.setAlignmentX(Component.LEFT_ALIGNMENT);

    JPanel uniqueIdPanel = new JPanel();
    uniqueIdPanel.setLayout(new BoxLayout(uniqueIdPanel, BoxLayout.X_AXIS));
    uniqueIdPanel.add(Box.createRigidArea(new Dimension(spacing, 0)));
    uniqueIdPanel.add(stLinkIdLabel);
    uniqueIdPanel.add(m_uniqueId);
    uniqueIdPanel.setAlignmentX(Component.LEFT_ALIGNMENT);

    JPanel detectedVersionPanel = new JPanel();
    detectedVersionPanel.setLayout(new BoxLayout(detectedVersionPanel, BoxLayout.X_AXIS));
    detectedVersionPanel.add(Box.createRigidArea(new Dimension(spacing, 0)));
    detectedVersionPanel.add(firmwareVersionLabel);
    detectedVersionPanel.add(m_detectedFirmwareVersion);
    detectedVersionPanel.setAlignmentX(Component.LEFT_ALIGNMENT);

    JPanel lastVersionPanel = new JPanel();
    lastVersionPanel.setLayout(new BoxLayout(lastVersionPanel, BoxLayout.X_AXIS));
    lastVersionPanel.add(Box.createRigidArea(new Dimension(spacing, 0)));
    lastVersionPanel.add(lastFirmwareVersionLabel);
    lastVersionPanel.add(m_lastFirmwareVersion);
    lastVersionPanel.setAlignmentX(Component.LEFT_ALIGNMENT);

    JPanel upgradePanel = new JPanel();
    upgradePanel.setLayout(new BoxLayout(upgradePanel, BoxLayout.X_AXIS));
    upgradePanel.add(Box.createRigidArea(new Dimension(spacing, 0)));
    upgradePanel.add(m_upgradeBtn);
    upgradePanel.add(Box.createRigidArea(new Dimension(spacing, 0)));
    upgradePanel.add(m_progressBar);
    upgradePanel.add(Box.createRigidArea(new Dimension(spacing, 0)));
    upgradePanel.setAlignmentX(Component.LEFT_ALIGNMENT);

    JPanel statusPanel = new JPanel();
    statusPanel.setLayout(new BoxLayout(statusPanel, BoxLayout.X_AXIS));
    statusPanel.add(Box.createRigidArea(new Dimension(spacing, 0)));
    statusPanel.add(m_statusMsg);
    statusPanel.setAlignmentX(Component.LEFT_ALIGNMENT);

    JPanel firmwareTypePanel = new JPanel();
    // Three rows of two cells hold the five variants, leaving the last cell empty.
    firmwareTypePanel.setLayout(new GridLayout(3, 2));
    firmwareTypePanel.add(m_rbStm32);
    firmwareTypePanel.add(m_rbStm8);
    firmwareTypePanel.add(m_rbStm32Stm8);
    firmwareTypePanel.add(m_rbStm32Msd);
    firmwareTypePanel.add(m_rbStm32Audio);

    JLabel imageLabel = null;
    try {
      // The picture is scaled to 300 pixels wide, and a height of -1 keeps its aspect ratio. If no
      // reader can decode it, read returns null and the east panel shows only the radio buttons.
      final BufferedImage myPicture = ImageIO.read(this.getClass().getResource("stm32.jpg"));
      if (myPicture != null) {
        final Image instance = myPicture.getScaledInstance(300, -1, Image.SCALE_SMOOTH);
        imageLabel = new JLabel(new ImageIcon(instance));
      }
    } catch (IOException e) {
      m_mainApp.DisplayError("Failure loading image.");
    }

    JPanel northPanel = new JPanel();
    northPanel.setLayout(new BorderLayout());


    // The center column stacks the rows with 10-pixel gaps. The status row goes at the bottom of
    // mainPanel instead.
    final int vSpacing = 10;
    JPanel centerColumnPanel = new JPanel();
    centerColumnPanel.setLayout(new BoxLayout(centerColumnPanel, BoxLayout.Y_AXIS));
    centerColumnPanel.add(Box.createRigidArea(new Dimension(0, vSpacing)));
    centerColumnPanel.add(devSelPanel);
    centerColumnPanel.add(Box.createRigidArea(new Dimension(0, vSpacing)));
    centerColumnPanel.add(updateModePanel);
    centerColumnPanel.add(Box.createRigidArea(new Dimension(0, vSpacing)));
    centerColumnPanel.add(uniqueIdPanel);
    centerColumnPanel.add(Box.createRigidArea(new Dimension(0, vSpacing)));
    centerColumnPanel.add(detectedVersionPanel);
    centerColumnPanel.add(Box.createRigidArea(new Dimension(0, vSpacing)));
    centerColumnPanel.add(lastVersionPanel);
    centerColumnPanel.add(Box.createRigidArea(new Dimension(0, vSpacing)));
    centerColumnPanel.add(upgradePanel);

    JPanel eastPanel = new JPanel();
    eastPanel.setLayout(new BorderLayout());
    if (imageLabel != null) {
      imageLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
      eastPanel.add(imageLabel, BorderLayout.NORTH);
    }
    eastPanel.add(firmwareTypePanel, BorderLayout.SOUTH);
    eastPanel.setAlignmentX(Component.LEFT_ALIGNMENT);

    northPanel.add(centerColumnPanel, BorderLayout.CENTER);
    northPanel.add(eastPanel, BorderLayout.EAST);

    JPanel mainPanel = new JPanel();
    mainPanel.setLayout(new BorderLayout());
    mainPanel.add(northPanel, BorderLayout.NORTH);
    mainPanel.add(statusPanel, BorderLayout.SOUTH);
    add(mainPanel);

    // Overrides what the initial selection set: upgrading stays off and the variants stay hidden
    // until a connect succeeds. The update-mode button depends only on whether any device was
    // found.
    m_upgradeBtn.setEnabled(false);
    SetFirmwareTypeVisible(false);
    if (m_mainApp.GetNbDevices() > 0) {
      m_setUpdateModeBtn.setEnabled(true);
    } else {
      m_setUpdateModeBtn.setEnabled(false);
    }

    // Packing first gives the labels real sizes; before layout, getSize reports zero.
    pack();
    // give both version labels the same width so the values line up
    Dimension fVS = firmwareVersionLabel.getSize();
    Dimension lFVS = lastFirmwareVersionLabel.getSize();
    int maxLeft = Math.max(fVS.width, lFVS.width);
    Dimension newFV = new Dimension(maxLeft, fVS.height);
    Dimension newLV = new Dimension(maxLeft, lFVS.height);
    firmwareVersionLabel.setSize(newFV);
    firmwareVersionLabel.setMaximumSize(newFV);
    lastFirmwareVersionLabel.setSize(newLV);
    lastFirmwareVersionLabel.setMaximumSize(newLV);
    // Packing again applies the widened labels. The window then starts 40 pixels taller than the
    // packed size and may grow up to 200 wider and 50 taller. setLocationRelativeTo(null) centres
    // it on screen.
    pack();
    Dimension minSize = getSize();
    minSize.height = minSize.height + 40;
    setMinimumSize(minSize);
    setMaximumSize(new Dimension(minSize.width + 200, minSize.height + 50));
    setLocationRelativeTo(null);

    setVisible(true);

  }

  /**
   * show or not the firmware type selection
   *
   * @param bVisible visible state
   */
  private void SetFirmwareTypeVisible(final boolean bVisible) {
    // Guarded because the combo listener can call this before the radio buttons exist. Hiding also
    // clears the group, so a hidden choice can't reach the Upgrade handler's isSelected tests.
    if (m_rbStm32 != null) {
      m_rbStm32.setVisible(bVisible);
      m_rbStm8.setVisible(bVisible);
      m_rbStm32Stm8.setVisible(bVisible);
      m_rbStm32Msd.setVisible(bVisible);
      m_rbStm32Audio.setVisible(bVisible);
      if (!bVisible) {
        m_firmwareTypeGroup.clearSelection();
      }
    }
  }

  protected void FillComboList() {
    // removeAllItems and addItem can fire the combo's action listener, so callers that must keep
    // the status text set m_bComboSelectByUser false around this call. Items go in device-index
    // order, which keeps the combo index equal to the device index.
    m_DevSelCombo.removeAllItems(); //remove content
    for (int i = 0; i < m_mainApp.GetNbDevices(); i++) {
      m_DevSelCombo.addItem(m_mainApp.GetDevice(i));
    }
  }

  /**
   * Select the device in the combo list and update GUI
   *
   * @param uniqueID uniqueID of the device to select or null for the first item of the list
   */
  protected void SelectDevice(final String uniqueID) {
    STLinkUpgrade selectedDevice = null;
    if (uniqueID != null) {

      // The loop doesn't stop at a match, so if two devices report the same id the later one stays
      // selected. Each setSelectedIndex also fires the combo listener.
      for (int i = 0; i < m_mainApp.GetNbDevices(); i++) {
        STLinkUpgrade dev = m_mainApp.GetDevice(i);
        if (uniqueID.equals(dev.GetUniqueId())) {
          m_DevSelCombo.setSelectedIndex(i);
          selectedDevice = dev;
        }
      }
    }
    // An unknown id selects the first entry and posts a notice, and a null id on a non-empty list
    // selects it silently. For example, if an id is given and a list of three lacks it, index 0 is
    // chosen and the message is posted.
    if (selectedDevice == null && m_DevSelCombo.getItemCount() > 0) {
      m_DevSelCombo.setSelectedIndex(0);
      selectedDevice = (STLinkUpgrade) m_DevSelCombo.getSelectedItem();
      if (uniqueID != null) {
        DisplayError("Device " + uniqueID + " not found. Selecting first one in the list.");
      }
    }

    // Reached only with an empty list; UpdateGuiAfterDevSel(null) then blanks the panel.
    if (selectedDevice == null && uniqueID != null) {
      DisplayError("Device " + uniqueID + " not found. No device connected.");
    }

    // Called explicitly because an empty list fires no selection event that would refresh the
    // labels.
    UpdateGuiAfterDevSel(selectedDevice);
  }

  protected void UpdateGuiAfterDevSel(final STLinkUpgrade dev) {
    // Null clears every device field and disables both action buttons. Setting index -1 fires the
    // combo listener, which ignores negative indexes.
    if (dev == null) {
      m_DevSelCombo.setSelectedIndex(-1);
      m_setUpdateModeBtn.setEnabled(false);
      m_upgradeBtn.setEnabled(false);
      m_detectedFirmwareVersion.setText("");
      m_lastFirmwareVersion.setText("");
      m_uniqueId.setText("");
      SetFirmwareTypeVisible(false);
      if (m_progressBar != null) {
        m_progressBar.setVisible(false);
      }
    } else {
      // While a device is updating, update mode can't be entered again and the progress bar stays
      // visible.
      if (dev.IsUpdating()) {
        m_setUpdateModeBtn.setEnabled(false);
        if (m_progressBar != null) {
          m_progressBar.setVisible(true);
        }
      } else {
        m_setUpdateModeBtn.setEnabled(true);
        if (m_progressBar != null) {
          m_progressBar.setVisible(false);
        }
      }

      m_uniqueId.setText(dev.GetUniqueId());
      // Upgrade needs a device that is connected and not already updating. For example, a
      // connected device that is mid-programming keeps the button off.
      if (dev.IsConnected() && !dev.IsUpdating()) {
        m_upgradeBtn.setEnabled(true);
      } else {
        m_upgradeBtn.setEnabled(false);
      }
      // Both labels are formatted with the device's current firmware type, not the target variant.
      m_lastFirmwareVersion.setText(FormatVersion(dev.GetFirmwareType(), dev.GetFirmwareUpToDateVersion()));
      m_detectedFirmwareVersion.setText(FormatVersion(dev.GetFirmwareType(), dev.GetFirmwareVersion()));
      // firmware type 1 lets the user choose the firmware variant to program
      if (dev.GetFirmwareType() == STLinkUpgrade.FIRMWARE_TYPE_VIRGIN) {
        SetFirmwareTypeVisible(true);
      } else {
        SetFirmwareTypeVisible(false);
      }
    }
  }

  protected char GetFirmwareIdentChar(final int iFirmwareType) {
    // 'S' is the default marker; only the IF2 and MSD+VCP types change it, to 'A' and 'M'.
    char c = 'S';
    if (iFirmwareType == STLinkUpgrade.FIRMWARE_TYPE_STM32_DBG_IF2) {
      c = 'A';
    }
    if (iFirmwareType == STLinkUpgrade.FIRMWARE_TYPE_STM32_DBG_MSD_VCP) {
      c = 'M';
    }
    return c;
  }

  /**
   * Convert a {@link STLinkDevVersion} into a string
   * depending on the firmware type
   *
   * @param iFirmwareType type of the firmware
   * @param dVersion      version of the firmware
   * @return version as a string
   */
  public String FormatVersion(final int iFirmwareType, final STLinkDevVersion dVersion) {
    String result;
    // A null version is checked before the type, so it reads "Unknown" even for a virgin device.
    // Virgin and unknown types get a fixed all-zero string whatever the version holds. Otherwise,
    // major 2, JTAG 27 and SWIM 0 on an MSD+VCP device give V2J27M0.
    if (dVersion == null) {
      result = "Unknown";
    } else {
      if (iFirmwareType == STLinkUpgrade.FIRMWARE_TYPE_VIRGIN
          || iFirmwareType == STLinkUpgrade.FIRMWARE_TYPE_UNKNOWN) {
        //CHECKSTYLE:OFF
        result = "V0J0S0";
        //CHECKSTYLE:ON
      } else {
        //CHECKSTYLE:OFF
        result = "V" + dVersion.m_majorVer
            + "J" + dVersion.m_jtagVer
            + GetFirmwareIdentChar(iFirmwareType) + dVersion.m_swimVer;
        //CHECKSTYLE:ON
      }
    }
    return result;
  }

  /**
   * Set the range of the progress bar and show it
   *
   * @param maximum maximum value for the progress bar
   */
  public void SetProgressBarRange(final int maximum) {
    // Applied directly on the calling thread. The value restarts at 0 and the bar switches from
    // indeterminate to determinate.
    if (m_progressBar != null) {
      m_progressBar.setMaximum(maximum);
      m_progressBar.setValue(0);
      m_progressBar.setIndeterminate(false);
      m_progressBar.setVisible(true);
    }
  }

  public void SetProgressBar(final int barPos) {
    if (m_progressBar != null) {
      // Queued on the event thread so a worker can report progress. A negative position hides the
      // bar; zero or more shows it at that value. For example, with a range of 200,
      // SetProgressBar(50) shows it a quarter filled.
      SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run() {
          if (barPos >= 0) {
            m_progressBar.setVisible(true);
            m_progressBar.setValue(barPos);
          } else {
            m_progressBar.setVisible(false);
          }
        }
      });
    }
  }

  /**
   * Connects on a worker thread, then re-enumerates, rebuilds the combo and reselects the probe by
   * its unique id rather than by its old index.
   */
  protected void GuiConnectStlink(final STLinkUpgrade dev) {
    if (dev != null) {
      final String selectedUniqueId = dev.GetUniqueId();
      final SwingWorker<Long, Void> task = new SwingWorker<Long, Void>() {
        @Override
        protected Long doInBackground() throws Exception {
          // This will be running on a separate thread.
          return m_mainApp.ConnectStlink(dev);
        }

        @Override
        public void done() {
          // Same nonzero default as the programming worker, so a failed get() counts as a failed
          // connect.
          long result = 28L;
          try {
            result = get();
          } catch (InterruptedException | ExecutionException e) {
            m_mainApp.DisplayError("Can't get result from connecting task");
          }
          m_connectProgressIndicator.setVisible(false);
          m_mainApp.EnumDevices();
          // Suppresses status clearing while the refill and reselection fire combo events.
          m_bComboSelectByUser = false;
          FillComboList();
          SelectDevice(selectedUniqueId);
          m_bComboSelectByUser = true;
          // A zero connect result turns Upgrade on even after SelectDevice has set it from the
          // device state; a nonzero result keeps it off.
          if (result == 0L) {
            m_upgradeBtn.setEnabled(true);
          } else {
            m_upgradeBtn.setEnabled(false);
          }
        }
      };

      SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run() {
          new Thread(task).start();
        }
      });
    }
  }

  /**
   * Guarded because the combo listener can fire before the label exists.
   */
  private void ClearErrorMsg() {
    if (m_statusMsg != null) {
      m_statusMsg.setText("");
    }
  }

  /**
   * Appends rather than replaces: the first message is shown as is, and a second turns the label
   * into HTML with a line break. For example, "A" then "B" shows "<html>A<BR>B</html>". The update
   * is queued on the event thread so workers can call it. Nothing is recorded before the label
   * exists.
   */
  public void DisplayError(final String err) {
    if (m_statusMsg != null) {
      SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run() {
          String currentText = m_statusMsg.getText();
          if (currentText.equals("")) {
            m_statusMsg.setText(err);
          } else {
            m_statusMsg.setText("<html>" + currentText + "<BR>" + err + "</html>");
          }
        }
      });
    }
  }
}
