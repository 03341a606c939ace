/*
 * Turns a parsed diagnostics export into transports stored in a telegram repository.
 * importNdtExportLog loads the file through NdtDiagnosticsExport.importFile and takes results from
 * the root node or, if the root has none, from its direct children. importTreeNode then turns each
 * result's raw data into one transport per telegram. The repository is sorted once, after all
 * additions.
 */
package com.belrarix.amm.client.telegram.echelon;

import com.belrarix.amm.client.telegram.ITelegramRepository;
import com.belrarix.amm.common.Timestamp;
import com.belrarix.amm.transport.SmartAMMTransport;
import com.belrarix.amm.transport.TransportStatus;
import com.belrarix.protocol.ProtocolPartException;
import com.belrarix.protocol.amm.SmartAMMTelegramProtocol;

import java.io.File;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NdtExportImporter {

	private static Logger log = LoggerFactory.getLogger(NdtExportImporter.class);
	
	public static boolean importNdtExportLog(File ndtExportFile, ITelegramRepository tgRepos) {
		if (ndtExportFile == null || tgRepos == null) {
			log.error("Invalid input data or telegram repository");
			return false;
		}
		
		log.debug("Starting to import NDT Diagnostics Export file: {}", ndtExportFile.getName());
		
		NdtDiagnosticsExport diagnosticsExport = NdtDiagnosticsExport.importFile(ndtExportFile);
		if (diagnosticsExport == null) {
			log.warn("Failed importing NDT Diagnostics Export file: {}", ndtExportFile.getName());
			return false;
		}
		
		log.debug("Imported NDT Diagnostics Export XML file: {}", ndtExportFile.getName());
		
		NdtTreeNode ndtTreeNode = diagnosticsExport.getTreeNode();
		if (ndtTreeNode == null) {
			log.warn("NDT Tree Node is null");
			return false;
		}
		
		// Only one level is searched: when the root carries results its children are ignored, and
		// grandchildren are never visited.
		if (ndtTreeNode.getXmlDataResults() != null) {
			importTreeNode(ndtTreeNode, tgRepos);
		}
		else {
			List<NdtTreeNode> nodes = ndtTreeNode.getTreeNodes();
			if (nodes != null) {
				for (NdtTreeNode node : nodes) {
					if (node == null || node.getXmlDataResults() == null) {
						log.debug("NDT Tree Node is null or XML data lis is null");
						continue;
					}
					importTreeNode(node, tgRepos);
				}
			}
		}
		
		// Sorting runs even if nothing was added; true means only that the file parsed and had a
		// root node.
		tgRepos.sortRepository();
		log.debug("NDT Diagnostics Export successfully imported into tool: {}", ndtExportFile.getName());
		return true;
	}

	private static void importTreeNode(NdtTreeNode ndtTreeNode,	ITelegramRepository tgRepos) {
		for (NdtTreeNodeResult result : ndtTreeNode.getXmlDataResults()) {
			// A null command id comes back as an empty string, so contains cannot throw here.
			if (result.getCommandId().contains("Downlink") || result.getMepData() == null) {
				log.debug("Cannot parse downlink data: {}", result.getTrackingId());
				continue;
			}
			NdtMepData mepData = result.getMepData();
			if (mepData.getRawData() == null || mepData.getRawData().isEmpty()) {
				log.warn("Raw data in MEP Data is null/empty");
				continue;
			}
			// One raw data string may hold several telegrams; each becomes its own transport,
			// sharing the result's entity name and timestamp.
			List<SmartAMMTelegramProtocol> telegrams = SmartAMMTelegramProtocol.getMultipleTelegrams(mepData.getRawData());
			for (SmartAMMTelegramProtocol tg : telegrams) {
				SmartAMMTransport transport = new SmartAMMTransport();
				transport.setStatus(TransportStatus.Received);
				transport.setNetworkAddress(null);
				transport.setRemoteHostId(result.getEntityName());
				transport.setTimestamp(Timestamp.getFromString(mepData.getDateTime()));
				try {
					transport.setTelegram(tg.getSmartAMMTelegram());
				} catch (ProtocolPartException ex) {
					log.warn("Failed setting telegram:", ex);
					transport.setTelegram(null);
				}
				tgRepos.addTransport(transport);
			}
		}
	}
}
