/*
 * Holds one RESULT record from the export: identifiers, timestamps and status as raw strings, plus
 * nested elements. Five getters substitute an empty string for a missing value, while the others
 * return the field as parsed, which may be null. The importer reads the command id, tracking id,
 * entity name and MEP data from it.
 */
package com.belrarix.amm.client.telegram.echelon;

import com.belrarix.amm.client.telegram.DummyPlaceholder;
import com.thoughtworks.xstream.XStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NdtTreeNodeResult {
	private static Logger log = LoggerFactory.getLogger(NdtTreeNodeResult.class);
	
	private String TRACKINGID;
	private String COMMANDID;
	private String CREATESOURCE;
	private String ENTITYTYPEID;
	private String ENTITYID;
	private String ENTITYNAME;
	private String CREATEDDATETIME;
	private String STATUS;
	private String STATUSSOURCE;
	private String REPORTENTITYID;
	private String REPORTENTITYTYPEID;
	private String LASTEVENTDATETIME;
	private String TASKCOMPLETEDATETIME;
	private String STATUSCOMPLETEDATETIME;
	private DummyPlaceholder RESULT;
	private DummyPlaceholder PARAMETERS;
	private DummyPlaceholder TASK;
	private DummyPlaceholder COMMANDHISTORY;
	private DummyPlaceholder EVENTS;
	private DummyPlaceholder CALLHISTORY;
	/**
	 * Parsed from the DATA element; null when the result has none, which makes the importer skip
	 * the result.
	 */
	private NdtMepData DATA;
	
	public NdtMepData getMepData() {
		return DATA;
	}

	
	/**
	 * The empty-string fallbacks let callers use string methods such as contains without a null
	 * check.
	 */
	public String getTrackingId() {
		return TRACKINGID != null ? TRACKINGID : "";
	}

	public String getCommandId() {
		return COMMANDID != null ? COMMANDID : "";
	}

	public String getEntityName() {
		return ENTITYNAME != null ? ENTITYNAME : "";
	}

	public String getCreateSource() {
		return CREATESOURCE != null ? CREATESOURCE : "";
	}

	public String getStatus() {
		return STATUS != null ? STATUS : "";
	}
	
	/**
	 * From here on, accessors return the raw field, so a missing element yields null.
	 */
	public DummyPlaceholder getCALLHISTORY() {
		return CALLHISTORY;
	}

	public DummyPlaceholder getCOMMANDHISTORY() {
		return COMMANDHISTORY;
	}

	public String getCREATEDDATETIME() {
		return CREATEDDATETIME;
	}

	public String getENTITYID() {
		return ENTITYID;
	}

	public String getENTITYTYPEID() {
		return ENTITYTYPEID;
	}

	public DummyPlaceholder getEVENTS() {
		return EVENTS;
	}

	public String getLASTEVENTDATETIME() {
		return LASTEVENTDATETIME;
	}

	public DummyPlaceholder getPARAMETERS() {
		return PARAMETERS;
	}

	public String getREPORTENTITYID() {
		return REPORTENTITYID;
	}

	public String getREPORTENTITYTYPEID() {
		return REPORTENTITYTYPEID;
	}

	public DummyPlaceholder getRESULT() {
		return RESULT;
	}

	public String getSTATUSCOMPLETEDATETIME() {
		return STATUSCOMPLETEDATETIME;
	}

	public String getSTATUSSOURCE() {
		return STATUSSOURCE;
	}

	public DummyPlaceholder getTASK() {
		return TASK;
	}

	public String getTASKCOMPLETEDATETIME() {
		return TASKCOMPLETEDATETIME;
	}
	
	public static void setupXstream(XStream xstream) {
		if (xstream == null) {
			log.error("Cannot setup null xstream");
			return;
		}

		log.debug("Setting up XStream for NdtTreeNode");
		
		// Registers the mappings for the nested element types that a result can contain.
		DummyPlaceholder.setupXstream(xstream);
		NdtMepData.setupXstream(xstream);
	}
}
