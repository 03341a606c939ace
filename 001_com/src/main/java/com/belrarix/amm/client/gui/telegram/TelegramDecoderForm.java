/*
 * Swing window that turns a pasted hex string into a tree of protocol fields, shown in
 * telegramTreeControl. Typing, Enter, or a change of either combo box leads through
 * telegramTextUpdated to decodeTelegram, which picks a parse method from the selected
 * TelegramDecodeType, or from tgClass when no type is selected. Every parse method ends in
 * updateGUI, which colours the text field and sets isTelegramDecoded. Edits made in the tree come
 * back through telegramChanged, which rewrites the hex and passes the change on to the outer
 * listener. The event handlers act only while the text field is enabled, so the display methods
 * disable it during programmatic setup.
 */
package com.belrarix.amm.client.gui.telegram;

import com.belrarix.amm.client.gui.Echelon.EchelonFragmenter;
import com.belrarix.amm.client.telegram.ITreeViewChangeListener;
import com.belrarix.amm.common.ByteSerializer;
import com.belrarix.amm.common.Tools;
import com.belrarix.amm.telegram.SmartAMMTelegram;
import com.belrarix.protocol.IProtocolPart;
import com.belrarix.protocol.ProtocolPartException;
import com.belrarix.protocol.ProtocolPartSerializer;
import com.belrarix.protocol.amm.GenericTelegramTransportVer01;
import com.belrarix.protocol.amm.SmartAMMTelegramProtocol;
import com.belrarix.protocol.kmp.KMPAplFrame;
import com.belrarix.protocol.kmp.KMPPhyLayer;
import com.belrarix.protocol.mbus.MBusAppLayer;
import com.belrarix.protocol.mbus.MbusLinkLayer;
import com.belrarix.protocol.mbus.MbusPhyLayer;
import com.belrarix.protocol.zigbee.modem.ZigBeeModemMessageFactory;
import com.belrarix.protocol.zigbee.zcl.ZclFrame;
import com.belrarix.protocol.zigbee.zcl.resources.ZclClusterId;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * GUI component for decoding a telegram.
 * Maintains a TelegramTreeControl, used for viewing and/or editing a 
 * decoded telegram.
 * Optionally a TelegramDecodeType can be selected for decoding the 
 * pasted telegram HEX.
 * Alternatively a protocol part can be displayed directly.
 * It is also possible to set the 'editable' property which allows the user 
 * to change the decoded telegram or even paste a new telegram HEX.
 */
public class TelegramDecoderForm extends javax.swing.JFrame implements ITelegramDecoder, ITreeViewChangeListener {

    /**
     * Order here is the order shown in the type combo, since setTelegramDecodeTypeCombo iterates
     * values(). A new constant also needs a case in decodeTelegram; otherwise it falls to default,
     * updateGUI is never called and the form reports not decoded.
     */
    public enum TelegramDecodeType {
        SmartAMM,
        ZigBeeModem,
        ZCL,
        GenericTransportVer01,
        KmpAplReq,
        KmpAplRsp,
        KmpPhy,
        MBusLinkLayer, 
        MBusPhyLayer, 
        MBusAppLayer
    }

    private static Logger log = LoggerFactory.getLogger(TelegramDecoderForm.class);
    /**
     * Class that hex edits are unmarshalled into, and the class used for decoding when no type is
     * selected; only displayProtocolPart assigns it.
     */
    private Class<? extends IProtocolPart> tgClass;
    /**
     * Extra constructor arguments passed to unmarshall along with tgClass; it holds the cluster id
     * for a ZclFrame and is null for other parts.
     */
    private Object[] transmitConstructorParams = null;
    /**
     * Re-read from the cluster combo by setClusterId at the start of every ZCL decode.
     */
    private ZclClusterId zclClusterId = ZclClusterId.Unknown;
    private EchelonFragmenter echelonFragmenter;
    /**
     * Result of the last decode attempt: clear() resets it and updateGUI sets it.
     */
    private boolean isTelegramDecoded = false;
    /**
     * Created on first need for bytes that follow a SmartAMM telegram, then reused for later
     * decodes.
     */
    private TelegramDecoderForm childDecoder = null;
    private ITreeViewChangeListener myChangeListener = null;

    /**
     * Creates new form TelegramDecoderForm
     */
    public TelegramDecoderForm() {
        // Hides the ZCL cluster combo and the menu bar, then calls setEditable(false), which also
        // registers this form as the tree's change listener.
        initComponents();
        jComboBoxZclClusterId.setVisible(false);
        telegramTreeControl.disableCommentView();
        jMenuBar.setVisible(false);
        setEditable(false);
    }

    @Override
    final public void setEditable(boolean editable) {

        // This form always stays the tree's listener; outside listeners are reached only through
        // myChangeListener.
        telegramTreeControl.setChangeListener(this);
        telegramTreeControl.setEditable(editable);

        // With false, the enabled state of the inputs is left as it is.
        if (editable) {
            enableGUI(true);
        }
    }

    @Override
    final public void setChangeListener(ITreeViewChangeListener changeListener) {
        myChangeListener = changeListener;
    }

    @Override
    public boolean displayTelegram(String hex) {
        // setTelegramDecodeType shows the fragmenter for SmartAMM, and this hides it again. The
        // return value is true whether or not decoding succeeded.
        displayTelegram(hex, TelegramDecodeType.SmartAMM);
        showEchelonFragmenter(false);
        return true;
    }

    public void displayTelegram(String hex, TelegramDecodeType decodeType) {
        // Inputs are disabled while the text and type are set, so the combo and text handlers skip
        // these programmatic changes. decodeTelegram has no enabled check, so decoding still
        // happens inside setTelegramDecodeType.
        clear();
        enableGUI(false);
        telegramText.setText(hex);
        setTelegramDecodeType(decodeType);
        enableGUI(true);
        setVisible(true);
    }

    @Override
    public void displayProtocolPart(IProtocolPart protocolPart) throws ProtocolPartException {
        // No hex parsing happens here: the part goes straight to the tree. Its class and params
        // are kept so that later hex edits can be unmarshalled into the same type.
        clear();
        enableGUI(false);
        if (protocolPart != null) {
            telegramText.setText(protocolPart.getToHexString());
            deriveTransmitConstructorParams(protocolPart);
            telegramTreeControl.setProtocolPart(protocolPart, transmitConstructorParams);
            // getClass of an IProtocolPart is always a subtype of IProtocolPart, so this unchecked
            // cast holds.
            tgClass = (Class<? extends IProtocolPart>) protocolPart.getClass();
        } else {
            telegramText.setText("");
            // With a null part, later hex edits are decoded as SmartAMMTelegramProtocol.
            tgClass = SmartAMMTelegramProtocol.class;
        }
        echelonFragmenter.clear();
        // Deselecting and hiding the type combo makes decodeTelegram take the tgClass branch.
        // Inputs stay disabled until setEditable(true) or enableGUI(true) is called.
        jComboBoxTelegramType.setSelectedItem(null);
        jComboBoxTelegramType.setVisible(false);
        showEchelonFragmenter(false);
        jComboBoxZclClusterId.setVisible(false);
        // The form is marked decoded even when the part was null.
        updateGUI(true);
        setVisible(true);
    }

    @Override
    public void enableGUI(boolean enable) {
        // Both handlers check telegramText.isEnabled(), so disabling the field also mutes the text
        // and type-combo events.
        telegramText.setEnabled(enable);
        jComboBoxTelegramType.setEnabled(enable);
    }

    /**
     * @return the isTelegramDecoded
     */
    public boolean isTelegramDecoded() {
        return isTelegramDecoded;
    }

    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jPanel2 = new JPanel();
        telegramText = new JTextField();
        jComboBoxTelegramType = new javax.swing.JComboBox<>();
        jComboBoxZclClusterId = new javax.swing.JComboBox<>();
        telegramTreeControl = new TelegramTreeControl();
        echelonFragmenter = new EchelonFragmenter();
        jMenuBar = new JMenuBar();
        jMenu = new JMenu();
        jMenuItemAbout = new JMenuItem();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Telegram decoder");
        // Keeps the frame at least 200 by 400 pixels.
        setMinimumSize(new java.awt.Dimension(200, 400));

        jPanel2.setPreferredSize(new java.awt.Dimension(0, 40));
        jPanel2.setLayout(new java.awt.BorderLayout());

        telegramText.setText("Paste telegram hex here");
        telegramText.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                telegramTextMouseClicked(evt);
            }
        });
        telegramText.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                telegramTextActionPerformed(evt);
            }
        });
        // Every key release re-decodes the whole text, which gives live feedback through the field
        // colour.
        telegramText.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyReleased(java.awt.event.KeyEvent evt) {
                telegramTextKeyReleased(evt);
            }
        });
        jPanel2.add(telegramText, java.awt.BorderLayout.CENTER);

        jComboBoxTelegramType.setModel(setTelegramDecodeTypeCombo());
        jComboBoxTelegramType.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jComboBoxTelegramTypeActionPerformed(evt);
            }
        });
        jPanel2.add(jComboBoxTelegramType, java.awt.BorderLayout.LINE_END);

        jComboBoxZclClusterId.setModel(setZclClusterIdCombo());
        jComboBoxZclClusterId.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jComboBoxZclClusterIdActionPerformed(evt);
            }
        });
        jPanel2.add(jComboBoxZclClusterId, java.awt.BorderLayout.PAGE_END);

        getContentPane().add(jPanel2, java.awt.BorderLayout.PAGE_START);
        getContentPane().add(telegramTreeControl, java.awt.BorderLayout.CENTER);
        getContentPane().add(echelonFragmenter, java.awt.BorderLayout.PAGE_END);

        jMenu.setText("Menu");

        jMenuItemAbout.setText("About");
        jMenuItemAbout.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItemAboutActionPerformed(evt);
            }
        });
        jMenu.add(jMenuItemAbout);

        jMenuBar.add(jMenu);

        setJMenuBar(jMenuBar);

        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Centres a 499x722 window on the screen; on a 1920x1080 screen x = (1920-499)/2 = 710 and
        // y = (1080-722)/2 = 179.
        setBounds((screenSize.width - 499) / 2, (screenSize.height - 722) / 2, 499, 722);
    }// </editor-fold>//GEN-END:initComponents

    private void telegramTextActionPerformed(ActionEvent evt) {//GEN-FIRST:event_telegramTextActionPerformed
        telegramTextUpdated();
    }//GEN-LAST:event_telegramTextActionPerformed

    /**
     * A ZclFrame needs its cluster id to be unmarshalled again, and a null id becomes
     * ZclClusterId.Unknown. Every other part gets null params.
     */
    private void deriveTransmitConstructorParams(IProtocolPart telegram) {
        if (telegram instanceof ZclFrame) {
            ZclFrame frame = (ZclFrame) telegram;
            ZclClusterId clusterId = frame.getClusterId() != null ? frame.getClusterId() : ZclClusterId.Unknown;
            transmitConstructorParams = new Object[]{clusterId};
        } else {
            transmitConstructorParams = null;
        }
    }

    private void telegramTextUpdated() {
        // Skipped while the inputs are disabled, so programmatic text changes are not decoded or
        // forwarded here.
        if (telegramText.isEnabled()) {
            decodeTelegram();

            //any user change in here is handed over to the change listener
            if (isTelegramDecoded && myChangeListener != null && tgClass != null) {
                
                // Re-parses with tgClass rather than the selected type. A form filled only through
                // displayTelegram has a null tgClass, so nothing is forwarded.
                IProtocolPart newTg = ProtocolPartSerializer.unmarshall(telegramText.getText(), tgClass, transmitConstructorParams);
                myChangeListener.telegramChanged(newTg, null, "HEX edit");
            }
        }
    }

    private void decodeTelegram() {
        clear();
        // Spaces are stripped and the bytes are re-encoded, so every parser gets the hex as
        // Tools.toHexString writes it. If conversion gives null, hex stays null and each parser
        // reports failure through updateGUI(false).
        byte[] bytes = Tools.hexStringToByteArray(telegramText.getText().replaceAll(" ", ""), true);

        String hex = null;
        int remainingIndex = 0;
        if (bytes != null) {
            hex = Tools.toHexString(bytes);
        }

        //decode according to the selected type, otherwise by tgClass
        TelegramDecodeType myType = (TelegramDecodeType) jComboBoxTelegramType.getSelectedItem();
        if (myType != null) {
            try {
                switch (myType) {
                    case SmartAMM:
                        remainingIndex = parseSmartAMMTelegram(hex);
                        break;
                    case ZigBeeModem:
                        parseZigBeeModemMsg(hex);
                        break;
                    case ZCL:
                        parseZclFrame(hex);
                        break;
                    case GenericTransportVer01:
                        parseIProtocolPart(hex, GenericTelegramTransportVer01.class);
                        break;
                    case MBusLinkLayer:
                        parseIProtocolPart(hex, MbusLinkLayer.class);
                        break;
                    case MBusPhyLayer:
                        parseIProtocolPart(hex, MbusPhyLayer.class);
                        break;
                    case MBusAppLayer:
                        parseIProtocolPart(hex, MBusAppLayer.class);
                        break;
                    case KmpAplReq:
                    case KmpAplRsp:                        
                        // Request and response share a parse method; the boolean picks which
                        // layout KMPAplFrame is built with.
                        parseKMP(hex, myType == TelegramDecodeType.KmpAplReq);
                        break;
                    case KmpPhy:
                        // Passes two true values as constructor params for KMPPhyLayer.
                        parseIProtocolPart(hex, KMPPhyLayer.class, true, true);
                        break;
                    default:
                        break;
                }
            } catch (ProtocolPartException e) {
                log.info("Failed to decode telegram:", e);
                updateGUI(false);
            }
            //if any decoding succeeded, try to parse remaining bytes
            if (isTelegramDecoded() && remainingIndex != 0) {
                //the remaining bytes are shown in a child decoder
                telegramText.setText(hex.substring(0, remainingIndex));
                String remainingHex = hex.substring(remainingIndex);
                if (childDecoder == null) {
                    // The title is set only when the child is created; later decodes reuse the
                    // same window.
                    childDecoder = new TelegramDecoderForm();
                    childDecoder.setTitle(getTitle() + " - Child Decoder");
                }
                childDecoder.displayTelegram(remainingHex, TelegramDecodeType.SmartAMM);
                // displayTelegram has already made the child visible; this hides it again if the
                // leftover bytes did not decode.
                childDecoder.setVisible(childDecoder.isTelegramDecoded());
            }
        } else if (tgClass != null) {
            try {
                parseIProtocolPart(hex, tgClass, transmitConstructorParams);
            } catch (ProtocolPartException e) {
                log.info("Failed to decode telegram:", e);
                updateGUI(false);
            }
        } else {
            log.warn("Cannot decode telegram. No Type or tgClass set!");
        }
    }

    /**
     * Uses ByteSerializer, which throws no ProtocolPartException, so failure shows only as a null
     * telegram. The return is the hex index where extra bytes start, or 0 if the telegram covers
     * all of the hex.
     */
    private int parseSmartAMMTelegram(String hex) {
        SmartAMMTelegram tg = null;
        int remaining = 0;
        if (hex != null) {
            tg = ByteSerializer.unmarshall(Tools.hexStringToByteArray(hex), 0, SmartAMMTelegram.class);
        }
        if (tg != null) {
            telegramTreeControl.setTelegram(tg);
            echelonFragmenter.fragmentTelegram(tg);
            // getLength is in bytes, so it is doubled to compare with the hex character count; hex
            // cannot be null here because tg is non-null only when hex was parsed.
            if (tg.getLength() * 2 < hex.length()) {
                remaining = tg.getLength() * 2;
            }
        }
        updateGUI(tg != null);
        return remaining;
    }

    private void parseZigBeeModemMsg(String hex) throws ProtocolPartException {
        IProtocolPart msg = null;
        if (hex != null) {
            msg = ZigBeeModemMessageFactory.getZigbeeModemMessage(hex);
        }
        if (msg != null) {
            telegramTreeControl.setProtocolPart(msg);
            echelonFragmenter.clear();
        }
        updateGUI(msg != null);
    }

    private void parseZclFrame(String hex) throws ProtocolPartException {
        ZclFrame frame = null;
        // The cluster combo is read before unmarshalling, so a change in that combo changes how
        // the same hex decodes.
        setClusterId();
        if (hex != null) {
            frame = (ZclFrame) ProtocolPartSerializer.unmarshall(hex, ZclFrame.class, zclClusterId);
        }
        if (frame != null) {
            // The cluster id also goes to the tree, so edits made in the tree rebuild the frame
            // with the same cluster.
            telegramTreeControl.setProtocolPart(frame, zclClusterId);
            echelonFragmenter.clear();
        }
        updateGUI(frame != null);
    }
    
    private void parseKMP(String hex, boolean isReq) throws ProtocolPartException {
        KMPAplFrame transport = null;
        if (hex != null) {
            transport = (KMPAplFrame) ProtocolPartSerializer.unmarshall(hex, KMPAplFrame.class, isReq);
        }
        if (transport != null) {
            telegramTreeControl.setProtocolPart(transport, isReq);
            echelonFragmenter.clear();
        }
        updateGUI(transport != null);
    }

    /**
     * Shared path for types that need only a class and optional constructor arguments; the same
     * arguments are handed to the tree for rebuilding after edits.
     */
    private void parseIProtocolPart(String hex, Class myClass, Object... constructorParams) throws ProtocolPartException {
        IProtocolPart telegram = null;
        if (hex != null) {
            telegram = ProtocolPartSerializer.unmarshall(hex, myClass, constructorParams);
        }
        if (telegram != null) {
            telegramTreeControl.setProtocolPart(telegram, constructorParams);
            echelonFragmenter.clear();
        }
        updateGUI(telegram != null);
    }

    /**
     * The only place that sets isTelegramDecoded to a result; failure paints the field pale red.
     */
    private void updateGUI(boolean success) {
        if (success) {
            telegramText.setBackground(Color.WHITE);
        } else {
            telegramText.setBackground(new Color(240, 200, 200));
        }
        isTelegramDecoded = success;
    }

    //ITreeViewChangeListener via TelegramTreeControl
    @Override
    public void telegramChanged(IProtocolPart newTelegram, Object[] constructorParams, String changeText) {
        // setText fires neither the key nor the action listener, so writing the tree's new hex
        // here does not start another decode.
        if (newTelegram != null) {
            try {
                telegramText.setText(newTelegram.getToHexString());
            } catch (ProtocolPartException ex) {
                log.error("Failed serializing telegram to HEX string", ex);
            }
        }
        // Forwarded unchanged, including a null telegram, whose hex is not written to the field.
        if (myChangeListener != null) {
            myChangeListener.telegramChanged(newTelegram, constructorParams, changeText);
        }
    }

    private void setClusterId() {
        // The model is filled only with EnumComboElement, and DefaultComboBoxModel selects the
        // first element added, so a cluster is selected from the start.
        EnumComboElement comboElement = (EnumComboElement) jComboBoxZclClusterId.getSelectedItem();
        zclClusterId = comboElement.myClusterId;
    }


    private void telegramTextKeyReleased(KeyEvent evt) {//GEN-FIRST:event_telegramTextKeyReleased
        telegramTextUpdated();
    }//GEN-LAST:event_telegramTextKeyReleased

    private void telegramTextMouseClicked(MouseEvent evt) {//GEN-FIRST:event_telegramTextMouseClicked
        // Clears the placeholder text on click, but only while the inputs are enabled.
        if (telegramText.isEnabled() && telegramText.getText().contains("Paste telegram hex here")) {
            telegramText.setText("");
        }
    }//GEN-LAST:event_telegramTextMouseClicked

    private void jComboBoxTelegramTypeActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jComboBoxTelegramTypeActionPerformed
        // Ignores selection changes made while the display methods have the inputs disabled.
        if (telegramText.isEnabled()) {
            setTelegramDecodeType((TelegramDecodeType)jComboBoxTelegramType.getSelectedItem());
        }
    }//GEN-LAST:event_jComboBoxTelegramTypeActionPerformed

    private void jComboBoxZclClusterIdActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jComboBoxZclClusterIdActionPerformed
        // Re-decodes with the new cluster through the same enabled check as typing.
        telegramTextUpdated();
    }//GEN-LAST:event_jComboBoxZclClusterIdActionPerformed

    private void jMenuItemAboutActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jMenuItemAboutActionPerformed
        showAboutBox();
    }//GEN-LAST:event_jMenuItemAboutActionPerformed

    /**
     * Does nothing here; subclasses can override it to show their own dialog from the About menu
     * item.
     */
    protected void showAboutBox() {
    }

    /**
     * JMenuBar may be used by derivative classes...
     */
    protected JMenuBar getMyMenuBar() {
        // Gives subclasses the bar the constructor hid, so they can add menus and show it.
        return jMenuBar;
    }

    public void showEchelonFragmenter(boolean visible) {
        echelonFragmenter.setVisible(visible);
    }

    private void clear() {
        // The hex text is left as it is; only the decoded views and the flag are reset.
        echelonFragmenter.clear();
        telegramTreeControl.clear();
        isTelegramDecoded = false;
    }

    private void setTelegramDecodeType(TelegramDecodeType type){
        // Shows the fragmenter only for SmartAMM and the cluster combo only for ZCL, then decodes
        // the current text right away.
        jComboBoxTelegramType.setVisible(true);
        jComboBoxTelegramType.setSelectedItem(type);
        showEchelonFragmenter(type == TelegramDecodeType.SmartAMM);
        jComboBoxZclClusterId.setVisible(type == TelegramDecodeType.ZCL);
        decodeTelegram();
    }
    
    private ComboBoxModel setTelegramDecodeTypeCombo(){
        // DefaultComboBoxModel selects its first added element, so SmartAMM is selected initially.
        DefaultComboBoxModel myCombo = new DefaultComboBoxModel();

        for (TelegramDecodeType type : TelegramDecodeType.values()){
            myCombo.addElement(type);
        }
        return myCombo;        
    }
    
    private ComboBoxModel setZclClusterIdCombo() {
        DefaultComboBoxModel myCombo = new DefaultComboBoxModel();

        for (ZclClusterId cluster : ZclClusterId.values()) {
            myCombo.addElement(new EnumComboElement(cluster));
        }
        return myCombo;
    }

    /**
     * Wraps a cluster id so that the combo shows its hex value and name while setClusterId can
     * still read the enum back.
     */
    private class EnumComboElement {

        ZclClusterId myClusterId = null;

        EnumComboElement(ZclClusterId myClusterId) {
            this.myClusterId = myClusterId;
        }

        String getName() {
            return myClusterId.toString();
        }

        String getHex(boolean msb) {
            return Tools.toHexString(myClusterId.value(), 2, msb);
        }

        @Override
        public String toString() {
            // Combo label: "0x", then the hex from getHex(true), then " - " and the enum name.
            return "0x" + getHex(true) + " - " + getName();
        }
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JComboBox jComboBoxTelegramType;
    private JComboBox jComboBoxZclClusterId;
    private JMenu jMenu;
    private JMenuBar jMenuBar;
    private JMenuItem jMenuItemAbout;
    private JPanel jPanel2;
    private JTextField telegramText;
    private TelegramTreeControl telegramTreeControl;
    // End of variables declaration//GEN-END:variables
}
