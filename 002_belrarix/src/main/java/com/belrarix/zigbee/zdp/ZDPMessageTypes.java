/*
 * Maps ZDP command codes to enum constants in both directions. Each constant holds its 16-bit code
 * and a one-byte form derived from it, and two static lookups turn a raw int or byte back into a
 * constant. Request codes lie in 0x0000–0x0038 and their responses set the top bit, giving
 * 0x8000–0x8038. The byte lookup serves the single-byte type field that the request and response
 * frames read and write, while the int lookup matches full codes; both fall back to Unknown.
 */
package com.belrarix.zigbee.zdp;

import com.belrarix.amm.common.Tools;

import java.util.HashMap;
import java.util.Map;

public enum ZDPMessageTypes {
	/**
	 * Both lookups return this for values with no constant. Its code of -1 lies outside the 16-bit
	 * range the other constants use.
	 */
	Unknown                     (-1),
	// Network addrs server services
	NWK_addr_req                (0x0000),
	IEEE_addr_req               (0x0001),
	// Device and Service discovery server service
	Node_Desc_req               (0x0002),
	Power_Desc_req              (0x0003),
	Simple_Desc_req             (0x0004),
	Active_EP_req               (0x0005),
	Match_Desc_req              (0x0006),
	Complex_Desc_req            (0x0010),
	User_Desc_req               (0x0011),
	Discovery_Cache_req         (0x0012),
	Device_annce                (0x0013),
	User_Desc_set               (0x0014),
	System_Server_Discovery_req (0x0015),
	// Parameters for Discovery Store
	Discovery_Store_req         (0x0016),
	Node_Desc_store_req         (0x0017),
	Power_Desc_store_req        (0x0018),
	Active_EP_store_req         (0x0019),
	Simple_Desc_store_req       (0x001A),
	Remove_node_cache_req       (0x001B),
	Find_node_cache_req         (0x001C),
	Extended_Simple_Desc_req    (0x001D),
	Extended_Active_EP_req      (0x001E),
	// Binding service request
	End_Device_Bind_req         (0x0020),
	Bind_req                    (0x0021),
	Unbind_req                  (0x0022),
	Bind_Register_req           (0x0023),
	Replace_Device_req          (0x0024),
	Store_Bkup_Bind_Entry_req   (0x0025),
	Remove_Bkup_Bind_Entry_req  (0x0026),
	Backup_Bind_Table_req       (0x0027),
	Recover_Bind_Table_req      (0x0028),
	Backup_Source_Bind_req      (0x0029),
	Recover_Source_Bind_req     (0x002A),
	// Node Management Service Request
	Mgmt_NWK_Disc_req           (0x0030),
	Mgmt_Lqi_req                (0x0031),
	Mgmt_Rtg_req                (0x0032),
	Mgmt_Bind_req               (0x0033),
	Mgmt_Leave_req              (0x0034),
	Mgmt_Direct_Join_req        (0x0035),
	Mgmt_Permit_Joining_req     (0x0036),
	Mgmt_Cache_req              (0x0037),
	Mgmt_NWK_Update_req         (0x0038),
	// Network address server services
	NWK_addr_rsp                (0x8000),
	IEEE_addr_rsp               (0x8001),
	// Device and Service discovery server service
	Node_Desc_rsp               (0x8002),
	Power_Desc_rsp              (0x8003),
	Simple_Desc_rsp             (0x8004),
	Active_EP_rsp               (0x8005),
	Match_Desc_rsp              (0x8006),
	Complex_Desc_rsp            (0x8010),
	User_Desc_rsp               (0x8011),
	System_Server_Discovery_rsp (0x8015),
	User_Desc_conf              (0x8014),
	Discovery_Cache_rsp         (0x8012),
	// Parameters for Discovery Store
	Discovery_store_rsp         (0x8016),
	Node_Desc_store_rsp         (0x8017),
	Power_Desc_store_rsp        (0x8018),
	Active_EP_store_rsp         (0x8019),
	Simple_Desc_store_rsp       (0x801A),
	Remove_node_cache_rsp       (0x801B),
	Find_node_cache_rsp         (0x801C),
	Extended_Simple_Desc_rsp    (0x801D),
	Extended_Active_EP_rsp      (0x801E),
	// Binding service response
	End_Device_Bind_rsp         (0x8020),
	Bind_rsp                    (0x8021),
	Unbind_rsp                  (0x8022),
	Bind_Register_rsp           (0x8023),
	Replace_Device_rsp          (0x8024),
	Store_Bkup_Bind_Entry_rsp   (0x8025),
	Remove_Bkup_Bind_Entry_rsp  (0x8026),
	Backup_Bind_Table_rsp       (0x8027),
	Recover_Bind_Table_rsp      (0x8028),
	Backup_Source_Bind_rsp      (0x8029),
	Recover_Source_Bind_rsp     (0x802A),
	// Node Management Service Response
	Mgmt_NWK_Disc_rsp           (0x8030),
	Mgmt_Lqi_rsp                (0x8031),
	Mgmt_Rtg_rsp                (0x8032),
	Mgmt_Bind_rsp               (0x8033),
	Mgmt_Leave_rsp              (0x8034),
	Mgmt_Direct_Join_rsp        (0x8035),
	Mgmt_Permit_Joining_rsp     (0x8036),
	Mgmt_Cache_rsp              (0x8037),
	Mgmt_NWK_Update_notify      (0x8038),
	;

	/**
	 * One-byte form of the code, fixed at construction; the frame classes write this, not the full
	 * code, as their message type field.
	 */
	private byte byteValue;
	private int  value;


	private ZDPMessageTypes(int value) {
		this.value = value;

		// Summing the two bytes with byte overflow folds a response's high byte into its low byte,
		// and the order of the bytes does not change the sum. Assuming they are the code's high
		// and low bytes, 0x8004 gives 0x80 + 0x04 = 0x84, while the request 0x0004 stays 0x04.
		byte bytes[] = Tools.intToBytes(value, 2, true);
		this.byteValue = (byte) (bytes[0] + bytes[1]);
	}

	public byte byteValue() {
		return this.byteValue;
	}

	public int intValue() {
		return this.value;
	}

	/**
	 * Java picks this overload only for a byte argument. A byte widened to int goes to the
	 * full-code lookup instead and will usually miss, returning Unknown.
	 */
	public static synchronized ZDPMessageTypes typeof(byte val) {
		ZDPMessageTypes response = null;

		// The map is built on first use rather than in the constructor, because enum constructors
		// run before the enum's other static fields exist. Synchronization keeps the build from
		// running twice. If two constants shared a byte form, the later one in declaration order
		// would replace the earlier.
		if (ZDPMessageTypes.byteMap == null) {
			ZDPMessageTypes.byteMap = new HashMap<>();

			for(ZDPMessageTypes r : ZDPMessageTypes.values()) {
				ZDPMessageTypes.byteMap.put(r.byteValue(), r);
			}
		}

		response = ZDPMessageTypes.byteMap.get(val);
		if (response == null) {
			response = ZDPMessageTypes.Unknown;
		}

		return response;
	}

	/**
	 * Lookup by full code: 0x8004 gives Simple_Desc_rsp, -1 gives Unknown, and any code with no
	 * constant also gives Unknown.
	 */
	public static synchronized ZDPMessageTypes typeof(int val) {
		ZDPMessageTypes response = null;

		if (ZDPMessageTypes.intMap == null) {
			ZDPMessageTypes.intMap = new HashMap<>();

			for(ZDPMessageTypes r : ZDPMessageTypes.values()) {
				ZDPMessageTypes.intMap.put(r.intValue(), r);
			}
		}

		response = ZDPMessageTypes.intMap.get(val);
		if (response == null) {
			response = ZDPMessageTypes.Unknown;
		}

		return response;
	}

	private static Map<Byte, ZDPMessageTypes> byteMap;
	private static Map<Integer, ZDPMessageTypes> intMap;

}
