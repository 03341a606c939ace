/*
 * Entry point and value conversions for the expression evaluator. eval hands the text to
 * ComplexExpression. Each operator step parses its operand strings with getValue, computes under
 * getMathContext, and turns the result back into text with getStringValue, so values travel
 * between steps as strings.
 */
package com.teldaro.calc;

import com.belrarix.amm.common.Tools;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class Calculator {
    /**
     * Evaluate value
     * @param expr String expression
     * @return result String
     * @throws IndexOutOfBoundsException on error
     */
    public static String eval(String expr) throws IndexOutOfBoundsException {
        Expression exp = new ComplexExpression(expr);
        return exp.eval();
    }
    
    public static MathContext getMathContext() {
        // Builds a new 100-digit, half-up context on each call; every BigDecimal step in Operator
        // uses it.
        return new MathContext(100, RoundingMode.HALF_UP);
    }
    
    public static boolean getBooleanValue(String valueTxt) {
        return getValue(valueTxt).intValueExact() != 0;
    }

    public static BigDecimal getValue(String valueTxt) {
        if(Tools.isNullOrEmpty(valueTxt)) {
            return BigDecimal.ZERO;
        }
        // Booleans are matched case-insensitively, so "TRUE" gives 1. Hex and binary keep their
        // sign: "-0x10" loses only "0x" and parses "-10" in base 16 as -16, and "0b101" gives 5.
        if("true".equals(valueTxt.toLowerCase())) {
            return BigDecimal.ONE;
        } else if("false".equals(valueTxt.toLowerCase())) {
            return BigDecimal.ZERO;
        } else if(valueTxt.startsWith("0x") || valueTxt.startsWith("-0x")) {
            return new BigDecimal(new BigInteger(valueTxt.replaceFirst("0x", ""), 16));
        } else if(valueTxt.startsWith("0b") || valueTxt.startsWith("-0b")) {
            return new BigDecimal(new BigInteger(valueTxt.replaceFirst("0b", ""), 2));
        } else {
            return new BigDecimal(valueTxt);
        }
    }
    /**
     * US symbols fix the decimal point as a dot, and up to twenty fraction digits are kept, so a
     * Double of 2.0 prints as "2".
     */
    private static final DecimalFormat df = new DecimalFormat("0.####################",
            new DecimalFormatSymbols(Locale.US));
    public static String getStringValue(Object value) {
        if(value instanceof Boolean) {
            // Booleans print as 1 and 0, so a comparison result feeds later steps as a number.
            return (boolean)value ? "1" : "0";
        } else if(value instanceof BigDecimal) {
            BigDecimal bd = (BigDecimal)value;
            // stripTrailingZeros followed by toPlainString turns 2.50 into "2.5" and keeps 100 as
            // "100" rather than "1E+2".
            return bd.stripTrailingZeros().toPlainString();
        } else if(value instanceof BigInteger) {
            return ((BigInteger)value).toString();
        } else if(value instanceof Double) {
            return df.format((double)value);
        } else if(value instanceof String) {
            return (String)value;
        } else {
            throw new NumberFormatException("Failed converting result: " + value);
        }
    }
}
