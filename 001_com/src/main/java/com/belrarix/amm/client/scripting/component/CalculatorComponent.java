/*
 * Evaluates the expression from the eval argument with Calculator, converts the result to one of
 * several output formats and stores it in the substitute text named by out_id. The result can also
 * be appended to a semicolon-separated list. runComponent parses first and then formats, so a bad
 * expression fails before any output arguments are read. With the boolean format and a blank
 * out_id, the component acts as a check instead: a false expression throws a SequenceException
 * carrying fail_text, and nothing is stored.
 */
package com.belrarix.amm.client.scripting.component;

import com.belrarix.amm.client.scripting.SequenceException;
import com.belrarix.amm.common.Tools;
import com.teldaro.calc.Calculator;
import com.teldaro.calc.Operator;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CalculatorComponent extends SequenceStepComponent {
	/**
	 * Rounds to at most four decimals and drops trailing zeros, so 1.23456 formats as "1.2346" and
	 * 2.0 as "2". The US symbols keep the separator a dot in every locale.
	 */
	private final static DecimalFormat decf = new DecimalFormat("0.####", new DecimalFormatSymbols(Locale.US));
	private static Logger log=LoggerFactory.getLogger(CalculatorComponent.class);
	private final static String
		OUT_ID="out_id",
		OUT_FORMAT="out_format",
		OUT_SIZE="out_size",
		OUT_APPEND="out_append",
		EVAL="eval",
		FAIL_TEXT="fail_text";
	protected final static String COMPONENT_NAME="Calculator";

	public CalculatorComponent(String inputArgs) throws SequenceException {
		super(inputArgs);
	}

	@Override
	public String getComponentName() {
		return COMPONENT_NAME;
	}

	@Override
	protected void setupInputArgsMap() {
		inputArgsMap.put(EVAL,"\"5+2\"");
		inputArgsMap.put(OUT_ID,"substituteId");
		inputArgsMap.put(OUT_FORMAT,"int");
		inputArgsMap.put(OUT_SIZE,"1");
		inputArgsMap.put(OUT_APPEND,"false");
		inputArgsMap.put(FAIL_TEXT,"n/a");
	}

	@Override
	public String getHelpText() {
		StringBuilder sb=new StringBuilder();
		sb.append("<pre>");
		sb.append("-").append(EVAL).append(" \"(##X## + ##Y##) * 0x##Z##\"").append("\n");
		boolean addOpTitle=true;
		// Each precedence group goes on its own line. Only the first line carries the "valid
		// operators:" title, and later lines are padded with spaces to align under it. Operators
		// are HTML-escaped because the text is shown inside a pre block.
		for(List<String> operators:Operator.operatorsByPrecedence()) {
			if(addOpTitle)
				sb.append("  valid operators: ");
			else
				sb.append("                   ");
			addOpTitle=false;
			boolean firstOperator=true;
			for(String operator:operators) {
				if(!firstOperator)
					sb.append(", ");
				sb.append("'").append(StringEscapeUtils.escapeHtml(operator)).append("'");
				firstOperator=false;
			}
			sb.append("\n");
		}
		sb.append("-").append(OUT_ID).append(" RESULT (allow blank for boolean out_format to eval boolean expr)").append("\n");
		sb.append("-").append(OUT_FORMAT).append(" [int|hex|hex_lsb|bcd|bcd_lsb|float|boolean]").append("\n");
		sb.append("[-").append(OUT_SIZE).append(" (num_bytes for hex)]").append("\n");
		sb.append("[-").append(OUT_APPEND).append(" [true|false] append result to semicolon-separated list").append("\n");
		sb.append("[-").append(FAIL_TEXT).append(" (text used when boolean expr is false and no out_id has been set)]");
		sb.append("</pre>");
		return sb.toString();
	}

	@Override
	protected boolean dependsOnUserInput() {
		return false;
	}

	@Override
	public void runComponent() throws SequenceException {
		String expression=getArgText(EVAL);
		String result=null;
		BigDecimal value;
		BigInteger intValue;
		try {
			// Calculator may throw NumberFormatException or IndexOutOfBoundsException; both become
			// a SequenceException, and any other exception propagates unchanged.
			result=Calculator.eval(expression);
			value=Calculator.getValue(result);
			// Rounds half away from zero, so 2.5 becomes 3 and -2.5 becomes -3. The int, hex and
			// bcd formats all use this value.
			intValue=value.setScale(0,RoundingMode.HALF_UP).toBigInteger();
		} catch(NumberFormatException|IndexOutOfBoundsException ex) {
			log.warn("Failed parsing expression ["+expression+"]: ",ex);
			throw new SequenceException("Failed parsing expression ["+expression+"] in component ["+getComponentName()+"]");
		}
		// out_id is read straight from the map rather than through getArgText.
		String outId=inputArgsMap.get(OUT_ID);
		String outFormat=getArgText(OUT_FORMAT).toLowerCase();
		switch (outFormat) {
			case "float":
				result=decf.format(value);
				break;
			case "int":
				result=intValue.toString();
				break;
			case "boolean":
				boolean res=Calculator.getBooleanValue(result);
				// A blank out_id turns the boolean format into an assertion: true returns without
				// storing anything, and false aborts the step.
				if (outId.isEmpty()) {
					if (!res) {
						String failText=getArgText(FAIL_TEXT);
						if(failText.isEmpty() || failText.equals("n/a"))
							failText="Failed expression: "+expression;
						throw new SequenceException(failText);
					} else
						return;
				}
				result=Boolean.toString(res);
				break;
			case "hex":
			case "hex_lsb":
				// Note that there is no reverseHexString because
				// this is a value, not an hex string.
				int outSize=getArgValue(OUT_SIZE,false,false);
				// The last argument is true for "hex" and false for "hex_lsb"; this is the only
				// difference between the two formats.
				byte[] resultHex=Tools.insertLongAsBytes(intValue.longValue(),new byte[outSize],0,outSize,outFormat.equals("hex"));
				result=Tools.toHexString(resultHex);
				break;
			case "bcd":
			case "bcd_lsb":
				outSize=getArgValue(OUT_SIZE,false,false);
				DecimalFormat fmt=new DecimalFormat("0");
				// Two decimal digits per byte
				fmt.setMinimumIntegerDigits(outSize*2);
				fmt.setMaximumIntegerDigits(outSize*2); 
				// Two digits per byte: with out_size 2, the value 42 gives "0042". Higher digits
				// are cut off, so 12345 gives "2345".
				result=fmt.format(intValue);
				if(outFormat.equals("bcd_lsb"))
					result=Tools.reverseHexString(result);
				break;
			default:
				throw new SequenceException("Unknown output format ["+outFormat+"] in component ["+getComponentName()+"]");
		}
		// With append set, a current value of "1;2" and a result of "3" give "1;2;3"; an empty
		// current value gets no leading semicolon.
		if(getArgBoolean(OUT_APPEND)) {
			String currentValue=getSubstitute(outId);
			if(!Tools.isNullOrEmpty(currentValue))
				result=currentValue+";"+result;
		}
		setSubstitute(outId,result);
	}

	@Override
	public RunCondition getRunCondition() {
		return RunCondition.EndOfStep;
	}

}
