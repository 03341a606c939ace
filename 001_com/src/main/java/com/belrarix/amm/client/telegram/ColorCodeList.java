/*
 * Maps a decoded protocol part to the colour used to display it, or returns null when no colour
 * applies. getColorCode tests the part against a series of message types. Generic data and log
 * messages are coloured by profile and cluster id, M-Bus link layers by control field, FMPDU
 * frames by type, and MEP requests and table read responses by table id, each through its own
 * switch. All methods are static and keep no state, and each call builds new Color objects.
 */
package com.belrarix.amm.client.telegram;

import com.belrarix.protocol.AbstractMemoryMap;
import com.belrarix.protocol.IProtocolPart;
import com.belrarix.protocol.amm.gateway.config.ConfigurationItem;
import com.belrarix.protocol.amm.gatewayApp.GatewayAppMessage;
import com.belrarix.protocol.echelon.MEPRequestFrame;
import com.belrarix.protocol.echelon.MEPTableReadResponse;
import com.belrarix.protocol.echelon.resources.MEPTableId;
import com.belrarix.protocol.mbus.MbusLinkLayer;
import com.belrarix.protocol.mbus.flonidan.FMPDU;
import com.belrarix.protocol.mbus.flonidan.resources.FMPDUType;
import com.belrarix.protocol.mbus.resources.ControlField;
import com.belrarix.protocol.zigbee.devutil.resources.BelrarixUtilityClusterId;
import com.belrarix.protocol.zigbee.espbackend.ESPBackendLogData;
import com.belrarix.protocol.zigbee.espbackend.ESPBackendMessage;
import com.belrarix.protocol.zigbee.modem.DevUtilLite;
import com.belrarix.protocol.zigbee.modem.ZDPZigBeeModemMessage;
import com.belrarix.protocol.zigbee.modem.genericdata.GenericDataInMessage;
import com.belrarix.protocol.zigbee.modem.genericdata.GenericDataOutConfirm;
import com.belrarix.protocol.zigbee.modem.genericdata.GenericDataOutMessage;
import com.belrarix.protocol.zigbee.modem.interpan.InterPANDataIn;
import com.belrarix.protocol.zigbee.modem.interpan.InterPANDataOut;
import com.belrarix.protocol.zigbee.modem.interpan.InterPANDataOutConfirm;
import com.belrarix.zigbee.asdu.ProfileIDs;
import com.belrarix.protocol.zigbee.trustcenter.TrustCenterAuthorizeDeviceRequest;
import com.belrarix.protocol.zigbee.trustcenter.TrustCenterAuthorizeDeviceResponse;
import com.belrarix.protocol.zigbee.trustcenter.TrustCenterGetEntryRequest;
import com.belrarix.protocol.zigbee.trustcenter.TrustCenterGetEntryResponse;
import com.belrarix.protocol.zigbee.trustcenter.TrustCenterGetExtEntryRequest;
import com.belrarix.protocol.zigbee.trustcenter.TrustCenterGetExtEntryResponse;
import com.belrarix.protocol.zigbee.trustcenter.TrustCenterUpdateDeviceMessage;
import com.belrarix.protocol.zigbee.zcl.resources.ZclClusterId;

import java.awt.Color;

/**
 * Contains a list with color codes for specific {@link IProtocolPart} and its subobjects
 * 
 */
public class ColorCodeList {
	/**
	 * Mappings of color code and an {@link IProtocolPart}
	 * 
	 * @param p Protocol part to color code
	 * @return Object containing a color code, or null if no specific color code is available
	 */
	public static Color getColorCode(IProtocolPart p) {
		// The type checks below do not exclude one another. When a part matches several, the last
		// matching check sets c. The ZDP modem check and the out-confirm check are the exceptions:
		// they return at once, which discards any colour set above them and skips every check
		// after them. A null part matches no instanceof test, so the result is null.
		Color c = null;
		if (p instanceof GenericDataInMessage) {
			GenericDataInMessage d = (GenericDataInMessage) p;
			// Generic data in and out messages are coloured by their cluster id, read under their
			// profile. A profile other than the four handled in getColorFromClusterId gives null
			// here.
			c = getColorFromClusterId(d.getClusterId(),d.getProfileId());
		}

		if (p instanceof GenericDataOutMessage) {
			GenericDataOutMessage d = (GenericDataOutMessage) p;
			c = getColorFromClusterId(d.getClusterId(), d.getProfileId());
		}

		if (p instanceof ESPBackendLogData) {
			ESPBackendLogData d = (ESPBackendLogData) p;
			// Which single-argument overload runs depends on the type getClusterID returns. Both
			// overloads fall back to 0x2F4F4F for clusters that have no case of their own.
			c = getColorFromClusterId(d.getClusterID());
		}
		// This is the same RGB as the ZDO/ZDP profile branch in getColorFromClusterId, so ZDP
		// traffic gets one colour whether it is recognised by message type or by profile.
		if (p instanceof ZDPZigBeeModemMessage) {
			return new Color(0x8B, 0x45, 0x13);
		}
		if ((p instanceof GenericDataOutConfirm)) {
			return new Color(0xDA, 0xA5, 0x20);
		}

		if ((p instanceof TrustCenterAuthorizeDeviceRequest) || 
				(p instanceof TrustCenterAuthorizeDeviceResponse) ||
				(p instanceof TrustCenterGetEntryRequest) || 
				(p instanceof TrustCenterGetEntryRequest) ||
				(p instanceof TrustCenterGetEntryResponse) || 
				(p instanceof TrustCenterUpdateDeviceMessage) || 
				(p instanceof TrustCenterGetExtEntryRequest) ||
				(p instanceof TrustCenterGetExtEntryResponse)) {
			c = new Color(0xD2, 0x69, 0x1E);
		}
		if (p instanceof ESPBackendMessage) {
			c = new Color(0xB8, 0x86, 0x0B);
		}
		if (p instanceof DevUtilLite) {
			c =  new Color (0xFF, 0x45,0x00);
		}
		if (p instanceof GatewayAppMessage) 
			c = new Color (0xFF,0x63,0x47);
		
		if (p instanceof ConfigurationItem)
			c = new Color (0x89, 0x60, 0x23);
		
		if (p instanceof InterPANDataOut || 
				p instanceof InterPANDataIn || 
				p instanceof InterPANDataOutConfirm)
			c = new Color (0x4A, 0x95, 0x86);
		//Mbus Link Control field
		if (p instanceof MbusLinkLayer) {
			// Control fields without a case fall to the switch default, so an M-Bus link layer
			// gets 0x2F4F4F rather than null.
			c = getColorFromMbusLinkControlField(((MbusLinkLayer) p).getControlField());
		}
		
		//FMPDU
		if (p instanceof FMPDU) {
			c = getColorFromFMPDUType(((FMPDU) p).getType());
		}
		
		//MEP request frame 
		if (p instanceof MEPRequestFrame) {
			c = getColorFromMEPTableId(((MEPRequestFrame) p).getTableId());
		}
		
		//MEP table read response
		if (p instanceof MEPTableReadResponse) {
			// MEP requests carry their table id directly, but read responses derive it from the
			// class of their single payload, and only when that payload is an AbstractMemoryMap.
			// Otherwise c keeps whatever an earlier check set.
			IProtocolPart tableReadPayload = p.getSinglePayload();
			if (tableReadPayload instanceof AbstractMemoryMap) {
				c = getColorFromMEPTableId(MEPTableId.valueOf(((AbstractMemoryMap) tableReadPayload).getClass()));
			}
		}

		// This is null when no check matched, for example for a part of none of the listed types.
		return c;
	}

	/**
	 * Mapping between clusterID and a color code
	 * 
	 * @param clusterID Given clusterID as an integer value
         * @param profileID
	 * @return Corresponding color for given clusterID
	 */
	private static Color getColorFromClusterId(int clusterID, ProfileIDs profileID) {
            // Only Smart Energy and Home Automation (both use ZCL cluster ids), Belrarix Utility
            // and ZDO/ZDP get a color. Any other or null profile gives null.
            Color c = null;
            // Smart Energy and Home Automation share the ZCL cluster numbering, so the integer id
            // is converted to a ZclClusterId and coloured by that switch; Metering, for example,
            // gives 0x006400.
            if ((profileID == ProfileIDs.SmartEnergy) || (profileID == ProfileIDs.HomeAutomation)) {
                ZclClusterId cl = ZclClusterId.valueOf(clusterID);
                return getColorFromClusterId(cl);
            }
            else if (profileID == ProfileIDs.BelrarixUtility) {
                // Belrarix Utility ids are converted through their own enum and coloured by their
                // own switch instead of the ZCL one.
                BelrarixUtilityClusterId cl = BelrarixUtilityClusterId.valueOf(clusterID);
                return getColorFromClusterId(cl);
            }
            //ZDO
            else if (profileID == ProfileIDs.ZDOZDP) {
                // ZDO/ZDP frames are coloured by profile alone; the cluster id is not consulted.
                return new Color(0x8B, 0x45, 0x13);
            } else
                return c;
	}

	/**
	 * DebugCluster and BackendAccessCluster reuse the colours that getColorCode gives DevUtilLite
	 * (0xFF4500) and GatewayAppMessage (0xFF6347).
	 */
	private static Color getColorFromClusterId (BelrarixUtilityClusterId clusterID) {
		Color c = null;
		switch (clusterID) {
		case BootloadCluster:
			c = new Color(0xDC, 0x14, 0x3C);
			break;
		case SoftwareNameAndVersion:
			c = new Color(0xFF, 0x8C, 0x00);
			break;
		case DebugCluster:
			c = new Color(0xFF, 0x45, 0x00);
			break;
		case BackendAccessCluster:
			c = new Color(0xFF, 0x63, 0x47);
			break;
		default:
			c = new Color(0x2F, 0x4F, 0x4F);
		}
		return c;
	}

	/**
	 * Any ZCL cluster without its own case gets the shared fallback 0x2F4F4F, so this method never
	 * returns null for a resolved cluster.
	 */
	private static Color getColorFromClusterId(ZclClusterId clusterID) {
		Color c = null;

		switch (clusterID) {
		case Basic:
			c = new Color(0x00, 0xCE, 0xD1);
			break;
		case Identify:
			c = new Color(0x00, 0x8B, 0x8B);
			break;
		case Groups:
			c = new Color(0x5F, 0x9E, 0xA0);
			break;
		case OnOff:
			c = new Color(0x00, 0x80, 0x80);
			break;
		case Alarms:
			c = new Color(0x1E, 0x90, 0xFF);
			break;
		case Time:
			c = new Color(0x46, 0x82, 0xB4);
			break;
		case Price:
			c = new Color(0x55, 0x6B, 0x2F);
			break;
		case DemandResponseAndLoadControl:
			c = new Color(0x8F, 0xBC, 0x8F);
			break;
		case Metering:
			c = new Color(0x00, 0x64, 0x00);
			break;
		case Messaging:
			c = new Color(0x22, 0x8B, 0x22);
			break;
		case SeTunneling:
			c = new Color(0x32, 0xCD, 0x32);
			break;
		case PrePayment:
			c = new Color(0x80, 0x80, 0x00);
			break;
		case KamstrupMfgSpecific:
			c = new Color(0xBD, 0xB7, 0x6B);
			break;
		default:
			c = new Color(0x2F, 0x4F, 0x4F);
			break;
		}
		return c;
	}

	private static Color getColorFromMbusLinkControlField(ControlField cf) {
		Color c= null;
		switch(cf){
		case ACC_NR:
			c = new Color (0xDA,0xA5,0x20);
			break;
		case ACK:
			c = new Color (0x1E, 0x90, 0xFF);
			break;
		case CNF_IR:
			c = new Color (0xB8,0x86,0x0B);
			break;
		case REQ_UD1:
			c = new Color (0x80,0x80,0x00);
			break;
		case SND_IR:
			c = new Color (0xD2, 0x69,0x1E);
			break;
		// SND_UD and SND_UD2 fall through to the same colour.
		case SND_UD:
		case SND_UD2:
			c = new Color (0x00,0x64,0x00);
			break;
		case RSP_UD:
			c = new Color (0x00,0x80,0x80);
			break;
		case REQ_UD2:
			c = new Color (0x22,0x8B,0x22);
			break;
		case SND_NKE:
			c = new Color (0x8F,0xBC,0x8F);
			break;
		case SND_NR:
			c = new Color (0x00,0xCE,0xD1);
			break;
		default:
			c = new Color (0x2F, 0x4F, 0x4F);
		}
		
		return c;
	}
	/**
	 * The fallback here is 0x2F304F, not the 0x2F4F4F used by the cluster and control-field
	 * switches.
	 */
	private static Color getColorFromFMPDUType(FMPDUType type) {
		Color c= null;
		switch (type) {
		case FirmwareUpgrade:
			c = new Color (0xff, 0x63, 0x47);
			break;
		case InfoControl_M2Z:
			c = new Color (0x4A, 0x95, 0x86);
			break;
		case InfoControl_Z2M:
			c = new Color (0x8b, 0x45, 0x13);
			break;
		case ZigBeeApp_M2Z:
			c = new Color(0x32, 0xCD, 0x32);
			break;
		case ZigBeeApp_Z2M:
			c = new Color(0xD2, 0x69, 0x1E);
			break;
		default:
			c = new Color (0x2F, 0x30, 0x4F);
		}
		return c;
	}
	
	/**
	 * This switch has no default case, so table ids other than those listed leave c null. For a
	 * MEP request frame, that null replaces any colour set earlier in getColorCode.
	 */
	private static Color getColorFromMEPTableId(MEPTableId id) {
		Color c = null;
		switch (id) {
		case ST07:
		case ST08:
			c = new Color(0x8B, 0x45, 0x13);

			break;
		case ST21:
			c = new Color(0x4A, 0x95, 0x86);
			break;
		case ST23:
			c = new Color(0xD2, 0x69, 0x1E);
			break;
		case ST28:
			c = new Color(0x32, 0xCD, 0x32);
			break;
		case MT45:
			c = new Color(0xDC, 0x14, 0x3C);
			break;
		case MT05:
			c = new Color(0x80, 0x80, 0x00);
			break;
		case MT59:
			c = new Color(0xFF, 0x45, 0x00);
			break;
		case MT15:
			c = new Color(0x00, 0xCE, 0xD1);
			break;
		case MT50:
			c = new Color(0x00, 0x80, 0x80);
			break;
		case MT11:
			c = new Color(0xB8, 0x86, 0x0B);
			break;
		case MT13:
			c = new Color(0x62,0x99,0xee);
			break;
		// ST52 to ST55 share one colour; as the last case group, it needs no break.
		case ST52:
		case ST53:
		case ST54:
		case ST55:
			c = new Color (0x48,0x63,0x77);

		}
		return c;
		
	}

}
