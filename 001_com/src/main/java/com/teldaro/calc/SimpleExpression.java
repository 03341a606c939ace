/*
 * Evaluates a flat token list without parentheses. It first folds unary minus signs into their
 * numbers. It then walks the precedence groups from Operator in order, replacing each operator and
 * its operands with the result of Operator.calc.
 */
package com.teldaro.calc;

import java.util.List;

class SimpleExpression extends Expression {
    public SimpleExpression(String expr) {
       super(expr); 
    }
    public SimpleExpression(List tokens) {
       super(tokens); 
    }
    @Override
    public String eval() throws IndexOutOfBoundsException {
        tokenizeNegativeNumbers();
        
        for(List operators : Operator.operatorsByPrecedence()) {
            evaluateOperationsByPriority(operators);
        }
        
        // Null when the operands reduced to nothing; ComplexExpression's replace then just deletes
        // the group.
        return tokens.isEmpty() ? null : tokens.get(0);
    }
    
    private void evaluateOperationsByPriority(List operators) throws IndexOutOfBoundsException {
        Operator.Associativity associativity = Operator.Associativity.getAssociativity(operators);
        boolean l_to_r = associativity == Operator.Associativity.L_TO_R;
        for(int j = l_to_r ? 0 : tokens.size() - 1; /*loop*/
            j >= 0 && 
            j < tokens.size(); /*check*/
            j += l_to_r ? 1 : -1 /*step*/) {
            String token = tokens.get(j);
            // Check for valid operation
            if(operators.contains(token)) {
                j += evaluateOperator(j);
            }
        }
    }
    
    private String getParameter(int index) throws IndexOutOfBoundsException {
        if(index >= 0 && index < tokens.size()) {
            String parameter = tokens.get(index);
            // An operator never serves as an operand, so a neighbouring operator or the edge of
            // the list makes that side null for Operator.calc.
            if(Operator.operators().contains(parameter)) {
                return null;
            }
            return parameter;
        }
        return null;
    }
    
    private void tokenizeNegativeNumbers() {
        for(int j = 0; j < tokens.size(); j++) {
            String token = tokens.get(j);
            String lvalue = getParameter(j - 1);
            String rvalue = getParameter(j + 1);
            // A "-" with no operand on its left joins the next token: 3*-2 becomes 3, *, -2, and
            // "-" followed by "0x10" becomes the single operand "-0x10", which getValue reads as
            // -16.
            if(token.equals("-") && lvalue == null && rvalue != null) {
                replace(j, j + 1, token + rvalue);
            }
        }
    }
    
    private int evaluateOperator(int index) throws IndexOutOfBoundsException {
        Operator operator = new Operator(tokens.get(index));
        String lvalue = getParameter(index - 1);
        String rvalue = getParameter(index + 1);
        String result = operator.calc(lvalue, rvalue);
        int startIndex = index - (lvalue == null ? 0 : 1);
        int stopIndex = index + (rvalue == null ? 0 : 1);
        replace(startIndex, stopIndex, result);
        // The offset keeps the scan on the token after the result: for 2+3-1, "+" at index 1
        // leaves 5 at index 0, and the -1 plus the loop step brings j back to 1, where "-" now
        // sits, giving 4.
        return (lvalue != null) ? -1 : 0;
    }
}
