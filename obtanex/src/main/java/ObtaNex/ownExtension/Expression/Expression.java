/*
 * Parses Java-like expression text into a tree of Expression nodes and evaluates it to a concrete
 * value or a z3 term. Parsing cuts out brackets and method calls and parses their contents
 * recursively. It then blanks each operator so the leftover words become leaves, and folds the
 * operators by their row in operatorList. Leaves that name a parameter are resolved through the
 * maps setParam registers for the current thread, so setParam must run first in that thread, and
 * ++, --, .add( and .remove( write new values back into those maps. getResultExp picks concrete or
 * symbolic evaluation from each node's isUnknown flag.
 */
package ObtaNex.ownExtension.Expression;

import ObtaNex.extension.Field;
import ObtaNex.extension.IFMLParameter;

import com.microsoft.z3.ArithExpr;
import com.microsoft.z3.BoolExpr;
import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;
import com.microsoft.z3.FPExpr;
import com.microsoft.z3.IntExpr;
import com.microsoft.z3.RealExpr;
import com.microsoft.z3.SeqExpr;
import com.microsoft.z3.Sort;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;

/**
 * An Expression node is either a leaf (a literal, a class name or a parameter reference) or an
 * operator node. An operator node keeps the operator text as content and has operands param1 (left
 * operand, postfix operand or method receiver) and param2 (right operand, prefix operand or
 * bracket contents).
 */
public class Expression extends ExpressionObject {
    /**
     * The endsWith check stops at the first entry that matches, so the plain "(" must stay last.
     * Otherwise every method call would be read as a grouping bracket.
     */
    private static final String[] brackets = new String[]{".equalsIgnoreCase(", ".equals(", "Integer.parseInt(", "Double.parseDouble(",
            ".length(", ".startsWith(", ".endsWith(", ".matches(", ".contains(", ".isEmpty(", ".remove(", ".add(", "("};
    private Expression param1 = null;
    private Expression param2 = null;
    /**
     * Null on leaves. Its priority and operand count drive both the folding in the parsers and the
     * dispatch during evaluation.
     */
    private Operator operator = null;
    /**
     * Holds the operator text for operator nodes, the literal text with its quotes removed for
     * leaves, or the IFMLParameter itself for a reference.
     */
    private Object content = null;
    /**
     * Tells getResult how to read content; for operator nodes it is EXPRESSION.
     */
    private ResultType type = null;
    /**
     * Stays UNKNOWN until parsing decides. TRUE means the tree holds a parameter marked unknown
     * and is evaluated as a z3 term, and FALSE means the value can be computed.
     */
    private IsUnknown isUnknown = IsUnknown.UNKNOWN;
    /**
     * The value type inferred while parsing. The arithmetic and comparison cases read it from
     * their operands to choose int, double or string handling, so for example INT * DOUBLE is
     * computed with doubles.
     */
    private ResultType expResultType = null;

    /**
     * Both maps are keyed by thread name, so concurrent threads need distinct names. Reads of a
     * value try the state map first, while name lookup during parsing tries the temporary map
     * first.
     */
    private static Map<String, Map<IFMLParameter, String>> stateParamLists = null;
    private static Map<String, Map<IFMLParameter, String>> tempParamLists = null;

    /**
     * Guards only the lazy creation of the two Hashtables; the puts afterwards rely on Hashtable's
     * own synchronisation.
     */
    private static Lock lock = new ReentrantLock();
    //下标即运算符的优先级
    private final static String operatorList[][] = {
            {},
            {},
            {"++", "--", "~", "!"},
            {"*", "/", "%"},
            {"+", "-"},
            {"<<<", ">>", "<<"},
            {"<=", "<", ">=", ">",},
            {"==", "!="},
            {"&"},
            {"|"},
            {"^"},
            {"&&"},
            {"||"}
    };
    private final static String[] possibleEqualList = {"<", ">", "=", "!"};
    private final static String[] allList = {"++", "--", "~", "!", "*", "/", "%", "+", "-", "<<<", ">>", "<<", "<=", "<", ">", ">=", "instanceof", "==", "!=", "&&", "||", "^", "&&", "||"};
    /**
     * The binary-node constructor tries these four lists in this order to set expResultType.
     * Together they cover every operator in operatorList.
     */
    private final static String[] intType = new String[]{"++", "--", "~", "&", "|", "<<<", ">>", "<<", "^"};
    private final static String[] intAndDoubleType = new String[]{"*", "/", "%"};
    private final static String[] booleanType = new String[]{"!", "<=", "<", ">", ">=", "instanceof", "==", "!=", "&&", "||"};
    private final static String[] allType = new String[]{"+", "-"};

    /**
     * Reference values come back as the stored String, and literals as Integer, Double, Boolean or
     * String. The operator cases therefore convert every operand through its text before parsing
     * it.
     */
    public Object getResult() {
        // Empty content yields null except for a STRING, so the literal "" evaluates to an empty
        // string.
        if (content == null || "".equals(content) && type != ResultType.STRING)
            return null;
        // The switch is on type, not expResultType, because type decides how content is stored.
        switch (type) {
            case EXPRESSION:
                String operator = getOperatorName();
                if (operator != null) {
                    return getExpressionResult(operator);
                }
                break;
            case STRING:
                String result = (String) content;
                // Unescaping: a lone backslash is dropped, and a doubled backslash leaves one. For
                // example a\"b becomes a"b, and a\\b becomes a\b.
                for (int i = 0; i < result.length(); i++) {
                    if (result.charAt(i) == '\\') {
                        if (i <= result.length() - 1 && result.charAt(i + 1) == '\\') {
                            result = result.substring(0, i) + result.substring(i + 1, result.length());
                            continue;
                        } else {
                            result = result.substring(0, i) + result.substring(i + 1, result.length());
                        }
                    }
                }
                return result;
            case BOOLEAN:
                // Any content other than the exact text true counts as false.
                if (content.equals("true"))
                    return true;
                else
                    return false;
            case INT:
                // INT literals are plain runs of digits, so parsing fails only past the int range,
                // for example on 3000000000.
                return Integer.parseInt(content + "");
            case DOUBLE:
                // DOUBLE literals allow forms like 5. and .5, which Double.parseDouble reads as
                // 5.0 and 0.5.
                return Double.parseDouble(content + "");
            case ARRAY:
                // ARRAY content keeps its braces, for example {a|b}; the .add( and .remove( cases
                // strip and restore them.
                result = (content + "").trim();
                return result;
            case REFERENCE:
                IFMLParameter entry = (IFMLParameter) content;
                Thread nowThread = Thread.currentThread();
                // Reference values are read from the state parameters first and from the temporary
                // parameters only when the state has no entry.
                Map<IFMLParameter, String> tempParamList = tempParamLists.get(nowThread.getName());
                Map<IFMLParameter, String> stateParamList = stateParamLists.get(nowThread.getName());
                result = stateParamList.get(entry);
                if (result == null) {
                    result = tempParamList.get(entry);
                }
                // The result is null when neither map holds the parameter.
                return result;
            case CLASS:
                // Maps a class-name literal to its Class object; any other name falls through to
                // null.
                if (content.equals("String"))
                    return String.class;
                else if (content.equals("Boolean"))
                    return Boolean.class;
                else if (content.equals("Double"))
                    return Double.class;
                else if (content.equals("Integer"))
                    return Integer.class;
                break;
            case NULL:
                return null;
        }
        return null;
    }


    /**
     * Evaluates an operator node by taking its operands' values from getResult and combining them.
     * Most cases convert operands through value + "", so a null operand becomes the text null
     * before any comparison or parsing.
     */
    private Object getExpressionResult(String operator) {

        Object param1 = null;
        Object param2 = null;
        switch (operator) {
            case "(":
                // A grouping bracket keeps its contents in param2 and passes their value on
                // unchanged.
                param2 = this.param2.getResult();
                return param2;
            case "&&":
                // Both sides are evaluated before the test, so a ++ or .add( on the right still
                // changes the maps when the left side is false.
                param1 = this.param1.getResult();
                param2 = this.param2.getResult();
                // An operand counts as true only when its text is exactly true; null or 1 counts
                // as false.
                boolean result1 = "true".equals(param1 + "");
                boolean result2 = "true".equals(param2 + "");
                if (result1 && result2)
                    return true;
                else
                    return false;
            // Postfix (param1) stores the incremented value but returns the value read before it.
            // Prefix (param2) stores first and then returns the new value. The value is written
            // back to whichever map already holds the parameter.
            case "++":
                if (this.param1 != null) {
                    param1 = this.param1.getResult();
                    // Only a reference can be written back, and any other operand is returned
                    // unchanged. Integer.parseInt needs the stored text to be an int: 4 becomes 5,
                    // while 2.5 throws NumberFormatException.
                    if (ResultType.REFERENCE == this.param1.getType() && this.param1.getContent() != null) {
                        IFMLParameter entry = (IFMLParameter) this.param1.content;
                        Thread nowThread = Thread.currentThread();
                        Map<IFMLParameter, String> tempParamList = tempParamLists.get(nowThread.getName());
                        Map<IFMLParameter, String> stateParamList = stateParamLists.get(nowThread.getName());
                        // The state map wins when it holds the parameter; otherwise the temporary
                        // map has to hold it.
                        String temp = stateParamList.get(entry);
                        if (temp != null) {
                            int newValue = Integer.parseInt(temp);
                            newValue++;
                            stateParamList.put(entry, newValue + "");
                        } else {
                            temp = tempParamList.get(entry);
                            int newValue = Integer.parseInt(temp);
                            newValue++;
                            tempParamList.put(entry, newValue + "");
                        }
                    }
                    // For x holding 4, x++ returns the String 4 and leaves 5 stored.
                    return param1;
                }
                if (this.param2 != null) {
                    if (ResultType.REFERENCE == this.param2.getType() && this.param2.getContent() != null) {
                        IFMLParameter entry = (IFMLParameter) this.param2.content;
                        Thread nowThread = Thread.currentThread();
                        Map<IFMLParameter, String> tempParamList = tempParamLists.get(nowThread.getName());
                        Map<IFMLParameter, String> stateParamList = stateParamLists.get(nowThread.getName());
                        String temp = stateParamList.get(entry);
                        if (temp != null) {
                            int newValue = Integer.parseInt(temp);
                            newValue++;
                            stateParamList.put(entry, newValue + "");
                        } else {
                            temp = tempParamList.get(entry);
                            int newValue = Integer.parseInt(temp);
                            newValue++;
                            tempParamList.put(entry, newValue + "");
                        }
                    }
                    param2 = this.param2.getResult();
                    // For x holding 4, ++x stores 5 and then reads it again, so it returns the
                    // String 5.
                    return param2;
                }
                break;
            // This mirrors "++": the decremented value is stored, and postfix returns the old
            // value while prefix returns the new one.
            case "--":
                if (this.param1 != null) {
                    param1 = this.param1.getResult();
                    if (ResultType.REFERENCE == this.param1.getType() && this.param1.getContent() != null) {
                        IFMLParameter entry = (IFMLParameter) this.param1.content;
                        Thread nowThread = Thread.currentThread();
                        Map<IFMLParameter, String> tempParamList = tempParamLists.get(nowThread.getName());
                        Map<IFMLParameter, String> stateParamList = stateParamLists.get(nowThread.getName());
                        String temp = stateParamList.get(entry);
                        if (temp != null) {
                            int newValue = Integer.parseInt(temp);
                            newValue--;
                            stateParamList.put(entry, newValue + "");
                        } else {
                            temp = tempParamList.get(entry);
                            int newValue = Integer.parseInt(temp);
                            newValue--;
                            tempParamList.put(entry, newValue + "");
                        }
                    }
                    // For x holding 4, x-- returns 4 and leaves 3 stored, while --x returns 3.
                    return param1;
                }
                if (this.param2 != null) {
                    if (ResultType.REFERENCE == this.param2.getType() && this.param2.getContent() != null) {
                        IFMLParameter entry = (IFMLParameter) this.param2.content;
                        Thread nowThread = Thread.currentThread();
                        Map<IFMLParameter, String> tempParamList = tempParamLists.get(nowThread.getName());
                        Map<IFMLParameter, String> stateParamList = stateParamLists.get(nowThread.getName());
                        String temp = stateParamList.get(entry);
                        if (temp != null) {
                            int newValue = Integer.parseInt(temp);
                            newValue--;
                            stateParamList.put(entry, newValue + "");
                        } else {
                            temp = tempParamList.get(entry);
                            int newValue = Integer.parseInt(temp);
                            newValue--;
                            tempParamList.put(entry, newValue + "");
                        }
                    }
                    param2 = this.param2.getResult();
                    return param2;
                }
                break;
            case "!":
                Expression param = null;
                if (this.param1 != null)
                    param = this.param1;
                else
                    param = this.param2;
                // The unary operator may have been folded on either side, so whichever operand
                // exists is negated; !null gives true.
                boolean result = "true".equals(param.getResult() + "");
                result = !result;
                return result;
            case "Integer.parseInt(":
                param2 = this.param2.getResult();
                // The argument's text is parsed, so Integer.parseInt("42") gives 42, and
                // non-numeric text throws NumberFormatException.
                return Integer.parseInt(param2 + "");
            case "Double.parseDouble(":
                param2 = this.param2.getResult();
                return Double.parseDouble(param2 + "");
            case ".length(":
                param1 = this.param1.getResult();
                // Measures the receiver's text, so a null receiver measures the text null and
                // gives 4.
                return (param1 + "").length();
            case ".startsWith(":{
                param1 = this.param1.getResult();
                param2 = this.param2.getResult();
                // The string methods compare the operands' texts, so numbers are compared by their
                // decimal text; for example, a receiver holding 12 starts with 1.
                return (param1 + "").startsWith(param2 + "");
            }
            case ".endsWith(":{
                param1 = this.param1.getResult();
                param2 = this.param2.getResult();
                return (param1 + "").endsWith(param2 + "");
            }
            case ".matches(":{
                param1 = this.param1.getResult();
                param2 = this.param2.getResult();
                // The argument is used as a Java regular expression that must match the whole
                // receiver text.
                return (param1 + "").matches(param2 + "");
            }
            case ".contains(":{
                param1 = this.param1.getResult();
                param2 = this.param2.getResult();
                return (param1 + "").contains(param2 + "");
            }
            case ".isEmpty(":
                param1 = this.param1.getResult();
                // The receiver is trimmed first, so text made only of spaces counts as empty.
                param1 = (param1 + "").trim();
                if ("".equals(param1))
                    return true;
                else
                    return false;
            case ".equals(":{
                param1 = this.param1.getResult();
                param2 = this.param2.getResult();
                // Comparing the texts makes an Integer 2 equal to a String "2".
                return (param1 + "").equals(param2 + "");
            }
            case ".equalsIgnoreCase(":{
                param1 = this.param1.getResult();
                param2 = this.param2.getResult();
                return (param1 + "").equalsIgnoreCase(param2 + "");
            }
            // With no param1 this is unary minus; the operand is parsed as int only if its type is
            // INT.
            case "-":
                param2 = this.param2.getResult();
                ResultType param2Result = this.param2.expResultType;
                if (this.param1 == null) {
                    // The operand's value is parsed from its text, so -x with x holding 7 gives
                    // the Integer -7.
                    if (param2Result == ResultType.INT)
                        return -Integer.parseInt(param2 + "");
                    else
                        return -Double.parseDouble(param2 + "");
                }
                param1 = this.param1.getResult();
                ResultType param1Result = this.param1.expResultType;
                // Integer arithmetic needs both sides to be INT: 5 - 2 stays the Integer 3, while
                // 5 - 2.5 gives 2.5 through doubles.
                if (param1Result == ResultType.INT && param2Result == ResultType.INT) {
                    return Integer.parseInt(param1 + "") - Integer.parseInt(param2 + "");

                } else {
                    return Double.parseDouble(param1 + "") - Double.parseDouble(param2 + "");
                }
            case "~": {
                param = null;
                if (this.param1 != null)
                    param = this.param1;
                else
                    param = this.param2;
                int newValue = Integer.parseInt(param.getResult() + "");
                // The complement follows two's complement, so ~5 gives -6.
                newValue = (~newValue);
                return newValue;
            }

            // Two nulls compare equal and one null compares unequal. If either side is a STRING or
            // BOOLEAN, equals() is used; otherwise numbers are compared, so 2 == 2.0 is true.
            case "==":
                param1 = this.param1.getResult();
                param2 = this.param2.getResult();
                boolean theResult = false;
                if (param1 == null && param2 == null)
                    theResult = true;
                else if (param1 != null && param2 != null) {
                    param1Result = this.param1.expResultType;
                    param2Result = this.param2.expResultType;
                    // The STRING branch compares the values themselves. A String "2" and an
                    // Integer 2 are therefore unequal here, although .equals( treats them as
                    // equal.
                    if (param1Result == ResultType.STRING || param2Result == ResultType.STRING)
                        theResult = param1.equals(param2);
                    else if (param1Result == ResultType.BOOLEAN || param2Result == ResultType.BOOLEAN) {
                        theResult = (param1 + "").equals(param2 + "");
                    } else {
                        // For 2 == 2.0 the left side parses as the int 2 and the right as the
                        // double 2.0, and Java widens the int before comparing.
                        theResult = (param1Result == ResultType.INT ? Integer.parseInt(param1 + "") : Double.parseDouble(param1 + ""))
                                == (param2Result == ResultType.INT ? Integer.parseInt(param2 + "") : Double.parseDouble(param2 + ""));
                    }
                } else {
                    theResult = false;
                }
                return theResult;
            // This uses the same comparison as "==", negated at the end.
            case "!=":
                param1 = this.param1.getResult();
                param2 = this.param2.getResult();
                theResult = false;
                if (param1 == null && param2 == null)
                    theResult = true;
                else if (param1 != null && param2 != null) {
                    param1Result = this.param1.expResultType;
                    param2Result = this.param2.expResultType;
                    if (param1Result == ResultType.STRING || param2Result == ResultType.STRING)
                        theResult = param1.equals(param2);
                    else if (param1Result == ResultType.BOOLEAN || param2Result == ResultType.BOOLEAN) {
                        theResult = (param1 + "").equals(param2 + "");
                    } else {
                        theResult = (param1Result == ResultType.INT ? Integer.parseInt(param1 + "") : Double.parseDouble(param1 + ""))
                                == (param2Result == ResultType.INT ? Integer.parseInt(param2 + "") : Double.parseDouble(param2 + ""));
                    }
                } else {
                    theResult = false;
                }
                // Negating the shared test makes null != null false, and makes the comparison true
                // when exactly one side is null.
                return !theResult;
            case "*":
                param1 = this.param1.getResult();
                param1Result = this.param1.expResultType;
                param2 = this.param2.getResult();
                param2Result = this.param2.expResultType;
                // When both sides are INT the arithmetic is on ints: 7 * 2 gives the Integer 14,
                // while 7 * 2.0 gives the Double 14.0.
                if (param1Result == ResultType.INT && param2Result == ResultType.INT)
                    return Integer.parseInt(param1 + "") * Integer.parseInt(param2 + "");
                else
                    return Double.parseDouble(param1 + "") * Double.parseDouble(param2 + "");
            case "/":
                param1 = this.param1.getResult();
                param1Result = this.param1.expResultType;
                param2 = this.param2.getResult();
                param2Result = this.param2.expResultType;
                // Integer division truncates, so 7 / 2 gives 3 while 7 / 2.0 gives 3.5. An int
                // divisor of 0 throws ArithmeticException, while a double one gives Infinity.
                if (param1Result == ResultType.INT && param2Result == ResultType.INT)
                    return Integer.parseInt(param1 + "") / Integer.parseInt(param2 + "");
                else
                    return Double.parseDouble(param1 + "") / Double.parseDouble(param2 + "");
            case "%":
                param1 = this.param1.getResult();
                param1Result = this.param1.expResultType;
                param2 = this.param2.getResult();
                param2Result = this.param2.expResultType;
                // The remainder keeps the sign of the dividend, so -7 % 3 gives -1.
                if (param1Result == ResultType.INT && param2Result == ResultType.INT)
                    return Integer.parseInt(param1 + "") % Integer.parseInt(param2 + "");
                else
                    return Double.parseDouble(param1 + "") % Double.parseDouble(param2 + "");
            // If either side is a STRING, "+" concatenates. Otherwise it adds ints, or doubles
            // when either side is not INT.
            case "+":
                param1 = this.param1.getResult();
                param1Result = this.param1.expResultType;
                param2 = this.param2.getResult();
                param2Result = this.param2.expResultType;
                // For example, "a" + 1 gives "a1", while 1 + 2.5 gives 3.5.
                if (param1Result == ResultType.STRING || param2Result == ResultType.STRING)
                    return param1 + "" + param2;
                else {
                    if (param1Result == ResultType.INT && param2Result == ResultType.INT)
                        return Integer.parseInt(param1 + "") + Integer.parseInt(param2 + "");
                    else
                        return Double.parseDouble(param1 + "") + Double.parseDouble(param2 + "");
                }
            case ">>":
                param1 = this.param1.getResult();
                param2 = this.param2.getResult();
                // Shift counts are ints as well: 8 >> 1 gives 4, and 1 << 3 gives 8.
                return Integer.parseInt(param1 + "") >> Integer.parseInt(param2 + "");
            case "<<":
                param1 = this.param1.getResult();
                param2 = this.param2.getResult();
                return Integer.parseInt(param1 + "") << Integer.parseInt(param2 + "");
            // Relational operators always compare as doubles, whatever the operand types.
            case "<=":
                param1 = this.param1.getResult();
                param2 = this.param2.getResult();
                // Values held as text compare numerically here, so 10 counts as greater than 3
                // although "10" sorts before "3" as text. Non-numeric text throws
                // NumberFormatException.
                if (Double.parseDouble(param1 + "") <= Double.parseDouble(param2 + ""))
                    return true;
                else
                    return false;
            case "<":
                param1 = this.param1.getResult();

                param2 = this.param2.getResult();
                if (Double.parseDouble(param1 + "") < Double.parseDouble(param2 + ""))
                    return true;
                else
                    return false;

            case ">":
                param1 = this.param1.getResult();
                param2 = this.param2.getResult();

                if (Double.parseDouble(param1 + "") > Double.parseDouble(param2 + ""))
                    return true;
                else
                    return false;
            case ">=":
                param1 = this.param1.getResult();
                param2 = this.param2.getResult();
                if (Double.parseDouble(param1 + "") >= Double.parseDouble(param2 + ""))
                    return true;
                else
                    return false;
            case "&":
                param1 = this.param1.getResult();
                param2 = this.param2.getResult();
                // These operate bitwise on ints: 6 & 3 gives 2, 6 ^ 3 gives 5, and 6 | 3 gives 7.
                return Integer.parseInt(param1 + "") & Integer.parseInt(param2 + "");
            case "^":
                param1 = this.param1.getResult();
                param2 = this.param2.getResult();
                return Integer.parseInt(param1 + "") ^ Integer.parseInt(param2 + "");
            case "|":
                param1 = this.param1.getResult();
                param2 = this.param2.getResult();
                return Integer.parseInt(param1 + "") | Integer.parseInt(param2 + "");
            case "||":
                param1 = this.param1.getResult();
                param2 = this.param2.getResult();
                // As with &&, both sides are evaluated before the test.
                result1 = "true".equals(param1 + "");
                result2 = "true".equals(param2 + "");
                if (result1 || result2)
                    return true;
                else
                    return false;
            // Arrays are stored as "{e1|e2}" strings. Adding "y" turns "{}" into "{y}" and "{x}"
            // into "{x|y}". Only a parameter already present in the state map is updated, and the
            // receiver's earlier value is returned.
            case ".add(":
                if (this.param1 != null) {
                    param1 = this.param1.getResult();
                    if (ResultType.REFERENCE == this.param1.getType() && this.param1.getContent() != null) {
                        IFMLParameter entry = (IFMLParameter) this.param1.content;
                        Thread nowThread = Thread.currentThread();
                        Map<IFMLParameter, String> tempParamList = tempParamLists.get(nowThread.getName());
                        Map<IFMLParameter, String> stateParamList = stateParamLists.get(nowThread.getName());
                        String temp = stateParamList.get(entry);
                        if (temp != null) {
                            // Strips the braces, so the stored text must be wrapped in them: {x}
                            // becomes x.
                            temp = temp.substring(1, temp.length() - 1);
                            if (temp.equals("")) {
                                // The argument is evaluated only at this point, so a ++ inside it
                                // runs only when the receiver is in the state map.
                                String newValue = this.param2.getResult() + "";
                                stateParamList.put(entry, "{" + newValue + "}");
                            } else {
                                String newValue = temp + "|" + this.param2.getResult();
                                stateParamList.put(entry, "{" + newValue + "}");
                            }
                        }
                    }
                    // Returns the array text as it was read before the change.
                    return param1;
                }
                // Without a receiver the call just yields its argument's value.
                param2 = this.param2.getResult();
                return param2;
            // The removed element's text is searched for inside the braces. For "{a|b|c}",
            // removing "b" gives "{a|c}", because the match is preceded by "|" and that separator
            // is cut along with it. A match at the start is cut together with the "|" that follows
            // it. If the text equals the whole content, the array becomes "{}".
            case ".remove(":
                if (this.param1 != null) {
                    param1 = this.param1.getResult();
                    if (ResultType.REFERENCE == this.param1.getType() && this.param1.getContent() != null) {
                        IFMLParameter entry = (IFMLParameter) this.param1.content;
                        Thread nowThread = Thread.currentThread();
                        Map<IFMLParameter, String> tempParamList = tempParamLists.get(nowThread.getName());
                        Map<IFMLParameter, String> stateParamList = stateParamLists.get(nowThread.getName());
                        String temp = stateParamList.get(entry);
                        if (temp != null) {
                            // For example, {a|b|c} gives a|b|c.
                            temp = temp.substring(1, temp.length() - 1);
                            param2 = this.param2.getResult();
                            String removeone = param2 + "";
                            String newValue = temp;
                            if (removeone.equals(temp))                   //当两者相等时，将temp设置为空字符串
                                newValue = "";
                            else if (removeone.length() < temp.length()) {      //不相等 且 remove掉的元素长度比原数组小
                                label:
                                for (int i = 0; i <= temp.length() - removeone.length(); i++) {
                                    int j = i;
                                    // Compares the removed text with temp from offset i. j stops
                                    // at the first differing character, so reaching i plus the
                                    // text's length means a full match.
                                    while (j < removeone.length() + i && removeone.charAt(j - i) == temp.charAt(j))
                                        j++;
                                    if (j < removeone.length() + i)
                                        continue;
                                    //从i到i+length-1上的字符都相同
                                    boolean wholeElement = i + removeone.length() == temp.length() || temp.charAt(i + removeone.length()) == '|';
                                    // A match counts only as a whole element. For {ab|b}, removing
                                    // b skips the b inside ab because an a precedes it, then cuts
                                    // the last b together with its "|", which leaves {ab}.
                                    if (wholeElement && i - 1 >= 0 && temp.charAt(i - 1) == '|') {      //xxx|yyy|zzz
                                        newValue = temp.substring(0, i - 1) + temp.substring(i + removeone.length());
                                        break label;
                                    } else if (wholeElement && i == 0) {     //yyy|xxx
                                        newValue = temp.substring(removeone.length() + 1);
                                        break label;
                                    }
                                }
                            }
                            // When nothing matches, including when the text is longer than the
                            // content, newValue still holds the old content and the array is
                            // stored unchanged.
                            stateParamList.put(entry, "{" + newValue + "}");
                        }
                    }
                    // Like .add(, this returns the value read before the change.
                    return param1;
                }
                param2 = this.param2.getResult();
                return param2;
        }
        return null;
    }

    /**
     * This turns the concrete value into a z3 constant, using the target parameter's type name
     * when one is given. It also writes the value back into the state map if the parameter is
     * there, and into the temporary map otherwise.
     */
    private Expr getResultExpKnown(Context nowCtx, Map<IFMLParameter, List<Expr>> hasStoredParameters, IFMLParameter paramPoint) {
        // The concrete value is computed first with getResult, so any ++ or .add( in the tree has
        // already updated the maps before the constant is built.
        Object value = getResult();
        if (value == null)
            System.out.println("value Ϊ null");
        Expr result = null;
        Object o = null;
        if (paramPoint != null) {
            // The type name matches without regard to case. An unrecognised name, or a boolean
            // value that is neither true nor false, leaves the result null.
            String typeName = paramPoint.getTypeName();
            if ("string".equalsIgnoreCase(typeName))
                o = nowCtx.mkString(value + "");
            else if ("int".equalsIgnoreCase(typeName) || "integer".equalsIgnoreCase(typeName))
                o = nowCtx.mkInt(Integer.parseInt(value + ""));
            else if ("double".equalsIgnoreCase(typeName))
                o = nowCtx.mkFP(Double.parseDouble(value + ""), nowCtx.mkFPSortDouble());
            else if ("boolean".equalsIgnoreCase(typeName)) {
                if ("true".equals(value + ""))
                    o = nowCtx.mkBool(true);
                else if ("false".equals(value + ""))
                    o = nowCtx.mkBool(false);
            } else if ("array".equalsIgnoreCase(typeName))
                o = nowCtx.mkString(value + "");
            //将计算结果写回参数表
            Thread nowThread = Thread.currentThread();
            Map<IFMLParameter, String> tempParamList = tempParamLists.get(nowThread.getName());
            Map<IFMLParameter, String> stateParamList = stateParamLists.get(nowThread.getName());
            // Writing the value back lets the target parameter carry the computed result into
            // later expressions evaluated in the same thread.
            if (stateParamList.get(paramPoint) != null)
                stateParamList.put(paramPoint, value + "");
            else
                tempParamList.put(paramPoint, value + "");
        } else {
            // Without a target parameter the inferred type picks the sort: doubles become z3
            // double-precision floating point, and arrays become strings that keep their braces.
            switch (expResultType) {
                case STRING:
                    o = nowCtx.mkString(value + "");
                    break;
                case BOOLEAN:
                    if ("true".equals(value + ""))
                        o = nowCtx.mkBool(true);
                    else if ("false".equals(value + ""))
                        o = nowCtx.mkBool(false);
                    break;
                case INT:
                    o = nowCtx.mkInt(Integer.parseInt(value + ""));
                    break;
                case DOUBLE:
                    o = nowCtx.mkFP(Double.parseDouble(value + ""), nowCtx.mkFPSortDouble());
                    break;
                case ARRAY:
                    o = nowCtx.mkString(value + "");
                    break;
            }
        }
        // NULL and CLASS values match no case, so their result stays null.
        result = (Expr) o;
        return result;
    }


    /**
     * Unknown references become z3 constants. A Field is first mapped to the last entry of its
     * inputMapping list. hasStoredParameters keeps one list of versions per parameter, and its
     * last element is the current one. The first use creates a constant named after the parameter.
     */
    private Expr getResultExpUnknown(Context ctx, Map<IFMLParameter, List<Expr>> hasStoredParameters, Map<Field, List<Field>> inputMapping, IFMLParameter paramPoint) {
        // Only references and operator nodes have a symbolic form; any other node yields null.
        if (type == ResultType.REFERENCE) {
            IFMLParameter point = (IFMLParameter) content;
            if (point instanceof Field) {
                List<Field> inputFields = inputMapping.get((Field) point);
                // The mapped Field must have a list with at least one entry, because its last
                // entry is used.
                point = inputFields.get(inputFields.size() - 1);
            }
            List<Expr> tempList = hasStoredParameters.get(point);
            // The version list is created the first time the parameter is seen, so later operators
            // can append to it.
            if (tempList == null) {
                tempList = new ArrayList<Expr>();
                hasStoredParameters.put(point, tempList);
            }
            if (tempList.isEmpty()) {
                Expr expr = null;
                Object o = null;
                String typeName = null;
                // The sort comes from the target parameter when one is given, and otherwise from
                // the parameter itself. An unrecognised type name leaves the sort null.
                if (paramPoint == null)
                    typeName = point.getTypeName();
                else
                    typeName = paramPoint.getTypeName();
                if ("string".equalsIgnoreCase(typeName))
                    o = ctx.mkStringSort();
                else if ("int".equalsIgnoreCase(typeName) || "integer".equalsIgnoreCase(typeName))
                    o = ctx.mkIntSort();
                else if ("double".equalsIgnoreCase(typeName))
                    o = ctx.mkFPSortDouble();
                else if ("boolean".equalsIgnoreCase(typeName))
                    o = ctx.mkBoolSort();
                else if ("array".equalsIgnoreCase(typeName))
                    o = ctx.mkStringSort();
                // z3 identifies a constant by its name and sort, so parameters that share a name
                // and type become one unknown.
                expr = ctx.mkConst(point.getName(), (Sort) o);
                tempList.add(expr);
                return expr;
            } else {
                // After x++ the last version is the term x + 1, so later reads of x see the
                // incremented term.
                return tempList.get(tempList.size() - 1);
            }
        } else if (type == ResultType.EXPRESSION) {
            String operator = getOperatorName();
            if (operator != null) {
                return getExpressionResultForUnknown(ctx, hasStoredParameters, inputMapping, operator);
            }
        }
        return null;
    }

    /**
     * 返回expr类在z3中。
     */
    public Expr getResultExp(Context ctx, Map<IFMLParameter, List<Expr>> hasStoredParameters, Map<Field, List<Field>> inputMapping, IFMLParameter paramPoint) {
        // isUnknown is set while parsing. A tree with no unknown leaf is computed concretely and
        // turned into a constant, and a node still at UNKNOWN yields null.
        if (isUnknown == IsUnknown.FALSE) {
            return getResultExpKnown(ctx, hasStoredParameters, paramPoint);
        } else if (isUnknown == IsUnknown.TRUE) {
            return getResultExpUnknown(ctx, hasStoredParameters, inputMapping, paramPoint);
        }
        return null;
    }

    /**
     * The maps are registered under the current thread's name. Parsing names and evaluating
     * REFERENCE nodes in that thread read these maps, so this has to be called first. Calling it
     * again from the same thread replaces the earlier maps.
     */
    public static void setParam(Map<IFMLParameter, String> stateParamList, Map<IFMLParameter, String> tempParamList) {
        // Two threads calling at once could both find null; the lock lets only one of them create
        // each map.
        lock.lock();
        try {
            if (Expression.stateParamLists == null)
                Expression.stateParamLists = new Hashtable<>();
            if (Expression.tempParamLists == null)
                Expression.tempParamLists = new Hashtable<>();
        } finally {
            lock.unlock();
        }
        Thread nowThread = Thread.currentThread();
        // The caller's maps themselves are stored, so evaluation in this thread writes straight
        // into them.
        Expression.stateParamLists.put(nowThread.getName(), stateParamList);
        Expression.tempParamLists.put(nowThread.getName(), tempParamList);
    }

    /**
     * 解析可能含有括号的表达式，按优先级构建表达式树
     *
     * @param expressionStr
     */
    public static Expression getExpressionWithBrackets(String expressionStr) {
        // Null input gives null.
        if (expressionStr == null)
            return null;
        String target = expressionStr.trim();
        if ("".equals(expressionStr))
            return null;
        /**
         * 特殊操作: 当不存在（时，直接调用getExpressionWithoutBrackets
         */
        if (!expressionStr.contains("("))
            return getExpressionWithoutBrackets(expressionStr);
        /**
         * 第一步.1： 寻找（）,将括号中的内容分别替换为空格
         */
        int quotationMarkNums = 0;
        // Quote parity counters: an odd count means the scan is inside a literal, where "(" is not
        // a bracket.
        int doubleQuotationMarkNums = 0;
        // After each bracket, endNum holds the offset of its closing ")", and the next outside
        // piece starts there.
        int startNum = 0, endNum = 0;
        // allList collects operands and operators keyed by their offset in target, and the TreeMap
        // hands them back in source order. expPart holds the text between brackets, and bracketExp
        // holds the parsed bracket expressions.
        Map<Integer, ExpressionObject> allList = new TreeMap<>();
        Map<Integer, String> expPart = new HashMap<>();
        Map<Integer, Expression> bracketExp = new HashMap<>();
        for (int i = 0; i < target.length(); i++) {
            if ('(' == (target.charAt(i))) {
                // A "(" inside a quoted literal, as in "(" + x, is ordinary text.
                if (quotationMarkNums % 2 != 0 || doubleQuotationMarkNums % 2 != 0)
                    continue;
                // The text up to and including the bracket is tested against each suffix in
                // brackets, to find a method name right before it.
                String leftTemp = target.substring(0, i + 1);
                Operator operator = null;
                int operatorLength = 0;
                // The plain "(" is the last suffix, so every bracket finds an operator.
                // operatorLength is the length of the matched suffix, for example 8 for .equals(.
                for (String bracket : Expression.brackets) {
                    if (!leftTemp.endsWith(bracket))
                        continue;
                    int paramNum = 0;
                    // Calls written as "Integer.parseInt(", "Double.parseDouble(" and a plain "("
                    // take only their bracket content. The other listed methods also take a
                    // receiver, so they get two parameters.
                    if (bracket.contains("String") || bracket.contains("Integer") || bracket.contains("Double") || bracket.equals("(")) {
                        paramNum = 1;
                    } else
                        paramNum = 2;
                    operatorLength = bracket.length();
                    // Priority 0 marks a bracket or method call. The folding passes start at 1, so
                    // these are never folded as operators; they are linked to their receivers
                    // separately.
                    operator = new Operator(bracket, 0, paramNum);
                    break;

                }
                // startNum is the offset of "(", used both to end the text before it and to start
                // the blanked span.
                startNum = i;
                // Each piece of text between brackets is stored under its start offset, and the
                // method name just before "(" is cut off. Step two uses the same offset as the
                // base for positions in allList.
                expPart.put(endNum, target.substring(endNum, startNum - operatorLength + 1));
                // These are separate counters for the span scan, which starts at the bracket
                // itself.
                int innerQuotationMarkNums = 0;
                int innerDoubleQuotationMarkNums = 0;
                // A depth counter for nested brackets: the "(" at i raises it to 1, and the scan
                // stops when it returns to 0. For f(a(b)) it goes 1, 2, 1, 0.
                int leftBracket = 0;
                // This finds the ")" that closes the bracket at i by counting depth, ignoring
                // brackets inside quotes. endNum then marks where the next outside piece starts.
                for (int j = i; j < target.length(); j++) {
                    char tempChar = target.charAt(j);
                    if ('(' == tempChar) {  //如果在引号里面，就不对（）进行判断
                        if (innerQuotationMarkNums % 2 == 0 && innerDoubleQuotationMarkNums % 2 == 0)
                            leftBracket++;
                    } else if ('"' == (tempChar)) {
                        // A quote counts unless a single backslash escapes it. A double backslash
                        // before it means the backslash itself was escaped, so the quote counts.
                        if (innerQuotationMarkNums % 2 == 0 && (j <= 0 || target.charAt(j - 1) != '\\' || target.charAt(j - 2) == '\\'))
                            innerDoubleQuotationMarkNums++;
                    } else if ('\'' == (tempChar)) {
                        // Single quotes are tracked the same way, but only outside double-quoted
                        // text.
                        if (innerDoubleQuotationMarkNums % 2 == 0 && (j <= 0 || target.charAt(j - 1) != '\\' || target.charAt(j - 2) == '\\'))
                            innerQuotationMarkNums++;
                    } else if (')' == (tempChar) && innerQuotationMarkNums % 2 == 0 && innerDoubleQuotationMarkNums % 2 == 0) {
                        // Only the ")" that brings the depth back to 0 ends the span; inner pairs
                        // are left for the recursive parse.
                        leftBracket--;
                        if (leftBracket != 0)
                            continue;
                        endNum = j;
                        break;
                    }
                }
                // The constructor parses the inner text through this method again, so nested
                // brackets are handled one level at a time. For (a+(b)) the outer call sees one
                // bracket, and the inner call handles (b).
                Expression innerExpression = new Expression(operator, target.substring(startNum + 1, endNum));
                // Blanking the bracket and its method prefix with the same number of spaces keeps
                // every later index in place. Positions recorded in allList and expPart therefore
                // stay comparable, and the TreeMap returns the pieces in source order.
                target = target.substring(0, startNum - operatorLength + 1) + repeat(" ", endNum - startNum + operatorLength) + target.substring(1 + endNum, target.length());
                // The inner expression is keyed at the middle of its span, which falls between the
                // operators recorded to its left and right. For "a+(b)" the bracket spans 2..4, so
                // it is keyed at 3, after "+" at 1.
                bracketExp.put((endNum + startNum) / 2, innerExpression);
            } else if ('"' == (target.charAt(i))) {
                // Quote parity for the outer scan, so that brackets inside literals are skipped.
                if (quotationMarkNums % 2 == 0 && (i <= 0 || target.charAt(i - 1) != '\\'))
                    doubleQuotationMarkNums++;
            } else if ('\'' == (target.charAt(i)) && doubleQuotationMarkNums % 2 == 0 && (i <= 0 || target.charAt(i - 1) != '\\'))
                quotationMarkNums++;
        }
        //第一步.2,记录最后一个括号之后的部分(该块的算式已没有括号)
        String last = target.substring(endNum, target.length());
        // A blank remainder adds no piece; for f(x), for example, nothing follows the bracket.
        if (!"".equals(last.trim()))
            expPart.put(endNum + 1, last);
        // The bracket expressions join the operands and operators in the same offset-ordered map.
        if (!bracketExp.isEmpty())
            allList.putAll(bracketExp);
        //第二步，目前target中已没有（），开始逐段分析处理
        for (Integer i : expPart.keySet()) {
            // expPart is a HashMap, so the pieces come in any order. Each node's key is the piece
            // offset plus its local index, which puts allList back in source order.
            String nowPart = expPart.get(i);
            if ("".equals(nowPart))
                continue;
            quotationMarkNums = 0;
            doubleQuotationMarkNums = 0;
            //替换单目运算符负号,只在开头出现
            if (nowPart.charAt(0) == '-' && i == 0) {
                // The leading minus gets priority 1 and one operand, and it is blanked so the
                // operator scan does not read it again as a binary minus.
                Operator operator = new Operator("-", 1, 1);
                allList.put(i + 0, operator);
                nowPart = " " + nowPart.substring(1);
            }
            //替换运算符
            for (int num = 0; num < nowPart.length(); num++) {
                // Quote parity is tracked per piece, so operator characters inside a literal such
                // as "a+b" are not split off.
                if (nowPart.charAt(num) == '"') {
                    if (quotationMarkNums % 2 == 0 && (num <= 0 || nowPart.charAt(num - 1) != '\\' || nowPart.charAt(num - 2) == '\\'))
                        doubleQuotationMarkNums++;
                } else if ((nowPart.charAt(num)) == '\'' && doubleQuotationMarkNums % 2 == 0 && (num <= 0 || nowPart.charAt(num - 1) != '\\' || nowPart.charAt(num - 2) == '\\'))
                    quotationMarkNums++;
                if (doubleQuotationMarkNums % 2 != 0 || quotationMarkNums % 2 != 0)
                    continue;
                // At each position the rows are tried in priority order, so longer operators in
                // earlier rows win. In a++ + b, the ++ in row 2 is matched and blanked before row
                // 4 can read its first +.
                for (int prioity = 0; prioity < operatorList.length; prioity++) {
                    for (int x = 0; x < operatorList[prioity].length; x++) {
                        String tempOp = operatorList[prioity][x];
                        int opLength = tempOp.length();
                        // An operator longer than the remaining text cannot match here.
                        if (num + opLength > nowPart.length())
                            continue;
                        if (!tempOp.equals(nowPart.substring(num, num + opLength)))
                            continue;
                        // A single "|", "&", "<", ">" or "!" is skipped when it is the first
                        // character of "||", "&&", "<=", ">=" or "!=". The two-character operator
                        // is matched under its own priority instead.
                        if ("|".equals(tempOp) && num + 2 <= nowPart.length() && '|' == nowPart.charAt(num + 1))
                            continue;
                        if ("&".equals(tempOp) && num + 2 <= nowPart.length() && '&' == nowPart.charAt(num + 1))
                            continue;
                        if (("<".equals(tempOp) || ">".equals(tempOp) || "!".equals(tempOp)) && (num + 2 <= nowPart.length()) && '=' == (nowPart.charAt(num + 1)))
                            continue;
                        // Only row 2 of operatorList ("++", "--", "~", "!") is unary; every other
                        // operator takes two operands.
                        int paramNum = 2 == prioity ? 1 : 2;
                        Operator operator = new Operator(tempOp, prioity, paramNum);
                        // The key is the piece offset plus the position, which keeps it comparable
                        // with the bracket keys.
                        allList.put(i + num, operator);
                        // The matched operator is overwritten with spaces, so no later, shorter
                        // operator can match the same characters again. The parameter scan below
                        // then treats the gap as a separator.
                        nowPart = nowPart.substring(0, num) + repeat(" ", opLength) + nowPart.substring(num + opLength, nowPart.length());
                    }
                }
            }
            // The counters are reset because the parameter scan walks the piece again from the
            // start.
            quotationMarkNums = 0;
            doubleQuotationMarkNums = 0;
            //找出所有的参数，并将参数内容合成一个新的Expression
            int paramStartNum = 0;
            boolean isParam = false;
            // Parameters are the runs of non-space characters left once operators are blanked.
            // Spaces inside quotes do not split a parameter, so "a b" stays one literal.
            for (int num = 0; num < nowPart.length(); num++) {
                // For a + b the leaves a and b are keyed at offsets 0 and 4, on either side of the
                // + at 2.
                if (doubleQuotationMarkNums % 2 == 0 && quotationMarkNums % 2 == 0) {        //不在引号之间寻找参数
                    if (' ' == (nowPart.charAt(num))) {
                        if (isParam) {
                            String temp = nowPart.substring(paramStartNum, num);
                            // Building the leaf resolves a parameter name at once, so an unknown
                            // name throws IllegalArgumentException during parsing.
                            allList.put(i + paramStartNum, new Expression(temp));
                            isParam = false;
                        }
                    } else if (!isParam) {
                        isParam = true;
                        paramStartNum = num;
                    }
                }
                if (nowPart.charAt(num) == '"') {
                    if (quotationMarkNums % 2 == 0 && (num <= 0 || nowPart.charAt(num - 1) != '\\' || nowPart.charAt(num - 2) == '\\'))
                        doubleQuotationMarkNums++;
                } else if ((nowPart.charAt(num)) == '\'' && doubleQuotationMarkNums % 2 == 0 && (num <= 0 || nowPart.charAt(num - 1) != '\\' || nowPart.charAt(num - 2) == '\\'))
                    quotationMarkNums++;
            }

            // A run that reaches the end of the piece is closed here.
            if (isParam) {
                String temp = nowPart.substring(paramStartNum, nowPart.length());
                allList.put(i + paramStartNum, new Expression(temp));
            }
        }
        //第四步，分析处理
        Expression finalExp = null;
        // The ordered nodes are copied to a list, which the folding passes shrink in place.
        LinkedList<ExpressionObject> newlist = new LinkedList<>();
        for (Map.Entry<Integer, ExpressionObject> order : allList.entrySet()) {
            newlist.add(order.getValue());
        }
        // A method-call operator has priority 0 and two parameters. It takes the Expression
        // directly before it as its receiver (param1); its argument list was already stored as
        // param2 when the bracket was parsed. For "name.length()", "name" becomes param1 of
        // ".length(".
        for (int i = 0; i < newlist.size(); i++) {
            ExpressionObject temp = newlist.get(i);
            if (!(temp instanceof Expression))
                continue;
            // Only two-operand calls at priority 0 take a receiver. A grouping bracket or a parse
            // call has one operand and is skipped.
            if (2 != ((Expression) temp).getParamNum() || ((Expression) temp).getOperatorPrioity() != 0)
                continue;
            // A call at the start of the list has no receiver to take.
            if (i < 1)
                continue;
            ExpressionObject before = newlist.get(i - 1);
            // A receiver must be an Expression; when an operator comes before the call, the call
            // is left alone.
            if (!(before instanceof Expression))
                continue;
            Expression nowTemp = (Expression) temp;
            nowTemp.param1 = (Expression) (before);
            // The receiver is removed and i steps back, so i points at the call again, which now
            // holds both operands.
            newlist.remove(i - 1);
            i--;
            // A call is unknown when its receiver or its argument is.
            if (nowTemp.param1 != null && nowTemp.param1.isUnknown == IsUnknown.TRUE) {
                nowTemp.isUnknown = IsUnknown.TRUE;
            } else if (nowTemp.param2 != null && nowTemp.param2.isUnknown == IsUnknown.TRUE) {
                nowTemp.isUnknown = IsUnknown.TRUE;
            } else {
                nowTemp.isUnknown = IsUnknown.FALSE;
            }
        }

        // A minus that follows another operator becomes unary before folding starts.
        markUnaryMinus(newlist);
        // Full passes over the priorities repeat until one node remains, and that node is the
        // root. An empty node list returns null.
        while (newlist.size() >= 1) {
            // Operators are folded from priority 1 up to 12, so a lower index binds tighter.
            // Priority 1 only ever holds a unary minus, because row 1 of operatorList is empty.
            for (int prioity = 1; prioity <= 12; prioity++) {
                // For 1 + 2 * 3 the list [1, +, 2, *, 3] becomes [1, +, (2*3)] at priority 3 and
                // [(1+(2*3))] at priority 4, and the next check returns that node.
                if (1 == newlist.size()) {
                    finalExp = (Expression) newlist.get(0);
                    return finalExp;
                }
                // Within one priority the scan runs left to right, so a - b - c folds to (a-b)-c.
                for (int i = 0; i < newlist.size(); i++) {
                    ExpressionObject temp = newlist.get(i);
                    if (!(temp instanceof Operator) || prioity != ((Operator) temp).getPriority())
                        continue;
                    Operator targetOp = (Operator) temp;
                    int before = i - 1;
                    int after = i + 1;
                    Expression param1 = null;
                    Expression param2 = null;
                    Expression newExp = null;
                    // Unary operators prefer an Expression on their left, which is the postfix
                    // form and sets param1. Otherwise they take the one on the right, the prefix
                    // form that sets param2. Evaluation relies on this split to pick between the
                    // old and the new value for "++" and "--".
                    if (1 == targetOp.getParamNum()) {
                        if (before >= 0 && newlist.get(before) instanceof Expression) {
                            param1 = (Expression) newlist.get(before);
                            newExp = new Expression(param1, param2, targetOp);
                            newlist.set(i, newExp);
                            newlist.remove(before);
                            // The new node has moved down to before's index, so i steps back to
                            // keep the scan in place.
                            i--;
                        } else {
                            if (after < newlist.size() && newlist.get(after) instanceof Expression) {
                                param2 = (Expression) newlist.get(after);
                                newExp = new Expression(param1, param2, targetOp);
                                newlist.set(i, newExp);
                                // Removing only the element after the operator leaves the new node
                                // at i, so the scan goes on to the next element without adjusting
                                // i.
                                newlist.remove(after);
                            }
                        }
                    } else if (2 == targetOp.getParamNum()) {
                        // Binary operators need an Expression on both sides by this point; the
                        // casts throw if a neighbour is still an Operator or does not exist.
                        param1 = (Expression) newlist.get(before);
                        param2 = (Expression) newlist.get(after);
                        newExp = new Expression(param1, param2, targetOp);
                        newlist.set(i, newExp);
                        // The right operand is removed first so the left one's index stays valid;
                        // the new node then sits at i - 1, hence the step back.
                        newlist.remove(after);
                        newlist.remove(before);
                        i--;
                    }
                    // The unknown flag is set again from the operands, as the constructor does.
                    if (param1 != null && param1.isUnknown == IsUnknown.TRUE) {
                        newExp.isUnknown = IsUnknown.TRUE;
                    } else if (param2 != null && param2.isUnknown == IsUnknown.TRUE) {
                        newExp.isUnknown = IsUnknown.TRUE;
                    } else {
                        newExp.isUnknown = IsUnknown.FALSE;
                    }
                }
            }
        }
        return finalExp;
    }

    /**
     * A minus that comes first or right after another operator (not a postfix "++" or "--") is
     * unary, like the leading one: it is folded first and takes only the right side.
     */
    private static void markUnaryMinus(List<ExpressionObject> newlist) {
        // For example, in a * -b the minus follows * and becomes unary, while in x++ - 1 it
        // follows ++ and stays binary.
        for (int i = 0; i < newlist.size(); i++) {
            if (!(newlist.get(i) instanceof Operator) || !"-".equals(((Operator) newlist.get(i)).getOperator()))
                continue;
            if (i == 0 || newlist.get(i - 1) instanceof Operator && !"++".equals(((Operator) newlist.get(i - 1)).getOperator())
                    && !"--".equals(((Operator) newlist.get(i - 1)).getOperator())) {
                ((Operator) newlist.get(i)).setPriority(1);
                ((Operator) newlist.get(i)).setParamNum(1);
            }
        }
    }

    /**
     * 解析不含括号的表达式
     *
     * @param expressionStr
     * @return
     */
    private static Expression getExpressionWithoutBrackets(String expressionStr) {
        if (expressionStr == null)
            return null;
        // Works like a single piece of getExpressionWithBrackets, with offsets taken directly from
        // the trimmed text.
        String nowPart = expressionStr.trim();
        if ("".equals(nowPart))
            return null;
        // Keys are offsets in the trimmed text, so the TreeMap returns nodes in source order.
        Map<Integer, ExpressionObject> allList = new TreeMap<>();
        int quotationMarkNums = 0;
        int doubleQuotationMarkNums = 0;
        if (!"".equals(nowPart)) {
            //替换单目运算符负号,只在开头出现
            quotationMarkNums = 0;
            doubleQuotationMarkNums = 0;
            // No offset check is needed here, because the text is a single piece that starts at 0.
            if (nowPart.charAt(0) == '-') {
                Operator operator = new Operator("-", 1, 1);
                allList.put(0, operator);
                nowPart = " " + nowPart.substring(1);
            }
            //替换运算符
            for (int num = 0; num < nowPart.length(); num++) {
                if (nowPart.charAt(num) == '"') {
                    if (quotationMarkNums % 2 == 0 && (num <= 0 || nowPart.charAt(num - 1) != '\\' || nowPart.charAt(num - 2) == '\\'))
                        doubleQuotationMarkNums++;
                } else if ((nowPart.charAt(num)) == '\'' && doubleQuotationMarkNums % 2 == 0 && (num <= 0 || nowPart.charAt(num - 1) != '\\' || nowPart.charAt(num - 2) == '\\'))
                    quotationMarkNums++;
                if (doubleQuotationMarkNums % 2 != 0 || quotationMarkNums % 2 != 0)
                    continue;
                // The same matching and blanking in priority order as the bracket parser. The
                // skips below let two-character operators such as && and <= win over their first
                // character.
                for (int prioity = 0; prioity < operatorList.length; prioity++) {
                    for (int x = 0; x < operatorList[prioity].length; x++) {
                        String tempOp = operatorList[prioity][x];
                        int opLength = tempOp.length();
                        if (num + opLength > nowPart.length())
                            continue;
                        if (!tempOp.equals(nowPart.substring(num, num + opLength)))
                            continue;
                        if ("|".equals(tempOp) && num + 2 <= nowPart.length() && '|' == nowPart.charAt(num + 1))
                            continue;
                        if ("&".equals(tempOp) && num + 2 <= nowPart.length() && '&' == nowPart.charAt(num + 1))
                            continue;
                        if (("<".equals(tempOp) || ">".equals(tempOp) || "!".equals(tempOp)) && (num + 2 <= nowPart.length() && '=' == nowPart.charAt(num + 1)))
                            continue;
                        // Row 2 holds the unary operators.
                        int paramNum = 2 == prioity ? 1 : 2;
                        Operator operator = new Operator(tempOp, prioity, paramNum);
                        allList.put(num, operator);
                        nowPart = nowPart.substring(0, num) + repeat(" ", opLength) + nowPart.substring(num + opLength, nowPart.length());
                    }
                }
            }
            quotationMarkNums = 0;
            doubleQuotationMarkNums = 0;
            //找出所有的参数，并将参数内容合成一个新的Expression
            int paramStartNum = 0;
            boolean isParam = false;
            // Runs of non-space characters outside quotes become leaves keyed by their start; for
            // x == 3 those are x at 0 and 3 at 5.
            for (int num = 0; num < nowPart.length(); num++) {
                if (doubleQuotationMarkNums % 2 == 0 && quotationMarkNums % 2 == 0) {        //不在引号之间寻找参数
                    if (' ' == (nowPart.charAt(num))) {
                        if (isParam) {
                            String temp = nowPart.substring(paramStartNum, num);
                            allList.put(paramStartNum, new Expression(temp));
                            isParam = false;
                        }
                    } else if (!isParam) {
                        isParam = true;
                        paramStartNum = num;
                    }
                }
                if (nowPart.charAt(num) == '"') {
                    if (quotationMarkNums % 2 == 0 && (num <= 0 || nowPart.charAt(num - 1) != '\\' || nowPart.charAt(num - 2) == '\\'))
                        doubleQuotationMarkNums++;
                } else if ((nowPart.charAt(num)) == '\'' && doubleQuotationMarkNums % 2 == 0 && (num <= 0 || nowPart.charAt(num - 1) != '\\' || nowPart.charAt(num - 2) == '\\'))
                    quotationMarkNums++;
            }

            // A run that reaches the end of the text is closed here.
            if (isParam) {
                String temp = nowPart.substring(paramStartNum, nowPart.length());
                allList.put(paramStartNum, new Expression(temp));
            }
        }
        //第二步，分析处理
        Expression finalExp = null;
        LinkedList<ExpressionObject> newlist = new LinkedList<>();
        for (Map.Entry<Integer, ExpressionObject> order : allList.entrySet())
            newlist.add(order.getValue());
        markUnaryMinus(newlist);


        // A single pass over the priorities; unlike the bracket parser, there is no outer loop.
        for (int prioity = 1; prioity <= 12; prioity++) {
            // A lone operand such as x returns here at the first priority.
            if (1 == newlist.size()) {
                finalExp = (Expression) newlist.get(0);
                return finalExp;
            }
            for (int i = 0; i < newlist.size(); i++) {
                ExpressionObject temp = newlist.get(i);
                if (!(temp instanceof Operator) || prioity != ((Operator) temp).getPriority())
                    continue;
                Operator targetOp = (Operator) temp;
                int before = i - 1;
                int after = i + 1;
                Expression param1 = null;
                Expression param2 = null;
                // Unary operators follow the same rule as in the bracket parser: an Expression on
                // the left makes them postfix.
                if (1 == targetOp.getParamNum()) {
                    if (before >= 0 && newlist.get(before) instanceof Expression) {
                        param1 = (Expression) newlist.get(before);
                        Expression newExp = new Expression(param1, param2, targetOp);
                        newlist.set(i, newExp);
                        newlist.remove(before);
                        i--;
                    } else {
                        if (after < newlist.size() && newlist.get(after) instanceof Expression) {
                            param2 = (Expression) newlist.get(after);
                            Expression newExp = new Expression(param1, param2, targetOp);
                            newlist.set(i, newExp);
                            newlist.remove(after);
                        }
                    }
                } else if (2 == targetOp.getParamNum()) {
                    // Binary operators need Expressions on both sides, and the casts throw if a
                    // neighbour is missing or is an operator.
                    param1 = (Expression) newlist.get(before);
                    param2 = (Expression) newlist.get(after);
                    Expression newExp = new Expression(param1, param2, targetOp);
                    newlist.set(i, newExp);
                    newlist.remove(after);
                    newlist.remove(before);
                    i--;
                }
            }
        }
        // For a || b, the fold at priority 12 leaves one node but also ends the loop, so that node
        // is taken here. If several nodes remain unjoined, only the first is returned.
        if (finalExp == null) {
            finalExp = (Expression) newlist.get(0);
        }
        return finalExp;
    }

    /**
     * 括号或方法调用的expression，括号中的内容作为param2
     *
     * @param operator
     * @param expressionStr
     */
    private Expression(Operator operator, String expressionStr) {
        this.operator = operator;
        // The operator text is kept as content, so getResult's null check passes and the dispatch
        // finds the call.
        this.content = operator.getOperator();
        this.type = ResultType.EXPRESSION;
        Expression param2 = null;
        // An empty argument, as in name.length(), leaves param2 null. Otherwise parsing recurses
        // in the same thread, so it needs the registered maps as well.
        if (expressionStr != null && !"".equals(expressionStr))
            param2 = getExpressionWithBrackets(expressionStr);
        this.param2 = param2;
        // Method calls get a fixed result type from their name. isUnknown is settled here only for
        // "("; two-operand calls get it when the parser attaches their receiver, and the parse
        // calls keep UNKNOWN.
        switch (operator.getOperator()) {
            case "Integer.parseInt(":
            case ".length(":
                this.expResultType = ResultType.INT;
                break;
            case ".matches(":
            case ".contains(":
            case ".startsWith(":
            case ".equalsIgnoreCase(":
            case ".equals(":
            case ".endsWith(":
            case ".isEmpty(":
                this.expResultType = ResultType.BOOLEAN;
                break;
            case ".remove(":
            case ".add(":
                this.expResultType = ResultType.ARRAY;
                break;
            case "Double.parseDouble(":
                this.expResultType = ResultType.DOUBLE;
                break;
            case "(":
                // A grouping bracket has the type and unknown state of its inner expression.
                this.expResultType = param2 == null ? null : param2.expResultType;
                if (param2 != null && param2.isUnknown == IsUnknown.TRUE)
                    this.isUnknown = IsUnknown.TRUE;
                else
                    this.isUnknown = IsUnknown.FALSE;
                break;
        }
    }

    /**
     * 两个参数的expression
     *
     * @param param1
     * @param param2
     * @param operator
     */
    private Expression(Expression param1, Expression param2, Operator operator) {
        this.param1 = param1;
        this.param2 = param2;
        this.operator = operator;
        // The operator text is kept as content, so getResult's empty-content check does not stop
        // EXPRESSION nodes.
        this.content = operator.getOperator();                      //运算符作为表达式的内容保存
        String operatorName = operator.getOperator();
        // Integer-only operators give INT whatever their operands are, so ++ on a double operand
        // is still typed INT.
        for (int i = 0; i < intType.length; i++) {
            if (intType[i].equals(operatorName)) {
                this.expResultType = ResultType.INT;
                break;
            }
        }
        if (this.expResultType == null)
            for (int i = 0; i < intAndDoubleType.length; i++) {
                if (intAndDoubleType[i].equals(operatorName)) {
                    ResultType param1Result = param1 == null ? null : param1.expResultType;
                    ResultType param2Result = param2 == null ? null : param2.expResultType;
                    // For example, x * 2.0 with x INT is typed DOUBLE, while x * 2 is typed INT.
                    if (param1Result == ResultType.DOUBLE || param2Result == ResultType.DOUBLE)
                        this.expResultType = ResultType.DOUBLE;
                    else
                        this.expResultType = ResultType.INT;
                    break;
                }
            }
        if (this.expResultType == null)
            for (int i = 0; i < booleanType.length; i++) {
                if (booleanType[i].equals(operatorName)) {
                    this.expResultType = ResultType.BOOLEAN;
                    break;
                }
            }
        if (this.expResultType == null)
            for (int i = 0; i < allType.length; i++) {
                if (allType[i].equals(operatorName)) {
                    ResultType param1Result = param1 == null ? null : param1.expResultType;
                    ResultType param2Result = param2 == null ? null : param2.expResultType;
                    // For example, name + 1 with name STRING is typed STRING, so getResult
                    // concatenates.
                    if (param1Result == ResultType.STRING || param2Result == ResultType.STRING) {
                        this.expResultType = ResultType.STRING;
                        break;
                    } else if (param1Result == null) {
                        // This covers unary minus, which has only param2, so its type is the
                        // operand's type.
                        this.expResultType = param2Result;
                    } else {
                        // INT + DOUBLE is typed DOUBLE. Any other pair without a STRING or DOUBLE,
                        // such as BOOLEAN + INT, is typed INT.
                        if (param1Result == ResultType.DOUBLE || param2Result == ResultType.DOUBLE)
                            this.expResultType = ResultType.DOUBLE;
                        else
                            this.expResultType = ResultType.INT;
                    }
                    break;
                }
            }

        this.type = ResultType.EXPRESSION;
        if (param1 != null && param1.isUnknown == IsUnknown.TRUE) {
            this.isUnknown = IsUnknown.TRUE;
        } else if (param2 != null && param2.isUnknown == IsUnknown.TRUE) {
            this.isUnknown = IsUnknown.TRUE;
        } else {
            this.isUnknown = IsUnknown.FALSE;
        }
    }

    /**
     * 该方法并未处理类型转换方法
     *
     * @param content
     */
    private Expression(String content) {
        // Literals are always known; only a parameter reference below can set the flag to TRUE.
        this.isUnknown = IsUnknown.FALSE;
        // A quoted brace literal such as "\"{a|b}\"" becomes an ARRAY whose content keeps the
        // braces, "{a|b}". The add and remove operations depend on those braces being present.
        if (content.startsWith("\"{") && content.endsWith("}\"")) {
            // The order of checks matters: quoted brace text becomes an ARRAY before it can be a
            // STRING, and plain digits become INT before the looser decimal test can claim them.
            this.type = ResultType.ARRAY;
            this.expResultType = this.type;
            this.content = content.substring(1, content.length() - 1);
        } else if (content.startsWith("\"") && content.endsWith("\"")) {
            this.type = ResultType.STRING;
            this.expResultType = this.type;
            // Only the outer quotes are removed here; escapes inside are left for getResult to
            // undo.
            this.content = content.substring(1, content.length() - 1);
        } else if (content.equalsIgnoreCase("null")) {
            this.type = ResultType.NULL;
            this.expResultType = this.type;
            // Only the constructor parameter is cleared, and this.content stays null, so getResult
            // returns null at its first check.
            content = null;
        } else if (isInteger(content)) {
            // Negative numbers never reach this point, because the parsers split "-" off as an
            // operator; -5 becomes a unary minus over 5.
            this.type = ResultType.INT;
            this.expResultType = this.type;
            this.content = content;
        } else if (isDecimal(content)) {
            this.type = ResultType.DOUBLE;
            this.expResultType = this.type;
            this.content = content;
        } else if ("true".equals(content) || "false".equals(content)) {
            // Only lower-case true and false are booleans; TRUE would be looked up as a parameter
            // name.
            this.type = ResultType.BOOLEAN;
            this.expResultType = this.type;
            this.content = content;
        } else if ("String".equals(content) || "Integer".equals(content) || "Double".equals(content)) {
            // Only these three class names are recognised, and getResult maps them to their Class.
            this.type = ResultType.CLASS;
            this.expResultType = this.type;
            this.content = content;
        } else {
            // A bare name is looked up among the temporary parameters first, then among the state
            // parameters. The maps for this thread must already be registered through setParam.
            content = content.trim();
            IFMLParameter point = null;
            Thread nowThread = Thread.currentThread();
            Map<IFMLParameter, String> tempParamList = tempParamLists.get(nowThread.getName());
            Map<IFMLParameter, String> stateParamList = stateParamLists.get(nowThread.getName());
            // A name present in both maps resolves to the temporary map's parameter.
            for (Map.Entry<IFMLParameter, String> temp : tempParamList.entrySet()) {
                if (content.equals(temp.getKey().getName())) {
                    point = temp.getKey();
                    break;
                }
            }
            if (point == null) {
                for (Map.Entry<IFMLParameter, String> temp : stateParamList.entrySet()) {
                    if (content.equals(temp.getKey().getName())) {
                        point = temp.getKey();
                        break;
                    }
                }
            }
            if (point == null)
                throw new IllegalArgumentException("Unknown parameter: " + content);
            String typeName = point.getTypeName();
            // The type name matches without regard to case. An unrecognised one leaves
            // expResultType null, which the arithmetic cases treat as not INT, so they parse the
            // value as a double.
            if (typeName.equalsIgnoreCase("String"))
                this.expResultType = ResultType.STRING;
            else if (typeName.equalsIgnoreCase("int") || typeName.equalsIgnoreCase("integer"))
                this.expResultType = ResultType.INT;
            else if (typeName.equalsIgnoreCase("Double"))
                this.expResultType = ResultType.DOUBLE;
            else if (typeName.equalsIgnoreCase("Boolean"))
                this.expResultType = ResultType.BOOLEAN;
            else if (typeName.equalsIgnoreCase("array"))
                this.expResultType = ResultType.ARRAY;
            // REFERENCE makes getResult read the value from the maps at evaluation time.
            this.type = ResultType.REFERENCE;
            // The unknown flag comes from the parameter. Constructors that combine operands pass
            // it up, so any unknown leaf makes the whole tree symbolic.
            if (point.isIsUnknown()) {
                this.isUnknown = IsUnknown.TRUE;
            } else {
                this.isUnknown = IsUnknown.FALSE;

            }
            // The leaf keeps the parameter itself, so concrete and symbolic evaluation read its
            // value or version when they run, not when parsing happened.
            this.content = point;
            return;
        }
    }


    public static Expression getTrueExpression() {
        // The "true" literal test matches before any parameter lookup, so this works without
        // setParam.
        return new Expression("true");
    }

    public ResultType getType() {
        return type;
    }

    public Object getContent() {
        return content;
    }

    public int getParamNum() {
        // Leaves have no operator, so they report 0 operands.
        if (operator != null)
            return operator.getParamNum();
        else
            return 0;
    }

    public int getOperatorPrioity() {
        // -1 for leaves keeps them out of the priority-0 check that links method calls to their
        // receivers.
        if (operator != null)
            return operator.getPriority();
        else
            return -1;
    }

    public String getOperatorName() {
        // Null for leaves; getResult dispatches an operator node only when this is non-null.
        if (operator != null)
            return operator.getOperator();
        else
            return null;
    }

    /**
     * The pattern also accepts forms such as "5.", ".5" and ".". isInteger is checked before it in
     * the constructor, so plain digits become INT.
     */
    private static boolean isDecimal(String str) {
        if (str == null || "".equals(str))
            return false;
        // The pattern also matches the empty string, which the check above turns away.
        Pattern pattern = Pattern.compile("[0-9]*(\\.?)[0-9]*");
        return pattern.matcher(str).matches();
    }

    private static boolean isInteger(String str) {
        if (str == null) {
            return false;
        }
        // Digits only, with no sign. Leading zeros are accepted, so 007 parses as 7.
        Pattern pattern = Pattern.compile("[0-9]+");
        return pattern.matcher(str).matches();
    }

    private static String repeat(String src, int num) {
        // repeat(" ", 3) gives three spaces; the parsers use it to blank text without changing its
        // length.
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < num; i++) {
            s.append(src);
        }
        return s.toString();
    }

    public IsUnknown getIsUnknown() {
        return isUnknown;
    }

    public void setIsUnknown(IsUnknown isUnknown) {
        // The symbolic .add( and .remove( use this to mark a receiver unknown once an unknown
        // argument has been stored in it.
        this.isUnknown = isUnknown;
    }

    /**
     * Each case builds the z3 term for one operator from the symbolic forms of its children. Mixed
     * operands are converted from floating point to reals before arithmetic.
     */
    private Expr getExpressionResultForUnknown(Context ctx, Map<IFMLParameter, List<Expr>> hasStoredParameters, Map<Field, List<Field>> inputMapping, String operator) {
        // Unknown operands come back from getResultExp as constants or earlier versions, and known
        // operands as constants of their value.
        Expr result = null;
        Expr param1 = null, param2 = null;
        Expr param = null;
        switch (operator) {
            case "(":
                // A bracket passes on its inner term unchanged.
                param2 = this.param2.getResultExp(ctx, hasStoredParameters, inputMapping, null);
                return param2;
            case "&&":
                param1 = this.param1.getResultExp(ctx, hasStoredParameters, inputMapping, null);
                param2 = this.param2.getResultExp(ctx, hasStoredParameters, inputMapping, null);
                if (param1 == null || param2 == null)
                    System.out.println("Error");
                // Both operands must be boolean terms, or the casts fail.
                result = ctx.mkAnd((BoolExpr) param1, (BoolExpr) param2);
                break;
            // The symbolic increment appends nowExp+1 as the parameter's next version. Postfix
            // returns the previous version and prefix returns the new one.
            case "++":
                if (this.param1 != null) {
                    // Evaluating the operand first makes sure its version list exists before the
                    // last version is read.
                    param1 = this.param1.getResultExp(ctx, hasStoredParameters, inputMapping, null);
                    IFMLParameter entry = (IFMLParameter) this.param1.getContent();
                    List<Expr> tempList = hasStoredParameters.get(entry);
                    Expr nowExp = tempList.get(tempList.size() - 1);
                    // For x with versions [x], this appends x + 1 and returns x.
                    param1 = ctx.mkAdd((ArithExpr) nowExp, ctx.mkInt(1));
                    tempList.add(param1);
                    return nowExp;
                } else if (this.param2 != null) {
                    param2 = this.param2.getResultExp(ctx, hasStoredParameters, inputMapping, null);

                    IFMLParameter entry = (IFMLParameter) this.param2.getContent();
                    List<Expr> tempList = hasStoredParameters.get(entry);
                    Expr nowExp = tempList.get(tempList.size() - 1);
                    param2 = ctx.mkAdd((ArithExpr) nowExp, ctx.mkInt(1));
                    tempList.add(param2);

                    // ++x appends x + 1 and returns that new term.
                    return param2;
                }
                break;
            case "--":
                if (this.param1 != null) {
                    param1 = this.param1.getResultExp(ctx, hasStoredParameters, inputMapping, null);
                    IFMLParameter entry = (IFMLParameter) this.param1.getContent();
                    List<Expr> tempList = hasStoredParameters.get(entry);
                    Expr nowExp = tempList.get(tempList.size() - 1);
                    // -- mirrors ++: x-- appends x - 1 and returns x, while --x returns x - 1.
                    param1 = ctx.mkSub((ArithExpr) nowExp, ctx.mkInt(1));
                    tempList.add(param1);
                    return nowExp;
                } else if (this.param2 != null) {
                    param2 = this.param2.getResultExp(ctx, hasStoredParameters, inputMapping, null);

                    IFMLParameter entry = (IFMLParameter) this.param2.getContent();
                    List<Expr> tempList = hasStoredParameters.get(entry);
                    Expr nowExp = tempList.get(tempList.size() - 1);
                    param2 = ctx.mkSub((ArithExpr) nowExp, ctx.mkInt(1));
                    tempList.add(param2);

                    return param2;
                }
                break;
            case "!":
                param = null;
                if (this.param1 != null)
                    param = this.param1.getResultExp(ctx, hasStoredParameters, inputMapping, null);
                else
                    param = this.param2.getResultExp(ctx, hasStoredParameters, inputMapping, null);
                // The "!" may have been folded on either side, so whichever operand exists is
                // negated.
                result = ctx.mkNot((BoolExpr) param);
                break;
            // The parse calls have no symbolic form here; they produce null.
            case "Integer.parseInt(":
            case "Double.parseDouble(":
                break;
            case ".length(":
                param1 = this.param1.getResultExp(ctx, hasStoredParameters, inputMapping, null);
                // The length of a string term, as an integer term.
                result = ctx.mkLength((SeqExpr) param1);
                break;
            case ".isEmpty(":
                param1 = this.param1.getResultExp(ctx, hasStoredParameters, inputMapping, null);
                // The receiver is compared with "" without trimming.
                result = ctx.mkEq(param1, ctx.mkString(""));
                break;
            case ".equals(":
                param1 = this.param1.getResultExp(ctx, hasStoredParameters, inputMapping, null);
                param2 = this.param2.getResultExp(ctx, hasStoredParameters, inputMapping, null);
                result = ctx.mkEq(param1, param2);
                break;
            case ".equalsIgnoreCase(":
                param1 = this.param1.getResultExp(ctx, hasStoredParameters, inputMapping, null);
                param2 = this.param2.getResultExp(ctx, hasStoredParameters, inputMapping, null);
                // Encoded as plain equality, the same term that .equals( builds.
                result = ctx.mkEq(param1, param2);
                break;
            case "-":
                if (this.param1 == null) {
                    param2 = this.param2.getResultExp(ctx, hasStoredParameters, inputMapping, null);
                    // A double operand is a floating-point term and is negated with the
                    // floating-point operation; integer and real terms use arithmetic minus.
                    if (param2 instanceof FPExpr)
                        result = ctx.mkFPNeg((FPExpr) param2);
                    else
                        result = ctx.mkUnaryMinus((ArithExpr) param2);
                    break;
                }
                param1 = this.param1.getResultExp(ctx, hasStoredParameters, inputMapping, null);
                param2 = this.param2.getResultExp(ctx, hasStoredParameters, inputMapping, null);
                // Two arithmetic terms are subtracted directly. Otherwise floating-point operands
                // are turned into reals so both sides are arithmetic; an int x minus a double y
                // becomes x minus the real value of y.
                if (param1 instanceof ArithExpr && param2 instanceof ArithExpr) {
                    result = ctx.mkSub((ArithExpr) param1, (ArithExpr) param2);
                } else {
                    if (param1 instanceof FPExpr)
                        param1 = ctx.mkFPToReal((FPExpr) param1);
                    if (param2 instanceof FPExpr)
                        param2 = ctx.mkFPToReal((FPExpr) param2);
                    result = ctx.mkSub((ArithExpr) param1, (ArithExpr) param2);
                }
                break;

            case "==":
                param1 = this.param1.getResultExp(ctx, hasStoredParameters, inputMapping, null);
                param2 = this.param2.getResultExp(ctx, hasStoredParameters, inputMapping, null);
                // Equality between two terms of any sort, strings included.
                result = ctx.mkEq(param1, param2);
                break;
            case "!=":
                param1 = this.param1.getResultExp(ctx, hasStoredParameters, inputMapping, null);
                param2 = this.param2.getResultExp(ctx, hasStoredParameters, inputMapping, null);
                // The negation of the same equality.
                result = ctx.mkNot(ctx.mkEq(param1, param2));
                break;
            case "*":
                param1 = this.param1.getResultExp(ctx, hasStoredParameters, inputMapping, null);
                param2 = this.param2.getResultExp(ctx, hasStoredParameters, inputMapping, null);
                if (param1 instanceof ArithExpr && param2 instanceof ArithExpr)
                    result = ctx.mkMul((ArithExpr) param1, (ArithExpr) param2);
                else {
                    if (param1 instanceof FPExpr)
                        param1 = ctx.mkFPToReal((FPExpr) param1);
                    if (param2 instanceof FPExpr)
                        param2 = ctx.mkFPToReal((FPExpr) param2);
                    result = ctx.mkMul((ArithExpr) param1, (ArithExpr) param2);
                }
                break;
            case "/":
                param1 = this.param1.getResultExp(ctx, hasStoredParameters, inputMapping, null);
                param2 = this.param2.getResultExp(ctx, hasStoredParameters, inputMapping, null);
                // As with "-", floating-point operands are turned into reals before dividing.
                if (param1 instanceof ArithExpr && param2 instanceof ArithExpr)
                    result = ctx.mkDiv((ArithExpr) param1, (ArithExpr) param2);
                else {
                    if (param1 instanceof FPExpr)
                        param1 = ctx.mkFPToReal((FPExpr) param1);
                    if (param2 instanceof FPExpr)
                        param2 = ctx.mkFPToReal((FPExpr) param2);
                    result = ctx.mkDiv((ArithExpr) param1, (ArithExpr) param2);
                }
                break;
            // The symbolic add appends the concatenation of receiver, argument and "|" as the
            // receiver's new version. An unknown argument marks the receiver and its parameter as
            // unknown.
            case ".add(":
                param1 = this.param1.getResultExp(ctx, hasStoredParameters, inputMapping, null);
                param2 = this.param2.getResultExp(ctx, hasStoredParameters, inputMapping, null);

                IFMLParameter point = (IFMLParameter) this.param1.getContent();
                // The receiver's version list is created if it is missing, and the concatenation
                // is appended as its new version.
                List<Expr> tempList = hasStoredParameters.get(point);
                if (tempList == null) {
                    tempList = new ArrayList<>();
                    hasStoredParameters.put(point, tempList);
                }
                // For example, a receiver x| and an argument y give x|y|.
                result = ctx.mkConcat((SeqExpr) param1, (SeqExpr) param2, ctx.mkString("|"));
                tempList.add(result);
                if (this.param2.getIsUnknown() == IsUnknown.TRUE) {
                    // The parameter itself is marked unknown as well, so leaves parsed later for
                    // it are symbolic.
                    point.setIsUnknown(true);
                    this.param1.setIsUnknown(IsUnknown.TRUE);
                }
                break;
            case ".remove(":
                param1 = this.param1.getResultExp(ctx, hasStoredParameters, inputMapping, null);
                param2 = this.param2.getResultExp(ctx, hasStoredParameters, inputMapping, null);

                point = (IFMLParameter) this.param1.getContent();
                tempList = hasStoredParameters.get(point);
                if (tempList == null) {
                    tempList = new ArrayList<>();
                    hasStoredParameters.put(point, tempList);
                }
                // The symbolic remove keeps the text before and after the first occurrence of the
                // argument and the "|" after it.
                IntExpr length = ctx.mkLength((SeqExpr) param2);
                // The length includes the "|" that follows the removed element.
                length = (IntExpr) ctx.mkAdd(length, ctx.mkInt(1));                              //包括|
                // The position of the first occurrence of the argument, searched from offset 0.
                IntExpr indexPoi = ctx.mkIndexOf((SeqExpr) param1, (SeqExpr) param2, ctx.mkInt(0));

                // mkExtract takes an offset and a length. The tail uses the whole length, which z3
                // cuts at the end of the string. For a|b| minus b, the index is 2, and the head a|
                // plus the empty tail from 4 give a|.
                result = ctx.mkConcat(new SeqExpr[]{ctx.mkExtract((SeqExpr) param1, ctx.mkInt(0), indexPoi), ctx.mkExtract((SeqExpr) param1, (IntExpr) ctx.mkAdd(indexPoi, length), ctx.mkLength((SeqExpr) param1))});
                tempList.add(result);
                if (this.param2.getIsUnknown() == IsUnknown.TRUE) {
                    point.setIsUnknown(true);
                    this.param1.setIsUnknown(IsUnknown.TRUE);
                }
                break;

            case "+":
                param1 = this.param1.getResultExp(ctx, hasStoredParameters, inputMapping, null);
                param2 = this.param2.getResultExp(ctx, hasStoredParameters, inputMapping, null);

                // Only arithmetic terms are added; as with "-", floating-point operands become
                // reals first.
                if (param1 instanceof ArithExpr && param2 instanceof ArithExpr)
                    result = ctx.mkAdd((ArithExpr) param1, (ArithExpr) param2);
                else {
                    if (param1 instanceof FPExpr)
                        param1 = ctx.mkFPToReal((FPExpr) param1);
                    if (param2 instanceof FPExpr)
                        param2 = ctx.mkFPToReal((FPExpr) param2);
                    result = ctx.mkAdd((ArithExpr) param1, (ArithExpr) param2);
                }
                break;
            case "<=":
                param1 = this.param1.getResultExp(ctx, hasStoredParameters, inputMapping, null);
                param2 = this.param2.getResultExp(ctx, hasStoredParameters, inputMapping, null);
                // The comparisons use the same conversion, so an int compared with a double is
                // compared as reals.
                if (param1 instanceof ArithExpr && param2 instanceof ArithExpr)
                    result = ctx.mkLe((ArithExpr) param1, (ArithExpr) param2);
                else {
                    if (param1 instanceof FPExpr)
                        param1 = ctx.mkFPToReal((FPExpr) param1);
                    if (param2 instanceof FPExpr)
                        param2 = ctx.mkFPToReal((FPExpr) param2);
                    result = ctx.mkLe((ArithExpr) param1, (ArithExpr) param2);
                }
                break;
            case "<":
                param1 = this.param1.getResultExp(ctx, hasStoredParameters, inputMapping, null);
                param2 = this.param2.getResultExp(ctx, hasStoredParameters, inputMapping, null);
                if (param1 instanceof ArithExpr && param2 instanceof ArithExpr)
                    result = ctx.mkLt((ArithExpr) param1, (ArithExpr) param2);
                else {
                    if (param1 instanceof FPExpr)
                        param1 = ctx.mkFPToReal((FPExpr) param1);
                    if (param2 instanceof FPExpr)
                        param2 = ctx.mkFPToReal((FPExpr) param2);
                    result = ctx.mkLt((ArithExpr) param1, (ArithExpr) param2);
                }
                break;
            case ">":
                param1 = this.param1.getResultExp(ctx, hasStoredParameters, inputMapping, null);
                param2 = this.param2.getResultExp(ctx, hasStoredParameters, inputMapping, null);
                if (param1 instanceof ArithExpr && param2 instanceof ArithExpr)
                    result = ctx.mkGt((ArithExpr) param1, (ArithExpr) param2);
                else {
                    if (param1 instanceof FPExpr)
                        param1 = ctx.mkFPToReal((FPExpr) param1);
                    if (param2 instanceof FPExpr)
                        param2 = ctx.mkFPToReal((FPExpr) param2);
                    result = ctx.mkGt((ArithExpr) param1, (ArithExpr) param2);
                }
                break;
            case ">=":
                param1 = this.param1.getResultExp(ctx, hasStoredParameters, inputMapping, null);
                param2 = this.param2.getResultExp(ctx, hasStoredParameters, inputMapping, null);
                if (param1 instanceof ArithExpr && param2 instanceof ArithExpr)
                    result = ctx.mkGe((ArithExpr) param1, (ArithExpr) param2);
                else {
                    if (param1 instanceof FPExpr)
                        param1 = ctx.mkFPToReal((FPExpr) param1);
                    if (param2 instanceof FPExpr)
                        param2 = ctx.mkFPToReal((FPExpr) param2);
                    result = ctx.mkGe((ArithExpr) param1, (ArithExpr) param2);
                }
                break;
            case "^":
                param1 = this.param1.getResultExp(ctx, hasStoredParameters, inputMapping, null);
                param2 = this.param2.getResultExp(ctx, hasStoredParameters, inputMapping, null);
                // Bitwise XOR, as in concrete evaluation: floating-point and real operands become
                // integers first.
                if (param1 instanceof FPExpr)
                    param1 = ctx.mkFPToReal((FPExpr) param1);
                if (param2 instanceof FPExpr)
                    param2 = ctx.mkFPToReal((FPExpr) param2);
                if (param1 instanceof RealExpr)
                    param1 = ctx.mkReal2Int((RealExpr) param1);
                if (param2 instanceof RealExpr)
                    param2 = ctx.mkReal2Int((RealExpr) param2);
                // The integers are taken as 32-bit vectors, and the XOR is read back as signed, as
                // Java int XOR is; 6 ^ 3 gives 5.
                result = ctx.mkBV2Int(ctx.mkBVXOR(ctx.mkInt2BV(32, (IntExpr) param1), ctx.mkInt2BV(32, (IntExpr) param2)), true);
                break;
            case "||":
                param1 = this.param1.getResultExp(ctx, hasStoredParameters, inputMapping, null);
                param2 = this.param2.getResultExp(ctx, hasStoredParameters, inputMapping, null);
                result = ctx.mkOr((BoolExpr) param1, (BoolExpr) param2);
                break;
            // z3 mod needs integers, so floating-point values are converted to reals and then to
            // integers.
            case "%":
                param1 = this.param1.getResultExp(ctx, hasStoredParameters, inputMapping, null);
                param2 = this.param2.getResultExp(ctx, hasStoredParameters, inputMapping, null);
                // Two integer terms use z3 mod directly.
                if (param1 instanceof IntExpr && param2 instanceof IntExpr)
                    result = ctx.mkMod((IntExpr) param1, (IntExpr) param2);
                else {
                    if (param1 instanceof FPExpr)
                        param1 = ctx.mkFPToReal((FPExpr) param1);
                    if (param2 instanceof FPExpr)
                        param2 = ctx.mkFPToReal((FPExpr) param2);
                    if (param1 instanceof RealExpr)
                        param1 = ctx.mkReal2Int((RealExpr) param1);
                    if (param2 instanceof RealExpr)
                        param2 = ctx.mkReal2Int((RealExpr) param2);
                    result = ctx.mkMod((IntExpr) param1, (IntExpr) param2);
                }
                break;
            case ".startsWith(":{
                param1 = this.param1.getResultExp(ctx, hasStoredParameters, inputMapping, null);
                param2 = this.param2.getResultExp(ctx, hasStoredParameters, inputMapping, null);
                // z3 takes the prefix first, so the argument goes before the receiver:
                // s.startsWith(p) becomes p prefix-of s.
                result = ctx.mkPrefixOf((SeqExpr) param2, (SeqExpr) param1);
                break;
            }
            case ".endsWith(":{
                param1 = this.param1.getResultExp(ctx, hasStoredParameters, inputMapping, null);
                param2 = this.param2.getResultExp(ctx, hasStoredParameters, inputMapping, null);
                // Suffixes use the same argument order.
                result = ctx.mkSuffixOf((SeqExpr) param2, (SeqExpr) param1);
                break;
            }
            case ".matches(":{
                //正则匹配按包含关系处理
                param1 = this.param1.getResultExp(ctx, hasStoredParameters, inputMapping, null);
                param2 = this.param2.getResultExp(ctx, hasStoredParameters, inputMapping, null);
                result = ctx.mkContains((SeqExpr) param1, (SeqExpr) param2);
                break;
            }
            case ".contains(":{
                param1 = this.param1.getResultExp(ctx, hasStoredParameters, inputMapping, null);
                param2 = this.param2.getResultExp(ctx, hasStoredParameters, inputMapping, null);
                // The receiver goes first: s.contains(t) holds when t occurs in s.
                result = ctx.mkContains((SeqExpr) param1, (SeqExpr) param2);
                break;
            }

        }
        // Operators with no case here, such as the shifts, "&", "|" and "~", leave the result
        // null.
        return result;
    }


}
