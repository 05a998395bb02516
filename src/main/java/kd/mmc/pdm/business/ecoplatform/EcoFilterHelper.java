package kd.mmc.pdm.business.ecoplatform;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.formula.platform.engine.RunFormulaException;

/**
 * The match formula of a change requirement filter (pdm_ecorequirefilter), built from its
 * matchentry rows, and a syntax check for it.
 *
 * Codes of a matchentry row:
 * - leftchar / rightchar: brackets put before / after the row, e.g. "(" or "))", or empty;
 * - condition: the comparison itself, one of "=", "<>", ">", ">=", "<", "<=";
 * - orand: "and" or "or", joining the row to the next one; the last row's orand is not used.
 * A row reads leftchar + field + " " + condition + " " + value field + rightchar, so two rows give
 * e.g. "(material = material and qty > qty)".
 */
public class EcoFilterHelper {

    private static final List<String> COMPARISONS = Arrays.asList("=", "<>", ">", ">=", "<", "<=");

    private static final String OPERATOR_CHARS = "=<>!";

    /**
     * The formula of the filter's matchentry rows: with field numbers (srcfieldnumber,
     * tragetfieldnumber), or with field names (leftfieldname, targetfieldname) when descriptive.
     * "" when there are no rows.
     */
    public static String buildFromulaStr(DynamicObject filter, boolean descriptive) {
        DynamicObjectCollection rows = filter.getDynamicObjectCollection("matchentry");
        StringBuilder formula = new StringBuilder();
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            String left = descriptive ? row.getString("leftfieldname") : row.getString("srcfieldnumber");
            String right = descriptive ? row.getString("targetfieldname") : row.getString("tragetfieldnumber");
            formula.append(text(row.getString("leftchar"))).append(text(left)).append(' ')
                    .append(text(row.getString("condition"))).append(' ').append(text(right))
                    .append(text(row.getString("rightchar")));
            if (i < rows.size() - 1) {
                formula.append(' ').append(text(row.getString("orand"))).append(' ');
            }
        }
        return formula.toString();
    }

    /**
     * Checks the syntax of a formula built by buildFromulaStr: conditions "field comparison field"
     * joined by and/or, grouped by balanced brackets.
     *
     * @throws RunFormulaException for unbalanced brackets, a missing operand, a missing or unknown
     *             operator
     */
    public static void validFormula(String formula) throws RunFormulaException {
        List<String> tokens = tokenize(formula);
        int depth = 0;
        for (String token : tokens) {
            if ("(".equals(token)) {
                depth++;
            } else if (")".equals(token)) {
                depth--;
                if (depth < 0) {
                    break;
                }
            }
        }
        if (depth != 0) {
            throw new RunFormulaException(ResManager.loadKDString("括号不匹配。", "EcoFilterHelper_1",
                    "mmc-pdm-opplugin", new Object[0]));
        }
        int pos = expression(tokens, 0);
        if (pos < tokens.size()) {
            throw missingOperator();
        }
    }

    /**
     * condition (and|or condition)*; returns the position after it.
     */
    private static int expression(List<String> tokens, int pos) throws RunFormulaException {
        pos = condition(tokens, pos);
        while (isLogic(peek(tokens, pos))) {
            pos = condition(tokens, pos + 1);
        }
        return pos;
    }

    /**
     * "(" expression ")" or operand comparison operand; returns the position after it.
     */
    private static int condition(List<String> tokens, int pos) throws RunFormulaException {
        if ("(".equals(peek(tokens, pos))) {
            pos = expression(tokens, pos + 1);
            if (!")".equals(peek(tokens, pos))) {
                throw missingOperator();
            }
            return pos + 1;
        }
        pos = operand(tokens, pos);
        if (!COMPARISONS.contains(peek(tokens, pos))) {
            throw missingOperator();
        }
        return operand(tokens, pos + 1);
    }

    private static int operand(List<String> tokens, int pos) throws RunFormulaException {
        String token = peek(tokens, pos);
        if (token == null || "(".equals(token) || ")".equals(token) || COMPARISONS.contains(token)
                || isLogic(token)) {
            throw new RunFormulaException(ResManager.loadKDString("缺少运算对象。", "EcoFilterHelper_2",
                    "mmc-pdm-opplugin", new Object[0]));
        }
        return pos + 1;
    }

    private static RunFormulaException missingOperator() {
        return new RunFormulaException(ResManager.loadKDString("缺少运算符。", "EcoFilterHelper_3",
                "mmc-pdm-opplugin", new Object[0]));
    }

    /**
     * Splits into brackets, operator runs and operands; an operator run that is no comparison is
     * refused here.
     */
    private static List<String> tokenize(String formula) throws RunFormulaException {
        List<String> tokens = new ArrayList<String>(16);
        int i = 0;
        int length = formula.length();
        while (i < length) {
            char c = formula.charAt(i);
            int start = i;
            if (Character.isWhitespace(c)) {
                i++;
                continue;
            }
            if (c == '(' || c == ')') {
                i++;
            } else if (OPERATOR_CHARS.indexOf(c) >= 0) {
                while (i < length && OPERATOR_CHARS.indexOf(formula.charAt(i)) >= 0) {
                    i++;
                }
                String operator = formula.substring(start, i);
                if (!COMPARISONS.contains(operator)) {
                    throw new RunFormulaException(String.format(ResManager.loadKDString("运算符“%1$s”不正确。",
                            "EcoFilterHelper_4", "mmc-pdm-opplugin", new Object[0]), operator));
                }
            } else {
                while (i < length && !Character.isWhitespace(formula.charAt(i))
                        && formula.charAt(i) != '(' && formula.charAt(i) != ')'
                        && OPERATOR_CHARS.indexOf(formula.charAt(i)) < 0) {
                    i++;
                }
            }
            tokens.add(formula.substring(start, i));
        }
        return tokens;
    }

    private static String peek(List<String> tokens, int pos) {
        return pos < tokens.size() ? tokens.get(pos) : null;
    }

    private static boolean isLogic(String token) {
        return "and".equalsIgnoreCase(token) || "or".equalsIgnoreCase(token);
    }

    private static String text(String value) {
        return value == null ? "" : value;
    }
}
