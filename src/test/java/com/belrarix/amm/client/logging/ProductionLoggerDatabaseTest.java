package com.belrarix.amm.client.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belrarix.amm.client.production.LogType;
import com.belrarix.amm.client.production.ProductionDataEntry;
import com.belrarix.amm.client.production.ProductionDatabaseTestBase;
import com.belrarix.amm.client.production.ProductionDatabaseUtils;
import com.belrarix.amm.client.production.ProductionLogEntry;
import com.belrarix.amm.client.production.ProductionProductType;
import com.belrarix.amm.client.production.mySQLCrypto;
import com.belrarix.amm.client.scripting.ISequenceRunner.SequenceRunEvent;
import com.belrarix.amm.client.scripting.SequenceException;
import com.belrarix.amm.client.scripting.SubstituteTextManager;
import com.belrarix.amm.client.settings.SequenceSettings;
import com.belrarix.amm.client.settings.TestUserSettings;

import java.io.File;
import org.junit.Test;

/**
 * With the production database in the tool's settings, a finished sequence's execution log
 * lands in devicelog for the gateway's device.
 */
public class ProductionLoggerDatabaseTest extends ProductionDatabaseTestBase {
	private static final String GATEWAY = "0015BC000D001234";

	/** Puts the gateway's device, of a product type "Gateway", in proddata. */
	public static void addGateway(ProductionDatabaseUtils db, String gatewayId) throws Exception {
		ProductionProductType type = new ProductionProductType();
		type.setName("Gateway");
		type.setIdentifier(ProductionProductType.ProductTypeIdentifier.Hardware);
		db.addProductType(type, false);
		ProductionDataEntry gateway = new ProductionDataEntry();
		gateway.setDeviceId(gatewayId);
		gateway.setProductType(type);
		db.createProdData(gateway);
		db.transactionCommit();
	}

	@Test
	public void executionLogLandsInDeviceLogOfTheGateway() throws Exception {
		addGateway(db, GATEWAY);

		// The settings the tool gets through -overwriteSettingsPath; for SQLite the tool writes no password
		String fields = "SQLite".equals(database) ? "<myProductionDBPath>sqlite:" + new File(folder.getRoot(), "prod.db").getAbsolutePath()
				+ "</myProductionDBPath><mySQLUsername></mySQLUsername><mySQLPassword></mySQLPassword>" : "<myProductionDBPath>" + System.getenv("PRODDB_MYSQL_URL") + "</myProductionDBPath><mySQLUsername>"
				+ System.getenv("PRODDB_USER") + "</mySQLUsername><mySQLPassword>"
				+ mySQLCrypto.encrypt(System.getenv("PRODDB_PASSWORD").toCharArray()) + "</mySQLPassword>";
		TestUserSettings.use(folder.getRoot(), SequenceSettings.class.getName(), fields);

		ProductionLogger logger = new ProductionLogger(GATEWAY, "Job script");
		SubstituteTextManager texts = new SubstituteTextManager();
		texts.addSubstituteText("RESULT", "42");
		logger.setSubstituteTextRepos(texts);
		assertTrue(logger.writeExecutionLog(SequenceRunEvent.Completed, null, null));

		// Committed: another connection reads it
		ProductionLogEntry log = openDatabase().readDeviceLog(LogType.DeviceTestSuccess, null, null).get(0);
		assertEquals(GATEWAY, log.getDeviceId());
		assertEquals("Job script", log.getParams().get("script"));
		assertEquals("42", log.getParams().get("RESULT"));

		// A gateway that is not in the database gets no log, and the write reports it
		logger.setGatewayAddress("0015BC000D00FFFF");
		assertFalse(logger.writeExecutionLog(SequenceRunEvent.Failed, null, new SequenceException("Timeout")));
		assertEquals(2, openDatabase().readDeviceLog(GATEWAY, false).size());
	}
}
