/*
 * Builds a window that walks a remote Zigbee device, chosen by its 64-bit IEEE address, through a
 * chain of request/response steps and fills an explore tree with what it finds. Three fixed steps
 * find the network address, from the trust center or else from a ZDP address request, and then ask
 * for the active endpoints. Each response handler appends further steps: a simple descriptor per
 * endpoint, paged attribute discovery per input cluster, and per attribute a read and an optional
 * reporting-configuration read. All steps share ieeeAddress, nwkAddress, the explore tree and one
 * counter that numbers both ZDP and ZCL transactions. Every step after the first two skips itself
 * while nwkAddress is null or 0xffff.
 */
package com.belrarix.amm.client.scripting.gui;

import com.belrarix.amm.client.IGatewayFrame;
import com.belrarix.amm.client.ISmartAMMTelegramTransmitter;
import com.belrarix.amm.client.gui.explore.ExploreTree;
import com.belrarix.amm.client.gui.explore.ExploreTreeNode;
import com.belrarix.amm.client.gui.tools.EuiSelector;
import com.belrarix.amm.client.scripting.ISequenceRunner;
import com.belrarix.amm.client.scripting.ISequenceStep;
import com.belrarix.amm.client.scripting.SequenceException;
import com.belrarix.amm.client.scripting.SequenceOfSteps;
import com.belrarix.amm.client.scripting.SequenceStepBase;
import com.belrarix.amm.client.telegram.ITelegramRepository;
import com.belrarix.amm.common.Tools;
import com.belrarix.protocol.IProtocolPart;
import com.belrarix.protocol.ProtocolPartException;
import com.belrarix.protocol.ProtocolPartFilter;
import com.belrarix.protocol.ProtocolPartTools;
import com.belrarix.protocol.amm.SmartAMMTelegramProtocol;
import com.belrarix.protocol.zigbee.modem.genericdata.GenericDataInMessage;
import com.belrarix.protocol.zigbee.modem.genericdata.GenericDataOutMessage;
import com.belrarix.protocol.zigbee.resources.BelrarixEndpoint;
import com.belrarix.zigbee.EUI64Address;
import com.belrarix.protocol.zigbee.resources.Endpoint;
import com.belrarix.protocol.zigbee.resources.ManufacturerCode;
import com.belrarix.zigbee.asdu.ProfileIDs;
import com.belrarix.zigbee.asdu.TxOptions;
import com.belrarix.zigbee.ZigBeeNetworkAddress;
import com.belrarix.protocol.zigbee.trustcenter.TrustCenterGetExtEntryRequest;
import com.belrarix.protocol.zigbee.trustcenter.TrustCenterGetExtEntryResponse;
import com.belrarix.protocol.zigbee.zcl.AbstractZclAttributeData;
import com.belrarix.protocol.zigbee.zcl.ConfigureReportingRecord;
import com.belrarix.protocol.zigbee.zcl.DiscoverAttributeResponseRecord;
import com.belrarix.protocol.zigbee.zcl.DiscoverAttributes;
import com.belrarix.protocol.zigbee.zcl.DiscoverAttributesResponse;
import com.belrarix.protocol.zigbee.zcl.IZclData;
import com.belrarix.protocol.zigbee.zcl.ReadAttributeResponseRecord;
import com.belrarix.protocol.zigbee.zcl.ZclDataFactory;
import com.belrarix.protocol.zigbee.zcl.ZclFrame;
import com.belrarix.protocol.zigbee.zcl.resources.ZclAttribute;
import com.belrarix.protocol.zigbee.zcl.resources.ZclClusterId;
import com.belrarix.protocol.zigbee.zcl.resources.ZclCommand;
import com.belrarix.protocol.zigbee.zcl.resources.ZclFrameControl;
import com.belrarix.protocol.zigbee.zcl.resources.ZclReportingDirection;
import com.belrarix.protocol.zigbee.zdp.AbstractZDPMessage;
import com.belrarix.protocol.zigbee.zdp.ZDPActiveEndpointResponse;
import com.belrarix.protocol.zigbee.zdp.ZDPIEEEAddrResponse;
import com.belrarix.protocol.zigbee.zdp.ZDPMessageFactory;
import com.belrarix.protocol.zigbee.zdp.ZDPNwkAddrOfInterestResponse;
import com.belrarix.protocol.zigbee.zdp.ZDPSimpleDescriptorResponse;
import com.belrarix.protocol.zigbee.zdp.resources.ClusterListEntry;
import com.belrarix.zigbee.zdp.ZDPMessageTypes;
import com.belrarix.protocol.zigbee.zdp.resources.ZDPRequestType;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.WindowConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A scripted explore device sequence
 */
public class ExploreDeviceSequence extends JFrame implements ISequenceRunner.SequenceRunEventListener, IGatewayFrame {
   // create logger
   private static Logger log = LoggerFactory.getLogger(ExploreDeviceSequence.class);
   
   // IEEE and network addresses on remote device
   private EUI64Address ieeeAddress = null;
   /**
    * Shared by every step: ieeeAddress is re-read from the selector in the first two steps'
    * doInit, and nwkAddress stays null until a lookup succeeds. The Reset event sets nwkAddress
    * back to null, which makes ZdpNwkAddrStep run again and the later steps skip.
    */
   private ZigBeeNetworkAddress nwkAddress = null;
   
   // sequence number counter
   private int mySequenceNo = 42;
   
   // GUI components
   private EuiSelector deviceAddress;
   /**
    * Receives a root per looked-up device, then endpoint, cluster and attribute nodes under it;
    * the steps keep references to their parent nodes so that results land in the right branch.
    */
   private ExploreTree exploreTree;
   /**
    * Read when a discover response is handled, not when the run starts, so toggling it mid-run
    * only affects attributes discovered afterwards.
    */
   private JCheckBox jCheckBoxReadReportingConf;
   /**
    * Read each time a telegram is composed, for both ZDP and ZCL requests.
    */
   private JCheckBox jCheckBoxUseDirectOut;
   /**
    * Holds ManufacturerCode values; getMfgCode casts the selection back, so only ManufacturerCode
    * items may be put in its model.
    */
   private JComboBox jComboBoxMfgCode;
   private JLabel jLabel2;
   private JLabel jLabel3;
   private JLabel lblSourceEP;
   private JLabel lblTimeout;
   /**
    * Runs the step list; response handlers grow the list at run time through appendDynamicStep.
    */
   private SequenceHandler sequenceHandler;
   private JPanel settingsPanel;
   /**
    * Read-only display of the network address found by the first two steps; it is cleared on
    * Reset.
    */
   private JTextField txtNwkAddress;
   /**
    * Blank means the generic source endpoint; otherwise the text is converted with
    * Tools.fromHexString for every ZCL request.
    */
   private JTextField txtSourceEP;
   /**
    * Parsed with Integer.parseInt in every step constructor, so text that is not a decimal integer
    * makes step construction throw NumberFormatException.
    */
   private JTextField txtTimeout;

   /**
    * Creates new form ExploreDeviceSequence
    */
   public ExploreDeviceSequence() {
      // The components must exist before setupSequenceRunner, because the step constructors read
      // txtTimeout and the steps use deviceAddress.
      initComponents();
      // The steps only ever call deviceAddress.getEui(), so the selector is restricted to EUI
      // input.
      deviceAddress.setEUIModeOnly();
      // The three fixed steps are built here, once, with the timeout text present at this moment
      // ("10"); a later edit only affects steps appended during a run.
      setupSequenceRunner();
   }

   @Override
   public void setGateway(ISmartAMMTelegramTransmitter gw) {
      // The window holds no transmitter of its own; the sequence handler sends every step's
      // telegram through this gateway.
      sequenceHandler.setTransmitter(gw);
   }
   
   /**
    * Passed straight to the handler; this class never reads the repository itself.
    */
   public void setTelegramRepos(ITelegramRepository telegramRepos) {
      sequenceHandler.setTelegramRepos(telegramRepos);
   }
   
   // returns the next sequence number and increment counter
   private synchronized int getNextSequenceNo() {
      // Pre-increment and wrap keep results in 1..255: starting from 42, the first call returns
      // 43, and a counter at 255 becomes 256 and then 1. Synchronized because step constructors
      // and telegram composition can both draw numbers.
      mySequenceNo++;
      if (mySequenceNo > 255) {
         mySequenceNo = 1;
      }
      return mySequenceNo;
   }

   /**
    * Creates and lays out the settings panel (device selector, network address, timeout, source
    * endpoint, manufacturer code and two check boxes) next to the sequence handler and explore
    * tree; the defaults set here are a 10-second timeout, reporting configuration reads on, and
    * direct data out off.
    */
   @SuppressWarnings("unchecked")
    private void initComponents() {

      settingsPanel = new JPanel();
      jLabel2 = new JLabel();
      txtNwkAddress = new JTextField();
      jLabel3 = new JLabel();
      jComboBoxMfgCode = new JComboBox();
      jCheckBoxReadReportingConf = new JCheckBox();
      jCheckBoxUseDirectOut = new JCheckBox();
      lblTimeout = new JLabel();
      txtTimeout = new JTextField();
      deviceAddress = new EuiSelector();
      lblSourceEP = new JLabel();
      txtSourceEP = new JTextField();
      sequenceHandler = new SequenceHandler();
      exploreTree = new ExploreTree();

      // DISPOSE_ON_CLOSE, together with the closing listener below, makes closing the window both
      // stop the sequence and release the frame.
      setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
      setTitle("Explore Device Sequence");
      addWindowListener(new WindowAdapter() {
         public void windowClosing(WindowEvent evt) {
            formWindowClosing(evt);
         }
      });

      settingsPanel.setName("settingsPanel"); // NOI18N

      jLabel2.setText("Network Address");
      jLabel2.setName("jLabel2"); // NOI18N

      txtNwkAddress.setEditable(false);
      txtNwkAddress.setName("txtNwkAddress"); // NOI18N

      jLabel3.setText("Manufacturer Code");
      jLabel3.setName("jLabel3"); // NOI18N

      jComboBoxMfgCode.setModel(getMfgCodeComboBox());
      jComboBoxMfgCode.setName("jComboBoxMfgCode"); // NOI18N

      // Selected by default, so every discovered attribute gets a reporting-configuration read
      // step unless the user unticks it.
      jCheckBoxReadReportingConf.setSelected(true);
      jCheckBoxReadReportingConf.setText("Read report configuration");
      jCheckBoxReadReportingConf.setName("jCheckBoxReadReportingConf"); // NOI18N

      jCheckBoxUseDirectOut.setText("Use Generic Data Out Direct");
      jCheckBoxUseDirectOut.setName("jCheckBoxUseDirectOut"); // NOI18N

      lblTimeout.setText("Timeout (sec):");
      lblTimeout.setName("lblTimeout"); // NOI18N

      // Default timeout in seconds for every step; the three fixed steps take this value when the
      // constructor runs.
      txtTimeout.setText("10");
      txtTimeout.setName("txtTimeout"); // NOI18N

      deviceAddress.setName("deviceAddress"); // NOI18N

      lblSourceEP.setText("Source EP:");
      lblSourceEP.setName("lblSourceEP"); // NOI18N

      txtSourceEP.setToolTipText("If blank, generic source endpoint is used");
      txtSourceEP.setName("txtSourceEP"); // NOI18N

      GroupLayout settingsPanelLayout = new GroupLayout(settingsPanel);
      settingsPanel.setLayout(settingsPanelLayout);
      settingsPanelLayout.setHorizontalGroup(
         settingsPanelLayout.createParallelGroup(Alignment.LEADING)
         .addGroup(settingsPanelLayout.createSequentialGroup()
            .addContainerGap()
            .addGroup(settingsPanelLayout.createParallelGroup(Alignment.LEADING)
               .addComponent(deviceAddress, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
               .addGroup(settingsPanelLayout.createSequentialGroup()
                  .addGroup(settingsPanelLayout.createParallelGroup(Alignment.LEADING)
                     .addComponent(jLabel2)
                     .addComponent(lblTimeout))
                  .addPreferredGap(ComponentPlacement.UNRELATED)
                  .addGroup(settingsPanelLayout.createParallelGroup(Alignment.LEADING)
                     .addGroup(settingsPanelLayout.createSequentialGroup()
                        .addComponent(txtNwkAddress, GroupLayout.PREFERRED_SIZE, 66, GroupLayout.PREFERRED_SIZE)
                        .addGap(116, 116, 116))
                     .addGroup(settingsPanelLayout.createSequentialGroup()
                        .addComponent(txtTimeout, GroupLayout.PREFERRED_SIZE, 66, GroupLayout.PREFERRED_SIZE)
                        .addGap(18, 18, 18)
                        .addComponent(lblSourceEP)
                        .addGap(18, 18, 18)
                        .addComponent(txtSourceEP, GroupLayout.PREFERRED_SIZE, 28, GroupLayout.PREFERRED_SIZE)))))
            .addPreferredGap(ComponentPlacement.RELATED, 19, Short.MAX_VALUE)
            .addComponent(jLabel3)
            .addPreferredGap(ComponentPlacement.UNRELATED)
            .addGroup(settingsPanelLayout.createParallelGroup(Alignment.LEADING)
               .addComponent(jCheckBoxUseDirectOut)
               .addComponent(jComboBoxMfgCode, GroupLayout.PREFERRED_SIZE, 121, GroupLayout.PREFERRED_SIZE)
               .addComponent(jCheckBoxReadReportingConf))
            .addContainerGap())
      );
      settingsPanelLayout.setVerticalGroup(
         settingsPanelLayout.createParallelGroup(Alignment.LEADING)
         .addGroup(settingsPanelLayout.createSequentialGroup()
            .addContainerGap()
            .addGroup(settingsPanelLayout.createParallelGroup(Alignment.LEADING)
               .addGroup(settingsPanelLayout.createParallelGroup(Alignment.BASELINE)
                  .addComponent(jLabel3)
                  .addComponent(jComboBoxMfgCode, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
               .addComponent(deviceAddress, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
            .addPreferredGap(ComponentPlacement.RELATED)
            .addGroup(settingsPanelLayout.createParallelGroup(Alignment.TRAILING)
               .addGroup(settingsPanelLayout.createSequentialGroup()
                  .addGroup(settingsPanelLayout.createParallelGroup(Alignment.BASELINE)
                     .addComponent(jLabel2)
                     .addComponent(jCheckBoxReadReportingConf))
                  .addPreferredGap(ComponentPlacement.RELATED, 6, Short.MAX_VALUE)
                  .addGroup(settingsPanelLayout.createParallelGroup(Alignment.BASELINE)
                     .addComponent(jCheckBoxUseDirectOut)
                     .addComponent(lblTimeout)))
               .addGroup(settingsPanelLayout.createSequentialGroup()
                  .addComponent(txtNwkAddress, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                  .addPreferredGap(ComponentPlacement.RELATED, 12, Short.MAX_VALUE)
                  .addGroup(settingsPanelLayout.createParallelGroup(Alignment.BASELINE)
                     .addComponent(txtTimeout, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                     .addComponent(lblSourceEP)
                     .addComponent(txtSourceEP, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))))
            .addContainerGap())
      );

      sequenceHandler.setName("sequenceHandler"); // NOI18N

      exploreTree.setName("exploreTree"); // NOI18N

      GroupLayout layout = new GroupLayout(getContentPane());
      getContentPane().setLayout(layout);
      layout.setHorizontalGroup(
         layout.createParallelGroup(Alignment.LEADING)
         .addGroup(layout.createSequentialGroup()
            .addGroup(layout.createParallelGroup(Alignment.LEADING)
               .addComponent(sequenceHandler, GroupLayout.DEFAULT_SIZE, 700, Short.MAX_VALUE)
               .addComponent(settingsPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
            .addPreferredGap(ComponentPlacement.RELATED)
            .addComponent(exploreTree, GroupLayout.DEFAULT_SIZE, 312, Short.MAX_VALUE))
      );
      layout.setVerticalGroup(
         layout.createParallelGroup(Alignment.LEADING)
         .addGroup(layout.createSequentialGroup()
            .addComponent(settingsPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
            .addPreferredGap(ComponentPlacement.RELATED)
            .addComponent(sequenceHandler, GroupLayout.DEFAULT_SIZE, 344, Short.MAX_VALUE))
         .addComponent(exploreTree, GroupLayout.DEFAULT_SIZE, 447, Short.MAX_VALUE)
      );

      // Sizes the frame to the preferred sizes of the two layouts built above.
      pack();
   }

   private void formWindowClosing(WindowEvent evt) {
      // The running sequence is killed before the frame is disposed, so no step keeps transmitting
      // or writing into disposed components.
      sequenceHandler.kill();
      dispose();
   }
   
   private void setupSequenceRunner() {
      // Registers this frame so that notifySequenceRunEvent sees Reset and can clear the network
      // address state.
      sequenceHandler.addSequenceRunEventListener(this);
      sequenceHandler.useSimpleSequenceEventHandler();
      // Editing is off because the step list is fixed here and extended only by response handlers
      // at run time.
      sequenceHandler.setAllowEditMode(false);
      sequenceHandler.setShowProgressBar(true);
      
      // initialise sequence
      SequenceOfSteps steps = new SequenceOfSteps();
      // Order matters: the trust-center step may set nwkAddress, ZdpNwkAddrStep runs only if it
      // did not, and ZdpActiveEPStep needs a non-null address, which it checks in getDoSkip.
      steps.add(new GetTCEntryStep());
      steps.add(new ZdpNwkAddrStep());
      steps.add(new ZdpActiveEPStep());
      
      sequenceHandler.setSequence(steps);
   }

   /**
    * Only Reset is handled; other events pass through unchanged. Clearing nwkAddress lets a rerun
    * look the address up again instead of skipping ZdpNwkAddrStep.
    */
   @Override
   public void notifySequenceRunEvent(ISequenceRunner.SequenceRunEvent event, ISequenceStep step, SequenceException ex) {
      switch (event) {
         case Reset:
            txtNwkAddress.setText("");
            nwkAddress = null;
            break;
      }   
   }
   
   // marshall and retrun a ZCL telegram
   private SmartAMMTelegramProtocol getZclTelegram(IZclData zclData, ProfileIDs profileId, byte destEP, int zclSequenceNo) {
      // create zcl command request
      ZclFrame zclFrame = new ZclFrame();
      // Wraps a ZCL command in a frame with the caller's transaction number, puts it in a generic
      // data out message addressed by IEEE address, profile and destination endpoint, and returns
      // null if either payload cannot be set. The ZCL steps pass the number they took in their
      // constructor, so a resend carries the same number their receive filter expects.
      zclFrame.setTransactionSeqNo(zclSequenceNo);
      try {
         zclFrame.setPayload(zclData);
      } catch (ProtocolPartException ex) {
         log.error("Failed to set ZCL payload", ex);
         return null;
      }
      
      // create generic data out message
      GenericDataOutMessage dataOut = new GenericDataOutMessage();
      // Taken from the check box at compose time, not at step creation.
      dataOut.setIsGenericDataOutDirect(jCheckBoxUseDirectOut.isSelected());
      dataOut.setDestinationEUIAddress(ieeeAddress);
      dataOut.setProfileId(profileId);
      dataOut.setDestinationEndPoint(destEP);
      // An empty source endpoint field selects the generic endpoint; any other text is parsed as
      // hex, so it must be valid hex text.
      if (txtSourceEP.getText().isEmpty()) {
         dataOut.setBelrarixSourceEndPoint(BelrarixEndpoint.DP_Generic_EP);
      } else {
         dataOut.setSourceEndPoint(Tools.fromHexString(txtSourceEP.getText()));
      }
      TxOptions txOptions = new TxOptions();
      txOptions.setApsAck(true);
      // APS acknowledgement is always requested, but security is enabled only for the SmartEnergy
      // profile; a HomeAutomation request goes out with security off.
      txOptions.setSecEnabled(profileId == ProfileIDs.SmartEnergy);
      dataOut.setTxOptions(txOptions);
      try {
         dataOut.setZclPayload(zclFrame);
      } catch (ProtocolPartException ex) {
         log.error("Failed to set ZCL frame", ex);
         return null;
      }
      
      // compose telegram
      SmartAMMTelegramProtocol tg = new SmartAMMTelegramProtocol(true);
      tg.setSmartAMMPayload(dataOut);
      
      return tg;
   }
   
   /**
    * Unlike the ZCL path, this draws a fresh number from the shared counter on every call, so each
    * ZDP send gets a new transaction number, and no profile or endpoints are set on the data out
    * message. A payload failure is rethrown as SequenceException instead of returning null.
    */
   private SmartAMMTelegramProtocol getZdpTelegram(AbstractZDPMessage zdpMessage) throws SequenceException {
      // set mandatory fields
      zdpMessage.setTransactionSequenceNo(getNextSequenceNo());
      
      // create generic data out message
      GenericDataOutMessage dataOut = new GenericDataOutMessage();
      dataOut.setIsGenericDataOutDirect(jCheckBoxUseDirectOut.isSelected());
      dataOut.setDestinationEUIAddress(ieeeAddress);
      TxOptions txOptions = new TxOptions();
      txOptions.setApsAck(true);
      // ZDP requests are always sent with security off, regardless of any profile.
      txOptions.setSecEnabled(false);
      dataOut.setTxOptions(txOptions);
      try {
         dataOut.setZdpPayload(zdpMessage);
      } catch (ProtocolPartException ex) {
         log.error("Failed to set ZDP payload", ex);
         throw new SequenceException(ex);
      }
      
      // compose telegram
      SmartAMMTelegramProtocol tg = new SmartAMMTelegramProtocol(true);
      tg.setSmartAMMPayload(dataOut);
      
      return tg;
   }
   
   // returns a combo box with the known mfg codes
   private ComboBoxModel getMfgCodeComboBox() {
      // Builds the manufacturer code choices; only the first two entries cause a second,
      // manufacturer-specific discover step per cluster, because ManufacturerCode.None suppresses
      // it.
      DefaultComboBoxModel myCombo = new DefaultComboBoxModel();
      
      // The first element added becomes the initial selection, so Belrarix is preselected and
      // manufacturer-specific discovery is on by default.
      myCombo.addElement(ManufacturerCode.Belrarix);
      myCombo.addElement(ManufacturerCode.Kamstrup);
      myCombo.addElement(ManufacturerCode.None);
      
      return myCombo;
   }
   
   // returns the selected mfg code in combo box
   private ManufacturerCode getMfgCode() {
      // Read when each simple descriptor response is processed, so the selection at that moment
      // decides whether the extra discover steps are added.
      return (ManufacturerCode) jComboBoxMfgCode.getSelectedItem();
   }
   
   /**
    * Get the nwk address of the device from the trust center
    */
   private class GetTCEntryStep extends SequenceStepBase {

      /**
       * The first fixed step; its timeout is fixed at frame construction time.
       */
      private GetTCEntryStep() {
         super("Retrieve Network Address From Trust Center", "Look-up the network address in the Trust Center using Get Extended Entry");
         setTimeoutInterval(Integer.parseInt(txtTimeout.getText()));
      }

      @Override
      public void doInit() {
         // Captures the selector's EUI at step start, so every later step of the run uses this
         // address even if the selector changes.
         ieeeAddress = deviceAddress.getEui();
      }

      @Override
      public IProtocolPart telegramToTransmit() {
         // Sent as a SmartAMM payload on its own rather than in generic data out, since the
         // trust-center request is not addressed to the device.
         TrustCenterGetExtEntryRequest tcGetExtEntry = new TrustCenterGetExtEntryRequest();
         tcGetExtEntry.setMacAddress(ieeeAddress);
         SmartAMMTelegramProtocol tg = new SmartAMMTelegramProtocol(true);
         tg.setSmartAMMPayload(tcGetExtEntry);
         return tg;
      }

      @Override
      public ProtocolPartFilter getReceiveFilter() {
         // Matches by response class only, so any trust-center extended entry response is taken;
         // the IEEE address is checked afterwards in doAfterReceive.
         ProtocolPartFilter myFilter = new ProtocolPartFilter("TC Get Ext Entry Response Filter");
         myFilter.addProtocolPartClassToFilter(TrustCenterGetExtEntryResponse.class);
         return myFilter;
      }

      @Override
      public void doAfterReceive(ProtocolPartFilter filter, long timestamp, int telegramRowNo) throws SequenceException {
         try {
            // MSB text is compared with ieeeAddress.toString(), so both must use the same hex
            // formatting for a match.
            String receivedIeeeAddress = filter.getHexField(TrustCenterGetExtEntryResponse.FieldId.IEEE_ADDRESS, ProtocolPartTools.ValueType.MSB);
            // A response for another device fails the step rather than being ignored.
            if (!receivedIeeeAddress.equals(ieeeAddress.toString())) {
               throw new SequenceException("Wrong IEEE [" + receivedIeeeAddress + "] in TC Get Ext Entry");
            }
            String nwkAddressText = filter.getHexField(TrustCenterGetExtEntryResponse.FieldId.NWK_ADDRESS, ProtocolPartTools.ValueType.MSB);
            txtNwkAddress.setText(nwkAddressText);
            // The MSB-ordered text goes through Tools.reverseHexString before unmarshalling, the
            // same conversion ZdpNwkAddrStep uses for its response.
            nwkAddress = ZigBeeNetworkAddress.unmarshall(Tools.reverseHexString(nwkAddressText));
            // The tree root label carries both addresses; later endpoint nodes are attached under
            // exploreTree.getRoot().
            exploreTree.addRoot(ieeeAddress.toString() + " - NWK address: " + nwkAddressText);
         } catch (ProtocolPartException ex) {
            // A missing field is only logged at debug level and the step ends without an address,
            // which leaves nwkAddress null so ZdpNwkAddrStep runs next.
            log.debug("IEEE address is not in Trust center: {}", ex.getMessage());
         }
        
      }
   }
   
   /**
    * Get the nwk address of the device from ZDP
    */
   private class ZdpNwkAddrStep extends SequenceStepBase {

      /**
       * Fallback lookup for devices the trust center did not report.
       */
      private ZdpNwkAddrStep() {
         super("Retrieve Network Address From ZDO", "If device is not in Trust Center, then retrive response from ZDO");
         setTimeoutInterval(Integer.parseInt(txtTimeout.getText()));
      }

      @Override
      public boolean getDoSkip() {
         // Skipped whenever the trust-center step already set nwkAddress, so in a successful run
         // only one of the two steps adds a tree root.
         return (nwkAddress != null);
      }
      
      @Override
      public void doInit() {
         // Re-reads the selector because this step may run without the trust-center step having
         // run first in the same pass.
         ieeeAddress = deviceAddress.getEui();
      }

      @Override
      public IProtocolPart telegramToTransmit() throws SequenceException {
         // compose ZDP command request
         String nwkAddrReq = "00" + ieeeAddress.toString(false) +
                             Tools.toHexByte(ZDPRequestType.SingleDeviceResponse.value()) +
                             "00";     // start index = 0
         // The request text is the hex concatenation of the fixed leading byte, the IEEE address
         // from toString(false), the request type byte and the start index; getZdpTelegram then
         // adds the transaction number.
         AbstractZDPMessage req = ZDPMessageFactory.getZDPMessage(nwkAddrReq, 
                                                                                       ZDPMessageTypes.NWK_addr_req, 
                                                                                       true);
         return getZdpTelegram(req);
      }

      @Override
      public ProtocolPartFilter getReceiveFilter() {
         ProtocolPartFilter myFilter = new ProtocolPartFilter("ZDP Network Address Response Filter");
         // Matches on the remote IEEE address field only, with no class restriction, so any
         // received part carrying that field value satisfies the filter.
         myFilter.addFieldValueToFilter(ZDPIEEEAddrResponse.FieldId.IEEE_ADDRESS_REMOTE_DEVICE, ieeeAddress.toByteArray(false));
         return myFilter;
      }
      
      @Override
      public void doAfterReceive(ProtocolPartFilter filter, long timestamp, int telegramRowNo) throws SequenceException {
         try {
            String nwkAddressText = filter.getHexField(ZDPIEEEAddrResponse.FieldId.NWK_ADDRESS_REMOTE_DEVICE, ProtocolPartTools.ValueType.MSB);
            txtNwkAddress.setText(nwkAddressText);
            // Same conversion as the trust-center step, so nwkAddress holds the same value
            // whichever step found it.
            nwkAddress = ZigBeeNetworkAddress.unmarshall(Tools.reverseHexString(nwkAddressText));
            exploreTree.addRoot(ieeeAddress.toString() + " - NWK address: " + nwkAddressText);
         } catch (ProtocolPartException ex) {
            throw new SequenceException(ex);
         }
      }
   }

   /**
    * Get the active endpoints of the device from ZDP
    */
   private class ZdpActiveEPStep extends SequenceStepBase {

      /**
       * Last fixed step; its handler appends one simple descriptor step per reported endpoint.
       */
      private ZdpActiveEPStep() {
         super("Get Active Endpoints", "Gets a list of the active endpoints on the device");
         setTimeoutInterval(Integer.parseInt(txtTimeout.getText()));
      }

      @Override
      public boolean getDoSkip() {
         // Skipped when no address is known or the address equals 0xffff; the same test guards
         // every dynamically added step.
         return (nwkAddress == null || nwkAddress.getInt() == 0xffff);
      }
      
      @Override
      public IProtocolPart telegramToTransmit() throws SequenceException {
         // compose ZDP command request
         String nwkAddrReq = "00" + Tools.toHexString(nwkAddress.getRawBytes());
         // The request text is the fixed leading byte followed by the raw address bytes in hex.
         AbstractZDPMessage req = ZDPMessageFactory.getZDPMessage(nwkAddrReq, 
                                                                                       ZDPMessageTypes.Active_EP_req, 
                                                                                       true);
         return getZdpTelegram(req);
      }

      @Override
      public ProtocolPartFilter getReceiveFilter() {
         ProtocolPartFilter myFilter = new ProtocolPartFilter("ZDP Active Endpoints Response Filter");
         // Both the address of interest and the response class must match, so a response about
         // another node is ignored.
         myFilter.addFieldValueToFilter(ZDPNwkAddrOfInterestResponse.FieldId.NWK_ADDR_OF_INTEREST, nwkAddress.getInt());
         myFilter.addProtocolPartClassToFilter(ZDPActiveEndpointResponse.class);
         return myFilter;
      }
      
      @Override
      public void doAfterReceive(ProtocolPartFilter filter, long timestamp, int telegramRowNo) throws SequenceException {
         try {
            ZDPActiveEndpointResponse rsp = filter.getProtocolPart(ZDPActiveEndpointResponse.class);
            List<IProtocolPart> activeEps = rsp.getSubProtocolParts();
            // A response without sub-parts appends no steps and leaves the step description
            // unchanged.
            if (activeEps != null) {
               StringBuilder description = new StringBuilder();
               description.append("Result: ");
               for (IProtocolPart activeEP : activeEps) {
                  // Each endpoint gets a tree node under the root and its own descriptor step;
                  // with two endpoints A and B the description becomes "Result: A; B; ".
                  if (activeEP instanceof Endpoint) {
                     String text = activeEP.getInterpretedField(Endpoint.FieldId.ENDPOINT, " ");
                     ExploreTreeNode node = exploreTree.addNode(text, exploreTree.getRoot());
                     // The node just created becomes the parent for that endpoint's descriptor and
                     // cluster nodes.
                     sequenceHandler.appendDynamicStep(new ZdpSimpleDescriptorStep((Endpoint) activeEP, node));
                     description.append(text);
                     description.append("; ");
                  } else {
                     // Any sub-part that is not an Endpoint fails the whole step, even after
                     // earlier endpoints were already appended.
                     throw new SequenceException("Invalid active EPs", false);
                  }
               }
               // Replaces the step description so the progress view shows the endpoints found.
               setStepDescription(description.toString());
            }
         } catch (ProtocolPartException ex) {
            throw new SequenceException(ex);
         }  
      }
   }
   
   /**
    * Get cluster info from a given endpoint
    */
   private class ZdpSimpleDescriptorStep extends SequenceStepBase {

      /**
       * The endpoint and tree node come from the active endpoint response; both are passed on to
       * the discover steps this step appends.
       */
      private Endpoint endpoint;
      private ExploreTreeNode parentNode = null;
      
      /**
       * Declares ProtocolPartException because building the description reads an interpreted field
       * of the endpoint.
       */
      private ZdpSimpleDescriptorStep(Endpoint endpoint, ExploreTreeNode parentNode) throws ProtocolPartException {
         super("Get Simple Descriptor [Endpoint 0x" + Tools.toHexByte(endpoint.getEndpoint()) + "]", 
               "Gets the simple descriptor for " + endpoint.getInterpretedField(Endpoint.FieldId.ENDPOINT, " "));
         this.endpoint = endpoint;
         this.parentNode = parentNode;
         setTimeoutInterval(Integer.parseInt(txtTimeout.getText()));
      }
      
      @Override
      public boolean getDoSkip() {
         return (nwkAddress == null || nwkAddress.getInt() == 0xffff);
      }

      @Override
      public IProtocolPart telegramToTransmit() throws SequenceException {
         // Defensive check before the address bytes and endpoint are read.
         if (nwkAddress == null || endpoint == null) {
            throw new SequenceException("Null pointer exception");
         }
         
         // compose ZDP command request
         String nwkAddrReq = "00" + Tools.toHexString(nwkAddress.getRawBytes()) +
                             Tools.toHexByte(endpoint.getEndpoint());
         // The request text is the fixed leading byte, the raw network address bytes and the
         // endpoint byte.
         AbstractZDPMessage req = ZDPMessageFactory.getZDPMessage(nwkAddrReq, 
                                                                                       ZDPMessageTypes.Simple_Desc_req, 
                                                                                       true);
         return getZdpTelegram(req);
      }

      @Override
      public ProtocolPartFilter getReceiveFilter() {
         ProtocolPartFilter myFilter = new ProtocolPartFilter("ZDP Simple Descriptor Response Filter");
         myFilter.addProtocolPartClassToFilter(ZDPSimpleDescriptorResponse.class);
         // Three conditions together separate the descriptor of this endpoint from the descriptors
         // of sibling steps on the same device.
         myFilter.addFieldValueToFilter(ZDPNwkAddrOfInterestResponse.FieldId.NWK_ADDR_OF_INTEREST, nwkAddress.getInt());
         // The endpoint byte is converted with Tools.uByteToInt before being compared with the
         // response field.
         myFilter.addFieldValueToFilter(ZDPSimpleDescriptorResponse.FieldId.ENDPOINT, Tools.uByteToInt(endpoint.getEndpoint()));
         return myFilter;
      }
      
      @Override
      public void doAfterReceive(ProtocolPartFilter filter, long timestamp, int telegramRowNo) throws SequenceException {
         try {
            ZDPSimpleDescriptorResponse rsp = filter.getProtocolPart(ZDPSimpleDescriptorResponse.class);
            // The profile decides both whether clusters are explored and, later, whether ZCL
            // requests are sent with security.
            ProfileIDs profileId = rsp.getAppProfileID();
            exploreTree.addProtocolPartNodes(rsp, 
                                             parentNode, 
                                             ZDPSimpleDescriptorResponse.FieldId.APP_PROFILE_ID, 
                                             ZDPSimpleDescriptorResponse.FieldId.APP_DEVICE_ID);
            // Only SmartEnergy and HomeAutomation endpoints are explored further; for other
            // profiles only the descriptor fields are added to the tree.
            if (profileId == ProfileIDs.SmartEnergy ||
                profileId == ProfileIDs.HomeAutomation) {
               StringBuilder description = new StringBuilder();
               description.append("Result: ");
               List<ClusterListEntry> inputClusterList = rsp.getInputClusterList();
               // Only input clusters are walked; output clusters in the descriptor get no steps.
               for (ClusterListEntry cluster : inputClusterList) {
                  ZclClusterId clusterId = cluster.getZclClusterId();
                  // Each cluster gets one discover step with no manufacturer code starting at
                  // attribute 0, plus a second with the selected code unless None is chosen, so
                  // the default selection doubles the discover steps per cluster.
                  ExploreTreeNode clusterNode = exploreTree.addProtocolPartNode(cluster, parentNode, ClusterListEntry.FieldId.CLUSTER_ID);
                  // dynamically add discover attributes step
                  sequenceHandler.appendDynamicStep(new ZclDiscoverAttributesStep(endpoint, 
                                                                                  profileId, 
                                                                                  clusterId, 
                                                                                  0, 
                                                                                  ManufacturerCode.None,
                                                                                  clusterNode));
                  // Both discover steps share clusterNode, so standard and manufacturer-specific
                  // attributes appear under the same cluster node.
                  if (getMfgCode() != ManufacturerCode.None) {
                     sequenceHandler.appendDynamicStep(new ZclDiscoverAttributesStep(endpoint,
                                                                                     profileId,
                                                                                     clusterId,
                                                                                     0,
                                                                                     getMfgCode(),
                                                                                     clusterNode));
                  }
                  description.append(cluster.getInterpretedField(ClusterListEntry.FieldId.CLUSTER_ID, " "));
                  description.append("; ");
               }
               setStepDescription(description.toString());
            }
         } catch (ProtocolPartException ex) {
            throw new SequenceException(ex);
         }  
      }
   }

   /**
    * Gets all attributes and their values on a given cluster
    */
   private class ZclDiscoverAttributesStep extends SequenceStepBase {

      /**
       * Page size of each discover request; a response that is not complete leads to a follow-up
       * step for the next page.
       */
      private static final int maxAttributes = 16; // maximum attributes to query
      private Endpoint endpoint;
      private ZclClusterId clusterId;
      private ProfileIDs profileId;
      private int startAttributeId;
      private ManufacturerCode mfgCode;
      /**
       * Assigned once in the constructor, so a retransmission of this step reuses it and the
       * receive filter keeps matching.
       */
      private int myZclSeqNo;
      private ExploreTreeNode parentNode = null;
      
      /**
       * Pages through one cluster's attributes from startAttributeId with one manufacturer code;
       * each response appends the next page and per-attribute read steps.
       */
      private ZclDiscoverAttributesStep(Endpoint endpoint, 
                                        ProfileIDs profileId, 
                                        ZclClusterId clusterId, 
                                        int startAttributeId, 
                                        ManufacturerCode mfgCode,
                                        ExploreTreeNode parentNode) throws ProtocolPartException {
         super("Discover Attributes [Cluster: " + clusterId.toString() + ", Mfg Code: " + mfgCode.toString() + "]",
               "Discovers the next " + ZclDiscoverAttributesStep.maxAttributes + " attributes from index " +
               "[0x" + Tools.toHexString(startAttributeId, 2, true) + "] on " +
               endpoint.getInterpretedField(Endpoint.FieldId.ENDPOINT, " ") + " Cluster: " + clusterId.toString());
         this.endpoint = endpoint;
         this.profileId = profileId;
         this.clusterId = clusterId;
         this.startAttributeId = startAttributeId;
         this.mfgCode = mfgCode;
         // Drawing the number here gives each discover step its own transaction number even though
         // several steps share the same profile and cluster.
         this.myZclSeqNo = getNextSequenceNo();
         this.parentNode = parentNode;
         setTimeoutInterval(Integer.parseInt(txtTimeout.getText()));
      }

      @Override
      public boolean getDoSkip() {
         return (nwkAddress == null || nwkAddress.getInt() == 0xffff);
      }
      
      @Override
      public IProtocolPart telegramToTransmit() {
         // create discover attributes command
         DiscoverAttributes discoverAttrReq = new DiscoverAttributes(ZclCommand.DiscoverAttributes,
                                                                     clusterId,
                                                                     ZclFrameControl.Direction.client2server,
                                                                     mfgCode);
         discoverAttrReq.setMaxAttributeIds(maxAttributes);
         // Attribute ids below startAttributeId are not requested again, which is how later pages
         // avoid repeating records.
         discoverAttrReq.setStartAttribute(startAttributeId);
         // get zcl telegram
         return getZclTelegram(discoverAttrReq, profileId, endpoint.getEndpoint(), myZclSeqNo);
      }

      @Override
      public ProtocolPartFilter getReceiveFilter() {
         ProtocolPartFilter myFilter = new ProtocolPartFilter("Discover Attributes Response Filter");
         // Profile and cluster match the request, and the transaction number separates the
         // standard and manufacturer-specific discoveries of the same cluster.
         myFilter.addFieldValueToFilter(GenericDataInMessage.FieldId.PROFILE_ID, profileId.value());
         myFilter.addFieldValueToFilter(GenericDataInMessage.FieldId.CLUSTER_ID, clusterId.value());
         myFilter.addFieldValueToFilter(ZclFrame.FieldId.TRANSACTION_SEQ_NO, myZclSeqNo);
         myFilter.addProtocolPartClassToFilter(DiscoverAttributesResponse.class);
         return myFilter;
      }
      
      @Override
      public void doAfterReceive(ProtocolPartFilter filter, long timestamp, int telegramRowNo) throws SequenceException {
         try {
            // The discovery complete flag and the record list come from the same matched response.
            DiscoverAttributesResponse discoverRsp = filter.getProtocolPart(DiscoverAttributesResponse.class);
            List<IProtocolPart> records = filter.getProtocolParts(DiscoverAttributeResponseRecord.class);

            // add new sequence step if discover is not complete
            if (!discoverRsp.getDiscoveryComplete()) {
               // An incomplete response must contain at least one record, because the next page
               // starts from the last record's id.
               if (records == null || records.isEmpty()) {
                  throw new SequenceException("No discovery records");
               }
               // find last attribute id
               IProtocolPart lastRecord = records.get(records.size() - 1);
               // Only the last record is checked here; the loop below checks every record.
               if (!(lastRecord instanceof DiscoverAttributeResponseRecord)) {
                  throw new SequenceException("Invalid DiscoverAttributeResponseRecord");
               }
               // The next page starts one past the last id: records ending at 0x000F give a step
               // starting at 0x0010. The continuation is appended before this page's read steps.
               int lastAttrId = ((DiscoverAttributeResponseRecord) lastRecord).getAttributeAsInt();
               // dynamically add discover attributes step from last attribute
               sequenceHandler.appendDynamicStep(new ZclDiscoverAttributesStep(endpoint,
                                                                               profileId,
                                                                               clusterId,
                                                                               lastAttrId + 1,
                                                                               mfgCode,
                                                                               parentNode));
            }
            
            // add read attribute and report configuration steps per attribute
            if (records != null && !records.isEmpty()) {
               // Every discovered attribute gets a tree node under the cluster node and a read
               // step; mfgCode is carried over so manufacturer-specific attributes are read with
               // the same code.
               for (IProtocolPart record : records) {
                  if (!(record instanceof DiscoverAttributeResponseRecord)) {
                     throw new SequenceException("Invalid DiscoverAttributeResponseRecord");
                  }
                  DiscoverAttributeResponseRecord rspRecord = (DiscoverAttributeResponseRecord) record;
                  int attrId = rspRecord.getAttributeAsInt();
                  // dynamically add read attribute step
                  ExploreTreeNode attrNode = exploreTree.addProtocolPartNode(rspRecord, 
                                                                             parentNode, 
                                                                             DiscoverAttributeResponseRecord.FieldId.ATTRIBUTE_ID);
                  // The attribute node becomes the parent for both the read result and the
                  // reporting configuration result.
                  sequenceHandler.appendDynamicStep(new ZclReadAttributesStep(endpoint,
                                                                              profileId,
                                                                              clusterId,
                                                                              attrId,
                                                                              mfgCode,
                                                                              attrNode));
                  // dynamically add report config step
                  
                  if (jCheckBoxReadReportingConf.isSelected()) {
                     // Whether this step is added depends on the check box at the time this
                     // response is handled.
                     sequenceHandler.appendDynamicStep(new ZclReadReportingConfStep(endpoint,
                                                                                    profileId,
                                                                                    clusterId,
                                                                                    attrId,
                                                                                    mfgCode,
                                                                                    attrNode));
                  }
               }
            }
         } catch (ProtocolPartException ex) {
            throw new SequenceException(ex);
         }
      }
   }

   /**
    * Reads an attribute and its value on a given cluster
    */
   private class ZclReadAttributesStep extends SequenceStepBase {

      /**
       * Like the discover step, this step fixes its transaction number at construction and matches
       * on it when receiving.
       */
      private Endpoint endpoint;
      private ZclClusterId clusterId;
      private ProfileIDs profileId;
      private int attributeId;
      private ManufacturerCode mfgCode;
      private int myZclSeqNo;
      private ExploreTreeNode parentNode = null;
      
      /**
       * The title resolves the attribute name through ZclAttribute.valueOf with the server side;
       * the description shows the raw id in hex.
       */
      private ZclReadAttributesStep(Endpoint endpoint, 
                                    ProfileIDs profileId, 
                                    ZclClusterId clusterId, 
                                    int attributeId, 
                                    ManufacturerCode mfgCode,
                                    ExploreTreeNode parentNode) throws ProtocolPartException {
         super("Read attribute [" + ZclAttribute.valueOf(attributeId, clusterId, 
                                                         mfgCode, AbstractZclAttributeData.ZclAttributeSide.ServerSide) + "]", 
               "Read attribute [0x" + Tools.toHexString(attributeId, 2, true) + "] on " +
               "[Cluster: " + clusterId.toString() + ", Mfg Code: " + mfgCode.toString() + "] on " +
               endpoint.getInterpretedField(Endpoint.FieldId.ENDPOINT, " "));
         this.endpoint = endpoint;
         this.profileId = profileId;
         this.clusterId = clusterId;
         this.attributeId = attributeId;
         this.mfgCode = mfgCode;
         // Each read step draws its own number, so reads of the same cluster are told apart by
         // transaction number and attribute id.
         this.myZclSeqNo = getNextSequenceNo();
         this.parentNode = parentNode;
         setTimeoutInterval(Integer.parseInt(txtTimeout.getText()));
      }

      @Override
      public boolean getDoSkip() {
         return (nwkAddress == null || nwkAddress.getInt() == 0xffff);
      }
      
      @Override
      public IProtocolPart telegramToTransmit() {
         // create read attributes command
         IZclData readAttrReq = ZclDataFactory.getZclData(Tools.toHexString(attributeId, 2, false),
                                                          ZclCommand.ReadAttributes,
                                                          clusterId,
                                                          ZclFrameControl.Direction.client2server,
                                                          mfgCode);
         // get zcl telegram
         return getZclTelegram(readAttrReq, profileId, endpoint.getEndpoint(), myZclSeqNo);
      }

      @Override
      public ProtocolPartFilter getReceiveFilter() {
         // Matches profile, cluster, transaction number and attribute id together.
         ProtocolPartFilter myFilter = new ProtocolPartFilter("Read Attribute Response Filter");
         myFilter.addFieldValueToFilter(GenericDataInMessage.FieldId.PROFILE_ID, profileId.value());
         myFilter.addFieldValueToFilter(GenericDataInMessage.FieldId.CLUSTER_ID, clusterId.value());
         myFilter.addFieldValueToFilter(ZclFrame.FieldId.TRANSACTION_SEQ_NO, myZclSeqNo);
         myFilter.addFieldValueToFilter(ReadAttributeResponseRecord.FieldId.ATTRIBUTE_ID, attributeId);
         return myFilter;
      }
      
      @Override
      public void doAfterReceive(ProtocolPartFilter filter, long timestamp, int telegramRowNo) throws SequenceException {
         try {
            StringBuilder description = new StringBuilder();
            description.append("Result: ");
            // The data type node is added first, and the value is added under the same attribute
            // node after it.
            ReadAttributeResponseRecord rsp = filter.getProtocolPart(ReadAttributeResponseRecord.class);
            exploreTree.addProtocolPartNode(rsp, parentNode, ReadAttributeResponseRecord.FieldId.DATA_TYPE);
            // When the record holds a single payload part, its second interpreted text line is
            // used as the value; with fewer than two lines nothing is added and the description
            // stays "Result: ".
            if (rsp.getSinglePayload() != null) { 
               IProtocolPart payload = rsp.getSinglePayload();
               List<String> payloadTexts = payload.getToInterpretedText(" ");
               if (payloadTexts.size() >= 2) {
                  description.append(payloadTexts.get(1));
                  exploreTree.addNode(payloadTexts.get(1), parentNode);
               }
            } else {
               // Without a payload part, the record's VALUE field is shown in both the description
               // and the tree.
               description.append(rsp.getInterpretedField(ReadAttributeResponseRecord.FieldId.VALUE, " "));
               exploreTree.addProtocolPartNode(rsp, parentNode, ReadAttributeResponseRecord.FieldId.VALUE); 
            }
            setStepDescription(description.toString());
         } catch (ProtocolPartException ex) {
            throw new SequenceException(ex);
         }
      }
   }
   
   /**
    * Read reporting configuration on an attribute in the given cluster
    */
   private class ZclReadReportingConfStep extends SequenceStepBase {
      
      /**
       * Same fields as the read step, used to request and match the reporting configuration of one
       * attribute.
       */
      private Endpoint endpoint;
      private ZclClusterId clusterId;
      private ProfileIDs profileId;
      private int attributeId;
      private ManufacturerCode mfgCode;
      /**
       * Fixed at construction so the filter below keeps matching the response to this request.
       */
      private int myZclSeqNo;
      private ExploreTreeNode parentNode;

      /**
       * Built only when the reporting check box is selected at discovery time; this class has no
       * doAfterReceive override.
       */
      private ZclReadReportingConfStep(Endpoint endpoint, 
                                       ProfileIDs profileId, 
                                       ZclClusterId clusterId, 
                                       int attributeId, 
                                       ManufacturerCode mfgCode,
                                       ExploreTreeNode parentNode) throws ProtocolPartException {
         super("Read reporting configuration [" + ZclAttribute.valueOf(attributeId, clusterId, 
                                                                       mfgCode, AbstractZclAttributeData.ZclAttributeSide.ServerSide) + "]", 
               "Read reporting configuration [0x" + Tools.toHexString(attributeId, 2, true) + "] on " +
               "[Cluster: " + clusterId.toString() + ", Mfg Code: " + mfgCode.toString() + "] on " +
               endpoint.getInterpretedField(Endpoint.FieldId.ENDPOINT, " "));
         this.endpoint = endpoint;
         this.profileId = profileId;
         this.clusterId = clusterId;
         this.attributeId = attributeId;
         this.mfgCode = mfgCode;
         this.myZclSeqNo = getNextSequenceNo();
         this.parentNode = parentNode;
         setTimeoutInterval(Integer.parseInt(txtTimeout.getText()));
      }

      @Override
      public boolean getDoSkip() {
         return (nwkAddress == null || nwkAddress.getInt() == 0xffff);
      }

      @Override
      public IProtocolPart telegramToTransmit() {
         // create read reporting config command
         String payload = Tools.toHexByte(ZclReportingDirection.AttributeReported.value()) + 
                          Tools.toHexString(attributeId, 2, false);
         // The payload is the reported-direction byte followed by the attribute id, built with the
         // same toHexString flag as the read request.
         IZclData readReportingConfReq = ZclDataFactory.getZclData(payload,
                                                                   ZclCommand.ReadReportingConfiguration,
                                                                   clusterId,
                                                                   ZclFrameControl.Direction.client2server,
                                                                   mfgCode);
         // get zcl telegram
         return getZclTelegram(readReportingConfReq, profileId, endpoint.getEndpoint(), myZclSeqNo);
      }

      @Override
      public ProtocolPartFilter getReceiveFilter() {
         // Matches profile, cluster, transaction number and the attribute id taken from
         // ConfigureReportingRecord's field.
         ProtocolPartFilter myFilter = new ProtocolPartFilter("Read Reporting Configuration Response Filter");
         myFilter.addFieldValueToFilter(GenericDataInMessage.FieldId.PROFILE_ID, profileId.value());
         myFilter.addFieldValueToFilter(GenericDataInMessage.FieldId.CLUSTER_ID, clusterId.value());
         myFilter.addFieldValueToFilter(ZclFrame.FieldId.TRANSACTION_SEQ_NO, myZclSeqNo);
         myFilter.addFieldValueToFilter(ConfigureReportingRecord.FieldId.ATTRIBUTE_ID, attributeId);
         return myFilter;
      }
   }
}
