/*
 * Builds an AMM telegram with random contents and stores its bytes as a hex string under a
 * substitution ID. The source SAP is always GatewaySapId.IpSysAdmin. The destination SAP is either
 * random or taken from the argument, and the payload is a random number of random bytes.
 */
package com.belrarix.amm.client.scripting.component;

import com.belrarix.amm.client.scripting.SequenceException;
import com.belrarix.amm.common.Tools;
import com.belrarix.amm.telegram.SmartAMMTelegram;
import com.belrarix.amm.gateway.GatewaySapId;

import java.security.SecureRandom;

/**
 * Creates a random AMM telegram. 
 *
 */
public class RandomTelegramComponent extends SequenceStepComponent {

    private static final String MIN_PAYLOAD_LENGTH = "minPayloadLength";
    private static final String MAX_PAYLOAD_LENGTH = "maxPayloadLength";
    private static final String SUBSTITUTION_ID = "telegramSubId";
    private static final String DEST_SAP_ID = "destSapId";
    
    protected static final String COMPONENT_NAME = "Random Telegram";

    public RandomTelegramComponent(String inputArgs) throws SequenceException {
        super(inputArgs);
    }

    @Override
    public String getComponentName() {
        return COMPONENT_NAME;
    }

    @Override
    protected void setupInputArgsMap() {
        inputArgsMap.put(SUBSTITUTION_ID, "RANDOM_TELEGRAM"); //Default value of replacement.
        inputArgsMap.put(MIN_PAYLOAD_LENGTH, "0"); 
        inputArgsMap.put(MAX_PAYLOAD_LENGTH, "120"); 
        inputArgsMap.put(DEST_SAP_ID, "random");
    	
    }

    
    @Override
    public String getHelpText() {
        return "";
    }

    @Override
    protected boolean dependsOnUserInput() {
        return false;
    }

    @Override
    public void runComponent() throws SequenceException {
        
    	SmartAMMTelegram tg = new SmartAMMTelegram();
        tg.sourceSAP(Tools.uByteToInt(GatewaySapId.IpSysAdmin.value()));
        
        int minPayloadLength = getArgValue(MIN_PAYLOAD_LENGTH, false, false);
        int maxPayloadLength = getArgValue(MAX_PAYLOAD_LENGTH, false, false);
        String destSapIdTxt = getArgText(DEST_SAP_ID);
        int destSapId;
        // Empty or "random" picks a SAP from 0 to 255 inclusive. Any other text is read as hex
        // with an optional "0x", so "10" means 16 and "0x1A" means 26, and text that is not hex
        // throws NumberFormatException.
        if(destSapIdTxt.isEmpty() || destSapIdTxt.equals("random")) {
        	destSapId = getRandomInt(0, 255);
        	
        } else {
        	destSapId = Integer.parseInt(destSapIdTxt.replace("0x", ""), 16);
        }
        tg.destinationSAP(destSapId);
        
          
        tg.payload(getRandomData(minPayloadLength, maxPayloadLength));
                
        setSubstitute(inputArgsMap.get(SUBSTITUTION_ID), Tools.toHexString(tg.getBytes()));
    }
    
    private byte[] getRandomData(int minLength, int maxLength) {
    	// The length is uniform over both bounds inclusive: the defaults 0 and 120 allow any of
    	// 121 lengths, and a length of 0 gives an empty payload.
    	int length = getRandomInt(minLength, maxLength);
    	// The byte contents come from SecureRandom, while the length and the SAP come from
    	// Math.random.
    	SecureRandom randomGenerator = new SecureRandom();
	    byte[] randomKey = new byte[length];
	    randomGenerator.nextBytes(randomKey);
	    
	    return randomKey;
    }
    
    private int getRandomInt(int min, int max) {
        // Inclusive on both ends: 0 and 255 give 256 possible values.
        return min + (int) (Math.random() * ((max - min) + 1));
    }
    
    @Override
    public RunCondition getRunCondition() {
        return RunCondition.EndOfStep;
    }
}
