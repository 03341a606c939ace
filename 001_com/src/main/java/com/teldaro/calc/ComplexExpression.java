/*
 * Evaluates an expression that may contain parentheses. It repeatedly finds an innermost
 * parenthesised group, evaluates that group's contents as a SimpleExpression, and splices the
 * result over the group and its parentheses until one token remains.
 */
package com.teldaro.calc;

import java.util.LinkedList;
import java.util.List;

class ComplexExpression extends Expression {
    public ComplexExpression(String expr) {
       super(expr); 
    }
    public ComplexExpression(List tokens) {
       super(tokens); 
    }
    @Override
    public String eval() throws IndexOutOfBoundsException {
        while(tokens.size() > 1) {
            evaluateInnermostExpression();
        }
        return tokens.get(0);
    }
    private void evaluateInnermostExpression() throws IndexOutOfBoundsException {
        LinkedList found = new LinkedList();
        int[] delims = findInnermostExpression(found);
        
        SimpleExpression innermostExpression = new SimpleExpression(found);
        replace(delims[0], delims[1], innermostExpression.eval());
    }

    /**
     * Keeps the last "(" seen before the first ")", which is always an innermost pair: for
     * (1+(2*3)) it returns [3,7] with 2 * 3 in found, and the next round sees (1+6). With no ")"
     * the whole list is taken.
     */
    private int[] findInnermostExpression(List found) throws IndexOutOfBoundsException {
        int innerLeftParen = 0;
        for(int i = 0; i < tokens.size(); i++) {
            if(tokens.get(i).equals("(")) {
                innerLeftParen = i;
            }
            if(tokens.get(i).equals(")")) {
                found.addAll(tokens.subList(innerLeftParen + 1, i));
                return new int[]{innerLeftParen, i};
            }
        }
        found.addAll(tokens);
        return new int[]{0, tokens.size() - 1};
    }
}
