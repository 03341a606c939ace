/*
 * Holds the shared token list and the tokenizer used by both evaluators. The string constructor
 * removes whitespace and splits the text on parentheses and on every operator from Operator.
 * Subclasses then evaluate by splicing results into the list with replace.
 */
package com.teldaro.calc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class Expression {
    protected List<String> tokens = new LinkedList<String>();

    public Expression(String expr) {
        List<String> delimiters = new ArrayList<String>();
        delimiters.add("(");
        delimiters.add(")");
        delimiters.addAll(Operator.operators());
        expr = removeWhitespace(expr);
        tokens.addAll(tokenizeExpression(expr, delimiters));
    }
    /**
     * Uses the given list itself, so replace changes the caller's list too.
     */
    public Expression(List tokens) {
       this.tokens = tokens; 
    }

    public abstract String eval();

    /**
     * Removes the inclusive range startIndex..endIndex and puts newValue in its place; for
     * [2,+,3,-,1], replace(0,2,"5") leaves [5,-,1]. A null value just deletes the range.
     */
    protected void replace(int startIndex, int endIndex, String newValue) {
        int itemsToRemove = 1 + (endIndex - startIndex);
        for (int i = 0; i < itemsToRemove; i++) {
          tokens.remove(startIndex);
        }
        if (newValue != null) {
          tokens.add(startIndex, newValue);
        }
    }

    private static String removeWhitespace(String token) {
        // All whitespace goes, so "1 000" becomes the single operand 1000.
        return token.replaceAll("\\s", "");
    }

    private static List<String> tokenizeExpression(String string, List<String> delimiters) {
        // Sort delimiters in reverse order so that a delimiter comes before its prefixes,
        // ie. < and <=, we want this to tokenize <= properly
        Collections.sort(
            delimiters, new Comparator<String>() {
                @Override
                public int compare(String o1, String o2) {
                    // Reverse the comparator by negating the normal result ...
                    return -o1.compareTo(o2);
                }
            }
        );

        // Construct a regex that alternates between all the quoted delimiters
        StringBuilder regexpr = new StringBuilder();
        regexpr.append('(');
        for (String delim : delimiters) {
          // A length of 1 means only the opening "(" is in the buffer, so no "|" goes before the
          // first alternative.
          if (regexpr.length() != 1)
          {
              regexpr.append('|');
          }
          regexpr.append(Pattern.quote(delim));
        }
        regexpr.append(')');

        Pattern p = Pattern.compile(regexpr.toString());
        List<String> res = new ArrayList<String>();

        int pos = 0;
        Matcher m = p.matcher(string);
        while (m.find()) {
          // Text between two delimiters becomes an operand token, so "12<=3" yields 12, <=, 3; the
          // reversed sort also keeps "log10" from splitting into "log" and "10".
          if (pos != m.start()) res.add(string.substring(pos, m.start()));
          res.add(m.group());
          pos = m.end();
        }
        // Get remaining characters.
        if (pos != string.length()) {
          res.add(string.substring(pos));
        }
        return res;
    }
}
