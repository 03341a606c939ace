/*
 * Turns one telegram transport into a table row for the telegram list. update normalises the
 * transport to GenericTelegramTransportVer01, caches its id, timestamp, status and hex form, and
 * derives a raw-hex view and a text view of the telegram; getData and the color getters then read
 * these per column. The static viewMode is shared by every row, so switching it changes both the
 * telegram column and its header for the whole table. Rows persist as delimiter-separated lines:
 * serialize writes the version-1 layout, and deserialize tries the generic layouts first, then the
 * legacy SmartAMM ones. compareTo orders rows by timestamp, then by telegram number.
 */
package com.belrarix.amm.client.telegram;

import com.belrarix.amm.common.ByteSerializer;
import com.belrarix.amm.common.Timestamp;
import com.belrarix.amm.common.Tools;
import com.belrarix.amm.telegram.SmartAMMTelegram;
import com.belrarix.amm.transport.IGenericTelegramTransport;
import com.belrarix.amm.transport.SmartAMMTransport;
import com.belrarix.amm.transport.address.NetworkAddressSerializer;
import com.belrarix.protocol.IProtocolPart;
import com.belrarix.protocol.ProtocolPartException;
import com.belrarix.protocol.ProtocolPartSerializer;
import com.belrarix.protocol.amm.GenericTelegramTransportVer00;
import com.belrarix.protocol.amm.GenericTelegramTransportVer01;
import com.belrarix.protocol.amm.SmartAMMTelegramProtocol;

import com.belrarix.protocol.amm.resources.TransportStatus;
import com.belrarix.protocol.echelon.MEPPhyLayer;
import com.belrarix.protocol.mbus.MbusPhyLayer;

import java.awt.Color;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AMM specific implementation of a RowEntry
 */
public class GenericTransportRowEntry implements IRowEntry {
    
    /** Logger */
    private static Logger log = LoggerFactory.getLogger(GenericTransportRowEntry.class);
    
    /**
     * Placed between a part's name and the name of the child shown after it in the text view, e.g.
     * "Outer -> Inner".
     */
    protected static final String namesSeparator = " -> ";
    /**
     * Field separator of serialized lines. Comments are Base64 encoded, so their text cannot
     * contain it and break the split in deserialize.
     */
    protected static final String delimiter = ";";
    /**
     * Version field written by serialize. deserializeGenericTransport maps 1 to
     * GenericTelegramTransportVer01 and 0 to Ver00.
     */
    protected static final String currentTransportVersion = "1";

    // Column indices
    static final int IDX_ROW_NO = 0;
    /**
     * The indices double as positions in the array built by getColumnHeaders, so each must stay
     * below noOfColumns.
     */
    private static final int IDX_TIME = 1;
    private static final int IDX_TG_NUM = 2;
    private static final int IDX_STATUS = 3;
    private static final int IDX_TELEGRAM = 4;
    
    private static final String rowNoHeader = "No.";
    private static final String timeHeader = "Time";
    private static final String tgNoHeader = "TG #";
    private static final String statusHeader = "Status";
    private static final String rawHexHeader = "Telegram - Raw HEX";
    private static final String textHeader = "Telegram - Textual representation";
    /**
     * Must equal the number of IDX_ constants, because getColumnHeaders sizes its array from it.
     */
    private static final int noOfColumns = 5;
    
    /** The row number (unique within the repository) */
    private int rowNo;
    
    // Derived values based on the transport
    private String id = null;
    /**
     * Set to -1 when the payload is absent or is not a SmartAMMTelegramProtocol. getData then
     * shows an empty cell and the background turns light gray.
     */
    private int telegramNumber;
    /**
     * Hex form of the transport as Ver01. getTransport rebuilds the transport from it, and
     * serialize writes nothing while it is null.
     */
    private String transportHex = null;
    private long timestamp = 0;
    private String timestampStr = null;
    private TransportStatus status = null;
    private String rawHexTelegramView = null;
    private String textTelegramView = null;
    private String comment = null;
    
    /** Color code used to color foreground of fields of this row */
    private Color tgColor = null;
    
    /** View mode - should be the same for all rows */
    private static TelegramListModel.ViewMode viewMode = TelegramListModel.ViewMode.RawHexView;
    
    /**
     * Exact first lines accepted by isValidDeserializableHeader. Each lists the field names of the
     * line layout it identifies and ends with a delimiter.
     */
    private static final String genericTransportVer00RowEntrySerializeHeader = "rowNo" + delimiter + "transport" + delimiter + "comment" + delimiter;
    /**
     * Current layout, returned by serializeFileHeader and matching what serialize writes, e.g.
     * "7;1;<hex>;<base64 comment>;".
     */
    private static final String genericTransportRowEntrySerializeHeader = "rowNo" + delimiter + "version" + delimiter + "transport" + delimiter + "comment" + delimiter;
    private static final String smartAMMTransportSerializeHeader = "timestamp" + delimiter + "status" + delimiter + "remoteHostId" + delimiter + "networkAddress" + delimiter + "telegram" + delimiter;
    private static final String smartAMMTransportObsoleteSerializeHeader = "timestamp" + delimiter + "status" + delimiter + "networkAddress" + delimiter + "remoteHostId" + delimiter + "telegram" + delimiter;
    /**
     * Obsolete layout with a leading row number and a trailing comment, read by
     * deserializeLegacySmartAMM with its fields shifted by one.
     */
    private static final String smartAMMTransportObsoleteRowEntrySerializeHeader = "rowNo" + delimiter + "timestamp" + delimiter + "status" + delimiter + "remoteHostId" + delimiter + "networkAddress" + delimiter + "telegram" + delimiter + "comment" + delimiter;
    
    /**
     * Constructor.
     * @param transport - the transport received. Can be null, if this constructor
     * is called before deserialization of a transport 
     * @param rowNo - row number
     */
    protected GenericTransportRowEntry(int rowNo, IGenericTelegramTransport transport) {
        this.rowNo = rowNo;
        // With a null transport every derived field keeps its default until deserialize fills it
        // in.
        if (transport != null) {
            this.update(transport);
        }
    }

    @Override
    public int getRowNo() {
        return rowNo;
    }

    /**
     * Set the row no represented by this entry
     * @param rowNo - the row number to set
     */
    protected void setRowNo(int rowNo) {
        this.rowNo = rowNo;
    }

    @Override
    public String getId() {
        return this.id;
    }

    /**
     * Set the unique ID of this row entry
     * @param id - the ID to set
     */
    protected final void setId(String id) {
        this.id = id;
    }

    /**
     * Get the telegram number associated with this row entry
     * @return Telegram number or -1 if no telegram number can be deduced 
     */
    protected int getTelegramNumber() {
        return telegramNumber;
    }

    @Override
    public String getComment() {
        return comment;
    }

    @Override
    public void setComment(String comment) {
        this.comment = comment;
    }

    @Override
    public IGenericTelegramTransport getTransport() {
        log.trace("Transport requested from rowEntry {}", this.rowNo);
        // Returns null before any transport was stored. Otherwise it unmarshalls the stored hex as
        // Ver01 on each call.
        if (transportHex == null || transportHex.isEmpty()) {
            return null;
        }
        return (IGenericTelegramTransport)ProtocolPartSerializer.unmarshall(transportHex, GenericTelegramTransportVer01.class);
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }
    
    /**
     * Get the timestamp string of this row entry
     * @return the timestamp string
     */
    protected String getTimestampString() {
        return timestampStr;
    }
    
    /**
     * Get the status String
     * @return status String. "-" if the row entry status is not yet set
     */
    protected String getStatusString() {
        return status == null ? "-" : status.toString();
    }
    
    /**
     * Get the Raw HEX Telegram view
     * @return the Raw HEX telegram view
     */
    protected String getRawHexTelegramView() {
        return this.rawHexTelegramView;
    }
    
    /**
     * Get the text Telegram view
     * @return the Text telegram view
     */
    protected String getTextTelegramView() {
        return this.textTelegramView;
    }
    
    /**
     * Set the view mode
     * @param viewMode - the currently requested view mode
     */
    protected static void setViewMode(TelegramListModel.ViewMode viewMode) {
        // The field is static, so the new mode applies to every row's telegram cell and to the
        // telegram column header at once.
        GenericTransportRowEntry.viewMode = viewMode;
    }
    
    /**
     * Get the current view mode
     * @return view mode
     */
    protected static TelegramListModel.ViewMode getViewMode() {
        return viewMode;
    }
    
    @Override
    public final boolean update(IGenericTelegramTransport tt) {
        
        if (tt == null) {
            log.warn("Cannot update a null transport");
            return false;
        }
        
        GenericTelegramTransportVer01 transport = null;
        // Other transport kinds are converted to Ver01, so every later step, and the stored hex,
        // use one format.
        if (!(tt instanceof GenericTelegramTransportVer01)) {
            try {
                transport = new GenericTelegramTransportVer01(tt);
            } catch (ProtocolPartException ex) {
                log.warn("Failed converting transport GenericTelegramTransportVer01", ex);
                return false;
            }
        } else {
            transport = (GenericTelegramTransportVer01)tt;
        }
        
        // If existing row entry status has higher priority, don't update it
        if ((status != null) && (status.isHigherPriority(transport.getStatus()))) {
            log.warn ("Ignoring transport update for row no {} with status {}, since status priority is lower than existing status " + status, this.getRowNo(), transport.getStatus());
            return false;
        }

        // Try set the id first in order to avoid updating any row entry field if the id cannot be derived
        try {
            this.setId(transport.getTransportUID());
        } catch (ProtocolPartException ex) {
            log.warn("Could derive transport UID for transport with row no " + this.getRowNo(), ex);
            return false;
        }
        
        // GenericTelegramTransport Transport specific fields
        this.timestampStr = transport.getTimestampString();
        this.timestamp = transport.getTimestampLong();
        this.status = transport.getStatus();
        try {
            // If hex conversion fails, timestamp, timestampStr and status have already been
            // replaced, while transportHex keeps its previous value.
            this.transportHex = transport.getToHexString();
        } catch (ProtocolPartException ex) {
            log.warn("Failed converting transport to hex string: ", ex);
            return false;
        }
        
        // Default values
        this.telegramNumber = -1;
        IProtocolPart tg = transport.getSinglePayload();
        // With no single payload the method returns false, yet the row keeps the new id,
        // timestamp, status and hex; only both telegram views become "n/a".
        if (tg == null) {
            rawHexTelegramView = "n/a";
            textTelegramView = "n/a";
            return false;
        } else {
            try {
                // On failure the raw view keeps its previous value. On a fresh row that is null,
                // which getData shows as "-".
                rawHexTelegramView = tg.getToHexString();
            } catch (ProtocolPartException ex) {
                log.warn("Failed deriving telegram HEX", ex);
            }
            StringBuilder b = new StringBuilder();
            // Passing true omits the root part's own name, so the text starts at its shown
            // sub-part. This pass can also set tgColor.
            this.getProtocolPartText(b, tg, true);
            this.textTelegramView = b.toString();
            // Empty text falls back to a type-specific label, and then to "No payload".
            if(textTelegramView.isEmpty()) {
                this.textTelegramView = getAlternativeTelegramText(tg);
                if(textTelegramView.isEmpty()) {
                    this.textTelegramView = "No payload";
                }
            }
            // Only SmartAMM telegrams carry a number. All others keep -1.
            if (tg instanceof SmartAMMTelegramProtocol) {
                telegramNumber = ((SmartAMMTelegramProtocol)tg).getTelegramNo();
            }
        }
        
        return true;
    }

    @Override
    public String getData(int columnIndex) {
        String res = null;
        // An unknown index leaves res null, and so does any cached value that is still null; both
        // show as "-".
        switch (columnIndex) {
            case IDX_ROW_NO:
                res = Integer.toString(getRowNo());
                break;
            case IDX_TIME:
                res = getTimestampString();
                break;
            case IDX_TG_NUM:
                if (getTelegramNumber() == -1) {
                    res = "";
                } else {
                    res = Integer.toString(getTelegramNumber());
                }
                break;
            case IDX_STATUS:
                res = getStatusString();
                break;
            case IDX_TELEGRAM:
                // A view mode other than these two leaves the cell as "-".
                if (getViewMode() == TelegramListModel.ViewMode.RawHexView) {
                    res = getRawHexTelegramView();
                } else if (getViewMode() == TelegramListModel.ViewMode.TextView) {
                    res = getTextTelegramView();
                }
                break;
        }
        if (res == null) {
            res = "-";
        }
        return res;
    }

    @Override
    public Color getForegroundColorCode(int columnIndex) {
        Color res = Color.BLACK;
        // A row with a comment gets a white row number, shown over the orange background set in
        // getBackgroundColorCode.
        if (columnIndex == IDX_TELEGRAM) {
            res = getRowColor();
        }
        if (columnIndex == IDX_ROW_NO && (getComment() != null && !getComment().isEmpty())) {
            res = Color.WHITE;
        }
        if (columnIndex == IDX_STATUS) {
            res = getStatusColor(true);
        }
        return res;
    }

    @Override
    public Color getBackgroundColorCode(int columnIndex) {
        Color res = Color.WHITE;
        if (columnIndex == IDX_ROW_NO && (getComment() != null && !getComment().isEmpty())) {
            res = Color.ORANGE;
        }
        // Light gray marks rows where no telegram number could be read.
        if (columnIndex == IDX_TG_NUM && this.telegramNumber == -1) {
            res = Color.LIGHT_GRAY;
        }
        if (columnIndex == IDX_STATUS) {
            res = getStatusColor(false);
        }
        return res;
    }
    
    private Color getStatusColor(boolean foreground) {
        // Defaults to white on red, both for a null status and for any status not listed below.
        Color res = foreground ? Color.WHITE : Color.RED;
        if (status == null) {
            return res;
        }
        switch(status) {
            case Received:
            case ReceivedAcked:
                res = foreground ? Color.BLACK : Color.WHITE;
                break;
            case Send:
            case Transmitted:
            case Delivered:
                // Black text on a pale yellow background (RGB 255, 255, 204) for outgoing
                // statuses.
                res = foreground ? Color.BLACK : new Color(255, 255, 204);
                break;
        }
        return res;
    }

    protected static int getNoOfColumns() {
        return noOfColumns;
    }

    protected static String[] getColumnHeaders() {
        String[] res = new String[getNoOfColumns()];
        res[IDX_ROW_NO] = getColumnHeader(IDX_ROW_NO);
        res[IDX_TIME] = getColumnHeader(IDX_TIME);
        res[IDX_TG_NUM] = getColumnHeader(IDX_TG_NUM);
        res[IDX_STATUS] = getColumnHeader(IDX_STATUS);
        res[IDX_TELEGRAM] = getColumnHeader(IDX_TELEGRAM);
        return res;
    }

    protected static String getColumnHeader(int columnIndex) {
        String res = null;
        switch (columnIndex) {
            case IDX_ROW_NO:
                res = rowNoHeader;
                break;
            case IDX_TIME:
                res = timeHeader;
                break;
            case IDX_TG_NUM:
                res = tgNoHeader;
                break;
            case IDX_STATUS:
                res = statusHeader;
                break;
            case IDX_TELEGRAM:
                if (getViewMode() == TelegramListModel.ViewMode.RawHexView) {
                    res = rawHexHeader;
                } else if (getViewMode() == TelegramListModel.ViewMode.TextView) {
                    res = textHeader;
                }
                break;
        }
        if (res == null) {
            res = "-";
        }
        return res;
    }

    protected static int[] getColumnWidths() {
        return new int[]{35, 150, 40, 80};
    }

    protected Color getRowColor() {
        // Stays black unless getProtocolPartText found a color code for one of the named parts.
        if (tgColor == null) {
            tgColor = Color.BLACK;
        }
        return tgColor;
    }
    
    /**
     * Adds the text representing this protocol part to the text string builder
     * @param text - text field to add the display interpretation to based on the current view mode
     * @param protocolPart - the protocolPart to get the text representation for and the protocolPart sub-parts, if any
     * @param skipParentName - if true, the parent name is omitted
     */
    protected void getProtocolPartText(StringBuilder text, IProtocolPart protocolPart, boolean skipParentName) {
        // If this is an invalid protocolPart, just return
        if (protocolPart == null) {
            text.append("[Invalid Protocol Part]");
            log.warn("Found invalid protcolPart. Protocol Part texts set to {}", text);
            return;
        }
        
        if (skipParentName == false) {
            // Turns " No. " numbering into brackets, e.g. "Frame No. 3" becomes "Frame [3" and
            // then "Frame [3]".
            String protocolPartText = protocolPart.toString();
            if (protocolPartText.contains(" No. ")) {
                protocolPartText = protocolPartText.replace("No. ", "[");
                protocolPartText = protocolPartText + "]";
            }
            // Each named part that has a color overwrites tgColor. Recursion runs from outer parts
            // to inner ones, so the innermost colored part sets the telegram column's color.
            Color color = ColorCodeList.getColorCode(protocolPart);
            if (color != null) {
                this.tgColor = color;
            }

            text.append(protocolPartText);
        }
        
        List<IProtocolPart> subParts = protocolPart.getSubProtocolParts();
        if ((subParts == null) || (subParts.size() < 1)) {
            return;
        }

        // Separate parent and child names
        if (skipParentName == false) {
            text.append(namesSeparator);
        }

        // Display last layer in the telegram
        IProtocolPart child = subParts.get(subParts.size() - 1);
        if (child == null) {
            text.append("[Invalid Protocol Part]");
            log.warn("Found invalid protcolPart. Protocol Part texts set to {}", text);
            return;
        }
        // An ignored last part is replaced by the part before it. That earlier part is not checked
        // against ignoreInTextView.
        if (ignoreInTextView(child) == false) {
            this.getProtocolPartText(text, child, false);
        } else if (subParts.size() >= 2) {
            // Try deeper
            child = subParts.get(subParts.size() - 2);
            this.getProtocolPartText(text, child, false);
        }
    }
    
    /**
     * Called by update only when the recursive text is empty. Returns "" when no known type gives
     * a label.
     */
    protected String getAlternativeTelegramText(IProtocolPart protocolPart){
    	// Special handling of known telegram types
    	if (protocolPart instanceof SmartAMMTelegramProtocol) {
    		SmartAMMTelegramProtocol tg = (SmartAMMTelegramProtocol) protocolPart;
			SmartAMMTelegram.TelegramType type = tg.getType();
			
			// Non-Message SmartAMM telegrams are labelled with their type name. Message telegrams
			// get no label from this branch.
			if (type != SmartAMMTelegram.TelegramType.Message) {
				return type.toString();
			}
		}
    	
    	// M-Bus
    	if(protocolPart instanceof MbusPhyLayer){
    		MbusPhyLayer tg = (MbusPhyLayer) protocolPart; 
    		return tg.getStart1Field().toString();
    	}
    	
    	// Echelon
    	if(protocolPart instanceof MEPPhyLayer){
    		MEPPhyLayer tg = (MEPPhyLayer) protocolPart; 
    		if(tg.isAlert()){
    			return "Meter Alert";
    		}
    	}
    	
    	return "";
    }
    
    protected boolean ignoreInTextView(IProtocolPart protocolPart) {
        String name = protocolPart.toString();
        // Matches by display name: any name containing the aux header text, or a name exactly
        // equal to "MIC" or "Remaining Raw Data".
        return name.contains("SmartAMM Aux Header") || 
                name.equals("MIC") || 
                name.equals("Remaining Raw Data");
    }
    
    @Override
    public String serialize() {
        // There is nothing to write before a transport has been stored, so an empty string is
        // returned.
        if (transportHex == null) {
            log.warn("Cannot serialize when transport is null");
            return "";
        }
        
        StringBuilder builder = new StringBuilder();
        builder.append(rowNo);
        builder.append(delimiter);
        builder.append(currentTransportVersion);
        builder.append(delimiter);
        builder.append(transportHex);
        builder.append(delimiter);
        // Without a comment the line ends after the hex field, e.g. "7;1;<hex>;". With a comment,
        // the Base64 text follows as a fourth field.
        if (comment != null) {
            // Both this encoding and the decoding in deserialize use the platform default charset.
            builder.append(new String(Base64.encodeBase64(comment.getBytes())));
            builder.append(delimiter);
        }

        return builder.toString();
    }

    @Override
    public boolean deserialize(String line, String header) {
        // String.split drops trailing empty strings, so the final delimiter adds no extra element.
        String[] parts = line.split(delimiter);
        // The generic layouts are tried first. The legacy parser runs only when the header or the
        // field count rules them out.
        if (deserializeGenericTransport(parts, header) == true) {
            return true;
        }
        return deserializeLegacySmartAMM(parts, header);
    }

    /**
     * Compares two GenericTransportRowEntry by timestamp and secondary
     * priority the telegram number. A telegram number difference of more
     * than 240 is treated as a wrap-around of the telegram number.
     * @param o - the object to compare with
     * @return negative, zero or positive depending on the ordering; -1 if o is not a GenericTransportRowEntry
     */
    @Override
    public int compareTo(Object o) {
        if ((o != null) && (o instanceof GenericTransportRowEntry)) {
            GenericTransportRowEntry object = (GenericTransportRowEntry)o;
            // Continue if time stamp is equal
            int timeDiff = Long.compare(this.getTimestamp(), object.getTimestamp());
            if (timeDiff == 0) {
                // Telegram numbers are compared only when the timestamps are equal.
                int tgNoDiff = this.getTelegramNumber() - object.getTelegramNumber();
                // check if tg no range is more than 240, e.g. 240,241,242,...,5
                if (tgNoDiff > 240 || tgNoDiff < -240) {
                    tgNoDiff = -tgNoDiff;
                }
                return tgNoDiff;
            }
            return timeDiff;
        }
        
        // Null and any other type return -1, placing this row first.
        return -1;
    }
    
    @Override
    public String serializeFileHeader() {
        return genericTransportRowEntrySerializeHeader;
    }
    
    public static boolean isValidDeserializableHeader(String header) {
        // The header must equal one of the known strings exactly. A null header throws
        // NullPointerException.
        if (isGenericTransportHeader(header) || isGenericTransportVer00Header(header) || isSmartAMMTransportHeader(header) || isRowEntrySerializableHeader(header)) {
            return true;
        }
        return false;
    }

    private static boolean isGenericTransportHeader(String header) {
        return header.equals(genericTransportRowEntrySerializeHeader);
    }

    private static boolean isGenericTransportVer00Header(String header) {
        return header.equals(genericTransportVer00RowEntrySerializeHeader);
    }
    
    private static boolean isSmartAMMTransportHeader(String header) {
        return header.equals(smartAMMTransportSerializeHeader) || header.equals(smartAMMTransportObsoleteSerializeHeader);
    }
    
    private static boolean isRowEntrySerializableHeader(String header) {
        return header.equals(smartAMMTransportObsoleteRowEntrySerializeHeader);
    }

    public boolean deserializeGenericTransport(String[] parts, String header) {
        // Accepts the current header with at least three fields, or the Ver00 header with at least
        // two. Anything else returns false so that deserialize can try the legacy parser.
        if ((isGenericTransportHeader(header) == false || parts.length < 3) && (isGenericTransportVer00Header(header) == false || parts.length < 2)) {
            return false;
        }
        
        int i = 0;
        int version;
        IGenericTelegramTransport transport = null;
        
        // Integer.parseInt throws NumberFormatException for a non-numeric row number, and nothing
        // here catches it.
        this.rowNo = Integer.parseInt(parts[i++]);
        
        // Ver00 lines have no version field, so the hex sits at index 1 instead of 2.
        if (isGenericTransportVer00Header(header)) {
            version = 0;
        } else {
            version = Integer.parseInt(parts[i++]);
        }
        
        String tgHex = parts[i++];
        
        switch (version) {
            
            case 0:
                transport = (IGenericTelegramTransport)ProtocolPartSerializer.unmarshall(tgHex, GenericTelegramTransportVer00.class);
                break;
                
            case 1:
                transport = (IGenericTelegramTransport)ProtocolPartSerializer.unmarshall(tgHex, GenericTelegramTransportVer01.class);
                break;
                
            // An unknown version leaves transport null, so the update call below only logs a
            // warning and changes no field.
            default:
                log.warn("Unsupported GenericTelegramTransport version: {}", version);
                break;
        }
        
        // Parse comment
        if (parts.length > i) {
            this.comment = new String(Base64.decodeBase64(parts[i]));
        }
        
        // The result of update is not checked. This method reports true once the header and the
        // field count fit.
        this.update(transport);
        
        return true;
    }
    
    public boolean deserializeLegacySmartAMM(String[] parts, String header) {
        // Check correct number of elements
        if (!(isSmartAMMTransportHeader(header) || isRowEntrySerializableHeader(header)) || parts.length < 5) {
            return false;
        }
        
        // Parse deprecated smart amm parts
        SmartAMMTransport tg = new SmartAMMTransport();
        
        int i = 0;
        if (isRowEntrySerializableHeader(header)) {
            // The row-entry layout adds a leading row number, so it needs at least six fields.
            if (parts.length < 6) {
                return false;
            }
            
            this.setRowNo(Integer.parseInt(parts[0]));

            // Parse comment
            if (parts.length == 7) {
                this.setComment(new String(Base64.decodeBase64(parts[6])));
            }
            
            // Moves the read position past the row number, so both legacy layouts share the
            // parsing below.
            i = 1;
        }
        
        tg.setTimestamp(Timestamp.getFromString(parts[i++]));
        // valueOf throws IllegalArgumentException for an unknown status name.
        tg.setStatus(com.belrarix.amm.transport.TransportStatus.valueOf(parts[i++]));
        tg.setRemoteHostId(parts[i++]);
        tg.setNetworkAddress(NetworkAddressSerializer.deserializeFromString(parts[i++]));
        
        byte[] tgPayload = Tools.hexStringToByteArray(parts[i]);
        SmartAMMTelegram telegram = ByteSerializer.unmarshall(tgPayload, 0, SmartAMMTelegram.class);
        // A null result ends parsing with false. By then only rowNo and comment may have changed.
        if (telegram == null) {
            return false;
        }
        tg.setTelegram(telegram);
                    
        // The row number serves as id until update replaces it with the transport UID. If UID
        // derivation fails, the row number stays as the id.
        this.setId(Integer.toString(getRowNo()));
        // update converts this SmartAMMTransport into Ver01 before caching its fields.
        this.update(tg);
        return true;
    
    }
}
