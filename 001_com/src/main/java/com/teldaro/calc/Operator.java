/*
 * Computes one application of an operator to string operands. calc first lets handleSpecialExpr
 * deal with the ternary, list and statistics operators, which work on raw text. Otherwise it
 * parses both sides with Calculator.getValue, switches on the symbol to get a BigDecimal,
 * BigInteger, Double or Boolean, and converts that back with Calculator.getStringValue. The static
 * precedence table drives tokenizing through operators() and sets the order in which
 * SimpleExpression applies each group.
 */
package com.teldaro.calc;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Handles the calculation of a single operator
 */
public class Operator {
    public static enum Associativity {
        L_TO_R, R_TO_L;
        /**
         * Decided by the group's first entry alone. The "!", "?" and ":" groups scan right to
         * left, so "!!0" applies the inner "!" first: 0 becomes 1, then 0.
         */
        public static Associativity getAssociativity(List operators) {
            switch((String) operators.get(0)) {
                case "!"://special associativity
                case "?"://special associativity
                case ":"://special associativity
                    return R_TO_L;
                    default:
                    return L_TO_R;
            }
        }
    }
    
    // Operators in higher precedence come first   
    private static final List<List<String>> operatorsByPrecedence = Arrays.asList(
            Arrays.asList("rand"),
            Arrays.asList("^"),
            Arrays.asList("abs", "round", "floor", "ceil", "max", "min", "mean", "median", "exp", "log", "log10"),
            Arrays.asList("!"),
            Arrays.asList("*", "/", "%"),
            Arrays.asList("+", "-"),
            Arrays.asList("<<", ">>"),
            Arrays.asList("<", "<=", ">", ">="),
            Arrays.asList("==", "!="),
            Arrays.asList("&"),
            Arrays.asList("#"),
            Arrays.asList("|"),
            Arrays.asList("&&"),
            Arrays.asList("||"),
            Arrays.asList(":"),
            Arrays.asList("?"),
            Arrays.asList(",", ";")
    );
    
    private String operator;

    public Operator(String operator) {
        this.operator = operator;
    }
    
    public static List<List<String>> operatorsByPrecedence() { return operatorsByPrecedence; }

    /**
     * Flattens the table into a new list on each call; Expression uses it as the delimiter set,
     * and SimpleExpression uses it to tell operators from operands.
     */
    public static List<String> operators() {
        List<String> tokens = new ArrayList<>();
        for(List<String> operators : operatorsByPrecedence) {
            tokens.addAll(operators);
        }
        return tokens;
    }
    
    public String calc(String leftValue, String rightValue) {
        // A non-null answer from the text-level operators ends the call before any operand is
        // parsed as a number.
        String res = handleSpecialExpr(leftValue, rightValue);
        if(res != null) {
            return res;
        }
        
        // For prefix operators such as abs, round and "!", leftValue is null and only rval is
        // used.
        BigDecimal lval = Calculator.getValue(leftValue);
        BigDecimal rval = Calculator.getValue(rightValue);
        Object result = null;
        
        switch(operator) {
            case "^":
                // A fractional exponent switches to double arithmetic, so 4^0.5 gives 2.0 and
                // prints "2"; a whole exponent stays exact with BigDecimal.pow, so 2^10 is 1024.
                if(rval.scale() > 0) {
                    // perform floating point like double
                    result = Math.pow(lval.doubleValue(), rval.doubleValue());
                } else {
                    result = lval.pow(rval.intValueExact(), Calculator.getMathContext());
                }
                break;
            case "+":
                result = lval.add(rval, Calculator.getMathContext());
                break;
            case "-":
                result = lval.subtract(rval, Calculator.getMathContext());
                break;
            case "*":
                result = lval.multiply(rval, Calculator.getMathContext());
                break;
            case "/":
                // Division under the 100-digit context rounds instead of throwing, so 1/3 ends in
                // a long run of 3s; dividing by zero still throws ArithmeticException.
                result = lval.divide(rval, Calculator.getMathContext());
                break;
            case "%":
                result = lval.remainder(rval, Calculator.getMathContext());
                break;
            case "exp":
                result = Math.exp(rval.doubleValue());
                break;
            case "log":
                result = Math.log(rval.doubleValue());
                break;
            case "log10":
                result = Math.log10(rval.doubleValue());
                break;
            case "rand":
                result = Math.random();
                break;
            case "abs":
                result = rval.abs(Calculator.getMathContext());
                break;
            case "round":
                // round, floor and ceil set the scale to 0, so round(2.5) is 3 and floor(-2.5) is
                // -3.
                result = rval.setScale(0, RoundingMode.HALF_UP);
                break;
            case "floor":
                result = rval.setScale(0, RoundingMode.FLOOR);
                break;
            case "ceil":
                result = rval.setScale(0, RoundingMode.CEILING);
                break;
            case "<<":
                // Shifts and the bitwise "&", "#" (exclusive or) and "|" need whole numbers:
                // toBigIntegerExact throws ArithmeticException on 1.5, while 1<<4 gives 16.
                result = lval.toBigIntegerExact().shiftLeft(rval.intValueExact());
                break;
            case ">>":
                result = lval.toBigIntegerExact().shiftRight(rval.intValueExact());
                break;
            case "&":
                result = lval.toBigIntegerExact().and(rval.toBigIntegerExact());
                break;
            case "#":
                result = lval.toBigIntegerExact().xor(rval.toBigIntegerExact());
                break;
            case "|":
                result = lval.toBigIntegerExact().or(rval.toBigIntegerExact());
                break;
            case "!":
                // Any nonzero operand counts as true, so !5 is false and prints "0".
                result = rval.intValueExact() == 0;
                break;
            case ">":
                // compareTo ignores scale, so 2.0==2 is true.
                result = lval.compareTo(rval) > 0;
                break;
            case "<":
                result = lval.compareTo(rval) < 0;
                break;
            case ">=":
                result = lval.compareTo(rval) >= 0;
                break;
            case "<=":
                result = lval.compareTo(rval) <= 0;
                break;
            case "==":
                result = lval.compareTo(rval) == 0;
                break;
            case "!=":
                result = lval.compareTo(rval) != 0;
                break;
            case "&&":
                // Here only exactly 1 counts as true, so 2&&1 gives 0; comparison results, being 1
                // or 0, combine as expected.
                result = lval.intValueExact() == 1 && rval.intValueExact() == 1;
                break;
            case "||":
                result = lval.intValueExact() == 1 || rval.intValueExact() == 1;
                break;
            default:
                break;
        }
        
        return Calculator.getStringValue(result);
    }
    
    private BigDecimal[] getParams(String params) {
        // 1, 2, 3, 4, 5 (comma separated of default mathematical set)
        // 1; 2; 3; 4; 5 (semi-colon separated of just about any set)
        
        params = params.replace(',', ';');
        // Commas have been folded into semicolons, so "1,5,3" and "1;5;3" split into the same
        // three values.
        String[] paramStrings = params.split(";");
        BigDecimal[] paramValues = new BigDecimal[paramStrings.length];
        for(int i = 0; i < paramStrings.length; i++) {
            paramValues[i] = Calculator.getValue(paramStrings[i]);
        }
        return paramValues;
    }
    
    private String handlePercentile(String rightVal, double percentile)
    {
        BigDecimal[] funcParams = getParams(rightVal);
        Arrays.sort(funcParams);
        // Picks the sorted element at floor((n-1)*p/100): for 1,2,3,4 the median index is 3*50/100
        // = 1.5, cut to 1, which gives 2; p values of 0 and 100 give the minimum and the maximum.
        int index = (int) (((funcParams.length-1) * percentile) / 100);
        return Calculator.getStringValue(funcParams[index]);
    }
    
    /**
     * Handles the operators that work on operand text rather than on one number, and returns null
     * for every other operator so calc goes on.
     */
    private String handleSpecialExpr(String leftVal, String rightVal) {
        String res = null;
        switch(operator) {
            case "?": {//ternary operator
                boolean evalRes = Calculator.getValue(leftVal).intValueExact() != 0;
                // The right side arrives as one token "a:b" because the ":" group runs before "?":
                // for 1?2:3, ":" yields "2:3", and "?" then picks "2". An outcome containing a
                // further ":" fails the two-part check.
                String[] outcomes = rightVal.split(":");
                if(outcomes.length != 2) {
                    throw new NumberFormatException("Invalid ternary outcomes expr: [" + rightVal + "]");
                }
                res = evalRes ? outcomes[0] : outcomes[1];
                } break;
            case "mean": {
                BigDecimal[] funcParams = getParams(rightVal);
                if(funcParams.length < 1) {
                    throw new NumberFormatException("Invalid function params: [" + rightVal + "]");
                }
                BigDecimal result = BigDecimal.ZERO;
                for(BigDecimal funcParam : funcParams) {
                    result = result.add(funcParam);
                }
                // Sums the parameters and divides by their count, so mean(1,2) is 3/2 and prints
                // "1.5".
                result = result.divide(new BigDecimal(funcParams.length), Calculator.getMathContext());
                res = Calculator.getStringValue(result);
                } break;
            case "min":
                res = handlePercentile(rightVal, 0);
                break;
            case "median":
                res = handlePercentile(rightVal, 50);
                break;
            case "max":
                res = handlePercentile(rightVal, 100);
                break;
            case ":":
            case ";":
            case ",":
                // Joins the two sides back into one text token, so 1,5,3 becomes "1,5,3" for a
                // function to split; a missing side is dropped, so "1," yields "1".
                if(leftVal != null && rightVal != null) {
                    res = leftVal + operator + rightVal;
                } else if(leftVal != null) {
                    res = leftVal;
                } else if(rightVal != null) {
                    res = rightVal;
                } else {
                    throw new NumberFormatException("Invalid parameters to [" + operator + "] operator");
                }
                break;
            default:
                break;
        }
        return res;
    }
}
